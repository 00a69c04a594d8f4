// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

/** The events that the client sends back, by element. */
public class UIEventBuilder {
    public record Binding(CustomUIEventBindingType type, String selector, EventData data) { }

    private final List<Binding> bindings = new ArrayList<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data));
    }

    /** Host side. */
    public List<Binding> getBindings() { return bindings; }
}
