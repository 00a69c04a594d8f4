// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

/** A player's entity: its inventory and the pages it has open. */
public class Player {
    private static final ComponentType<Player> TYPE = new ComponentType<>();
    /** The most of one item that a slot of a player's inventory holds. */
    private static final int MAX_STACK = 100;

    private final Inventory inventory = new Inventory();
    private final PageManager pageManager = new PageManager();

    public static ComponentType<Player> getComponentType() { return TYPE; }

    public Inventory getInventory() { return inventory; }

    public PageManager getPageManager() { return pageManager; }

    /** Puts the stack into the Storage, then the Backpack: matching piles first, then empty slots. */
    public static ItemStackTransaction giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        Inventory inventory = store.getComponent(ref, TYPE).getInventory();
        List<ItemContainer> containers = List.of(inventory.getStorage(), inventory.getBackpack());
        int left = stack.getQuantity();
        for (boolean intoEmpty : new boolean[]{false, true}) {
            for (ItemContainer container : containers) {
                for (short slot = 0; slot < container.getCapacity() && left > 0; slot++) {
                    ItemStack held = container.getItemStack(slot);
                    if (intoEmpty ? held != null : held == null || !held.isStackableWith(stack)) continue;
                    int has = held == null ? 0 : held.getQuantity();
                    int moved = Math.min(MAX_STACK - has, left);
                    if (moved <= 0) continue;
                    container.setItemStack(slot, stack.withQuantity(has + moved));
                    left -= moved;
                }
            }
        }
        return new ItemStackTransaction(left > 0 ? stack.withQuantity(left) : null);
    }
}
