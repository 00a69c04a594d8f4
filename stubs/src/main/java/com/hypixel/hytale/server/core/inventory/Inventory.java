// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** A player's inventory: a Storage of 36 slots and a Backpack of 9. */
public class Inventory {
    private final ItemContainer storage = new ItemContainer((short) 36);
    private final ItemContainer backpack = new ItemContainer((short) 9);

    public ItemContainer getStorage() { return storage; }

    public ItemContainer getBackpack() { return backpack; }
}
