// Stand-in for Minecraft 1.20.1's ServerStatus (with Forge's forgeData): what the server list
// shows. The host serves no version, favicon or Forge data, so their types are left open.
package net.minecraft.network.protocol.status;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public record ServerStatus(Component f_134900_, Optional<Players> f_134901_, Optional<?> f_134902_,
                           Optional<?> f_134903_, boolean f_242955_, Optional<?> forgeData) {

    public record Players(int f_271503_, int f_271178_, List<GameProfile> f_134919_) {
    }
}
