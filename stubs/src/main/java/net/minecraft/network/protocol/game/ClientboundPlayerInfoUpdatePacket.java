// Stand-in for Minecraft 1.20.1's ClientboundPlayerInfoUpdatePacket: tab-list entries to add.
// The entries field keeps its name: the mod's accessor mixin sets it.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket implements Packet {
    private final List<Entry> entries;

    /** The host's clients apply every entry in full, so the actions are not kept. */
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        // Latency 0 and survival are fixed here; the game takes both from the player.
        this.entries = players.stream()
                .map(player -> new Entry(player.m_36316_().getId(), player.m_36316_(), true, 0,
                        GameType.SURVIVAL, null, null))
                .toList();
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return "ClientboundPlayerInfoUpdatePacket[entries=" + entries.stream().map(entry -> entry.profile().getName()).toList() + "]";
    }

    public enum Action {
        ADD_PLAYER,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME
    }

    /** No chat session is modelled, so it is left untyped. */
    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Component displayName, Object chatSession) {
    }
}
