/*
 * Keeps a set of invented names shown as entries in every connected client's player list.
 * applyVisibleNames trims the configured names and drops blank ones, then compares them with
 * activeNames. It broadcasts a remove packet for names that were dropped and an add packet for new
 * ones, then stores the new set. sendTo replays the whole current set to one viewer, and shutdown
 * only clears the record. Each name maps to a fixed UUID built from the lowercased name, so add
 * and remove packets for the same name in any case refer to the same client entry.
 */
package com.example.fakeping.network;

import com.example.fakeping.config.FakePingConfig;
import com.example.fakeping.mixin.PlayerInfoUpdatePacketAccessor;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class FakeTabManager {

    /**
     * Always an immutable set that is replaced whole, never changed in place, so the removeIf
     * lambda and sendTo each read one consistent set.
     */
    private static Set<String> activeNames = Set.of();

    private FakeTabManager() {
    }

    public static void initialize(MinecraftServer server) {
        FakePingConfig.Config config = FakePingConfig.get();
        // If either the global flag or the tab-list flag is off, an empty list is passed, so the
        // diff removes every name currently shown.
        applyConfig(server, config.enabled && config.tabList.enabled ? config.tabList.names : List.of());
    }

    public static void shutdown() {
        // No remove packet is sent here, so clients keep any entries they already show.
        activeNames = Set.of();
    }

    public static void applyConfig(MinecraftServer server, List<String> configuredNames) {
        applyVisibleNames(server, configuredNames);
    }

    public static void applyVisibleNames(MinecraftServer server, List<String> configuredNames) {
        Set<String> next = new HashSet<>();
        for (String name : configuredNames) {
            if (name == null || name.isBlank()) {
                continue;
            }
            // The blank check runs before trimming, so "  " is skipped, while " Bob " and "Bob"
            // merge into one name.
            next.add(name.trim());
        }

        // With no server, the names are only recorded. A later call with a server diffs against
        // them and will not add them again.
        if (server == null) {
            activeNames = Set.copyOf(next);
            return;
        }

        Set<String> removed = new HashSet<>(activeNames);
        removed.removeAll(next);
        // A name that differs from a still-shown one only in case shares its UUID, so removing it
        // would take the still-shown entry off every client too.
        removed.removeIf(name -> next.stream()
                .anyMatch(kept -> activeNames.contains(kept) && uuidFor(kept).equals(uuidFor(name))));

        // Example: with active {A, B} and next {B, C}, removed is {A} and added is {C}, and B is
        // left alone.
        Set<String> added = new HashSet<>(next);
        added.removeAll(activeNames);

        // Removes go out before adds. If active is {bob} and next is {Bob}, both share one UUID,
        // so the old entry is dropped and then re-added with the new display text. In the reverse
        // order, the remove would erase the fresh entry.
        if (!removed.isEmpty()) {
            broadcastRemove(server, removed);
        }
        if (!added.isEmpty()) {
            broadcastAdd(server, added);
        }

        activeNames = Set.copyOf(next);
    }

    public static void sendTo(ServerPlayer viewer) {
        if (activeNames.isEmpty()) {
            return;
        }
        // Gives a player who joins after the last broadcast every current name in one packet.
        viewer.f_8906_.m_9829_(createAddPacket(activeNames));
    }

    private static void broadcastAdd(MinecraftServer server, Collection<String> names) {
        if (names.isEmpty()) {
            return;
        }
        ClientboundPlayerInfoUpdatePacket packet = createAddPacket(names);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.f_8906_.m_9829_(packet);
        }
    }

    private static void broadcastRemove(MinecraftServer server, Collection<String> names) {
        // The remove packet identifies entries only by UUID, so the UUID is recomputed from each
        // name.
        List<UUID> ids = new ArrayList<>(names.size());
        for (String name : names) {
            ids.add(uuidFor(name));
        }

        ClientboundPlayerInfoRemovePacket packet = new ClientboundPlayerInfoRemovePacket(ids);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.f_8906_.m_9829_(packet);
        }
    }

    private static ClientboundPlayerInfoUpdatePacket createAddPacket(Collection<String> names) {
        EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions = EnumSet.of(
                ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME);

        ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(actions, Collections.emptyList());
        List<ClientboundPlayerInfoUpdatePacket.Entry> entries = new ArrayList<>(names.size());

        for (String name : names) {
            UUID id = uuidFor(name);
            GameProfile profile = new GameProfile(id, name);
            // Each entry is listed, with latency 0, survival mode and the plain name as its
            // display text.
            entries.add(new ClientboundPlayerInfoUpdatePacket.Entry(
                    id,
                    profile,
                    true,
                    0,
                    GameType.SURVIVAL,
                    Component.m_237113_(name),
                    null));
        }

        // The packet is built empty and its entries are injected through the mixin accessor.
        ((PlayerInfoUpdatePacketAccessor) (Object) packet).fakeping$setEntries(entries);
        return packet;
    }

    private static UUID uuidFor(String name) {
        // Builds a name-based MD5 UUID. Lowercasing with Locale.ROOT gives "Bob" and "BOB" the
        // same id on any default locale.
        return UUID.nameUUIDFromBytes(("FakePing:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }
}
