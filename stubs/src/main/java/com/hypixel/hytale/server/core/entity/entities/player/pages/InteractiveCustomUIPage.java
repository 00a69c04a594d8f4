// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** A custom page: built when opened, updated later, its events decoded with its codec. */
public abstract class InteractiveCustomUIPage<T> {
    private final BuilderCodec<T> codec;
    /** The page manager that shows this page, set when it is opened. */
    PageManager manager;

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder evt, Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) { }

    protected void sendUpdate(UICommandBuilder cmd, UIEventBuilder evt, boolean clear) {
        if (manager != null) manager.update(cmd, evt, clear);
    }

    protected void close() {
        if (manager != null) manager.dismiss();
    }

    void dispatch(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        handleDataEvent(ref, store, codec.decode(data));
    }
}
