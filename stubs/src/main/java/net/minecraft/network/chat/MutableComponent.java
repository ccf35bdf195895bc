// Stand-in for Minecraft 1.20.1's MutableComponent: chat text that takes a formatting.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    /** The host's console shows plain text, so the formatting is not kept. */
    public MutableComponent m_130940_(ChatFormatting formatting) {
        return this;
    }
}
