// Stand-in for Minecraft 1.20.1's PlayerList: the players online and system-message broadcast.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** Logs the message on the console and delivers it to every player online. */
    public void m_240416_(Component message, boolean overlay) {
        server.out.accept(message.getString());
        for (ServerPlayer player : players) {
            player.f_8906_.receive(message.getString());
        }
    }
}
