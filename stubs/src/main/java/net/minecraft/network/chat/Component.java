// Stand-in for Minecraft 1.20.1's Component: chat text, literal or translated at once.
package net.minecraft.network.chat;

import java.util.Map;

public interface Component {
    /** The en_us texts of the only translation keys in use. */
    Map<String, String> EN_US = Map.of(
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.left", "%s left the game");

    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(String.format(EN_US.getOrDefault(key, key), args));
    }
}
