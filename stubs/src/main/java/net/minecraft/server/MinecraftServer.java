// Stand-in for Minecraft 1.20.1's MinecraftServer: the tick count, the player list and the
// server-list status that the status mixin targets. standin.DedicatedServer runs it.
package net.minecraft.server;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    /** server.properties' default max-players. */
    public static final int MAX_PLAYERS = 20;

    /** Where the server's console lines go. */
    public final Consumer<String> out;
    private final PlayerList playerList = new PlayerList(this);
    protected int tickCount;

    public MinecraftServer(Consumer<String> out) {
        this.out = out;
    }

    public int m_129921_() {
        return tickCount;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerStatus buildServerStatus() {
        // Every player is listed here; the game samples at most 12.
        return new ServerStatus(
                Component.m_237113_("A Minecraft Server"),
                Optional.of(new ServerStatus.Players(MAX_PLAYERS, playerList.m_11314_().size(),
                        playerList.m_11314_().stream().map(ServerPlayer::m_36316_).toList())),
                Optional.empty(),
                Optional.empty(),
                false,
                Optional.empty());
    }
}
