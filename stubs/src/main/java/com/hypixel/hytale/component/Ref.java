// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.component;

/** A handle on one entity in a {@link Store}. */
public final class Ref<S> {
}
