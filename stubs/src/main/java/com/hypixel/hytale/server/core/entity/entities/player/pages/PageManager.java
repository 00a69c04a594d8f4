// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The page a player has open, and what the client shows of it: its elements, values and event bindings. */
public class PageManager {
    private static final Pattern DECLARED = Pattern.compile("#(\\w+)\\s*\\{");
    private static final Pattern NAMED = Pattern.compile("#([A-Za-z]\\w*)");

    private InteractiveCustomUIPage<?> page;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private final Set<String> declared = new HashSet<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, EventData> bindings = new HashMap<>();
    private Runnable onChange = () -> { };

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder evt = new UIEventBuilder();
        page.build(ref, cmd, evt, store);
        this.page = null;
        apply(cmd, evt, true);
        this.ref = ref;
        this.store = store;
        this.page = page;
        page.manager = this;
        onChange.run();
    }

    void update(UICommandBuilder cmd, UIEventBuilder evt, boolean clear) {
        apply(cmd, evt, clear);
        onChange.run();
    }

    private void apply(UICommandBuilder cmd, UIEventBuilder evt, boolean clear) {
        if (clear) {
            declared.clear();
            values.clear();
            bindings.clear();
        }
        for (UICommandBuilder.Command c : cmd.getCommands()) {
            if (c.selector() != null) check(c.selector());
            switch (c.action()) {
                case "append" -> declare(c.value());
                case "set" -> values.put(c.selector(), c.value());
                default -> {
                    values.keySet().removeIf(k -> k.startsWith(c.selector() + "["));
                    bindings.keySet().removeIf(k -> k.startsWith(c.selector() + "["));
                }
            }
        }
        for (UIEventBuilder.Binding b : evt.getBindings()) {
            check(b.selector());
            bindings.put(b.selector() + "|" + b.type(), b.data());
        }
    }

    private void declare(String document) {
        String path = "Common/UI/Custom/" + document;
        try (InputStream in = PageManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("No UI document " + path + " in the asset pack");
            Matcher m = DECLARED.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) declared.add(m.group(1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void check(String selector) {
        Matcher m = NAMED.matcher(selector);
        while (m.find()) {
            if (!declared.contains(m.group(1))) throw new IllegalStateException("No element #" + m.group(1) + " on the page");
        }
    }

    /** Host side: the player clicks, right-clicks or otherwise triggers the element. */
    public void trigger(CustomUIEventBindingType type, String selector) {
        EventData data = bindings.get(selector + "|" + type);
        if (page == null || data == null) throw new IllegalStateException("Nothing bound to " + type + " on " + selector);
        Map<String, String> sent = new HashMap<>();
        data.getEntries().forEach((k, v) -> sent.put(k, k.startsWith("@") ? values.get(v) : v));
        page.dispatch(ref, store, sent);
    }

    /** Host side: the player types text into a field. */
    public void type(String selector, String text) {
        check(selector);
        values.put(selector + ".Value", text);
        trigger(CustomUIEventBindingType.ValueChanged, selector);
    }

    /** The player, or the page itself, closes the page. */
    public void dismiss() {
        InteractiveCustomUIPage<?> closing = page;
        page = null;
        apply(new UICommandBuilder(), new UIEventBuilder(), true);
        if (closing != null) closing.onDismiss(ref, store);
    }

    /** Host side: every property that the open page has set, by selector. */
    public Map<String, String> getValues() { return values; }

    /** Host side: called after each build or update of the page. */
    public void setOnChange(Runnable onChange) { this.onChange = onChange; }
}
