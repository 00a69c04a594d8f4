// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Every registered command, by lowercased name. */
public class CommandManager {
    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractPlayerCommand> registration = new ConcurrentHashMap<>();

    public static CommandManager get() { return INSTANCE; }

    public Map<String, AbstractPlayerCommand> getCommandRegistration() { return registration; }

    /** Host side: runs a command line that a player typed, without its slash. */
    public void handleCommand(PlayerRef player, String line) {
        List<String> words = Arrays.asList(line.trim().split("\\s+"));
        AbstractPlayerCommand command = registration.get(words.get(0).toLowerCase());
        if (command == null) {
            player.sendMessage(Message.raw("Unknown command: /" + words.get(0)));
            return;
        }
        command.handle(player, words.subList(1, words.size()));
    }
}
