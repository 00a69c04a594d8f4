// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** A row of item slots. */
public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(short capacity) { this.slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }

    public ItemStack getItemStack(short slot) { return slots[slot]; }

    /** Takes quantity items out of the slot; null, and nothing taken, when it holds fewer. */
    public ItemStack removeItemStackFromSlot(short slot, int quantity) {
        ItemStack held = slots[slot];
        if (held == null || quantity <= 0 || held.getQuantity() < quantity) return null;
        int left = held.getQuantity() - quantity;
        slots[slot] = left > 0 ? held.withQuantity(left) : null;
        return held.withQuantity(quantity);
    }

    /** Host side. */
    public void setItemStack(short slot, ItemStack stack) { slots[slot] = stack; }
}
