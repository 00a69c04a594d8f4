package de.fenmenex.vault;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

/**
 * FenmenexVault
 *
 * One personal Vault per player (UUID-keyed, survives renames). Access is
 * WHITELIST-based: an operator (holder of the "*" permission) runs
 *   /<command> give <player>   - grant access (by username)
 *   /<command> take <player>   - revoke access
 *   /<command> list            - show the access list
 *   /<command> reload          - reload config + access list
 * and on the player's side
 *   /<command>                 - open their Vault, if they have access
 *
 * The command is configurable ("commandName" in config.json, default "glc")
 * and MUST NOT be "gmc" - that is Hytale's native gamemode-creative alias and
 * would shadow the Vault. On a name clash at startup the plugin falls back to
 * the next free name and logs it.
 *
 * Operators always have access, independent of the whitelist.
 * Data: plugins/FenmenexVault/{config.json, access.json, vaults/<uuid>.json}.
 */
public class FenmenexVault extends JavaPlugin {

    /**
     * A left click takes at most this many items from one vault slot, or the whole slot if it
     * holds fewer.
     */
    private static final int LEFT_CLICK_TAKE   = 100;
    /**
     * A right click takes at most this many from one slot; giveItem returns whatever does not fit
     * and that part stays in the vault.
     */
    private static final int RIGHT_CLICK_TAKE  = 4500;   // 45 * 100

    /**
     * Relative paths, so they resolve against the server's working directory and not the plugin
     * jar.
     */
    private static final String DATA_DIR    = "plugins/FenmenexVault/vaults";
    private static final String CONFIG_FILE = "plugins/FenmenexVault/config.json";
    private static final String ACCESS_FILE = "plugins/FenmenexVault/access.json";

    private static FenmenexVault instance;

    public static FenmenexVault getInstance() { return instance; }

    private VaultConfig config;

    // JSON config
    private static class VaultConfig {
        int    slotsPerPage    = 108;
        int    pages           = 10;
        int    maxStackPerSlot = 999999;
        String commandName     = "glc";

        /**
         * The _comment_ fields exist only so they get written into config.json as explanations.
         * The code never reads them.
         */
        String _comment_commandName = "The command players type to open their Vault (default 'glc' = /glc). "
                + "Change it if it ever collides with another plugin. Do NOT use 'gmc' - that is Hytale's "
                + "native gamemode-creative alias and will shadow the Vault. If the chosen name is already "
                + "taken at startup the plugin falls back to an alternative and logs it.";

        String _comment_slotsPerPage = "Number of slots per UI page (default 108).";
        String _comment_pages        = "Total number of pages (default 10). Total capacity = slotsPerPage * pages.";
        String _comment_maxStackPerSlot =
                "How many items fit into a single vault slot (default 999999 = ~1 million). "
              + "Java int max (~2.1 billion) is the absolute ceiling. The Vault is virtual storage; large "
              + "stacks are split correctly when items return to the player. Quantity display uses compact "
              + "form (12K, 3.5M) for big numbers.";
        String _comment_takeQty =
                "Take quantity is hard-coded: left-click = 100 items (one stack), right-click = 4500 items "
              + "(= 45 inventory slots * 100 max stack, fills an empty player inventory).";

        /**
         * Each factor is raised to at least 1, so the product is never zero. With the defaults
         * this is 108 * 10 = 1080 vault slots.
         */
        int totalSlots() { return Math.max(1, slotsPerPage) * Math.max(1, pages); }
    }

    // Persistence - one entry per player, keyed by their UUID
    public static class SerializedItem {
        String itemId;
        int    quantity;
        double durability;
        double maxDurability;
        String metadataJson;
    }

    /**
     * The id doubles as the file name (vaults/<id>.json) and as the key in the chests map. Keys in
     * items are vault slot indexes from 0 to totalSlots()-1.
     */
    public static class ChestData {
        String                  id;            // "<uuid>" (stable across renames)
        String                  ownerUuid;
        String                  ownerName;     // display name (may be null)
        Map<Integer, SerializedItem> items = new HashMap<>();
    }

    /** access.json - usernames granted Vault access by an admin. */
    private static class AccessData {
        List<String> players = new ArrayList<>();
    }

    // UI Event Data
    public static class ChestEventData {
        public static final BuilderCodec<ChestEventData> CODEC =
                BuilderCodec.builder(ChestEventData.class, ChestEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING, true),
                                (d, v) -> d.action = v, d -> d.action)
                        .add()
                        .append(new KeyedCodec<>("Slot", Codec.STRING, true),
                                (d, v) -> d.slot = parseInt(v, -1),
                                d -> String.valueOf(d.slot))
                        .add()
                        .append(new KeyedCodec<>("@SearchQuery", Codec.STRING, true),
                                (d, v) -> d.searchQuery = v, d -> d.searchQuery)
                        .add()
                        .build();

        /**
         * Any parse failure, including a null string, gives the fallback and does not throw.
         */
        private static int parseInt(String s, int fallback) {
            try { return Integer.parseInt(s); } catch (Exception e) { return fallback; }
        }

