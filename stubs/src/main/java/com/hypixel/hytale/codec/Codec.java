// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.codec;

/** Turns the text of an event value into a field value. */
public interface Codec<T> {
    Codec<String> STRING = raw -> raw;

    T decode(String raw);
}
