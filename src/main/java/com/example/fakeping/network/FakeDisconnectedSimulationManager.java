/*
 * Simulates fake tab-list names leaving and rejoining. Each configured name is either online, with
 * a tick in onlineDeadline after which it is forced off, or offline, with a return tick in
 * offlineUntil; going offline removes the online entry. applyConfig must run first, because it
 * alone fills configuredNames, and it seeds staggered online deadlines. tick then brings due names
 * back, forces overdue names off and randomly disconnects more, up to a cap. Each change pushes
 * the remaining visible names to FakeTabManager, and getVisibleNames and getDisconnectedCount are
 * what chat and status counting read.
 */
package com.example.fakeping.network;

import com.example.fakeping.config.FakePingConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class FakeDisconnectedSimulationManager {
    /**
     * Online spans are drawn from 25% to 100% of the maximum, so names don't all time out
     * together: 2 hours is 144000 ticks, which gives a span from 36000 to 144000.
     */
    private static final int MIN_INITIAL_STAGGER_PERCENT = 25;
    /**
     * Used only when disconnectIntervalSeconds is 0. Each tick then has a 0.25% chance of trying a
     * disconnect, which averages once every 400 ticks.
     */
    private static final double DISCONNECT_CHANCE_PER_TICK = 0.0025D;
    /**
     * Offline names mapped to the tick at which they rejoin; its size is the disconnected count.
     */
    private static final Map<String, Long> offlineUntil = new HashMap<>();
    /**
     * Online names mapped to the tick at which they are forced offline.
     */
    private static final Map<String, Long> onlineDeadline = new HashMap<>();
    private static Set<String> configuredNames = Set.of();
    /**
     * Zero means no interval timer is armed; with a positive interval the first decision happens
     * at once.
     */
    private static long nextDecisionTick;
    /**
     * The two cached earliest ticks let tick skip scanning the maps until an entry is due;
     * Long.MAX_VALUE means nothing is scheduled. recomputeDeadlines refreshes both after each
     * change.
     */
    private static long nextOfflineExpiryTick = Long.MAX_VALUE;
    private static long nextOnlineDeadlineTick = Long.MAX_VALUE;

    private FakeDisconnectedSimulationManager() {
    }

    /**
     * Rebuilds the name set from the config and drops state for names no longer listed. When
     * active, it seeds deadlines for names that have none, pulls existing ones within the possibly
     * lowered maximum, and restarts the decision timer one full interval from now.
     */
    public static void applyConfig(MinecraftServer server, FakePingConfig.Config config) {
        Set<String> next = sanitize(config != null && config.tabList != null ? config.tabList.names : List.of());
        configuredNames = Set.copyOf(next);

        offlineUntil.keySet().removeIf(name -> !configuredNames.contains(name));
        onlineDeadline.keySet().removeIf(name -> !configuredNames.contains(name));

        if (!isActive(config)) {
            offlineUntil.clear();
            onlineDeadline.clear();
            resetSchedule();
        } else if (server != null) {
            long now = server.m_129921_();
            initializeMissingOnlineState(now, config.disconnectedSimulation.maxOnlineDurationHours);
            clampExistingOnlineState(now, config.disconnectedSimulation.maxOnlineDurationHours);
            recomputeDeadlines();
            int intervalSeconds = config.disconnectedSimulation.disconnectIntervalSeconds;
            // Interval 60 at now 1000 gives nextDecisionTick 2200.
            nextDecisionTick = intervalSeconds > 0 ? now + intervalTicks(intervalSeconds) : 0L;
        }

        // While the simulation is not active, the tab shows FakeTabManager's own set: every
        // configured name, or none when the mod or the tab list is disabled.
        if (server != null && isActive(config)) {
            FakeTabManager.applyVisibleNames(server, getVisibleNames(configuredNames));
        } else if (server != null) {
            FakeTabManager.initialize(server);
        }
    }

    /**
     * Advances the simulation to the server's current tick value. Due returns come first, then
     * overdue forced disconnects, then at most one new random disconnect, and finally a single tab
     * refresh if anything changed.
     */
    public static void tick(MinecraftServer server) {
        FakePingConfig.Config root = FakePingConfig.get();
        // Clearing everything here means no name stays hidden after the feature is switched off
        // and on again.
        if (server == null || !isActive(root) || configuredNames.isEmpty()) {
            if (!offlineUntil.isEmpty() || !onlineDeadline.isEmpty()) {
                offlineUntil.clear();
                onlineDeadline.clear();
            }
            resetSchedule();
            return;
        }

        long now = server.m_129921_();
        boolean changed = false;

        FakePingConfig.DisconnectedSimulation sim = root.disconnectedSimulation;
        if (now >= nextOfflineExpiryTick) {
            changed |= expireOfflineNames(server, now);
        }

        if (now >= nextOnlineDeadlineTick) {
            changed |= forceExpiredOnlineSessions(server, now, sim);
        }

        // The cap counts all offline names, including those forced off above.
        int maxOffline = effectiveMaxOffline(sim, configuredNames.size());
        if (offlineUntil.size() < maxOffline) {
            int intervalSeconds = sim.disconnectIntervalSeconds;
            if (intervalSeconds == 0) {
                if (ThreadLocalRandom.current().nextDouble() < DISCONNECT_CHANCE_PER_TICK) {
                    changed |= disconnectOne(server, now, sim);
                }
            } else if (now >= nextDecisionTick) {
                nextDecisionTick = now + intervalTicks(intervalSeconds);
                changed |= disconnectOne(server, now, sim);
            }
        } else if (sim.disconnectIntervalSeconds > 0) {
            nextDecisionTick = now + intervalTicks(sim.disconnectIntervalSeconds);
        }

        recomputeDeadlines();

        if (changed) {
            FakeTabManager.applyVisibleNames(server, getVisibleNames(configuredNames));
        }
    }

    /**
     * Takes a name offline on demand, matched case-insensitively. It refuses when the simulation
     * is off, the name is unknown or already offline, or the cap is reached; the offline span is
     * drawn as for a random disconnect.
     */
    public static boolean forceDisconnect(MinecraftServer server, String requestedName) {
        if (server == null || !isActive(FakePingConfig.get())) {
            return false;
        }

        String name = findConfiguredName(requestedName);
        if (name == null || offlineUntil.containsKey(name)) {
            return false;
        }

        FakePingConfig.DisconnectedSimulation sim = FakePingConfig.get().disconnectedSimulation;
        int maxOffline = effectiveMaxOffline(sim, configuredNames.size());
        if (offlineUntil.size() >= maxOffline) {
            return false;
        }

        long now = server.m_129921_();
        boolean changed = disconnectName(server, name, now, sim);
        if (changed) {
            recomputeDeadlines();
            FakeTabManager.applyVisibleNames(server, getVisibleNames(configuredNames));
        }
        return changed;
    }

    /**
     * Brings an offline name back immediately, whatever time it had left, and gives it a fresh
     * online deadline.
     */
    public static boolean forceConnect(MinecraftServer server, String requestedName) {
        if (server == null || !isActive(FakePingConfig.get())) {
            return false;
        }

        String name = findConfiguredName(requestedName);
        if (name == null || !offlineUntil.containsKey(name)) {
            return false;
        }

        long now = server.m_129921_();
        offlineUntil.remove(name);
        assignOnlineDeadline(name, now, FakePingConfig.get().disconnectedSimulation.maxOnlineDurationHours);

        FakePingConfig.DisconnectedSimulation sim = FakePingConfig.get().disconnectedSimulation;
        if (sim.showConnectionMessages) {
            broadcastConnectionMessage(server, "multiplayer.player.joined", name);
        }

        recomputeDeadlines();
        FakeTabManager.applyVisibleNames(server, getVisibleNames(configuredNames));
        return true;
    }

    /**
     * Returns the configured spelling, so map keys stay consistent whatever case the caller used.
     */
    private static String findConfiguredName(String requestedName) {
        if (requestedName == null || requestedName.isBlank()) {
            return null;
        }

        String requested = requestedName.trim();
        for (String name : configuredNames) {
            if (name.equalsIgnoreCase(requested)) {
                return name;
            }
        }
        return null;
    }

    private static void broadcastConnectionMessage(MinecraftServer server, String key, String name) {
        server.m_6846_().m_240416_(Component.m_237110_(key, name).m_130940_(ChatFormatting.YELLOW), false);
    }

    /**
     * Keeps the given names that are not currently offline, trimmed and in the collection's
     * iteration order; null or blank entries are skipped and duplicates are kept. The trimmed
     * lookup matches offlineUntil keys because those come from the trimmed configuredNames.
     */
    public static List<String> getVisibleNames(Collection<String> configured) {
        if (configured == null || configured.isEmpty()) {
            return List.of();
        }

        List<String> visible = new ArrayList<>(configured.size());
        for (String name : configured) {
            if (name == null || name.isBlank()) {
                continue;
            }
            if (!offlineUntil.containsKey(name.trim())) {
                visible.add(name.trim());
            }
        }
        return visible;
    }

    public static int getDisconnectedCount() {
        return offlineUntil.size();
    }

    public static void shutdown() {
        offlineUntil.clear();
        onlineDeadline.clear();
        configuredNames = Set.of();
        resetSchedule();
    }

    private static boolean isActive(FakePingConfig.Config config) {
        return config != null
                && config.enabled
                && config.tabList != null
                && config.tabList.enabled
                && config.disconnectedSimulation != null
                && config.disconnectedSimulation.enableDisconnectedSimulation;
    }

    /**
     * The cap is the configured maximum, but at most one less than the number of names, so one
     * name always stays visible. With a maximum of 5 and 3 names the cap is 2; with one name it is
     * 0. Negative values count as 0.
     */
    private static int effectiveMaxOffline(FakePingConfig.DisconnectedSimulation sim, int nameCount) {
        return Math.min(Math.max(0, sim.maxSimultaneousDisconnects), Math.max(0, nameCount - 1));
    }

    private static boolean disconnectOne(MinecraftServer server, long now, FakePingConfig.DisconnectedSimulation sim) {
        String name = chooseAvailableName();
        if (name == null) {
            return false;
        }

        long durationTicks = randomDurationTicks(sim);
        long until = now + durationTicks;
        long earliestOnlineDeadline = nextOnlineDeadlineTick;
        // If this disconnect would take the last slot and some online name's forced deadline falls
        // before this one returns, it is skipped. Forced disconnects ignore the cap, so that one
        // would push the count past it. Example: cap 2, one offline, a return at 5000 and a
        // deadline at 4000 means skip.
        if (offlineUntil.size() + 1 >= effectiveMaxOffline(sim, configuredNames.size())
                && earliestOnlineDeadline != Long.MAX_VALUE
                && earliestOnlineDeadline <= until) {
            return false;
        }

        offlineUntil.put(name, until);
        onlineDeadline.remove(name);
        if (sim.showConnectionMessages) {
            broadcastConnectionMessage(server, "multiplayer.player.left", name);
        }
        return true;
    }

    /**
     * Forces every online name whose deadline has passed offline, with no cap check; names without
     * a deadline are left alone.
     */
    private static boolean forceExpiredOnlineSessions(MinecraftServer server, long now, FakePingConfig.DisconnectedSimulation sim) {
        boolean changed = false;
        for (String name : configuredNames) {
            if (offlineUntil.containsKey(name)) {
                continue;
            }

            Long deadline = onlineDeadline.get(name);
            if (deadline == null || now < deadline) {
                continue;
            }

            if (disconnectName(server, name, now, sim)) {
                changed = true;
            }
        }
        return changed;
    }

    private static boolean disconnectName(MinecraftServer server, String name, long now, FakePingConfig.DisconnectedSimulation sim) {
        if (offlineUntil.containsKey(name)) {
            return false;
        }

        offlineUntil.put(name, now + randomDurationTicks(sim));
        onlineDeadline.remove(name);
        if (sim.showConnectionMessages) {
            broadcastConnectionMessage(server, "multiplayer.player.left", name);
        }
        return true;
    }

    /**
     * Names with a return tick at or before now come back. Removal goes through the iterator so
     * the map can change during the loop, and each returning name gets a fresh online deadline.
     */
    private static boolean expireOfflineNames(MinecraftServer server, long now) {
        boolean changed = false;
        Iterator<Map.Entry<String, Long>> iterator = offlineUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            if (entry.getValue() <= now) {
                String name = entry.getKey();
                iterator.remove();
                assignOnlineDeadline(name, now, FakePingConfig.get().disconnectedSimulation.maxOnlineDurationHours);
                changed = true;
                if (FakePingConfig.get().disconnectedSimulation.showConnectionMessages) {
                    broadcastConnectionMessage(server, "multiplayer.player.joined", name);
                }
            }
        }
        return changed;
    }

    /**
     * Single-pass reservoir sampling: the k-th online name replaces the choice with probability
     * 1/k, so each of n online names is chosen with probability 1/n. Returns null when every name
     * is offline.
     */
    private static String chooseAvailableName() {
        int availableCount = 0;
        String selected = null;
        for (String name : configuredNames) {
            if (!offlineUntil.containsKey(name)) {
                availableCount++;
                if (ThreadLocalRandom.current().nextInt(availableCount) == 0) {
                    selected = name;
                }
            }
        }
        return selected;
    }

    /**
     * Seeds a deadline for each name that is neither offline nor tracked. It draws up to 65 times
     * for a tick no other name holds, then steps forward one tick at a time until the tick is
     * unused, and finally caps the result at now + maxTicks. The minimum span here is 1 tick.
     */
    private static void initializeMissingOnlineState(long now, int maxHours) {
        long maxTicks = maxOnlineDurationTicks(maxHours);
        for (String name : configuredNames) {
            if (!offlineUntil.containsKey(name) && !onlineDeadline.containsKey(name)) {
                long minDuration = Math.max(1L, maxTicks * MIN_INITIAL_STAGGER_PERCENT / 100L);
                long duration = randomInclusive(minDuration, maxTicks);
                long deadline = now + duration;
                int attempts = 0;
                while (onlineDeadline.containsValue(deadline) && attempts++ < 64) {
                    duration = randomInclusive(minDuration, maxTicks);
                    deadline = now + duration;
                }
                while (onlineDeadline.containsValue(deadline)) {
                    deadline++;
                }
                onlineDeadline.put(name, Math.min(deadline, now + maxTicks));
            }
        }
    }

    /**
     * Uses the same scheme as initial seeding, but with a minimum span of 20 ticks; it runs
     * whenever a name comes back online.
     */
    private static void assignOnlineDeadline(String name, long now, int maxHours) {
        long maxTicks = maxOnlineDurationTicks(maxHours);
        long minTicks = Math.max(20L, maxTicks * MIN_INITIAL_STAGGER_PERCENT / 100L);
        long duration = randomInclusive(minTicks, maxTicks);
        long deadline = now + duration;
        int attempts = 0;
        while (onlineDeadline.containsValue(deadline) && attempts++ < 64) {
            duration = randomInclusive(minTicks, maxTicks);
            deadline = now + duration;
        }
        while (onlineDeadline.containsValue(deadline)) {
            deadline++;
        }
        onlineDeadline.put(name, Math.min(deadline, now + maxTicks));
    }

    /**
     * Pulls deadlines that lie beyond now plus the new maximum in to that limit; shorter deadlines
     * are left alone.
     */
    private static void clampExistingOnlineState(long now, int maxHours) {
        long maxTicks = maxOnlineDurationTicks(maxHours);
        long latestAllowedDeadline = now + maxTicks;
        for (String name : configuredNames) {
            Long deadline = onlineDeadline.get(name);
            if (deadline != null && deadline > latestAllowedDeadline) {
                onlineDeadline.put(name, latestAllowedDeadline);
            }
        }
    }

    /**
     * Online deadlines of names that are currently offline are skipped, so they never trigger a
     * forced disconnect.
     */
    private static void recomputeDeadlines() {
        long nextOffline = Long.MAX_VALUE;
        for (long expiry : offlineUntil.values()) {
            if (expiry < nextOffline) {
                nextOffline = expiry;
            }
        }
        nextOfflineExpiryTick = nextOffline;

        long nextOnline = Long.MAX_VALUE;
        for (Map.Entry<String, Long> entry : onlineDeadline.entrySet()) {
            if (offlineUntil.containsKey(entry.getKey())) {
                continue;
            }

            long deadline = entry.getValue();
            if (deadline < nextOnline) {
                nextOnline = deadline;
            }
        }
        nextOnlineDeadlineTick = nextOnline;
    }

    private static void resetSchedule() {
        nextDecisionTick = 0L;
        nextOfflineExpiryTick = Long.MAX_VALUE;
        nextOnlineDeadlineTick = Long.MAX_VALUE;
    }

    private static long maxOnlineDurationTicks(FakePingConfig.DisconnectedSimulation sim) {
        return maxOnlineDurationTicks(sim.maxOnlineDurationHours);
    }

    /**
     * Hours below 1 count as 1, so 1 hour gives 72000 ticks; the result is capped at
     * Long.MAX_VALUE / 20.
     */
    private static long maxOnlineDurationTicks(int hours) {
        long safeHours = Math.max(1L, hours);
        return Math.min(Long.MAX_VALUE / 20L, safeHours * 60L * 60L * 20L);
    }

    /**
     * The multiplication is done in long, and the result is at least 1 tick, so 0 or negative
     * seconds give 1.
     */
    private static long intervalTicks(int seconds) {
        return Math.min(Long.MAX_VALUE / 20L, Math.max(1L, seconds * 20L));
    }

    /**
     * Minutes become ticks at 1200 per minute. The minimum is at least 1 minute, and a lower
     * maximum is raised to the minimum, so 2 to 5 minutes gives 2400 to 6000 ticks.
     */
    private static long randomDurationTicks(FakePingConfig.DisconnectedSimulation sim) {
        long min = Math.max(1L, sim.minOfflineDurationMinutes);
        long max = Math.max(min, sim.maxOfflineDurationMinutes);
        long minutes = randomInclusive(min, max);
        return Math.max(20L, minutes * 60L * 20L);
    }

    /**
     * Adding 1 makes max inclusive; when max is not above min, min is returned with no random
     * draw.
     */
    private static long randomInclusive(long min, long max) {
        if (max <= min) {
            return min;
        }
        return ThreadLocalRandom.current().nextLong(min, max + 1L);
    }

    /**
     * Trims, drops blanks and merges entries that differ only in surrounding spaces; entries that
     * differ in case stay separate.
     */
    private static Set<String> sanitize(List<String> names) {
        if (names == null || names.isEmpty()) {
            return Set.of();
        }
        Set<String> result = new HashSet<>();
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            result.add(name.trim());
        }
        return result;
    }
}
