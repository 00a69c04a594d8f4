// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.modules.i18n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Translations per language; null for a key that the language lacks. */
public class I18nModule {
    private static final I18nModule INSTANCE = new I18nModule();

    private final Map<String, String> messages = new ConcurrentHashMap<>();

    public static I18nModule get() { return INSTANCE; }

    public String getMessage(String language, String key) { return messages.get(language + "|" + key); }

    /** Host side. */
    public void addMessage(String language, String key, String text) { messages.put(language + "|" + key, text); }
}
