// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

/** Commands for the client: append a document, set a property, clear an element's children. */
public class UICommandBuilder {
    /** One command; selector is null for a document appended to the page itself. */
    public record Command(String action, String selector, String value) { }

    private final List<Command> commands = new ArrayList<>();

    public void append(String document) { commands.add(new Command("append", null, document)); }

    public void append(String selector, String document) { commands.add(new Command("append", selector, document)); }

    public void set(String selector, String value) { commands.add(new Command("set", selector, value)); }

    public void clear(String selector) { commands.add(new Command("clear", selector, null)); }

    /** Host side. */
    public List<Command> getCommands() { return commands; }
}
