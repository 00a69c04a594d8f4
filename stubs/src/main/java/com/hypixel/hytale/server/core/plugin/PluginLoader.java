// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** Host side: loads the plugin that manifest.json on the classpath names, as the server does. */
public final class PluginLoader {
    private PluginLoader() { }

    public static JavaPlugin load() throws Exception {
        try (Reader r = new InputStreamReader(PluginLoader.class.getResourceAsStream("/manifest.json"),
                StandardCharsets.UTF_8)) {
            String main = JsonParser.parseReader(r).getAsJsonObject().get("Main").getAsString();
            JavaPlugin plugin = (JavaPlugin) Class.forName(main).getConstructor(JavaPluginInit.class)
                    .newInstance(new JavaPluginInit());
            plugin.setup();
            plugin.start();
            return plugin;
        }
    }

    public static void shutdown(JavaPlugin plugin) { plugin.shutdown(); }
}
