// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command, at which permission
// level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Consumer<String> feedback;

    public CommandSourceStack(MinecraftServer server, int permissionLevel, Consumer<String> feedback) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    /**
     * This ignores broadcastToOps, which in the game also relays the message to online operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        feedback.accept(message.get().getString());
    }

    public void m_81352_(Component message) {
        feedback.accept(message.getString());
    }
}
