package com.example.fakeping;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;

import standin.DedicatedServer;

/**
 * Starts the stand-in server on a given config/fakeping.json and drives it through its console,
 * as an operator and the players would.
 */
abstract class ServerHarness {
    static final Path CONFIG = Path.of("config", "fakeping.json");
    /**
     * Shared by all tests, so modification times keep rising across them; one-second steps differ
     * even where a time is kept only to the second.
     */
    private static long edits;

    final List<String> lines = new ArrayList<>();
    DedicatedServer server;

    /** A null config starts the server with no file, so the template is written. */
    void start(String config) throws Exception {
        // No file from an earlier test survives into this one.
        Files.deleteIfExists(CONFIG);
        if (config != null) {
            write(config);
        }
        server = new DedicatedServer(lines::add);
        server.start();
    }

    @AfterEach
    void stop() {
        server.handle("stop");
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... input) {
        int from = lines.size();
        for (String line : input) {
            server.handle(line);
        }
        // A copy, since the sublist is a view that later lines would change.
        return List.copyOf(lines.subList(from, lines.size()));
    }

    /** Each write gets a timestamp of its own, so that the hot reload sees every edit. */
    static void write(String config) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, config);
        Files.setLastModifiedTime(CONFIG, FileTime.fromMillis(++edits * 1000L));
    }

    /** The names in that player's tab list, as its client would show them. */
    Set<String> tab(String player) {
        return Set.copyOf(server.player(player).f_8906_.tabList.values());
    }
}
