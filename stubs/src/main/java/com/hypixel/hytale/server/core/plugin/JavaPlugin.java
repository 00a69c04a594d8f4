// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.plugin;

import com.google.common.flogger.FluentLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

/** A server plugin: constructed, then setup(), start() and at the end shutdown(). */
public abstract class JavaPlugin {
    private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();

    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) { }

    protected void setup() { }

    protected void start() { }

    protected void shutdown() { }

    public FluentLogger getLogger() { return LOGGER; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }
}
