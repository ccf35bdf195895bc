/*
 * Hooks the mod into the Forge event bus and drives its managers through the server lifecycle.
 * Config is initialized when the server starts, config and fake chat are ticked once per server
 * tick, and the config, tab and chat managers are shut down after the server stops. The instance
 * registers itself for these lifecycle handlers, while the tab event and command classes are
 * registered as classes.
 */
package com.example.fakeping;

import com.example.fakeping.command.FakePingCommands;
import com.example.fakeping.config.FakePingConfig;
import com.example.fakeping.network.FakeChatManager;
import com.example.fakeping.network.FakeTabEvents;
import com.example.fakeping.network.FakeTabManager;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod(FakePing.MOD_ID)
public final class FakePing {

    public static final String MOD_ID = "fakeping";

    public FakePing() {
        MinecraftForge.EVENT_BUS.register(this);
        // Passing a Class rather than an instance subscribes only its static @SubscribeEvent
        // methods, which is how FakePingCommands declares its handler.
        MinecraftForge.EVENT_BUS.register(FakeTabEvents.class);
        MinecraftForge.EVENT_BUS.register(FakePingCommands.class);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        FakePingConfig.initialize(event.getServer());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so without this filter each manager
        // would tick twice per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        FakePingConfig.tick(event.getServer());
        FakeChatManager.tick(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        FakePingConfig.shutdown();
        FakeTabManager.shutdown();
        FakeChatManager.shutdown();
    }
}
