// Stand-in host for the Hytale server, which cannot be had here: loads the plugin as the server does and
// plays a session that is read from standard input. Not the real server.
package example;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Reads lines until "stop" or the end of input:
 *   join &lt;name&gt; &lt;language&gt;            a player joins with that language (else en-US on first mention)
 *   &lt;name&gt;: /&lt;command line&gt;           the player runs a command
 *   &lt;name&gt;: pickup &lt;itemId&gt; &lt;qty&gt; [&lt;durability&gt;/&lt;max&gt;]
 *   &lt;name&gt;: click|rightclick &lt;selector&gt;, type &lt;selector&gt; &lt;text&gt;, close
 * and prints every chat message as "[to name] text", and after each page build or update what the player sees.
 * The arguments name the operators.
 */
public class StandInServer {
    private final PrintStream out;
    private final World world = new World();
    private final Map<String, PlayerRef> players = new HashMap<>();
    private final JavaPlugin plugin;

    public StandInServer(PrintStream out) throws Exception {
        this.out = out;
        CommandManager.get().getCommandRegistration().clear();
        item("Plant_Crop_Cactus", "Cactus", "Kaktus");
        item("Ingredient_Bar_Iron", "Iron Bar", "Eisenbarren");
        item("Rock_Stone", "Stone", "Stein");
        item("Tool_Pickaxe_Wood", "Wooden Pickaxe", "Holzspitzhacke");
        plugin = PluginLoader.load();
    }

    private static void item(String id, String english, String german) {
        String key = "items." + id + ".name";
        Item.getAssetMap().register(id, new Item(key));
        I18nModule.get().addMessage("en-US", key, english);
        I18nModule.get().addMessage("de-DE", key, german);
    }

    public PlayerRef join(String name, String language, UUID uuid) {
        PlayerRef ref = new PlayerRef(uuid, name, language, world, m -> out.println("[to " + name + "] " + m.getRawText()));
        Player player = new Player();
        player.getPageManager().setOnChange(() -> player.getPageManager().getValues().forEach((k, v) -> {
            if ((k.endsWith(".Text") || k.endsWith(".ItemId")) && !v.isEmpty()) out.println("[" + name + " sees] " + k + " = " + v);
        }));
        world.getEntityStore().addComponent(ref.getReference(), PlayerRef.getComponentType(), ref);
        world.getEntityStore().addComponent(ref.getReference(), Player.getComponentType(), player);
        players.put(name, ref);
        return ref;
    }

    public PlayerRef player(String name) {
        PlayerRef ref = players.get(name);
        return ref != null ? ref : join(name, "en-US", uuidOf(name));
    }

    /** The same name gets the same UUID in every run. */
    public static UUID uuidOf(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    public Player entity(String name) {
        PlayerRef ref = player(name);
        return world.getEntityStore().getComponent(ref.getReference(), Player.getComponentType());
    }

    public void op(String name) { PermissionsModule.get().addUserPermission(player(name).getUuid(), "*"); }

    public void line(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].isEmpty()) return;
        if (words[0].equals("join")) {
            join(words[1], words[2], uuidOf(words[1]));
            return;
        }
        String name = words[0].substring(0, words[0].length() - 1);
        String rest = line.substring(line.indexOf(':') + 1).trim();
        PageManager pages = entity(name).getPageManager();
        String[] act = rest.split("\\s+", 2);
        switch (act[0]) {
            case "pickup" -> {
                String[] p = act[1].split("\\s+");
                String[] dur = p.length > 2 ? p[2].split("/") : new String[]{"0", "0"};
                ItemStack stack = new ItemStack(p[0], Integer.parseInt(p[1]),
                        Double.parseDouble(dur[0]), Double.parseDouble(dur[1]), null);
                Player.giveItem(stack, player(name).getReference(), world.getEntityStore());
            }
            case "click" -> pages.trigger(CustomUIEventBindingType.Activating, act[1]);
            case "rightclick" -> pages.trigger(CustomUIEventBindingType.RightClicking, act[1]);
            case "type" -> {
                String[] field = act[1].split("\\s+", 2);
                pages.type(field[0], field.length > 1 ? field[1] : "");
            }
            case "close" -> pages.dismiss();
            default -> CommandManager.get().handleCommand(player(name), rest.substring(1));
        }
    }

    public void stop() { PluginLoader.shutdown(plugin); }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out);
        for (String op : args) server.op(op);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.line(line);
            } catch (RuntimeException e) {
                System.out.println("[server] " + line.trim() + ": " + e.getMessage());
            }
        }
        server.stop();
    }
}
