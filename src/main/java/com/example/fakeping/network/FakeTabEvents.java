/*
 * Listens for player log-in events and passes each joining server-side player to
 * FakeTabManager.sendTo; entities of other types are ignored.
 */
package com.example.fakeping.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FakeTabEvents {
    private FakeTabEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FakeTabManager.sendTo(player);
        }
    }
}
