// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.codec;

/** A codec for the value stored under one key of an event's data. */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() { return key; }

    public Codec<T> getCodec() { return codec; }
}
