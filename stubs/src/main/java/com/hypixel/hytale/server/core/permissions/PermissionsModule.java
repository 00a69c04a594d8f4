// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The permissions each player holds; "*" holds them all. */
public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> held = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return INSTANCE; }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> of = held.getOrDefault(uuid, Set.of());
        return of.contains("*") || of.contains(permission);
    }

    /** Host side. */
    public void addUserPermission(UUID uuid, String permission) {
        held.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(permission);
    }
}
