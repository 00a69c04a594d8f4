/*
 * Drives the vault plugin end to end through StandInServer, feeding it typed commands, joins,
 * pickups, clicks and field input as text lines. Each test starts from an empty
 * plugins/FenmenexVault folder and a server whose Admin player is an operator. Results are checked
 * in four places: the chat messages printed, the values on the player's open page, the items in
 * the player's storage and backpack, and the JSON files on disk. Some tests write config or vault
 * files first and then start a new server, so the plugin begins from those files.
 */
package de.fenmenex.vault;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import example.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job through the plugin as the stand-in server loads it, in target/test-run. */
class FenmenexVaultTest {
    /**
     * A relative path, so it resolves against the working directory that the tests run in.
     */
    private static final Path DATA = Path.of("plugins/FenmenexVault");

    /**
     * Every server that start() creates prints into this one buffer, including the servers that
     * tests restart.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void freshServer() throws Exception {
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                // Files.walk yields a directory before its contents, so reversing the order
                // deletes the children first; deleting a directory that is not empty would fail.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // The server starts only after the folder is emptied, so it writes its default config and
        // access files anew for each test.
        server = start();
    }

    private StandInServer start() throws Exception {
        StandInServer started = new StandInServer(new PrintStream(printed, true, StandardCharsets.UTF_8));
        // Admin is the sender of every operator command in these tests; Bob, who is never made an
        // operator, gets "Operators only."
        started.op("Admin");
        return started;
    }

    /** Feeds the lines to the server and returns the chat messages it printed. */
    private String run(String... lines) {
        // Clearing the buffer first means the result holds only what these lines caused, not setup
        // output.
        printed.reset();
        for (String line : lines) server.line(line);
        // Only lines beginning "[to " are chat messages to a player. A newline is added back to
        // each, so expected text is written as one line per message.
        return printed.toString(StandardCharsets.UTF_8).lines().filter(l -> l.startsWith("[to "))
                .map(l -> l + "\n").collect(Collectors.joining());
    }

    /** The texts and item ids that the player's open page shows, by selector. */
    private Map<String, String> seen(String name) { return server.entity(name).getPageManager().getValues(); }

