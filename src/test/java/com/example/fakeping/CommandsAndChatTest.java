/*
 * Drives the fakeping command and its fake chat through console lines and checks the exact chat
 * and feedback lines that come back. Each test starts the server from a JSON config through the
 * harness. run returns only the lines printed by its own inputs, so each assertion sees one step's
 * output. "tick N" lines advance the server, which lets the chat timer be checked at exact tick
 * counts.
 */
package com.example.fakeping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandsAndChatTest extends ServerHarness {

    @Test
    void chatTimerSendsOneLineEachIntervalWhileOn() throws Exception {
        start("{\"fakeChat\": {\"intervalSeconds\": 1, \"messages\": [\"hola\"]}}");
        assertEquals(List.of("§a[FakePing] fakeChat activado (hasta el próximo reload/reinicio)."), run("fakeping chat on"));
        // With intervalSeconds 1 the timer fires every 20 ticks, so 19 ticks print nothing and the
        // twentieth prints one line.
        assertEquals(List.of(), run("tick 19"));
        List<String> said = run("tick 1");
        assertEquals(1, said.size());
        // The config gives only messages, so the speaker comes from the four default fake names.
        assertTrue(said.get(0).matches("<(Alex|Steve|NoobMaster|MinerPro)> hola"), said.get(0));

        run("fakeping chat off");
        // After off, 40 ticks (two whole intervals) print nothing.
        assertEquals(List.of(), run("tick 40"));
    }

    @Test
    void randomChatSpeaksOnlyAsAVisibleName() throws Exception {
        start("""
                {"tabList": {"names": ["Alex", "Steve"]}, "fakeChat": {"messages": ["hola"]},
                 "disconnectedSimulation": {"enableDisconnectedSimulation": true, "disconnectIntervalSeconds": 100000}}
                """);
        // With Alex disconnected, Steve is the only visible name, so all ten random lines must
        // come from Steve; the 100000-second interval keeps scheduled leaves out of the way.
        run("fakeping player Alex disconnect");
        for (int i = 0; i < 10; i++) {
            assertEquals(List.of("<Steve> hola", "§a[FakePing] Mensaje aleatorio disparado."), run("fakeping chat random"));
        }

        write("{\"fakeChat\": {\"messages\": []}}");
        run("fakeping reload");
        assertEquals(List.of("§c[FakePing] No hay nombres o mensajes configurados en fakeChat."), run("fakeping chat random"));
    }

    @Test
    void sayIsSentAsTheNameOrRefused() throws Exception {
        start("""
                {"disconnectedSimulation": {"enableDisconnectedSimulation": true, "disconnectIntervalSeconds": 100000}}
                """);
        assertEquals(List.of("<Alex> hola a todos", "§a[FakePing] Mensaje enviado como <Alex>."),
                run("fakeping chat say Alex hola a todos"));

        // Steve is now a real player, NoobMaster is offline and Nobody is no configured name, so
        // all three get the same refusal.
        run("join Steve", "fakeping player NoobMaster disconnect");
        String refused = "§c[FakePing] No se pudo enviar el mensaje (¿nombre vacío o coincide con un jugador real conectado?).";
        assertEquals(List.of(refused), run("fakeping chat say Steve hola"));
        assertEquals(List.of(refused), run("fakeping chat say NoobMaster hola"));
        assertEquals(List.of(refused), run("fakeping chat say Nobody hola"));
    }

    @Test
    void playersBelowLevelTwoCannotRunFakeping() throws Exception {
        start("{}");
        run("join Bob");
        // Bob's source fails the command's permission requirement, so the dispatcher reports the
        // command as unknown rather than denied.
        assertEquals(List.of("[Bob] Unknown or incomplete command"), run("as Bob fakeping status"));
    }

    @Test
    void silentFeedbackHidesSuccessButNotErrors() throws Exception {
        start("{\"silentFeedback\": true}");
        // The reload success line is suppressed, but the failed connect of an unknown name still
        // prints its one error line.
        assertEquals(List.of(), run("fakeping reload"));
        assertEquals(1, run("fakeping player Nobody connect").size());
    }
}
