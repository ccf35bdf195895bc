/*
 * Checks the fake names in players' tab lists and the simulation that takes them offline and
 * brings them back, driven by ticks and by the player command. SIMULATION is a config template,
 * and simulation fills it with the same number for the minimum and maximum offline minutes, so an
 * offline period has a known length. Tests read the tab set that the harness keeps for each player
 * and the join and leave lines printed to the console and to each player.
 */
package com.example.fakeping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TabAndSimulationTest extends ServerHarness {
    /**
     * Placeholders, in order: the names array, the disconnect interval in seconds, the minimum and
     * maximum offline minutes, the cap on simultaneous disconnects, and whether connection
     * messages show; the online limit is fixed at one hour.
     */
    private static final String SIMULATION = """
            {"tabList": {"names": %s},
             "disconnectedSimulation": {"enableDisconnectedSimulation": true, "disconnectIntervalSeconds": %d,
               "minOfflineDurationMinutes": %d, "maxOfflineDurationMinutes": %d, "maxOnlineDurationHours": 1,
               "maxSimultaneousDisconnects": %d, "showConnectionMessages": %b}}
            """;

    private static String simulation(String names, int intervalSeconds, int offlineMinutes, int maxOffline, boolean messages) {
        // offlineMinutes fills both offline bounds, so simulation(names, 1, 1, 1, true) gives
        // exactly one minute, or 1200 ticks, offline.
        return SIMULATION.formatted(names, intervalSeconds, offlineMinutes, offlineMinutes, maxOffline, messages);
    }

    @Test
    void tabChangesAreSentAsRemovalsAndAdditions() throws Exception {
        start("{}");
        run("join Bob");
        write("{\"tabList\": {\"names\": [\"Alex\", \"Zed\"]}}");
        // The update packet carries only Zed, the one name Bob's client lacked.
        List<String> sent = run("tick 20");
        assertEquals(Set.of("Alex", "Zed"), tab("Bob"));
        assertTrue(sent.contains("[Bob] ClientboundPlayerInfoUpdatePacket[entries=[Zed]]"), sent.toString());

        write("{\"tabList\": {\"enabled\": false, \"names\": [\"Alex\", \"Zed\"]}}");
        run("fakeping reload");
        // Disabling the tab list removes every fake name from Bob's client at reload.
        assertEquals(Set.of(), tab("Bob"));
    }

    @Test
    void aScheduledLeaveHidesOneNameUntilItsOfflineTimeEnds() throws Exception {
        start(simulation("[\"Alex\", \"Steve\", \"NoobMaster\", \"MinerPro\"]", 1, 1, 1, true));
        run("join Bob");
        List<String> left = run("tick 20");
        assertEquals(3, tab("Bob").size());
        // Three fake names stay visible, so the ping shows 3 plus Bob, 4 online, and 20 plus 3, 23
        // max.
        assertEquals(List.of("ping: 4/23 online"), run("ping"));
        String name = left.get(0).replace(" left the game", "");
        assertFalse(tab("Bob").contains(name));

        // The name left at tick 20; after 1199 more ticks it is still gone, and the next tick,
        // 1200 ticks after leaving, brings it back with a console line and a line to Bob.
        run("tick 1199");
        assertFalse(tab("Bob").contains(name));
        assertEquals(List.of(name + " joined the game", "[Bob] " + name + " joined the game"),
                run("tick 1").subList(0, 2));
        // With the cap at one, no other name was out, so all four are visible again.
        assertEquals(4, tab("Bob").size());
    }

    @Test
    void neverAllNamesLeaveAndTheCapHolds() throws Exception {
        // Two names and a cap of 10, yet after 200 ticks exactly one name is visible: the last
        // visible name is never taken out.
        start(simulation("[\"Alex\", \"Steve\"]", 1, 5, 10, false));
        run("join Bob", "tick 200");
        Set<String> visible = tab("Bob");
        assertEquals(1, visible.size());
        // A manual disconnect of that last visible name is refused as well.
        assertTrue(run("fakeping player " + visible.iterator().next() + " disconnect").get(0)
                .contains("No se pudo desconectar"));
    }

    @Test
    void aNameOnlinePastTheMaximumIsForcedOut() throws Exception {
        // No scheduled leave at all: only the one-hour limit takes names out.
        start(simulation("[\"Alex\", \"Steve\", \"NoobMaster\", \"MinerPro\"]", 1, 1, 0, true));
        // 72000 ticks is 60 × 60 seconds × 20 ticks, the one-hour limit, and every one of the four
        // names must leave within it.
        List<String> printed = run("tick 72000");
        Set<String> forced = new HashSet<>();
        printed.stream().filter(line -> line.endsWith(" left the game"))
                .forEach(line -> forced.add(line.replace(" left the game", "")));
        assertEquals(Set.of("Alex", "Steve", "NoobMaster", "MinerPro"), forced);
    }

    @Test
    void theSimulationRunsOnEveryTick() throws Exception {
        start(simulation("[\"Alex\", \"Steve\"]", 100000, 1, 1, false));
        // The 100000-second interval rules out scheduled leaves. Alex leaves at tick 7, off any
        // 20-tick boundary, and returns exactly 1200 ticks later, which shows the offline time is
        // checked on every tick.
        run("join Bob", "tick 7", "fakeping player Alex disconnect", "tick 1199");
        assertEquals(Set.of("Steve"), tab("Bob"));
        run("tick 1");
        assertEquals(Set.of("Alex", "Steve"), tab("Bob"));
    }

    @Test
    void playerCommandChangesANameOrSaysWhyNot() throws Exception {
        start(simulation("[\"Alex\", \"Steve\", \"NoobMaster\"]", 100000, 5, 1, false));
        run("join Bob");
        // The name matches regardless of case: "alex" removes Alex's entry by its profile id, and
        // the feedback echoes the name as typed.
        assertEquals(List.of("[Bob] ClientboundPlayerInfoRemovePacket[profileIds=[" + tabId("Alex") + "]]",
                "§a[FakePing] Jugador falso alex desconectado."), run("fakeping player alex disconnect"));
        assertEquals(Set.of("Steve", "NoobMaster"), tab("Bob"));
        assertTrue(run("fakeping player Alex disconnect").get(0).startsWith("§c[FakePing] No se pudo desconectar a 'Alex'"));
        // With the cap at one and Alex already offline, a second name may not leave.
        assertTrue(run("fakeping player Steve disconnect").get(0).startsWith("§c[FakePing] No se pudo desconectar"));
        // Connecting a name that is online, or one that is not configured, is refused.
        assertTrue(run("fakeping player Steve connect").get(0).startsWith("§c[FakePing] No se pudo conectar a 'Steve'"));
        assertTrue(run("fakeping player Nobody connect").get(0).startsWith("§c[FakePing] No se pudo conectar a 'Nobody'"));
        // The line at index 1, because the add packet's line to Bob is printed before the
        // feedback.
        assertEquals("§a[FakePing] Jugador falso Alex conectado.", run("fakeping player Alex connect").get(1));
        assertEquals(Set.of("Alex", "Steve", "NoobMaster"), tab("Bob"));

        // Reloading with {} turns the simulation off, after which manual disconnects are refused.
        write("{}");
        run("fakeping reload");
        assertTrue(run("fakeping player Alex disconnect").get(0).startsWith("§c[FakePing] No se pudo desconectar a 'Alex'"));
    }

    /**
     * Finds the profile id that Bob's client holds for a name, so the expected remove packet can
     * be written out; orElseThrow fails the test if the name is not shown.
     */
    private String tabId(String name) {
        return server.player("Bob").f_8906_.tabList.entrySet().stream()
                .filter(entry -> entry.getValue().equals(name)).findFirst().orElseThrow().getKey().toString();
    }
}
