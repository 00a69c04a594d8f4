// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A world and the store of its entities. */
public class World {
    private final Store<EntityStore> entityStore = new Store<>();

    /** Host side. */
    public Store<EntityStore> getEntityStore() { return entityStore; }
}
