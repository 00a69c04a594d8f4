// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A command that a player runs, with its subcommands and required arguments. */
public abstract class AbstractPlayerCommand {
    private final String name;
    private final Map<String, AbstractPlayerCommand> subCommands = new HashMap<>();
    private final List<RequiredArg<?>> arguments = new ArrayList<>();

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
    }

    public String getName() { return name; }

    /** The stand-in checks no command permissions, so there is nothing to lift. */
    protected void requireNoPermission() { }

    protected void addSubCommand(AbstractPlayerCommand command) { subCommands.put(command.getName().toLowerCase(), command); }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> argument = new RequiredArg<>(type);
        arguments.add(argument);
        return argument;
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** Host side: a subcommand by the next word, else the words fill the arguments in order. */
    public void handle(PlayerRef player, List<String> words) {
        AbstractPlayerCommand sub = words.isEmpty() ? null : subCommands.get(words.get(0).toLowerCase());
        if (sub != null) {
            sub.handle(player, words.subList(1, words.size()));
            return;
        }
        CommandContext ctx = new CommandContext();
        for (int i = 0; i < arguments.size() && i < words.size(); i++) ctx.put(arguments.get(i), words.get(i));
        World world = player.getWorld();
        execute(ctx, world.getEntityStore(), player.getReference(), player, world);
    }
}
