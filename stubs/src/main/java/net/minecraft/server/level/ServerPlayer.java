// Stand-in for Minecraft 1.20.1's ServerPlayer: a player with its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(GameProfile gameProfile) {
        super(gameProfile);
    }
}
