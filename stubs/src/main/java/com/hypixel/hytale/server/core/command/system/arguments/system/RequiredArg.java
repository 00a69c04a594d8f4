// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

/** An argument of a command; get() gives the parsed value, or null when none was typed. */
public class RequiredArg<T> {
    private final ArgumentType<T> type;

    public RequiredArg(ArgumentType<T> type) { this.type = type; }

    public T get(CommandContext ctx) {
        String word = ctx.getInput(this);
        return word == null ? null : type.parse(word);
    }
}
