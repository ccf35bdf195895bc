/*
 * Exposes the player-info-update packet's "entries" field for writing; @Mutable lifts its final
 * modifier so callers can replace the list after the packet is built.
 */
package com.example.fakeping.mixin;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientboundPlayerInfoUpdatePacket.class)
public interface PlayerInfoUpdatePacketAccessor {
    @Mutable
    @Accessor("entries")
    void fakeping$setEntries(List<ClientboundPlayerInfoUpdatePacket.Entry> entries);
}
