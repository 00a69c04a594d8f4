// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.function.Consumer;

/** A connected player: who it is, its language, its entity and where its chat goes. */
public class PlayerRef {
    private static final ComponentType<PlayerRef> TYPE = new ComponentType<>();

    private final UUID uuid;
    private final String username;
    private final String language;
    private final World world;
    private final Ref<EntityStore> reference = new Ref<>();
    private final Consumer<Message> chat;

    /** Host side. */
    public PlayerRef(UUID uuid, String username, String language, World world, Consumer<Message> chat) {
        this.uuid = uuid;
        this.username = username;
        this.language = language;
        this.world = world;
        this.chat = chat;
    }

    public static ComponentType<PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public String getLanguage() { return language; }

    public void sendMessage(Message message) { chat.accept(message); }

    /** Host side. */
    public World getWorld() { return world; }

    /** Host side. */
    public Ref<EntityStore> getReference() { return reference; }
}
