/*
 * Posts chat lines that look as if they come from fake tab-list names. tick counts ticks and,
 * every intervalSeconds × 20 ticks, calls sendRandomNow, which picks a random eligible name and
 * message and hands them to sendManual. sendManual checks the name against resolveNames again, so
 * each path posts only for a name that is visible in the simulated tab list and does not match a
 * real online player. The static tick counter is the only state; it is reset when the feature is
 * off and by shutdown.
 */
package com.example.fakeping.network;

import com.example.fakeping.config.FakePingConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FakeChatManager {
    /**
     * Ticks since the last message. It is set back to zero when a message is due or the feature is
     * off, so re-enabling always waits a full interval.
     */
    private static long ticks;

    private FakeChatManager() {
    }

    public static void tick(MinecraftServer server) {
        FakePingConfig.Config root = FakePingConfig.get();
        FakePingConfig.FakeChat config = root.fakeChat;
        if (!root.enabled || config == null || !config.enabled || config.intervalSeconds <= 0) {
            ticks = 0L;
            return;
        }

        // Seconds become ticks at 20 per second: intervalSeconds 30 gives 600, so a message goes
        // out on the 600th call after the last reset.
        long interval = Math.max(1L, config.intervalSeconds) * 20L;
        ticks++;
        if (ticks < interval) {
            return;
        }

        ticks = 0L;
        sendRandomNow(server);
    }

    /**
     * Returns the trimmed names allowed to speak. A name must be in the simulation's visible set
     * and must not match a player name taken from the server, both compared case-insensitively;
     * duplicates are dropped and the first spelling is kept. The result is empty when the mod or
     * tab list is off or no tab names are configured.
     */
    private static List<String> resolveNames(MinecraftServer server, FakePingConfig.Config config) {
        if (server == null || config == null || !config.enabled
                || config.tabList == null || !config.tabList.enabled
                || config.tabList.names == null || config.tabList.names.isEmpty()) {
            return List.of();
        }

        List<String> visibleNames = FakeDisconnectedSimulationManager.getVisibleNames(config.tabList.names);
        if (visibleNames.isEmpty()) {
            return List.of();
        }

        Set<String> visibleLower = new HashSet<>();
        for (String visible : visibleNames) {
            if (visible == null || visible.isBlank()) {
                continue;
            }
            visibleLower.add(visible.trim().toLowerCase(Locale.ROOT));
        }
        if (visibleLower.isEmpty()) {
            return List.of();
        }

        Set<String> realOnlineLower = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Lower-cased so the comparison below ignores case.
            realOnlineLower.add(player.m_36316_().getName().toLowerCase(Locale.ROOT));
        }

        List<String> configured = config.fakeChat == null ? null : config.fakeChat.names;
        // When fakeChat.names is null or empty, the visible tab names themselves are the
        // candidates. Otherwise the configured chat names are used, but they are still filtered to
        // visible names.
        List<String> source = configured == null || configured.isEmpty() ? visibleNames : configured;
        List<String> eligible = new ArrayList<>(source.size());
        Set<String> added = new HashSet<>();
        for (String candidate : source) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            String name = candidate.trim();
            String lower = name.toLowerCase(Locale.ROOT);
            if (!visibleLower.contains(lower) || realOnlineLower.contains(lower) || !added.add(lower)) {
                continue;
            }
            eligible.add(name);
        }
        return eligible;
    }

    public static boolean sendRandomNow(MinecraftServer server) {
        FakePingConfig.Config config = FakePingConfig.get();
        if (!config.enabled) {
            return false;
        }

        List<String> names = resolveNames(server, config);
        List<String> messages = config.fakeChat.messages == null ? List.of() : config.fakeChat.messages;
        // Any one of a missing server, no eligible name or no message is enough to return false
        // without sending.
        if (server == null || names.isEmpty() || messages.isEmpty()) {
            return false;
        }

        // Name and message are drawn independently and uniformly, so the same pair can repeat on
        // consecutive sends.
        String name = names.get(ThreadLocalRandom.current().nextInt(names.size()));
        String message = messages.get(ThreadLocalRandom.current().nextInt(messages.size()));
        return sendManual(server, name, message);
    }

    public static boolean sendManual(MinecraftServer server, String name, String message) {
        if (server == null || !FakePingConfig.get().enabled
                || name == null || name.isBlank()
                || message == null || message.isBlank()) {
            return false;
        }
        String trimmed = name.trim();

        FakePingConfig.Config config = FakePingConfig.get();
        // Matching ignores case, but the chat line uses the caller's trimmed spelling, not the
        // configured one.
        boolean allowed = resolveNames(server, config).stream()
                .anyMatch(candidate -> candidate.equalsIgnoreCase(trimmed));
        if (!allowed) {
            return false;
        }

        // The line reads "<name> message": name "Miner" with message "hi" gives "<Miner> hi".
        server.m_6846_().m_240416_(Component.m_237113_("<" + trimmed + "> " + message), false);

        return true;
    }

    public static void shutdown() {
        ticks = 0L;
    }
}
