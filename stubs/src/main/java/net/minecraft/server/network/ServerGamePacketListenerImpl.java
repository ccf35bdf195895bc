// Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl: a player's connection. It prints
// what the player is sent and keeps the tab list that the player's client would show.
package net.minecraft.server.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** The names in the client's tab list, by profile id. */
    public final Map<UUID, String> tabList = new LinkedHashMap<>();
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.f_8906_ = this;
    }

    public void m_9829_(Packet packet) {
        if (packet instanceof ClientboundPlayerInfoUpdatePacket update) {
            update.entries().forEach(entry -> tabList.put(entry.profileId(), entry.profile().getName()));
        } else if (packet instanceof ClientboundPlayerInfoRemovePacket remove) {
            remove.profileIds().forEach(tabList::remove);
        }
        receive(packet.toString());
    }

    /** Prints a line that reaches this player's client. */
    public void receive(String line) {
        server.out.accept("[" + player.m_36316_().getName() + "] " + line);
    }
}
