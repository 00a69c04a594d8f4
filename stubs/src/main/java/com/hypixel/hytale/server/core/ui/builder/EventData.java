// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/** The key/value data that a client event sends; a key starting with "@" sends the named element's value. */
public class EventData {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public static EventData of(String key, String value) { return new EventData().append(key, value); }

    public EventData append(String key, String value) {
        entries.put(key, value);
        return this;
    }

    /** Host side. */
    public Map<String, String> getEntries() { return entries; }
}
