// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** The outcome of moving a stack: what did not fit, or null. */
public class ItemStackTransaction {
    private final ItemStack remainder;

    public ItemStackTransaction(ItemStack remainder) { this.remainder = remainder; }

    public ItemStack getRemainder() { return remainder; }
}
