// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.component;

/** Names one kind of component in a {@link Store}. */
public final class ComponentType<T> {
}