    /**
     * Counts the item across the storage and the backpack only; other inventory sections are not
     * included.
     */
    private int held(String name, String itemId) {
        Inventory inventory = server.entity(name).getInventory();
        int count = 0;
        for (ItemContainer container : List.of(inventory.getStorage(), inventory.getBackpack())) {
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack != null && stack.getItemId().equals(itemId)) count += stack.getQuantity();
            }
        }
        return count;
    }

    private static String read(String file) throws IOException { return Files.readString(DATA.resolve(file)); }

    @Test
    void startWritesItsFilesAndRegistersTheFirstFreeCommandName() throws Exception {
        // A default config is written at start, with explanatory "_comment_" keys next to the
        // settings.
        assertTrue(read("config.json").contains("\"commandName\": \"glc\""));
        assertTrue(read("config.json").contains("\"_comment_slotsPerPage\": \"Number of slots per UI page (default 108).\""));
        assertEquals("{\n  \"players\": []\n}", read("access.json"));
        assertTrue(Files.isDirectory(DATA.resolve("vaults")));
        // This is the live registration map, so the later assertions see the names that later
        // loads add.
        Set<String> names = CommandManager.get().getCommandRegistration().keySet();
        assertEquals(Set.of("glc"), names);
        // Each further load of the plugin registers under the next name that is still free, never
        // replacing "glc"; four loads give four distinct names.
        PluginLoader.load();
        assertEquals(Set.of("glc", "gvault"), names);
        PluginLoader.load();
        PluginLoader.load();
        PluginLoader.load();
        assertEquals(Set.of("glc", "gvault", "vault", "vglc"), names);
    }

    @Test
    void grantStoresANameOnceForOperatorsOnly() throws Exception {
        // The second grant differs only in case and is refused as a duplicate. A grant with no
        // name prints usage, and a non-operator is refused.
        assertEquals("[to Admin] [Vault] Alice can now use /glc to open their Vault.\n"
                + "[to Admin] [Vault] alice already has access.\n"
                + "[to Admin] Usage: /glc give <player>\n"
                + "[to Bob] Operators only.\n",
                run("Admin: /glc give Alice", "Admin: /glc give alice", "Admin: /glc give", "Bob: /glc give Bob"));
        // Only the first spelling is stored.
        assertEquals("{\n  \"players\": [\n    \"Alice\"\n  ]\n}", read("access.json"));
    }

    @Test
    void revokeIgnoresCaseAndNamesAnUnknownPlayer() throws Exception {
        run("Admin: /glc give Alice");
        // "ALICE" removes the stored "Alice", and the reply echoes the spelling that was typed.
        // The second attempt then finds no entry.
        assertEquals("[to Admin] [Vault] Access revoked for ALICE. (Their stored items are kept.)\n"
                + "[to Admin] [Vault] Alice was not on the access list.\n",
                run("Admin: /glc take ALICE", "Admin: /glc take Alice"));
        assertEquals("{\n  \"players\": []\n}", read("access.json"));
    }

    @Test
    void listSortsWithoutRegardToCase() {
        assertEquals("[to Admin] [Vault] No players whitelisted (OPs always have access).\n",
                run("Admin: /glc list"));
        run("Admin: /glc give carl", "Admin: /glc give Bob", "Admin: /glc give alice");
        // A case-sensitive sort would put "Bob" first, because upper-case letters order before
        // lower-case ones.
        assertEquals("[to Admin] [Vault] Access (3): alice, Bob, carl\n", run("Admin: /glc list"));
    }

    @Test
    void reloadRereadsBothFilesAndResetsBadValues() throws Exception {
        // Neither file holds every key. The pages value of -2 is invalid.
        Files.writeString(DATA.resolve("config.json"), "{\"slotsPerPage\": 54, \"pages\": -2}");
        Files.writeString(DATA.resolve("access.json"), "{\"players\": [\"Alice\", \"Bob\"]}");
        // The valid 54 is kept, the invalid -2 falls back to 10, and both access names are read.
        assertEquals("[to Admin] [Vault] Reloaded. slotsPerPage=54, pages=10, access entries=2\n",
                run("Admin: /glc reload"));
        // Reload writes the config back with missing keys filled with their defaults.
        assertTrue(read("config.json").contains("\"maxStackPerSlot\": 999999"));
    }

    @Test
    void openIsRefusedToAPlayerNotOnTheList() {
        assertEquals("[to Bob] You don't have access to a Vault.\n[to Bob] Ask an admin to run: /glc give Bob\n",
                run("Bob: /glc"));
    }

    @Test
    void openShowsTheVaultPage() {
        run("Admin: /glc give Alice", "Alice: /glc");
        // 1080 is the default 108 slots per page times the default 10 pages.
        assertEquals("Vault of Alice  -  0 / 1080 stacks used", seen("Alice").get("#ChestTitle.Text"));
        assertEquals("Page 1 / 10", seen("Alice").get("#PageLabel.Text"));
        // Index 107 is the last cell of a 108-slot page.
        assertTrue(seen("Alice").containsKey("#SlotGrid[107] #ItemQuantity.Text"));
    }

    @Test
    void browsingClampsThePageAndSearchFindsIdsAndNames() {
        // Alice joins with German as her language. Pressing Previous on page 1 must leave the page
        // unchanged.
        run("join Alice de-DE", "Admin: /glc give Alice", "Alice: pickup Plant_Crop_Cactus 5",
                "Alice: pickup Ingredient_Bar_Iron 7", "Alice: /glc", "Alice: click #DepositAllButton",
                "Alice: click #DepositAllButton", "Alice: click #BackButton", "Alice: click #PrevPageButton");
        assertEquals("Page 1 / 10", seen("Alice").get("#PageLabel.Text"));
        // Eleven clicks from page 1 would reach page 12, but the page stops at 10.
        for (int i = 0; i < 11; i++) run("Alice: click #NextPageButton");
        assertEquals("Page 10 / 10", seen("Alice").get("#PageLabel.Text"));
        // Each query must match only the iron bar, including the upper-case one, so matching
        // ignores case.
        for (String query : List.of("bar iron", "EISEN", "iron bar")) {
            run("Alice: type #SearchInput " + query);
            // The query is the assertion message, so a failure shows which query failed.
            assertEquals("Ingredient_Bar_Iron", seen("Alice").get("#SlotGrid[0] #ItemSlot.ItemId"), query);
            assertFalse(seen("Alice").containsKey("#SlotGrid[1] #ItemSlot.ItemId"), query);
            assertEquals("Page 1 / 1", seen("Alice").get("#PageLabel.Text"));
        }
        run("Alice: type #SearchInput zzz");
        assertEquals("No items match 'zzz'.", seen("Alice").get("#StatusText.Text"));
    }

    @Test
    void takeMovesAHundredOrAllThatFitsAndKeepsTheRest() {
        // The first Deposit All click is followed by a second before Back, and slot 0 ends up with
        // all 4500 stone in one vault slot. Alice then picks up 300 more stone.
        run("Admin: /glc give Alice", "Alice: pickup Rock_Stone 4500", "Alice: /glc", "Alice: click #DepositAllButton",
                "Alice: click #DepositAllButton", "Alice: click #BackButton", "Alice: pickup Rock_Stone 300",
                "Alice: click #SlotGrid[0] #SlotButton");
        // A left-click takes 100: Alice holds 300 + 100 = 400, and the vault keeps 4500 - 100 =
        // 4400.
        assertEquals(400, held("Alice", "Rock_Stone"));
        assertEquals("4400", seen("Alice").get("#SlotGrid[0] #ItemQuantity.Text"));
        // A right-click takes as much as fits. Alice reaches 4500, so 4100 of the 4400 move and
        // 300 stay in the vault.
        run("Alice: rightclick #SlotGrid[0] #SlotButton");
        assertEquals(4500, held("Alice", "Rock_Stone"));
        assertEquals("300", seen("Alice").get("#SlotGrid[0] #ItemQuantity.Text"));
    }

    @Test
    void depositTakesCellsAndContainersUpToTheSlotCapAndKeepsWhatDoesNotFit() throws Exception {
        // The vault is shrunk to 3 slots of at most 150 each, so the deposits run out of room.
        Files.writeString(DATA.resolve("config.json"), "{\"slotsPerPage\": 3, \"pages\": 1, \"maxStackPerSlot\": 150}");
        run("Admin: /glc reload", "Admin: /glc give Alice", "Alice: pickup Rock_Stone 3600",
                "Alice: pickup Plant_Crop_Cactus 20", "Alice: /glc", "Alice: click #DepositAllButton",
                "Alice: click #StorageGrid[0] #SlotButton");
        // Clicking one storage cell deposits that cell's 100 stone, leaving 3600 - 100 = 3500.
        assertEquals(3500, held("Alice", "Rock_Stone"));
        assertEquals("Storage (36 slots)", seen("Alice").get("#StorageLabel.Text"));
        // The backpack holds one stack, the cactus. From storage, 50 stone tops vault slot 0 up
        // from 100 to 150, and 150 more fills slot 2; that is two player stacks, 200 stone. With
        // all three vault slots full, Deposit All then moves nothing.
        assertEquals("[to Alice] [Vault] Deposited 1 stack(s) from Backpack.\n"
                + "[to Alice] [Vault] Deposited 2 stack(s) from Storage.\n"
                + "[to Alice] [Vault] Nothing to deposit (or vault full).\n",
                run("Alice: click #DepositBackpackButton", "Alice: click #DepositStorageButton",
                        "Alice: click #DepositAllButton"));
        // 3500 - 200 = 3300.
        assertEquals(3300, held("Alice", "Rock_Stone"));
        run("Alice: click #BackButton");
        assertEquals("Vault of Alice  -  3 / 3 stacks used", seen("Alice").get("#ChestTitle.Text"));
        assertEquals(List.of("150", "20", "150"), List.of(seen("Alice").get("#SlotGrid[0] #ItemQuantity.Text"),
                seen("Alice").get("#SlotGrid[1] #ItemQuantity.Text"), seen("Alice").get("#SlotGrid[2] #ItemQuantity.Text")));
    }

    @Test
    void closingMergesSortsByTheViewersLanguageAndRepacks() throws Exception {
        // Vault files are named by the player's UUID, not by name.
        String uuid = StandInServer.uuidOf("Alice").toString();
        // The vault is written with gaps between slots and the stone split into two piles of 40
        // and 60.
        Files.writeString(DATA.resolve("vaults/" + uuid + ".json"), "{\"id\": \"" + uuid + "\", \"items\": {"
                + "\"4\": {\"itemId\": \"Rock_Stone\", \"quantity\": 40},"
                + "\"9\": {\"itemId\": \"Plant_Crop_Cactus\", \"quantity\": 3},"
                + "\"12\": {\"itemId\": \"Rock_Stone\", \"quantity\": 60},"
                + "\"20\": {\"itemId\": \"Ingredient_Bar_Iron\", \"quantity\": 7}}}");
        // A new server starts, so the plugin begins with the file written above on disk.
        server = start();
        // Alice closes the page in German.
        run("join Alice de-DE", "Admin: /glc give Alice", "Alice: /glc", "Alice: close");
        FenmenexVault.ChestData saved = new Gson().fromJson(read("vaults/" + uuid + ".json"), FenmenexVault.ChestData.class);
        assertEquals(Set.of(0, 1, 2), saved.items.keySet());
        // The two stone piles are merged into one of 100, the items are sorted by name in Alice's
        // language, and they are repacked into slots 0 to 2.
        assertEquals(List.of("Ingredient_Bar_Iron 7", "Plant_Crop_Cactus 3", "Rock_Stone 100"),
                List.of(0, 1, 2).stream().map(i -> saved.items.get(i).itemId + " " + saved.items.get(i).quantity).toList());
    }

    @Test
    void vaultsSurviveARestartARenameAndAnInterruptedSave() throws Exception {
        run("Admin: /glc give Alice", "Alice: pickup Rock_Stone 250", "Alice: /glc", "Alice: click #DepositAllButton",
                "Alice: click #DepositAllButton");
        Path alice = DATA.resolve("vaults/" + StandInServer.uuidOf("Alice") + ".json");
        // The file is deleted while the server runs. It exists again after stop, so stopping
        // writes the vault from memory.
        Files.delete(alice);
        server.stop();
        assertTrue(Files.exists(alice));

        String bob = StandInServer.uuidOf("Bob").toString();
        // Bob's main file is cut off mid-JSON, while the .tmp file beside it holds a complete
        // vault with 5 cactus.
        Files.writeString(DATA.resolve("vaults/" + bob + ".json"), "{\"id\": \"" + bob);
        Files.writeString(DATA.resolve("vaults/" + bob + ".json.tmp"), "{\"id\": \"" + bob
                + "\", \"items\": {\"0\": {\"itemId\": \"Plant_Crop_Cactus\", \"quantity\": 5}}}");
        server = start();
        // Alicia joins with Alice's UUID, as a renamed player would. Her vault is found by UUID,
        // and the title uses the new name.
        server.join("Alicia", "en-US", StandInServer.uuidOf("Alice"));
        run("Admin: /glc give Alicia", "Admin: /glc give Bob", "Alicia: /glc", "Bob: /glc");
        assertEquals("Vault of Alicia  -  1 / 1080 stacks used", seen("Alicia").get("#ChestTitle.Text"));
        assertEquals("250", seen("Alicia").get("#SlotGrid[0] #ItemQuantity.Text"));
        assertEquals("Plant_Crop_Cactus", seen("Bob").get("#SlotGrid[0] #ItemSlot.ItemId"));
        // The complete .tmp file supplied Bob's vault and is gone afterwards.
        assertFalse(Files.exists(DATA.resolve("vaults/" + bob + ".json.tmp")));
    }
}
