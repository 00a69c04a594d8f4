// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.plugin;

/** What the server hands a plugin when it constructs it. */
public class JavaPluginInit {
}
