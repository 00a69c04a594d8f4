// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

/** A plugin's door to the server's commands. */
public class CommandRegistry {
    public void registerCommand(AbstractPlayerCommand command) {
        CommandManager.get().getCommandRegistration().put(command.getName().toLowerCase(), command);
    }
}
