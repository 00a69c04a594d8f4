// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Parses the word typed for an argument. */
public interface ArgumentType<T> {
    T parse(String word);
}
