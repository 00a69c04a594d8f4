package de.fenmenex.vault;

import com.hypixel.hytale.server.core.command.system.CommandManager;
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
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job through the plugin as the stand-in server loads it, in target/test-run. */
class FenmenexVaultTest {
    private static final Path DATA = Path.of("plugins/FenmenexVault");

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void freshServer() throws Exception {
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        server = start();
    }

    private StandInServer start() throws Exception {
        StandInServer started = new StandInServer(new PrintStream(printed, true, StandardCharsets.UTF_8));
        started.op("Admin");
        return started;
    }

    /** Feeds the lines to the server and returns what it printed. */
    private String run(String... lines) {
        printed.reset();
        for (String line : lines) server.line(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static String read(String file) throws IOException { return Files.readString(DATA.resolve(file)); }

    @Test
    void startWritesItsFilesAndRegistersTheFirstFreeCommandName() throws Exception {
        assertTrue(read("config.json").contains("\"commandName\": \"glc\""));
        assertTrue(read("config.json").contains("\"_comment_slotsPerPage\": \"Number of slots per UI page (default 108).\""));
        assertEquals("{\n  \"players\": []\n}", read("access.json"));
        assertTrue(Files.isDirectory(DATA.resolve("vaults")));
        Set<String> names = CommandManager.get().getCommandRegistration().keySet();
        assertEquals(Set.of("glc"), names);
        PluginLoader.load();
        assertEquals(Set.of("glc", "gvault"), names);
        PluginLoader.load();
        PluginLoader.load();
        PluginLoader.load();
        assertEquals(Set.of("glc", "gvault", "vault", "vglc"), names);
    }

    @Test
    void grantStoresANameOnceForOperatorsOnly() throws Exception {
        assertEquals("[to Admin] [Vault] Alice can now use /glc to open their Vault.\n"
                + "[to Admin] [Vault] alice already has access.\n"
                + "[to Admin] Usage: /glc give <player>\n"
                + "[to Bob] Operators only.\n",
                run("Admin: /glc give Alice", "Admin: /glc give alice", "Admin: /glc give", "Bob: /glc give Bob"));
        assertEquals("{\n  \"players\": [\n    \"Alice\"\n  ]\n}", read("access.json"));
    }

    @Test
    void revokeIgnoresCaseAndNamesAnUnknownPlayer() throws Exception {
        run("Admin: /glc give Alice");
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
        assertEquals("[to Admin] [Vault] Access (3): alice, Bob, carl\n", run("Admin: /glc list"));
    }

    @Test
    void reloadRereadsBothFilesAndResetsBadValues() throws Exception {
        Files.writeString(DATA.resolve("config.json"), "{\"slotsPerPage\": 54, \"pages\": -2}");
        Files.writeString(DATA.resolve("access.json"), "{\"players\": [\"Alice\", \"Bob\"]}");
        assertEquals("[to Admin] [Vault] Reloaded. slotsPerPage=54, pages=10, access entries=2\n",
                run("Admin: /glc reload"));
        assertTrue(read("config.json").contains("\"maxStackPerSlot\": 999999"));
    }

    @Test
    void openIsRefusedToAPlayerNotOnTheList() {
        assertEquals("[to Bob] You don't have access to a Vault.\n[to Bob] Ask an admin to run: /glc give Bob\n",
                run("Bob: /glc"));
    }
}
