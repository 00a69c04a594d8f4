// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.universe.world.storage;

/** Marks the store that holds a world's entities. */
public class EntityStore {
}
