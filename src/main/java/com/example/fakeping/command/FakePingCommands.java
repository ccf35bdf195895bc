/*
 * Builds the /fakeping command tree and maps each subcommand onto a config or manager call: reload
 * and status read or rebuild the config, player forces a configured fake player to connect or
 * disconnect, and chat toggles, fires or sends fake chat messages. Branches that depend on a
 * manager result return 1 when it succeeds and 0 when it refuses, and they report the outcome
 * through ok or fail. Success text is dropped when silentFeedback is set, while failure text is
 * always sent.
 */
package com.example.fakeping.command;

import com.example.fakeping.config.FakePingConfig;
import com.example.fakeping.network.FakeChatManager;
import com.example.fakeping.network.FakeDisconnectedSimulationManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FakePingCommands {

    private FakePingCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The requires predicate sits on the root literal, so every subcommand below it inherits
        // the same m_6761_(2) check on the command source.
        dispatcher.register(Commands.m_82127_("fakeping")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("reload")
                        .executes(ctx -> {
                            // Reload makes the same initialize call as server start, so it also
                            // replaces any in-memory changes such as a chat on/off toggle.
                            FakePingConfig.initialize(ctx.getSource().m_81377_());
                            ok(ctx.getSource(), "Config recargada desde fakeping.json.");
                            return 1;
                        }))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> {
                            // Status reads the live config object, so it also shows toggles made
                            // with /fakeping chat on/off that were never written to the file.
                            FakePingConfig.Config config = FakePingConfig.get();
                            // The § sequences are Minecraft legacy formatting codes that colour
                            // each field of the status line.
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "§b[FakePing] §fenabled=" + config.enabled
                                            + " §7| §fsilentFeedback=" + config.silentFeedback
                                            + " §7| §fping.mode=" + config.ping.mode
                                            + " §7| §ftab.enabled=" + config.tabList.enabled + " (" + config.tabList.names.size() + " nombres)"
                                            + " §7| §ffakeChat.enabled=" + config.fakeChat.enabled), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("player")
                        .then(Commands.m_82129_("nombre", StringArgumentType.word())
                                .then(Commands.m_82127_("disconnect")
                                        .executes(ctx -> forceFakePlayer(ctx, false)))
                                .then(Commands.m_82127_("connect")
                                        .executes(ctx -> forceFakePlayer(ctx, true)))))
                .then(Commands.m_82127_("chat")
                        // /fakeping chat on | off: enciende/apaga el scheduler de mensaje azar
                        // sobre la marcha. No toca el fichero ni persiste tras un /fakeping reload
                        // o un reinicio.
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> setFakeChatEnabled(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> setFakeChatEnabled(ctx.getSource(), false)))
                        // /fakeping chat random: dispara un mensaje azar ahora mismo.
                        .then(Commands.m_82127_("random")
                                .executes(ctx -> {
                                    // The manager returns false when fakeChat has no names or no
                                    // messages to pick from, as the failure text states.
                                    boolean sent = FakeChatManager.sendRandomNow(ctx.getSource().m_81377_());
                                    if (sent) {
                                        ok(ctx.getSource(), "Mensaje aleatorio disparado.");
                                    } else {
                                        fail(ctx.getSource(), "No hay nombres o mensajes configurados en fakeChat.");
                                    }
                                    // Returning 0 gives the command a zero result when nothing was
                                    // sent.
                                    return sent ? 1 : 0;
                                }))
                        .then(Commands.m_82127_("say")
                                .then(Commands.m_82129_("nombre", StringArgumentType.word())
                                        .then(Commands.m_82129_("mensaje", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    String name = StringArgumentType.getString(ctx, "nombre");
                                                    String message = StringArgumentType.getString(ctx, "mensaje");
                                                    boolean sent = FakeChatManager.sendManual(ctx.getSource().m_81377_(), name, message);
                                                    if (sent) {
                                                        ok(ctx.getSource(), "Mensaje enviado como <" + name + ">.");
                                                    } else {
                                                        fail(ctx.getSource(), "No se pudo enviar el mensaje (¿nombre vacío o coincide con un jugador real conectado?).");
                                                    }
                                                    return sent ? 1 : 0;
                                                }))))));
    }

    /**
     * Shared by the connect and disconnect branches; the connect flag picks the manager method and
     * also which success and failure text is sent.
     */
    private static int forceFakePlayer(CommandContext<CommandSourceStack> context, boolean connect) {
        CommandSourceStack source = context.getSource();
        String name = StringArgumentType.getString(context, "nombre");
        boolean changed = connect
                ? FakeDisconnectedSimulationManager.forceConnect(source.m_81377_(), name)
                : FakeDisconnectedSimulationManager.forceDisconnect(source.m_81377_(), name);
        // A false result means the manager refused the change; the failure text lists likely
        // reasons but does not know which one applied.
        if (changed) {
            ok(source, "Jugador falso " + name + (connect ? " conectado." : " desconectado."));
            return 1;
        }
        fail(source, connect
                ? "No se pudo conectar a '" + name + "' (¿no está configurado como falso o ya está conectado?)."
                : "No se pudo desconectar a '" + name + "' (¿no está configurado como falso, ya está desconectado o se alcanzó el límite simultáneo?).");
        return 0;
    }

    private static int setFakeChatEnabled(CommandSourceStack source, boolean enabled) {
        // Writes straight into the object returned by get(), with no save, so the change lasts
        // only until that object is replaced.
        FakePingConfig.get().fakeChat.enabled = enabled;
        ok(source, "fakeChat " + (enabled ? "activado" : "desactivado") + " (hasta el próximo reload/reinicio).");
        return 1;
    }

    private static void ok(CommandSourceStack source, String message) {
        // Only success messages are silenced; fail never checks silentFeedback.
        if (FakePingConfig.get().silentFeedback) return;
        source.m_288197_(() -> Component.m_237113_("§a[FakePing] " + message), false);
    }

    private static void fail(CommandSourceStack source, String message) {
        // Failures go through a different source method than ok, m_81352_, which takes the
        // component directly instead of a supplier.
        source.m_81352_(Component.m_237113_("§c[FakePing] " + message));
    }
}
