// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core;

/** A chat message. */
public class Message {
    private final String text;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    /** Host side. */
    public String getRawText() { return text; }
}
