/*
 * Rewrites the player counts in the server status reply. buildFakeStatus adds a fake amount to
 * both the online and max counts and builds a new status only when the numbers change, copying
 * every other field. Otherwise it returns the same instance, which the status mixin relies on to
 * detect that nothing changed. The fake amount comes from calculateFakeBase and is reduced by the
 * simulation's disconnected count.
 */
package com.example.fakeping.network;

import com.example.fakeping.config.FakePingConfig;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.protocol.status.ServerStatus;

public final class FakePingStatusLogic {
    private FakePingStatusLogic() {
    }

    public static ServerStatus buildFakeStatus(ServerStatus original) {
        FakePingConfig.Config config = FakePingConfig.get();
        if (!config.enabled || original == null) {
            return original;
        }

        Optional<ServerStatus.Players> optionalPlayers = original.f_134901_();
        if (optionalPlayers.isEmpty()) {
            return original;
        }

        ServerStatus.Players players = optionalPlayers.get();
        FakePingConfig.Ping ping = config.ping;

        // The fake amount is added to both the displayed max and the displayed online count.
        int realMax = Math.max(0, players.f_271503_());
        int realOnline = Math.max(0, players.f_271178_());
        int fakeBase = calculateFakeBase(config, ping);
        // Example: sync-tab mode with 10 names, 2 simulated offline, 3 real players and a real max
        // of 20 gives online 11 and max 28.
        if (config.disconnectedSimulation.enableDisconnectedSimulation && config.tabList.enabled) {
            // Names currently simulated as disconnected are not counted.
            fakeBase = Math.max(0, fakeBase - FakeDisconnectedSimulationManager.getDisconnectedCount());
        }
        int displayedOnline = fakeBase + realOnline;
        int displayedMax = realMax + fakeBase;

        // The third value is carried over unchanged from the original players entry.
        ServerStatus.Players replacement = new ServerStatus.Players(displayedMax, displayedOnline, players.f_134919_());
        // When the fake amount is 0 the counts match, so the original is returned untouched.
        if (replacement.equals(players)) {
            return original;
        }

        return new ServerStatus(
                original.f_134900_(),
                Optional.of(replacement),
                original.f_134902_(),
                original.f_134903_(),
                original.f_242955_(),
                original.forgeData()
        );
    }

    /**
     * Fixed mode clamps negatives to 0. Random mode includes both bounds, and the random call
     * throws when randomMax + 1 is not above randomMin. Sync-tab counts every configured entry,
     * blanks included, while the tab list is enabled. A null mode means sync-tab; an unknown mode
     * gives 0.
     */
    private static int calculateFakeBase(FakePingConfig.Config config, FakePingConfig.Ping ping) {
        return switch (ping.mode == null ? FakePingConfig.PING_MODE_SYNC_TAB : ping.mode) {
            case FakePingConfig.PING_MODE_FIXED -> Math.max(0, ping.fixedAmount);
            case FakePingConfig.PING_MODE_RANDOM -> ThreadLocalRandom.current().nextInt(ping.randomMin, ping.randomMax + 1);
            case FakePingConfig.PING_MODE_SYNC_TAB -> config.tabList.enabled && config.tabList.names != null
                    ? config.tabList.names.size()
                    : 0;
            default -> 0;
        };
    }
}
