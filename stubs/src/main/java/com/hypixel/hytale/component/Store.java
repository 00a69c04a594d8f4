// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The components of each entity, by type. */
public class Store<S> {
    private final Map<Ref<S>, Map<ComponentType<?>, Object>> components = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<T> type) {
        Map<ComponentType<?>, Object> of = components.get(ref);
        return of == null ? null : (T) of.get(type);
    }

    /** Host side. */
    public <T> void addComponent(Ref<S> ref, ComponentType<T> type, T component) {
        components.computeIfAbsent(ref, r -> new ConcurrentHashMap<>()).put(type, component);
    }
}
