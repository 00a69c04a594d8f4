// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.inventory;

import org.bson.BsonDocument;

import java.util.Objects;

/** A pile of one item; it never changes, a new pile stands for a new count. */
public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final BsonDocument metadata;

    public ItemStack(String itemId, int quantity) { this(itemId, quantity, null); }

    public ItemStack(String itemId, int quantity, BsonDocument metadata) { this(itemId, quantity, 0, 0, metadata); }

    public ItemStack(String itemId, int quantity, double durability, double maxDurability, BsonDocument metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = metadata;
    }

    public String getItemId() { return itemId; }

    public int getQuantity() { return quantity; }

    public double getDurability() { return durability; }

    public double getMaxDurability() { return maxDurability; }

    public BsonDocument getMetadata() { return metadata; }

    public boolean isEmpty() { return itemId == null || quantity <= 0; }

    /** Host side: the same item with another count. */
    public ItemStack withQuantity(int count) {
        return new ItemStack(itemId, count, durability, maxDurability, metadata);
    }

    /** Host side: whether the two piles may share a slot. */
    public boolean isStackableWith(ItemStack other) {
        return itemId.equals(other.itemId) && durability == other.durability
                && maxDurability == other.maxDurability && Objects.equals(metadata, other.metadata);
    }
}
