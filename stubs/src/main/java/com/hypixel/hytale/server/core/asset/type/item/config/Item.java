// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.asset.type.item.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An item definition, registered by the host under its id. */
public class Item {
    private static final AssetMap ASSETS = new AssetMap();

    private final String translationKey;

    public Item(String translationKey) { this.translationKey = translationKey; }

    public static AssetMap getAssetMap() { return ASSETS; }

    public String getTranslationKey() { return translationKey; }

    public static class AssetMap {
        private final Map<String, Item> items = new ConcurrentHashMap<>();

        public Item getAsset(String id) { return items.get(id); }

        /** Host side. */
        public void register(String id, Item item) { items.put(id, item); }
    }
}