        public String action = "";
        public int    slot   = -1;
        public String searchQuery;
    }

    // The command name actually registered this run (resolved at startup;
    // falls back if the configured name is globally taken).
    private volatile String activeCommandName = "glc";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Package-private so the nested page classes can look up a chest again on every event.
     * Concurrent because UI events, commands and shutdown can reach it from different threads.
     */
    final ConcurrentHashMap<String, ChestData> chests = new ConcurrentHashMap<>();
    /** Whitelisted player names: lowercase -> original-cased. */
    private final ConcurrentHashMap<String, String> access = new ConcurrentHashMap<>();

    public FenmenexVault(@Nonnull JavaPluginInit init) {
        super(init);
        // Static handle for getInstance(). It is set once per plugin construction.
        instance = this;
    }

    /**
     * The order matters. config has to be loaded before chests, because later slot math reads
     * config.totalSlots().
     */
    @Override
    protected void setup() {
        loadConfig();
        loadAccess();
        loadChests();
    }

    /**
     * The command is registered in start() and not in setup(), so names that other plugins
     * registered during their setup are already in the registry when clashes are checked.
     */
    @Override
    protected void start() {
        registerVaultCommand();
    }

    /** Register the Vault command under the configured name, falling back to
     *  the next free candidate if it is globally taken. Uses the
     *  CommandManager's command-registration map to detect clashes. */
    private void registerVaultCommand() {
        // A blank or missing commandName falls back to "glc". The configured name is trimmed and
        // keeps its case.
        String want = (config != null && config.commandName != null && !config.commandName.trim().isEmpty())
                ? config.commandName.trim() : "glc";
        // Candidates are tried in order, and the first one not present in the registry wins.
        // Example: want="glc" gives glc, gvault, vault, vglc.
        String[] candidates = { want, "gvault", "vault", "v" + want };
        String chosen = null;
        try {
            Map<?, ?> reg = CommandManager.get().getCommandRegistration();
            for (String c : candidates) {
                if (c == null || c.isEmpty()) continue;
                // The registry is checked with the lowercased name, so a configured "GLC" clashes
                // with an existing "glc".
                if (!reg.containsKey(c.toLowerCase())) { chosen = c; break; }
            }
        } catch (Exception e) {
            // Can't read the registry - fall back to the configured name.
            chosen = want;
        }
        if (chosen == null) {
            getLogger().atWarning().log("[FenmenexVault] Command /" + want
                    + " and all fallbacks are taken - the Vault is unreachable. "
                    + "Set a free 'commandName' in plugins/FenmenexVault/config.json.");
            // No command is registered here. The vault data is still loaded, and the data is saved
            // on shutdown.
            return;
        }
        if (!chosen.equals(want)) {
            getLogger().atWarning().log("[FenmenexVault] Command /" + want
                    + " is already taken by another plugin - registering /" + chosen
                    + " instead. Set 'commandName' in config.json to override.");
        }
        // This is set before registration is attempted, so messages name the chosen command even
        // if registerCommand throws.
        activeCommandName = chosen;
        try {
            getCommandRegistry().registerCommand(new VaultCommand(chosen));
            getLogger().atInfo().log("[FenmenexVault] Vault command registered as /" + chosen);
        } catch (Exception e) {
            getLogger().atWarning().log("[FenmenexVault] Failed to register Vault command /" + chosen + ": " + e);
        }
    }

    @Override
    protected void shutdown() {
        // Saves every chest in memory, including ones that did not change.
        saveAllChests();
    }

    // CONFIG
    private void loadConfig() {
        File f = new File(CONFIG_FILE);
        if (!f.exists()) {
            this.config = new VaultConfig();
            saveConfig();
            return;
        }
        // Gson leaves fields at their initialiser values when keys are missing, so a partial
        // config.json still gives usable defaults.
        try (FileReader reader = new FileReader(f)) {
            VaultConfig loaded = gson.fromJson(reader, VaultConfig.class);
            this.config = (loaded != null) ? loaded : new VaultConfig();
            // Guard against zero / negative values
            if (this.config.slotsPerPage <= 0) this.config.slotsPerPage = 108;
            if (this.config.pages        <= 0) this.config.pages        = 10;
            if (this.config.maxStackPerSlot <= 0) this.config.maxStackPerSlot = 999999;
        } catch (Exception e) {
            // An unreadable file is replaced by defaults, and the saveConfig below then overwrites
            // it with those defaults.
            this.config = new VaultConfig();
        }
        // The file is rewritten on every load. New fields and the _comment_ texts appear in the
        // file, and any unknown keys are dropped.
        saveConfig();   // rewrite in case fields were added since last save
    }

    private void saveConfig() {
        try {
            File f = new File(CONFIG_FILE);
            // Creates plugins/FenmenexVault on the first run. Write errors are swallowed, and the
            // in-memory config stays in effect.
            f.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(f)) { gson.toJson(config, w); }
        } catch (Exception ignored) { }
    }

    /** Re-read config.json. */
    void reloadConfig() { loadConfig(); }

    // ACCESS LIST (whitelist)
    private void loadAccess() {
        // The list is cleared first, so a reload also removes names that were deleted from the
        // file.
        access.clear();
        File f = new File(ACCESS_FILE);
        if (!f.exists()) {
            // Writes an empty {"players": []} on the first run so admins have a file to edit.
            saveAccess();
            return;
        }
        try (FileReader r = new FileReader(f)) {
            AccessData d = gson.fromJson(r, AccessData.class);
            if (d != null && d.players != null) {
                for (String n : d.players) {
                    if (n == null) continue;
                    String trimmed = n.trim();
                    if (trimmed.isEmpty()) continue;
                    // Names that differ only in case collapse to one entry, and the last spelling
                    // in the file wins.
                    access.put(trimmed.toLowerCase(), trimmed);
                }
            }
        } catch (Exception ignored) { /* corrupt file -> empty allowlist */ }
    }

    private void saveAccess() {
        try {
            File f = new File(ACCESS_FILE);
            f.getParentFile().mkdirs();
            AccessData d = new AccessData();
            // The file holds the stored spellings, sorted without regard to case, so the output is
            // stable across saves.
            d.players = new ArrayList<>(access.values());
            d.players.sort(String.CASE_INSENSITIVE_ORDER);
            try (FileWriter w = new FileWriter(f)) { gson.toJson(d, w); }
        } catch (Exception ignored) { }
    }

    /** Grant Vault access to a (stored) player name. */
    private void grantAccess(String name) {
        if (name == null) return;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return;
        // Granting again with a different case replaces the stored spelling. Names are taken as
        // typed and are not checked against known players.
        access.put(trimmed.toLowerCase(), trimmed);
        saveAccess();
    }

    /** Revoke Vault access. Returns true if the player was on the list. The
     *  Vault data is kept. */
    private boolean revokeAccess(String name) {
        if (name == null) return false;
        // The lookup ignores case. The player's vault file and the chests entry are left alone.
        boolean removed = access.remove(name.trim().toLowerCase()) != null;
        if (removed) saveAccess();
        return removed;
    }

    /** True if this player may open a Vault. OPs (always allowed via their UUID)
     *  are checked by the caller; this covers the whitelist. */
    private boolean isAllowed(String name) {
        // Only the current username is checked. A renamed player loses whitelist access until the
        // new name is added, even though the vault itself is keyed by UUID.
        return name != null && access.containsKey(name.trim().toLowerCase());
    }

    // CHEST PERSISTENCE
    private void loadChests() {
        File dir = new File(DATA_DIR);
        // On a first run the directory is only created, and nothing is loaded.
        if (!dir.exists()) { dir.mkdirs(); return; }
        // Only *.json files are listed. Leftover *.json.tmp files are found only through the
        // recovery path for their matching primary file.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) return;
        for (File f : files) {
            ChestData data = readChestFileWithRecovery(f, dir);
            if (data != null && data.id != null) {
                if (data.items == null) data.items = new HashMap<>();
                // Files without an ownerUuid fall back to their id.
                if (data.ownerUuid == null) data.ownerUuid = data.id;
                // The map key is the id from inside the file, not the file name.
                chests.put(data.id, data);
            }
        }
    }

    /**
     * Read a chest file defensively. Attempts the primary first; if that
     * is missing/corrupt and a leftover {@code <file>.tmp} (from an
     * interrupted atomic move) exists, parses the .tmp and promotes it
     * back to the primary path so subsequent saves pick up cleanly.
     */
    private ChestData readChestFileWithRecovery(File primary, File dir) {
        // The primary file is used whenever it parses and has an id. In that case a .tmp file next
        // to it is ignored and left on disk.
        ChestData d = tryParseChest(primary);
        if (d != null) return d;

        // Recovery path: file is missing or corrupt. If a .tmp exists,
        // it's the most recent full write the saver thought was good.
        File tmp = new File(dir, primary.getName() + ".tmp");
        // Without a .tmp file, a corrupt primary file just means this vault is not loaded, and the
        // corrupt file stays on disk.
        if (!tmp.exists()) return null;
        ChestData fromTmp = tryParseChest(tmp);
        if (fromTmp == null) return null;

        // Promote the .tmp to primary so future loads see a clean file.
        try {
            // The .tmp file becomes the primary file right away. If the move fails, the parsed
            // data is still returned and the next saveChest rewrites both files.
            Files.move(tmp.toPath(), primary.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) { /* non-fatal; data already parsed */ }
        return fromTmp;
    }

    private ChestData tryParseChest(File f) {
        try (FileReader reader = new FileReader(f)) {
            ChestData d = gson.fromJson(reader, ChestData.class);
            // A file without an id is treated as unreadable, because the id is the map key.
            if (d == null || d.id == null) return null;
            if (d.items == null) d.items = new HashMap<>();
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Atomic chest save: serialise to a string inside the chest's monitor,
     * then write to {@code <uuid>.json.tmp}, fsync, and {@code ATOMIC_MOVE}
     * into place. A crash mid-write leaves the OLD {@code <uuid>.json}
     * intact on next boot.
     */
    private void saveChest(ChestData c) {
        String json;
        // Serialising under the chest's monitor gives one consistent JSON string. The slower disk
        // I/O below then runs outside the lock.
        synchronized (c) {
            try { json = gson.toJson(c); }
            catch (Exception e) { return; }
        }

        File dir = new File(DATA_DIR);
        dir.mkdirs();
        Path primary = new File(dir, c.id + ".json").toPath();
        Path tmp     = new File(dir, c.id + ".json.tmp").toPath();
        // The data is written to <id>.json.tmp and fsynced before the move, so the primary file
        // only ever holds a complete write.
        try (FileOutputStream out = new FileOutputStream(tmp.toFile())) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            // Best-effort: leave the existing primary alone
            try { Files.deleteIfExists(tmp); } catch (IOException ignore) {}
            return;
        }
        try {
            // ATOMIC_MOVE replaces the primary file in one step, so readers see either the old
            // file or the new one.
            Files.move(tmp, primary,
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            try {
                // Fall back to non-atomic move on filesystems that don't support it
                Files.move(tmp, primary, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignore) {
                // If both moves fail, the .tmp file is deleted and the previous primary file stays
                // as it was.
                try { Files.deleteIfExists(tmp); } catch (IOException ignore2) { }
            }
        }
    }

    private void saveAllChests() {
        for (ChestData c : chests.values()) saveChest(c);
    }

    // HELPERS
    private static boolean isOpUuid(UUID uuid) {
        if (uuid == null) return false;
        try {
            // Operator status means holding the "*" permission. Any failure, such as the module
            // not being ready, counts as not an operator.
            return PermissionsModule.get().hasPermission(uuid, "*");
        } catch (Exception e) { return false; }
    }

    private SerializedItem serialize(ItemStack stack) {
        SerializedItem s = new SerializedItem();
        s.itemId = stack.getItemId();
        s.quantity = stack.getQuantity();
        // Each optional property is read on its own, so a failure on one still keeps the others.
        try { s.durability = stack.getDurability(); } catch (Exception e) { s.durability = 0.0; }
        try { s.maxDurability = stack.getMaxDurability(); } catch (Exception e) { s.maxDurability = 0.0; }
        try {
            BsonDocument meta = stack.getMetadata();
            // Empty metadata is stored as null, so stacks with no metadata and stacks with empty
            // metadata compare equal in canStackWith.
            s.metadataJson = (meta != null && !meta.isEmpty()) ? meta.toJson() : null;
        } catch (Exception e) { s.metadataJson = null; }
        return s;
    }

    private ItemStack deserialize(SerializedItem s) {
        if (s == null || s.itemId == null) return null;
        try {
            BsonDocument doc = null;
            if (s.metadataJson != null && !s.metadataJson.isEmpty()) {
                try { doc = BsonDocument.parse(s.metadataJson); } catch (Exception e) { doc = null; }
            }
            // The durability constructor is used only when the item had a max durability.
            // Otherwise durability is left to the ItemStack default.
            if (s.maxDurability > 0.0) {
                return new ItemStack(s.itemId, s.quantity, s.durability, s.maxDurability, doc);
            }
            return new ItemStack(s.itemId, s.quantity, doc);
        } catch (Exception e) {
            try {
                // Last resort: if the full constructor throws, a bare stack with the same id and
                // count is built, and durability and metadata are dropped.
                return new ItemStack(s.itemId, s.quantity);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Stacks merge only when id, durability, max durability and metadata JSON all match. A worn
     * tool never merges with a fresh one.
     */
    private static boolean canStackWith(SerializedItem a, SerializedItem b) {
        if (a == null || b == null) return false;
        if (!eq(a.itemId, b.itemId)) return false;
        // This is an exact double comparison, so any difference at all in durability keeps the
        // stacks apart.
        if (a.durability != b.durability) return false;
        if (a.maxDurability != b.maxDurability) return false;
        return eq(a.metadataJson, b.metadataJson);
    }

    private static boolean eq(Object a, Object b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    /** Effective per-slot item cap for vault storage: the configured
     *  ceiling, at least 1. */
    private int chestSlotCap() {
        // When config is missing, the cap is the same 999999 as the default config.
        return (config != null) ? Math.max(1, config.maxStackPerSlot) : 999999;
    }

    /** Cached item display names: "<lang>|<itemId>" -> lowercased local name. */
    private static final Map<String, String> NAME_CACHE = new ConcurrentHashMap<>();

    /** Container names used by the per-slot / quick-dump deposit flow. */
    static final String CT_STORAGE  = "storage";
    static final String CT_BACKPACK = "backpack";

    /** Lowercased name of an item in the given language; "" if unknown/untranslated. */
    static String localName(String itemId, String langTag) {
        if (itemId == null || itemId.isEmpty()) return "";
        // A null language tag and "en-US" share a cache key, and both look up en-US.
        final String key = (langTag == null ? "en-US" : langTag) + "|" + itemId;
        // Failures and missing assets are cached as "", so a missing translation is not looked up
        // again.
        return NAME_CACHE.computeIfAbsent(key, k -> {
            try {
                Item asset = Item.getAssetMap().getAsset(itemId);
                if (asset == null) return "";
                String nm = I18nModule.get().getMessage(langTag == null ? "en-US" : langTag,
                        asset.getTranslationKey());
                return nm == null ? "" : nm.toLowerCase(Locale.ROOT);
            } catch (Exception e) { return ""; }
        });
    }

    /** True if the lowercased query matches the item by raw id, a
     *  trivialized name, or the localized name in either "en-US" or the
     *  viewer's language. Name lookups are cached, so this is cheap to call
     *  repeatedly during filter rebuilds. */
    static boolean matches(String itemId, String lq, String langTag) {
        if (itemId == null) return false;
        // lq has to be lowercase already. Callers pass the trimmed, lowercased search text.
        if (itemId.toLowerCase().contains(lq)) return true;
        if (trivialize(itemId).contains(lq)) return true;
        // en-US is always tried in addition to the viewer's language, so English names find items
        // in any locale.
        if (localName(itemId, "en-US").contains(lq)) return true;
        return localName(itemId, langTag).contains(lq);
    }

    /** Strip common Hytale asset prefixes/suffixes for readable display matching
     *  (so "cactus" finds "Plant_Crop_Cactus"). */
    static String trivialize(String id) {
        if (id == null || id.isEmpty()) return "";
        String t = id;
        // Only the first matching prefix is removed, and the list order makes the longer prefixes
        // win. Example: "Plant_Crop_Cactus" gives "cactus", not "crop cactus".
        for (String p : new String[]{"Plant_Crop_", "Plant_", "Rock_Gem_", "Rock_", "Gem_", "Ingredient_",
                "Tool_", "Weapon_", "Armor_", "Bar_", "Furniture_", "Block_", "Crop_", "Mineral_", "Item_"}) {
            if (t.startsWith(p)) { t = t.substring(p.length()); break; }
        }
        for (String s : new String[]{"_Item", "_Block"}) {
            if (t.endsWith(s)) { t = t.substring(0, t.length() - s.length()); break; }
        }
        // Example: "Rock_Gem_Ruby_Item" gives "ruby" after the prefix and the "_Item" suffix are
        // stripped.
        return t.replace('_', ' ').toLowerCase();
    }

    /** Compact quantity display so big counts (millions) fit a tall, narrow slot.
     *  <=9999 -> full ("9999"); below 1M -> "12K"; below 1B -> "3.5M" (1 dp when <10M);
     *  otherwise "3.2B" (1 dp when <10B) or "12B". Truncates rather than rounds up. */
    static String formatQty(int q) {
        // Negative counts show as "0".
        if (q < 0) q = 0;
        if (q <= 9999) return String.valueOf(q);
        // Integer division drops the remainder. Example: 12_999 gives "12K".
        if (q < 1_000_000) return (q / 1000) + "K";
        if (q < 1_000_000_000) {
            double m = q / 1_000_000.0;
            // Example: 1_500_000 gives "1.5M", and 12_345_678 gives "12M". The one-decimal form
            // goes through String.format, so its digit comes from format's rounding.
            return m < 10 ? String.format("%.1fM", m) : (q / 1_000_000) + "M";
        }
        double b = q / 1_000_000_000.0;   // billions (int max ~2.1B)
        // The int limit 2_147_483_647 gives "2.1B".
        return b < 10 ? String.format("%.1fB", b) : (q / 1_000_000_000) + "B";
    }

    // CHEST LOOKUP / PLACEMENT

    /** A player's Vault id is their UUID - stable across username renames. */
    private ChestData getOrCreateChest(String uuid, String preferredName) {
        // The UUID string is both the map key and the chest id. A chest is created in memory only,
        // and it reaches disk on the next saveChest.
        ChestData d = chests.computeIfAbsent(uuid, k -> {
            ChestData c = new ChestData();
            c.id = uuid;
            c.ownerUuid = uuid;
            c.ownerName = preferredName;
            return c;
        });
        // Keep the display name fresh (renames, or first-time creation via open)
        if (preferredName != null && !preferredName.isEmpty()
                && !preferredName.equals(d.ownerName)) {
            d.ownerName = preferredName;
        }
        return d;
    }

    /** Add an incoming stack to a chest respecting the per-slot item cap
     *  ({@link #chestSlotCap()}). Returns the number of items that did NOT
     *  fit. */
    private int addStack(ChestData chest, SerializedItem incoming) {
        // Returns 0 for null or empty input. Note that incoming.quantity is reduced as items are
        // placed, so the caller's object is changed.
        if (incoming == null || incoming.quantity <= 0) return 0;
        int slotCap = chestSlotCap();
        // 1) Top up matching existing stacks
        for (Map.Entry<Integer, SerializedItem> e : chest.items.entrySet()) {
            SerializedItem ex = e.getValue();
            if (!canStackWith(ex, incoming)) continue;
            int room = slotCap - ex.quantity;
            if (room <= 0) continue;
            int mv = Math.min(room, incoming.quantity);
            ex.quantity += mv;
            incoming.quantity -= mv;
            if (incoming.quantity <= 0) return 0;
        }
        // 2) Place into empty slots, slot-cap per slot
        int total = config.totalSlots();
        // Empty slots are filled from index 0 upward, at most the cap per slot. Only slots below
        // totalSlots() are used, so the return value is what could not be stored.
        for (int i = 0; i < total && incoming.quantity > 0; i++) {
            if (chest.items.containsKey(i)) continue;
            SerializedItem fresh = new SerializedItem();
            fresh.itemId = incoming.itemId;
            fresh.durability = incoming.durability;
            fresh.maxDurability = incoming.maxDurability;
            fresh.metadataJson = incoming.metadataJson;
            // Each new slot gets its own SerializedItem, so later changes to one slot never affect
            // another.
            int mv = Math.min(slotCap, incoming.quantity);
            fresh.quantity = mv;
            incoming.quantity -= mv;
            chest.items.put(i, fresh);
        }
        return incoming.quantity;
    }

    /** Resolve a named container on the player (storage / backpack), or null. */
    private static ItemContainer resolveContainer(Player player, String which) {
        if (player == null || which == null) return null;
        try {
            Inventory inv = player.getInventory();
            if (inv == null) return null;
            switch (which) {
                // Only these two sections can be deposited from. Any other container name resolves
                // to null, and the deposit is refused.
                case CT_STORAGE:  return inv.getStorage();
                case CT_BACKPACK: return inv.getBackpack();
                default:          return null;
            }
        } catch (Exception e) { return null; }
    }

    // DEPOSIT SINGLE SLOT / DEPOSIT CONTAINERS
    //
    // Per-slot and quick-dump deposit both go through addStack. A source pile
    // is only reduced by what the vault actually accepted, so a full vault
    // never loses items.

    /** Deposit ONE source slot (partial stack on over-cap). Returns true if
     *  at least one item was added to the chest. Never saves the chest. */
    private boolean depositOneSlotInternal(ChestData chest, ItemContainer src, short srcSlot) {
        ItemStack ist = null;
        // The chest is changed first and the source second. rollbackAddedItem undoes the chest
        // part if the source removal fails.
        try { ist = src.getItemStack(srcSlot); } catch (Exception e) { return false; }
        if (ist == null || ist.isEmpty()) return false;

        int qty = ist.getQuantity();
        // The probe is a separate copy, so addStack reducing its quantity does not touch the live
        // ItemStack.
        SerializedItem probe = serialize(ist);
        int remaining = addStack(chest, probe);
        // Example: qty 64 and 10 did not fit gives added = 54, so 54 are removed from the player
        // and 10 stay in the slot.
        int added = qty - remaining;
        if (added <= 0) return false;   // vault full - nothing placed, keep the items

        // Remove from the player ONLY what the vault accepted. Under normal
        // caps added == qty and this empties the slot; over-cap it trims the
        // pile. If the removal fails the vault additions are rolled back.
        boolean removed = false;
        // A null result from the removal counts as failure, and so does an exception.
        try { removed = (src.removeItemStackFromSlot(srcSlot, added) != null); }
        catch (Exception e) { removed = false; }
        if (!removed) {
            rollbackAddedItem(chest, probe.itemId, added);
            return false;
        }
        return true;
    }

    /** Remove up to {@code qty} of the given item from the chest, highest
     *  slot first, to undo a deposit whose source removal failed. */
    private void rollbackAddedItem(ChestData chest, String itemId, int qty) {
        // Only the item id is matched, and stacks are taken from the highest slot first. Deposits
        // fill the lowest free slots, so new slots created by the deposit are emptied first.
        if (itemId == null || qty <= 0) return;
        List<Integer> keys = new ArrayList<>(chest.items.keySet());
        keys.sort((a, b) -> Integer.compare(b, a));   // highest index first
        int left = qty;
        for (int k : keys) {
            if (left <= 0) break;
            SerializedItem s = chest.items.get(k);
            if (s == null || !itemId.equals(s.itemId)) continue;
            int take = Math.min(left, s.quantity);
            s.quantity -= take;
            left -= take;
            // Slots emptied by the rollback are removed from the map, so no zero-quantity entries
            // are left behind.
            if (s.quantity <= 0) chest.items.remove(k);
        }
    }

    /** Deposit a single source slot of a named container ("storage" or
     *  "backpack"). Used by the per-slot buttons of the VaultDepositPage. */
    boolean depositSlot(ChestData chest, Player player, String containerName, short srcSlot) {
        ItemContainer src = resolveContainer(player, containerName);
        if (src == null) return false;
        boolean ok = depositOneSlotInternal(chest, src, srcSlot);
        // Saves only when something actually moved.
        if (ok) saveChest(chest);
        return ok;
    }

    /** Quick-dump: sweep every occupied slot of the selected source
     *  containers into the vault via addStack. Backpack is included only when
     *  {@code includeBackpack}. Never deletes a source pile ahead of the
     *  vault accepting it. Returns total stacks deposited. */
    int depositContainers(ChestData chest, Player player, boolean includeStorage, boolean includeBackpack) {
        int stacks = 0;
        try {
            Inventory inv = player.getInventory();
            if (inv == null) return 0;
            List<ItemContainer> srcs = new ArrayList<>();
            if (includeStorage) {
                // Each section is fetched on its own, so a failing backpack still lets storage be
                // deposited.
                try { ItemContainer c = inv.getStorage(); if (c != null) srcs.add(c); } catch (Exception ignored) { }
            }
            if (includeBackpack) {
                try { ItemContainer c = inv.getBackpack(); if (c != null) srcs.add(c); } catch (Exception ignored) { }
            }
            if (srcs.isEmpty()) return 0;
            for (ItemContainer src : srcs) {
                short srcCap;
                try { srcCap = src.getCapacity(); } catch (Exception e) { srcCap = 0; }
                // Every slot from 0 to capacity-1 is tried. Empty slots, and slots the full vault
                // cannot take, return false and are not counted.
                for (short s = 0; s < srcCap; s++) {
                    if (depositOneSlotInternal(chest, src, s)) stacks++;
                }
            }
        } catch (Exception ignored) { }
        // Saved once after the whole sweep rather than per slot. The count is in stacks, not
        // items.
        if (stacks > 0) saveChest(chest);
        return stacks;
    }

    // TAKE SINGLE SLOT
    boolean takeSlot(ChestData chest, int index, int maxQty, Player player, Ref<EntityStore> ref,
                     Store<EntityStore> store) {
        SerializedItem stack = chest.items.get(index);
        if (stack == null) return false;
        // An entry with zero or negative quantity is dropped and saved, so it stops being rendered
        // as an item.
        if (stack.quantity <= 0) {
            // Self-heal: drop an empty slot entry.
            chest.items.remove(index);
            saveChest(chest);
            return false;
        }
        // maxQty <= 0 means the whole slot. Otherwise it is capped at what the slot holds.
        // Example: 100 from a slot of 30 gives 30.
        int maxit = (maxQty <= 0) ? stack.quantity : Math.min(maxQty, stack.quantity);
        if (maxit <= 0) return false;

        // Build a candidate copy for the inventory API; giveItem reports
        // whatever did not fit in the returned transaction's remainder.
        SerializedItem payload = new SerializedItem();
        payload.itemId = stack.itemId;
        payload.quantity = maxit;
        payload.durability = stack.durability;
        payload.maxDurability = stack.maxDurability;
        payload.metadataJson = stack.metadataJson;

        ItemStack giveStack = deserialize(payload);
        if (giveStack == null || giveStack.isEmpty()) return false;

        try {
            ItemStackTransaction transaction = Player.giveItem(giveStack, ref, store);

            // Subtract what did NOT fit from the requested count to know
            // exactly what to remove from the vault slot. If the inventory
            // was full, nothing is removed.
            ItemStack remainder = (transaction != null) ? transaction.getRemainder() : giveStack;
            int remainderQty = (remainder == null || remainder.isEmpty()) ? 0 : remainder.getQuantity();
            // Example: asked for 100 and 30 did not fit gives moved = 70, and the slot loses 70.
            int moved = maxit - remainderQty;
            stack.quantity -= moved;
            if (stack.quantity <= 0) chest.items.remove(index);
            // Saved even when moved is 0.
            saveChest(chest);
            return moved > 0;
        } catch (Exception e) {
            return false;
        }
    }

    // COMPARE / SORT BY ITEM NAME (viewer's language)
    /** Resolve the vault UI language for the viewer, defaulting to English. */
    static Locale localeOf(String langTag) {
        // The language tag comes from the client. A null tag gives English for the Collator.
        return (langTag == null) ? Locale.ENGLISH : Locale.forLanguageTag(langTag);
    }

    /** Re-canonicalize the owner's vault: merge stacks up to the slot cap,
     *  sort by the viewer-localized item name, then repack densely from
     *  slot 0. */
    void sortChest(ChestData chest, String langTag) {
        // An empty vault is not saved here.
        if (chest.items.isEmpty()) return;

        List<SerializedItem> stacks = new ArrayList<>(chest.items.values());
        // The map is cleared before the rebuild. Every item is held in the stacks list until it is
        // put back below.
        chest.items.clear();

        // ---- Merge pass: fill up already collected stacks to the slot cap ----
        int slotCap = chestSlotCap();
        List<SerializedItem> merged = new ArrayList<>();
        // The label lets a fully merged item skip the rest of the targets and the add below.
        nextStack:
        for (SerializedItem item : stacks) {
            if (item.quantity <= 0) continue;
            for (SerializedItem target : merged) {
                // An item is spread across the earlier targets that still have room, and only its
                // remainder becomes a new entry.
                if (canStackWith(target, item) && target.quantity < slotCap) {
                    int mv = Math.min(slotCap - target.quantity, item.quantity);
                    target.quantity += mv;
                    item.quantity -= mv;
                    if (item.quantity <= 0) continue nextStack;
                }
            }
            merged.add(item);
        }

        // ---- Sort by viewer-localized item name (case/accent-insensitive) ----
        Collator collator = Collator.getInstance(localeOf(langTag));
        // PRIMARY strength ignores case and accents, so "Éclair" and "eclair" sort together.
        collator.setStrength(Collator.PRIMARY);
        merged.sort((a, b) -> {
            String na = localName(a.itemId, langTag);
            String nb = localName(b.itemId, langTag);
            // Items without a local name sort by their lowercased id, in the same comparison as
            // the translated names.
            if (na.isEmpty()) na = a.itemId == null ? "" : a.itemId.toLowerCase();
            if (nb.isEmpty()) nb = b.itemId == null ? "" : b.itemId.toLowerCase();
            int cmp = collator.compare(na, nb);
            if (cmp != 0) return cmp;
            // Equal names: fall back to the raw item id.
            return String.valueOf(a.itemId).compareTo(String.valueOf(b.itemId));
        });

        // ---- Repack densely from slot 0 ----
        for (int i = 0; i < merged.size(); i++) {
            SerializedItem s = merged.get(i);
            if (s.quantity <= 0) continue;
            chest.items.put(i, s);
        }
        saveChest(chest);
    }

    // VAULT PAGE - UI
    public static class VaultPage
            extends InteractiveCustomUIPage<ChestEventData> {

        private final FenmenexVault plugin;
        private final String chestId;
        private int currentPage = 0;
        private String currentSearch = "";
        // (displayIndex, originalSlot) pairs for the current filter (or every vault
        // slot when unfiltered). Paging/bounds use the match count; each rendered tile
        // carries its ORIGINAL slot, so take actions operate on the real vault slot.
        private List<int[]> filteredSlotMap = new ArrayList<>();
        /**
         * Kept only to read the viewer's language when filtering and sorting.
         */
        private final PlayerRef viewer;   // held so build() can read the viewer's language

        public VaultPage(PlayerRef playerRef, FenmenexVault plugin, String chestId) {
            super(playerRef, CustomPageLifetime.CanDismiss, ChestEventData.CODEC);
            this.plugin = plugin;
            this.chestId = chestId;
            this.viewer = playerRef;
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                          @Nonnull UIEventBuilder evt, @Nonnull Store<EntityStore> store) {
            // Event bindings are registered after the page markup is appended, because the
            // selectors refer to elements in that file.
            cmd.append("Pages/GmcVaultPage.ui");

            evt.addEventBinding(CustomUIEventBindingType.Activating, "#PrevPageButton",
                    EventData.of("Action", "prevPage"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#NextPageButton",
                    EventData.of("Action", "nextPage"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#DepositAllButton",
                    EventData.of("Action", "depositAll"), false);
            // The "@" key asks the client to send the current value of #SearchInput, which arrives
            // in ChestEventData.searchQuery.
            evt.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput",
                    EventData.of("@SearchQuery", "#SearchInput.Value"), false);

            buildContent(cmd, evt);
        }

        /** Populate (or re-populate) dynamic content - used by both initial
         *  build and partial updates after slot/page actions. */
        private void buildContent(@Nonnull UICommandBuilder cmd,
                                  @Nonnull UIEventBuilder evt) {
            // The chest is looked up by id on every build, so the page always shows the current
            // map entry.
            ChestData ch = plugin.chests.get(chestId);
            if (ch == null) {
                cmd.set("#ChestTitle.Text", "Vault (gone)");
                return;
            }

            // The config is read on every build, so a reload changes paging on the next update.
            int perPage = plugin.config.slotsPerPage;
            int pages   = plugin.config.pages;
            int totalSlots = plugin.config.totalSlots();
            int totalStacks = ch.items.size();

            cmd.set("#ChestTitle.Text",
                    "Vault of " + ch.ownerName + "  -  " + totalStacks + " / " + totalSlots + " stacks used");

            // Clear grid and rebuild this page from scratch
            cmd.clear("#SlotGrid");

            // Build the current filter: nonempty query keeps slots whose
            // SerializedItem.itemId matches; empty query shows every vault
            // slot. Always rebuilt from the full map so it's idempotent.
            filteredSlotMap.clear();
            String lq = (currentSearch != null) ? currentSearch.trim().toLowerCase() : "";
            if (lq.isEmpty()) {
                // Unfiltered, the display index and the vault slot are the same, and empty slots
                // render as blank cells.
                for (int i = 0; i < totalSlots; i++) filteredSlotMap.add(new int[]{i, i});
            } else {
                // Match against id / trivialized / en-US / viewer-language names, and
                // keep each match's ORIGINAL slot so take() maps to the real vault slot.
                String lang = lang();
                int m = 0;
                for (Map.Entry<Integer, SerializedItem> e : ch.items.entrySet()) {
                    SerializedItem s = e.getValue();
                    if (s == null || s.itemId == null) continue;
                    if (matches(s.itemId, lq, lang)) {
                        filteredSlotMap.add(new int[]{m, e.getKey()});
                        m++;
                    }
                }
                // Keep the filtered view in vault-slot order rather than the map's
                // arbitrary hash order, so neighbouring matches stay neighbouring.
                filteredSlotMap.sort((a, b) -> Integer.compare(a[1], b[1]));
                // Display indexes are renumbered after sorting, so they run 0..n-1 in slot order.
                for (int i = 0; i < filteredSlotMap.size(); i++) filteredSlotMap.get(i)[0] = i;
            }

            // Page math - the FILTER drives when a query is active (so matches past
            // page 1 aren't hidden by the base page count); the base page count only
            // applies when browsing unfiltered. Clamp the current page into range.
            int matchCount = filteredSlotMap.size();
            // Example: 250 matches, 108 per page gives ceil(2.31) = 3 pages. Unfiltered always
            // gives the configured page count.
            int totalPages = lq.isEmpty()
                    ? pages
                    : Math.max(1, (int) Math.ceil((double) matchCount / perPage));
            // The page index is clamped after results shrink, for example when a search or take
            // removes matches.
            if (currentPage >= totalPages) currentPage = Math.max(0, totalPages - 1);

            cmd.set("#PageLabel.Text", "Page " + (currentPage + 1) + " / " + totalPages);

            int start = currentPage * perPage;
            // The end is bounded by matchCount, so the last filtered page may render fewer cells
            // than perPage.
            int end = Math.min(start + perPage, matchCount);

            int uiIndex = 0;
            for (int abs = start; abs < end; abs++) {
                // Buttons carry the real vault slot, not the display index, so take works while a
                // filter is active.
                int slotNum = filteredSlotMap.get(abs)[1];   // real vault slot (matches take())
                SerializedItem s = ch.items.get(slotNum);
                // uiIndex counts the cells appended in this update, which is why it restarts at 0
                // on every page.
                String base = "#SlotGrid[" + uiIndex + "]";
                cmd.append("#SlotGrid", "Pages/GmcVaultSlot.ui");
                if (s != null && s.itemId != null) {
                    cmd.set(base + " #ItemSlot.ItemId", s.itemId);
                    // Quantity (only when stack > 1). Compact display so big
                    // counts (1000000) fit the tall, narrow slot.
                    if (s.quantity > 1) {
                        cmd.set(base + " #ItemQuantity.Text", formatQty(s.quantity));
                    } else {
                        cmd.set(base + " #ItemQuantity.Text", "");
                    }
                    // Durability: "N%" for any item that's actually damaged.
                    // Items without durability (maxDurability == 0) or at full durability
                    // (durability == maxDurability) get the empty string - no line shown.
                    if (s.maxDurability > 0 && s.durability < s.maxDurability) {
                        // Example: 45 of 60 gives 75%, which is green. A value just below max,
                        // such as 99.6%, would round to 100 and is held at 99.
                        int pct = (int) Math.round((s.durability / s.maxDurability) * 100.0);
                        if (pct < 0) pct = 0;
                        if (pct > 99) pct = 99;    // a damaged item never shows 100%
                        cmd.set(base + " #ItemDurability.Text", pct + "%");
                        // Color the percentage by health band so the user can spot failing
                        // tools without having to read the number.
                        String durColor = pct > 70 ? "#7dd87d"
                                       : (pct > 30 ? "#e8c860" : "#e87070");
                        cmd.set(base + " #ItemDurability.Style.TextColor", durColor);
                    } else {
                        cmd.set(base + " #ItemDurability.Text", "");
                    }
                    // Left-click  -> take 100 items (fixed)
                    // Right-click -> take 4500 items (45 inventory slots * 100) - same
                    //                value regardless of shift / ctrl / etc.
                    evt.addEventBinding(CustomUIEventBindingType.Activating,
                            base + " #SlotButton",
                            EventData.of("Action", "take").append("Slot", String.valueOf(slotNum)),
                            false);
                    evt.addEventBinding(CustomUIEventBindingType.RightClicking,
                            base + " #SlotButton",
                            EventData.of("Action", "takeAllSlot").append("Slot", String.valueOf(slotNum)),
                            false);
                } else {
                    cmd.set(base + " #ItemQuantity.Text", "");
                }
                uiIndex++;
            }

            String status = "Left-click = " + LEFT_CLICK_TAKE
                    + "  -  Right-click = " + RIGHT_CLICK_TAKE + " (full inventory)"
                    + "  -  Auto-sort on close.";
            // The status line names the lowercased query, not the raw text.
            if (matchCount == 0 && !lq.isEmpty()) {
                status = "No items match '" + lq + "'.";
            }
            cmd.set("#StatusText.Text", status);
        }

        /** Push a partial UI update without re-running build() (avoids flicker). */
        private void partialUpdate() {
            try {
                UICommandBuilder cmd = new UICommandBuilder();
                UIEventBuilder evt   = new UIEventBuilder();
                buildContent(cmd, evt);
                // Sends only the changed content and bindings, without reloading the page markup.
                sendUpdate(cmd, evt, false);
            } catch (Exception e) {
                // Fail quietly - UI updates are best-effort
            }
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                    @Nonnull Store<EntityStore> store,
                                    @Nonnull ChestEventData ev) {
            if (ev == null) return;

            // Live-search filter: rebuild the filtered slot map and re-page.
            // No take/deposit happens here - pure UI.
            if (ev.searchQuery != null) {
                currentSearch = ev.searchQuery;
                // Every search change resets the view to the first page.
                currentPage = 0;
                partialUpdate();
                return;
            }

            String action = (ev.action != null) ? ev.action : "";
            // Look up the chest fresh every click - if it was removed,
            // drop the UI cleanly.
            ChestData ch = plugin.chests.get(chestId);
            if (ch == null) {
                close();
                return;
            }

            switch (action) {
                case "prevPage": {
                    if (currentPage > 0) currentPage--;
                    partialUpdate();
                    return;
                }
                case "nextPage": {
                    int perPage = plugin.config.slotsPerPage;
                    // Filter-aware page limit mirrors buildContent so the user can't page
                    // past the real (filtered) match set.
                    String lq = (currentSearch != null) ? currentSearch.trim().toLowerCase() : "";
                    // With no filter the limit is totalSlots/perPage. With the defaults that is
                    // 1080/108 = 10 pages, so maxPage is 9.
                    int matchCount = (lq.isEmpty()) ? plugin.config.totalSlots()
                            : countMatches(ch, lq);
                    int maxPage = Math.max(0, (int) Math.ceil((double) matchCount / perPage) - 1);
                    if (currentPage < maxPage) currentPage++;
                    partialUpdate();
                    return;
                }
                case "take": {
                    // A slot of -1 means Slot was missing or not a number.
                    if (ev.slot < 0) return;
                    Player player = (Player) store.getComponent(ref, Player.getComponentType());
                    if (player == null) return;
                    // The return value is not used. The refresh shows whatever changed.
                    plugin.takeSlot(ch, ev.slot, LEFT_CLICK_TAKE, player, ref, store);
                    partialUpdate();
                    return;
                }
                case "takeAllSlot": {
                    if (ev.slot < 0) return;
                    Player player = (Player) store.getComponent(ref, Player.getComponentType());
                    if (player == null) return;
                    plugin.takeSlot(ch, ev.slot, RIGHT_CLICK_TAKE, player, ref, store);
                    partialUpdate();
                    return;
                }
                case "depositAll": {
                    // Open the deposit submenu - a grid of the player's
                    // Storage + Backpack containers we can pick from. The
                    // submenu owns the deposit actions and any further
                    // "back to vault" navigation.
                    PlayerRef pRef = (PlayerRef) store.getComponent(ref, PlayerRef.getComponentType());
                    Player player = (Player) store.getComponent(ref, Player.getComponentType());
                    if (player == null || pRef == null) return;
                    // Opens the deposit page for the same chest id, which replaces this page.
                    player.getPageManager().openCustomPage(ref, store,
                            new VaultDepositPage(pRef, plugin, chestId));
                    return;
                }
                default:
                    return;
            }
        }

        /** Viewer's language tag, or null if unknown. */
        private String lang() {
            // Any failure reading the language gives null, which the lookups treat as en-US and
            // the Collator treats as English.
            try { return (viewer != null) ? viewer.getLanguage() : null; }
            catch (Exception e) { return null; }
        }

        /** Count occupied vault slots matching a lowercased query (filter paging). */
        private int countMatches(ChestData chest, String lq) {
            // This matches the unfiltered count in buildContent, so page limits agree between the
            // two.
            if (lq.isEmpty()) return plugin.config.totalSlots();
            String lang = lang();
            int n = 0;
            for (SerializedItem s : chest.items.values()) {
                if (s != null && s.itemId != null && matches(s.itemId, lq, lang)) n++;
            }
            return n;
        }

        /** Triggered when the player closes the Vault UI; sorts the vault so
         *  it's already tidy next time they open it. */
        @Override
        public void onDismiss(@Nonnull Ref<EntityStore> ref,
                              @Nonnull Store<EntityStore> store) {
            try {
                ChestData ch = plugin.chests.get(chestId);
                // Closing the page sorts and saves the vault. Exceptions are swallowed so closing
                // cannot fail.
                if (ch != null) plugin.sortChest(ch, lang());
            } catch (Exception ignored) { }
        }
    }

    // ============================================================
    // VAULT DEPOSIT PAGE - per-slot deposit (Storage + Backpack grid)
    // ============================================================
    // Each slot click deposits exactly one source stack; the buttons above
    // the grids deposit whole containers.
    public static class DepositEventData {
        public static final BuilderCodec<DepositEventData> CODEC =
                BuilderCodec.builder(DepositEventData.class, DepositEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING, true),
                                (d, v) -> d.action = v, d -> d.action).add()
                        .append(new KeyedCodec<>("Container", Codec.STRING, true),
                                (d, v) -> d.container = v, d -> d.container).add()
                        .append(new KeyedCodec<>("Slot", Codec.STRING, true),
                                (d, v) -> d.slot = parseInt(v, -1),
                                d -> String.valueOf(d.slot)).add()
                        .build();

        /**
         * A copy of ChestEventData.parseInt, with the same behaviour: failure gives the fallback.
         */
        private static int parseInt(String s, int fallback) {
            try { return Integer.parseInt(s); } catch (Exception e) { return fallback; }
        }

        public String action = "";
        public String container;   // "storage" / "backpack"
        /**
         * Taken from the rendered cell index. It is cast to short before it is used.
         */
        public int    slot = -1;   // source slot for depositSlot
    }

    public static class VaultDepositPage
            extends InteractiveCustomUIPage<DepositEventData> {

        private final FenmenexVault plugin;
        private final String chestId;

        public VaultDepositPage(PlayerRef playerRef, FenmenexVault plugin, String chestId) {
            super(playerRef, CustomPageLifetime.CanDismiss, DepositEventData.CODEC);
            this.plugin = plugin;
            this.chestId = chestId;
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                          @Nonnull UIEventBuilder evt, @Nonnull Store<EntityStore> store) {
            cmd.append("Pages/GmcVaultDepositPage.ui");
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#DepositStorageButton",
                    EventData.of("Action", "depositStorage"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#DepositBackpackButton",
                    EventData.of("Action", "depositBackpack"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#DepositAllButton",
                    EventData.of("Action", "depositAll"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
                    EventData.of("Action", "back"), false);
            buildContent(ref, cmd, evt, store);
        }

        /** Build (or re-build) the dynamic portion: title, storage grid,
         *  backpack grid - both rendered from the player's actual
         *  Storage + Backpack {@link ItemContainer}s. Safe to call repeatedly;
         *  clears and refills each grid. */
        private void buildContent(@Nonnull Ref<EntityStore> ref,
                                  @Nonnull UICommandBuilder cmd,
                                  @Nonnull UIEventBuilder evt,
                                  @Nonnull Store<EntityStore> store) {
            // A missing chest leaves the page with only the title set, and the handler below
            // closes it on the next event.
            ChestData ch = plugin.chests.get(chestId);
            if (ch == null) {
                cmd.set("#DepositTitle.Text", "Vault (gone)");
                return;
            }
            cmd.set("#DepositTitle.Text", "Deposit to Vault of " + ch.ownerName);
            cmd.clear("#StorageGrid");
            cmd.clear("#BackpackGrid");

            // Player is available as a component, not from ref. Get the
            // inventory sections directly here so we can size the grid
            // labels with the real slot count.
            Player player = (Player) store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            Inventory inv = player.getInventory();
            if (inv == null) return;

            ItemContainer storageCont  = null;
            ItemContainer backpackCont = null;
            try { storageCont  = inv.getStorage(); }  catch (Exception ignored) { }
            try { backpackCont = inv.getBackpack(); } catch (Exception ignored) { }

            // A missing or failing section counts as capacity 0.
            short storageCap  = capOf(storageCont);
            short backpackCap = capOf(backpackCont);

            // Header labels - show real slot count so the grid can't
            // advertise more cells than it actually renders.
            cmd.set("#StorageLabel.Text",  "Storage (" + storageCap + " slots)");
            renderContainer(cmd, evt, "#StorageGrid", CT_STORAGE, storageCont, storageCap);
            // A zero-capacity backpack renders no grid, only the label.
            if (backpackCap > 0) {
                cmd.set("#BackpackLabel.Text", "Backpack (" + backpackCap + " slots)");
                renderContainer(cmd, evt, "#BackpackGrid", CT_BACKPACK, backpackCont, backpackCap);
            } else {
                cmd.set("#BackpackLabel.Text", "Backpack (none unlocked)");
            }
            cmd.set("#StatusText.Text",
                    "Click a slot to deposit just that stack.  Or use the buttons above for bulk deposit.");
        }

        private static short capOf(ItemContainer c) {
            if (c == null) return 0;
            try { return c.getCapacity(); } catch (Exception e) { return 0; }
        }

        /** Render one container's grid. Each non-empty cell gets a
         *  per-slot "depositSlot" button that picks up that single
         *  stack from the player's inventory and stores it in the
         *  vault. Empty slots render as blank cells; no button. */
        private void renderContainer(UICommandBuilder cmd, UIEventBuilder evt,
                                     String cellsSelector,
                                     String containerName, ItemContainer container,
                                     short cap) {
            // No cells are appended for a missing container.
            if (container == null || cap <= 0) return;

            for (short s = 0; s < cap; s++) {
                String cellPath = cellsSelector + "[" + s + "]";
                // One cell is appended per slot, so cell index n matches source slot n.
                cmd.append(cellsSelector, "Pages/GmcVaultSlot.ui");

                ItemStack ist = null;
                try { ist = container.getItemStack(s); } catch (Exception ignored) { }
                // Empty source slots get blank text and no button.
                if (ist == null || ist.isEmpty()) {
                    cmd.set(cellPath + " #ItemQuantity.Text", "");
                    cmd.set(cellPath + " #ItemDurability.Text", "");
                    continue;
                }

                String itemId = ist.getItemId();
                cmd.set(cellPath + " #ItemSlot.ItemId", itemId);
                int q = ist.getQuantity();
                cmd.set(cellPath + " #ItemQuantity.Text", (q > 1) ? formatQty(q) : "");

                double dd = 0, md = 0;
                try { dd = ist.getDurability();    } catch (Exception ignored) { }
                try { md = ist.getMaxDurability(); } catch (Exception ignored) { }
                // Uses the same percentage rule and colour bands as the vault grid.
                if (md > 0 && dd < md) {
                    int pct = (int) Math.round((dd / md) * 100.0);
                    if (pct < 0) pct = 0;
                    if (pct > 99) pct = 99;
                    cmd.set(cellPath + " #ItemDurability.Text", pct + "%");
                    String durColor = pct > 70 ? "#7dd87d"
                                   : (pct > 30 ? "#e8c860" : "#e87070");
                    cmd.set(cellPath + " #ItemDurability.Style.TextColor", durColor);
                } else {
                    cmd.set(cellPath + " #ItemDurability.Text", "");
                }

                evt.addEventBinding(CustomUIEventBindingType.Activating,
                        cellPath + " #SlotButton",
                        EventData.of("Action", "depositSlot")
                                .append("Container", containerName)
                                .append("Slot", String.valueOf(s)),
                        false);
            }
        }

        private void partialUpdate(@Nonnull Ref<EntityStore> ref,
                                   @Nonnull Store<EntityStore> store) {
            try {
                UICommandBuilder cmd = new UICommandBuilder();
                UIEventBuilder evt   = new UIEventBuilder();
                buildContent(ref, cmd, evt, store);
                // Re-renders both grids, so deposited slots show as empty right away.
                sendUpdate(cmd, evt, false);
            } catch (Exception ignored) { }
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                    @Nonnull Store<EntityStore> store,
                                    @Nonnull DepositEventData ev) {
            if (ev == null) return;
            ChestData ch = plugin.chests.get(chestId);
            if (ch == null) { close(); return; }

            Player player = (Player) store.getComponent(ref, Player.getComponentType());
            PlayerRef pRef = (PlayerRef) store.getComponent(ref, PlayerRef.getComponentType());
            // pRef is allowed to be null here. Only the messages and "back" need it.
            if (player == null) return;

            String action = (ev.action != null) ? ev.action : "";
            switch (action) {
                case "depositSlot": {
                    // Single-source-slot deposit. Empty / invalid input bails.
                    if (ev.slot < 0 || ev.container == null) return;
                    // The cast is safe because slots come from a short loop in renderContainer.
                    plugin.depositSlot(ch, player, ev.container, (short) ev.slot);
                    partialUpdate(ref, store);
                    return;
                }
                case "depositStorage": {
                    int n = plugin.depositContainers(ch, player, true, false);
                    if (pRef != null) pRef.sendMessage(Message.raw(n > 0
                            ? "[Vault] Deposited " + n + " stack(s) from Storage."
                            : "[Vault] Nothing to deposit (or vault full)."));
                    partialUpdate(ref, store);
                    return;
                }
                case "depositBackpack": {
                    int n = plugin.depositContainers(ch, player, false, true);
                    if (pRef != null) pRef.sendMessage(Message.raw(n > 0
                            ? "[Vault] Deposited " + n + " stack(s) from Backpack."
                            : "[Vault] Nothing to deposit (or vault full)."));
                    partialUpdate(ref, store);
                    return;
                }
                case "depositAll": {
                    int n = plugin.depositContainers(ch, player, true, true);
                    if (pRef != null) pRef.sendMessage(Message.raw(n > 0
                            ? "[Vault] Deposited " + n + " stack(s)."
                            : "[Vault] Nothing to deposit (or vault full)."));
                    partialUpdate(ref, store);
                    return;
                }
                case "back": {
                    if (pRef == null) return;
                    // Reopen a fresh VaultPage - it starts with an empty search
                    // and page 1, which is fine since we're navigating away anyway.
                    player.getPageManager().openCustomPage(ref, store,
                            new VaultPage(pRef, plugin, chestId));
                    return;
                }
                default:
                    return;
            }
        }
    }

    // ============================================================
    // COMMAND - /<commandName> with subcommands: give / take / list / reload
    // (configurable, default "glc")
    // ============================================================
    public class VaultCommand extends AbstractPlayerCommand {
        public VaultCommand(String name) {
            super(name, "Personal Vault - /" + name + " opens yours");
            // No permission is needed to run the command itself. Access is checked in execute
            // through operator status or the whitelist.
            requireNoPermission();
            // give, take, list and reload each check operator status themselves, because the
            // parent command sets no permission.
            addSubCommand(new VaultGiveCommand());
            addSubCommand(new VaultTakeCommand());
            addSubCommand(new VaultListCommand());
            addSubCommand(new VaultReloadCommand());
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            String uname = null;
            try { uname = playerRef.getUsername(); } catch (Exception ignored) { }

            // OPs (UUID-based) OR players on the access list may open a Vault.
            boolean op = isOpUuid(uuid);
            // Operators get in even with a null username. A null username never passes the
            // whitelist.
            if (!op && !isAllowed(uname)) {
                playerRef.sendMessage(Message.raw("You don't have access to a Vault."));
                playerRef.sendMessage(Message.raw("Ask an admin to run: /" + activeCommandName + " give "
                        + (uname == null || uname.isEmpty() ? "<your name>" : uname)));
                return;
            }
            // This check comes after the access check, so a player with no access gets the access
            // message first.
            if (uuid == null) {
                playerRef.sendMessage(Message.raw("Could not identify you."));
                return;
            }

            try {
                Player player = (Player) store.getComponent(ref, Player.getComponentType());
                if (player == null) {
                    playerRef.sendMessage(Message.raw("Could not access your inventory."));
                    return;
                }
                // Vault id is the UUID; store the current username for display.
                ChestData ch = getOrCreateChest(uuid.toString(), uname);
                player.getPageManager().openCustomPage(ref, store,
                        new VaultPage(playerRef, FenmenexVault.this, ch.id));
            } catch (Exception e) {
                playerRef.sendMessage(Message.raw("Could not open your Vault."));
            }
        }
    }

    /** /<commandName> give <player> - whitelist a player (OP only). */
    public class VaultGiveCommand extends AbstractPlayerCommand {
        private final RequiredArg<String> targetArg;

        public VaultGiveCommand() {
            super("give", "Grant a player access to their Vault (OP only)");
            requireNoPermission();
            targetArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOpUuid(playerRef.getUuid())) {
                playerRef.sendMessage(Message.raw("Operators only."));
                return;
            }
            String name = targetArg.get(ctx);
            if (name == null || name.trim().isEmpty()) {
                playerRef.sendMessage(Message.raw("Usage: /" + activeCommandName + " give <player>"));
                return;
            }
            name = name.trim();
            // Re-granting an existing name only reports it. The stored spelling is kept.
            if (isAllowed(name)) {
                playerRef.sendMessage(Message.raw("[Vault] " + name + " already has access."));
                return;
            }
            grantAccess(name);
            playerRef.sendMessage(Message.raw(
                    "[Vault] " + name + " can now use /" + activeCommandName + " to open their Vault."));
        }
    }

    /** /<commandName> take <player> - revoke a player's Vault access (OP only). */
    public class VaultTakeCommand extends AbstractPlayerCommand {
        private final RequiredArg<String> targetArg;

        public VaultTakeCommand() {
            super("take", "Revoke a player's Vault access (OP only)");
            requireNoPermission();
            targetArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOpUuid(playerRef.getUuid())) {
                playerRef.sendMessage(Message.raw("Operators only."));
                return;
            }
            String name = targetArg.get(ctx);
            if (name == null || name.trim().isEmpty()) {
                playerRef.sendMessage(Message.raw("Usage: /" + activeCommandName + " take <player>"));
                return;
            }
            name = name.trim();
            // Only the whitelist entry is removed. An operator keeps access no matter what this
            // list says.
            if (revokeAccess(name)) {
                playerRef.sendMessage(Message.raw(
                        "[Vault] Access revoked for " + name + ". (Their stored items are kept.)"));
            } else {
                playerRef.sendMessage(Message.raw("[Vault] " + name + " was not on the access list."));
            }
        }
    }

    /** /<commandName> list - show the access whitelist (OP only). */
    public class VaultListCommand extends AbstractPlayerCommand {
        public VaultListCommand() {
            super("list", "List players with Vault access (OP only)");
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOpUuid(playerRef.getUuid())) {
                playerRef.sendMessage(Message.raw("Operators only."));
                return;
            }
            if (access.isEmpty()) {
                playerRef.sendMessage(Message.raw("[Vault] No players whitelisted (OPs always have access)."));
                return;
            }
            List<String> names = new ArrayList<>(access.values());
            // Sorted without regard to case, the same order as access.json.
            names.sort(String.CASE_INSENSITIVE_ORDER);
            playerRef.sendMessage(Message.raw("[Vault] Access (" + names.size() + "): "
                    + String.join(", ", names)));
        }
    }

    /** /<commandName> reload - re-read access.json AND config.json (OP only). */
    public class VaultReloadCommand extends AbstractPlayerCommand {
        public VaultReloadCommand() {
            super("reload", "Reload Vault config + access list (OP only)");
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOpUuid(playerRef.getUuid())) {
                playerRef.sendMessage(Message.raw("Operators only."));
                return;
            }
            // Only config and the access list are reloaded. Chests in memory are kept, and the
            // command name registered at startup does not change.
            reloadConfig();
            loadAccess();
            playerRef.sendMessage(Message.raw("[Vault] Reloaded. slotsPerPage=" + config.slotsPerPage
                    + ", pages=" + config.pages
                    + ", access entries=" + access.size()));
        }
    }
}
