/*
 * Checks how fakeping.json is read, normalised, hot-reloaded and reported through the status
 * command, the server-list ping line and the tab lists of joined players. Each test writes a
 * config, or none, starts the server, and compares printed lines or the tab set that the harness
 * reads from a player's connection. The expected ping counts, online/max, show the fake amount
 * added both to the real player count and to the 20 real slots.
 */
package com.example.fakeping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigAndStatusTest extends ServerHarness {

    @Test
    void firstStartWritesTheTemplateAndServesIt() throws Exception {
        start(null);
        // With no file, start leaves the template on disk, and the template supplies the four
        // default names.
        assertTrue(Files.readString(CONFIG).contains("// FakePing - archivo de configuración"));

        run("join Bob");
        assertEquals(Set.of("Alex", "Steve", "NoobMaster", "MinerPro"), tab("Bob"));
        // SYNC_TAB: 4 fake names and Bob, over 20 real slots and the 4.
        assertEquals(List.of("ping: 5/24 online"), run("ping"));
        assertEquals(List.of("§b[FakePing] §fenabled=true §7| §fsilentFeedback=false §7| §fping.mode=SYNC_TAB"
                + " §7| §ftab.enabled=true (4 nombres) §7| §ffakeChat.enabled=false"), run("fakeping status"));
    }

    @Test
    void configIsNormalised() throws Exception {
        start("""
                {
                  // A comment line.
                  "ping": {"mode": "manual", "fixedAmount": -3},
                  "tabList": {"names": [" Alex", "Alex", "", "ABCDEFGHIJKLMNOPQ", "Zoe"]}
                }
                """);
        // Only two of the five names count as valid, and the unrecognised mode "manual" is
        // reported as FIXED.
        assertTrue(run("fakeping status").get(0).contains("ping.mode=FIXED §7| §ftab.enabled=true (2 nombres)"));
        // fixedAmount -3 does not lower the counts: with no players the line stays 0/20.
        assertEquals(List.of("ping: 0/20 online"), run("ping"));
    }

    @Test
    void statusLineReflectsTheConfig() throws Exception {
        start("""
                {"silentFeedback": true, "ping": {"mode": "random"}, "tabList": {"enabled": false, "names": ["Ann"]},
                 "fakeChat": {"enabled": true}}
                """);
        assertEquals(List.of("§b[FakePing] §fenabled=true §7| §fsilentFeedback=true §7| §fping.mode=RANDOM"
                + " §7| §ftab.enabled=false (1 nombres) §7| §ffakeChat.enabled=true"), run("fakeping status"));
    }

    @Test
    void editsAreAppliedWithinTwentyTicksAndABrokenFileKeepsTheLast() throws Exception {
        start("{}");
        run("join Bob");
        write("{\"tabList\": {\"names\": [\"Zed\"]}}");
        // Nineteen ticks after the edit the old four names still show; the twentieth tick picks up
        // the new file.
        run("tick 19");
        assertEquals(4, tab("Bob").size());
        run("tick 1");
        assertEquals(Set.of("Zed"), tab("Bob"));

        // A truncated file is not applied, so status still reports the one name from the last good
        // file.
        write("{ \"tabList\": ");
        run("tick 20");
        assertTrue(run("fakeping status").get(0).contains("(1 nombres)"));
    }

    @Test
    void reloadCommandRereadsTheFileAndDropsChatOn() throws Exception {
        start("{}");
        run("fakeping chat on");
        // Uses Files.writeString, not write, so the harness does not set the timestamp; the
        // explicit reload reads the file anyway.
        Files.writeString(CONFIG, "{\"ping\": {\"mode\": \"FIXED\"}}");
        assertEquals(List.of("§a[FakePing] Config recargada desde fakeping.json."), run("fakeping reload"));
        // Reload turns chat back off even though a command switched it on.
        assertTrue(run("fakeping status").get(0).contains("ping.mode=FIXED §7| §ftab.enabled=true (4 nombres) §7| §ffakeChat.enabled=false"));
    }

    @Test
    void serverListCountAddsTheFakeAmountToOnlineAndMax() throws Exception {
        start("{\"ping\": {\"mode\": \"FIXED\", \"fixedAmount\": 15}}");
        run("join Bob");
        // 15 fake players plus Bob give 16 online, and 20 slots plus 15 give 35 max.
        assertEquals(List.of("ping: 16/35 online"), run("ping"));

        write("{\"ping\": {\"mode\": \"RANDOM\", \"randomMin\": 3, \"randomMax\": 5}}");
        run("fakeping reload");
        for (int i = 0; i < 30; i++) {
            String ping = run("ping").get(0);
            // Any amount from 3 to 5 gives, with Bob, 4 to 6 online and 23 to 25 max; thirty pings
            // check that none falls outside this range.
            assertTrue(List.of("ping: 4/23 online", "ping: 5/24 online", "ping: 6/25 online").contains(ping), ping);
        }
    }

    @Test
    void disabledModLeavesStatusAndTabUntouched() throws Exception {
        start("{\"enabled\": false}");
        run("join Bob");
        // With enabled false, the ping counts only Bob against the 20 real slots, and no fake
        // names reach his tab.
        assertEquals(List.of("ping: 1/20 online"), run("ping"));
        assertEquals(Set.of(), tab("Bob"));
    }

    @Test
    void aServerStartedAfterStopBeginsFresh() throws Exception {
        start("{\"disconnectedSimulation\": {\"enableDisconnectedSimulation\": true, \"disconnectIntervalSeconds\": 0}}");
        run("fakeping chat on", "fakeping player Alex disconnect", "join Bob", "stop");

        // A new server on the same lines list: Carl sees all four names, chat is off and the ping
        // counts only defaults, so nothing from the first run carries over.
        server = new standin.DedicatedServer(lines::add);
        server.start();
        run("join Carl");
        assertEquals(Set.of("Alex", "Steve", "NoobMaster", "MinerPro"), tab("Carl"));
        assertTrue(run("fakeping status").get(0).endsWith("fakeChat.enabled=false"));
        assertEquals(List.of("ping: 5/24 online"), run("ping"));
    }
}
