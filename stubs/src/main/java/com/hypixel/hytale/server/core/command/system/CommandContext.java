// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.command.system;

import java.util.HashMap;
import java.util.Map;

/** The words a player typed for each argument of one command run. */
public class CommandContext {
    private final Map<Object, String> input = new HashMap<>();

    /** Host side. */
    public void put(Object argument, String word) { input.put(argument, word); }

    /** Host side. */
    public String getInput(Object argument) { return input.get(argument); }
}
