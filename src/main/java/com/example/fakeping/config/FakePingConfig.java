/*
 * Loads, hot-reloads and holds the mod's JSON settings from fakeping.json in the Forge config
 * directory. initialize writes a commented template if the file is absent and then loads it. tick
 * is called every server tick: on every twentieth call it compares the file's modification time
 * and reloads on any difference, and on every call it forwards the tick to
 * FakeDisconnectedSimulationManager. A reload strips whole-line comments, parses with Gson,
 * normalizes each section and swaps the result in; a read or parse failure keeps the previous
 * config. The shared static state is current, lastModified and tickCounter, and shutdown resets
 * all three.
 */
package com.example.fakeping.config;

import com.example.fakeping.network.FakeDisconnectedSimulationManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FakePingConfig {
    private static final Logger LOGGER = LogManager.getLogger("FakePing");
    /**
     * Pretty printing only affects output from toJson; the code here only parses with this
     * instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("fakeping.json");

    public static final String PING_MODE_FIXED = "FIXED";
    public static final String PING_MODE_RANDOM = "RANDOM";
    public static final String PING_MODE_SYNC_TAB = "SYNC_TAB";

    /**
     * Replaced as a whole object on each successful reload; until initialize runs, get() returns
     * the built-in defaults.
     */
    private static Config current = Config.defaults();
    /**
     * Long.MIN_VALUE marks the timestamp as unknown; it differs from any real modification time
     * and from the -1 used for a missing file, so the next check triggers a reload.
     */
    private static long lastModified = Long.MIN_VALUE;
    /**
     * Counts calls to tick so the file check runs once per 20 calls, about once a second at the
     * normal 20 ticks per second.
     */
    private static long tickCounter;

    private FakePingConfig() {
    }

    /**
     * The file must exist before reload reads it; otherwise the read fails, reload logs and
     * returns, and the defaults stay without ever reaching the simulation manager. startup=true
     * forces applyConfig even when the file matches the defaults.
     */
    public static void initialize(final MinecraftServer server) {
        ensureExists();
        reload(server, true);
    }

    public static void tick(final MinecraftServer server) {
        // Pre-increment, so the check fires on calls 20, 40, 60 and so on, with the counter reset
        // each time.
        if (++tickCounter >= 20L) {
            tickCounter = 0L;
            try {
                // A missing file yields -1, which never equals the stored value, so reload runs
                // and takes its failure path.
                final long modified = Files.exists(CONFIG_PATH)
                        ? Files.getLastModifiedTime(CONFIG_PATH).toMillis()
                        : -1L;
                // Any difference triggers a reload, including a timestamp that moved backwards.
                if (modified != lastModified) reload(server, false);
            } catch (IOException error) {
                LOGGER.warn("Could not check fakeping.json timestamp", error);
            }
        }
        // Runs on every tick, whether or not the file check ran or failed.
        FakeDisconnectedSimulationManager.tick(server);
    }

    /**
     * Creates the parent directories first and never overwrites an existing file.
     */
    private static void ensureExists() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.exists(CONFIG_PATH)) return;
            // CREATE_NEW makes the write fail if the file appears between the exists check and
            // this call; that failure surfaces as the exception below.
            Files.writeString(CONFIG_PATH, DEFAULT_CONFIG_TEMPLATE, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW);
        } catch (IOException error) {
            // Wrapped as an unchecked exception, so a failure here propagates out of initialize.
            throw new IllegalStateException("Unable to create " + CONFIG_PATH, error);
        }
    }

    /**
     * Plantilla por defecto escrita a mano (en vez de {@code GSON.toJson(Config.defaults())})
     * para poder anotar cada opción con comentarios. Esos comentarios se quitan con
     * {@link #stripComments} antes de parsear el archivo.
     */
    private static final String DEFAULT_CONFIG_TEMPLATE = """
            {
              // ============================================================
              // FakePing - archivo de configuración
              // Se recarga solo (chequeo de fecha de modificación cada
              // segundo) o al vuelo con /fakeping reload. No hace falta
              // reiniciar el server para aplicar cambios.
              // ============================================================

              // Interruptor maestro: si es false, el mod no toca absolutamente
              // nada (ni ping, ni Tab, ni chat), sin importar el resto de las
              // secciones de abajo.
              "enabled": true,

              // Si es true, los mensajes de confirmación verde de /fakeping
              // (por ejemplo "reload" exitoso o "mensaje enviado como...")
              // dejan de mostrarse por completo, incluso para el operador que
              // ejecutó el comando. Los errores NUNCA se silencian con esto:
              // siempre se le muestran a quien ejecuta el comando, para no
              // esconder una configuración inválida o un typo.
              "silentFeedback": false,

              // Todo lo relacionado al número que la gente ve en la LISTA DE
              // SERVIDORES de Minecraft (el "ping" exterior), antes de entrar.
              "ping": {
                // Cómo se calcula la parte FALSA del número. El total que
                // finalmente se muestra es siempre:
                //     [base según este modo] + [jugadores reales conectados]
                // Nunca se ignora a los reales ni se tapa el número con ceros.
                //   FIXED    -> la base es siempre "fixedAmount".
                //   RANDOM   -> la base es un número al azar entre randomMin
                //               y randomMax (se recalcula en cada ping).
                //   SYNC_TAB -> la base es la cantidad de nombres falsos que
                //               tiene el Tab (ver "tabList" más abajo).
                "mode": "SYNC_TAB",

                // Base usada solo cuando mode = "FIXED" (alias: "MANUAL").
                "fixedAmount": 15,

                // Rango [randomMin, randomMax] usado solo cuando mode = "RANDOM".
                "randomMin": 8,
                "randomMax": 25

                // El máximo visual SIEMPRE se calcula como:
                //     max real de server.properties + base falsa
                // El límite real de conexiones nunca se modifica.
              },

              // Nombres falsos que aparecen en el Tab (lista de jugadores,
              // tecla TAB) dentro del juego. Son solo paquetes de red: no se
              // crea ninguna entidad, jugador falso ni conexión real, así que
              // el costo en recursos del servidor es prácticamente nulo.
              "tabList": {
                "enabled": true,
                "names": ["Alex", "Steve", "NoobMaster", "MinerPro"]
              },

              // Simulación opcional de desconexiones/reconexiones de los nombres falsos.
              // Solo cambia el estado visual: no existe ninguna conexión ni jugador real.
              "disconnectedSimulation": {
                "enableDisconnectedSimulation": false,

                // Límite ABSOLUTO de una sesión visual online. Al alcanzar
                // este tiempo, el nombre se fuerza a salir; no depende del azar.
                "maxOnlineDurationHours": 8,

                // Control de salida/reentrada:
                //   > 0 -> una desconexión programada cada N segundos exactos.
                //    0  -> modo aleatorio: pequeña probabilidad independiente por tick.
                // No se usa ningún hilo: todo corre en el tick normal del servidor.
                "disconnectIntervalSeconds": 30,

                // Tiempo que un nombre permanece oculto antes de volver.
                "minOfflineDurationMinutes": 5,
                "maxOfflineDurationMinutes": 15,

                // Si es true, muestra los mensajes clásicos de salida/entrada en el chat.
                "showConnectionMessages": false,

                // Máximo de nombres falsos ausentes simultáneamente.
                // El mod nunca permite que desaparezcan todos los nombres del Tab.
                "maxSimultaneousDisconnects": 1
              },

              // Chat falso automático: cada tanto, el server "dice" un mensaje
              // como si lo hubiera escrito uno de los nombres falsos.
              "fakeChat": {
                "enabled": false,

                // Cada cuántos segundos se dispara un mensaje automático
                // (solo si "enabled" es true).
                "intervalSeconds": 60,

                // Nombres que puede "hablar" el chat falso.
                //   - Si esta lista queda vacía ([]), se usan automáticamente
                //     los nombres de "tabList.names" de arriba: no hace falta
                //     duplicarlos a mano.
                //   - Si ponés nombres acá, tienen prioridad sobre los de
                //     tabList y se usan tal cual.
                //   - En ambos casos, el mod jamás va a usar un nombre que
                //     coincida con el de un jugador real conectado en ese
                //     momento: se filtra automáticamente para no confundir ni
                //     suplantar a nadie real.
                "names": [],

                // Frases posibles para el chat falso automático (se elige una
                // al azar junto con un nombre al azar de la lista de arriba).
                "messages": ["alguien para jugar?", "voy a entrar ahora", "alguien sigue conectado?", "que hacen?"]
              }
            }
            """;

    /**
     * Drops only lines whose first non-blank characters are //, so "  // note" is removed while
     * "\"enabled\": true, // note" is kept whole. Each kept line is re-appended with '\n', so line
     * numbers in Gson parse errors refer to the stripped text, not the file.
     */
    private static String stripComments(final String raw) {
        final StringBuilder clean = new StringBuilder(raw.length());
        // With CRLF files each line keeps its '\r'; trim() ignores it for the comment test, and
        // JSON treats it as whitespace in kept lines.
        for (String line : raw.split("\n", -1)) if (!line.trim().startsWith("//")) clean.append(line).append('\n');
        return clean.toString();
    }

    private static void reload(final MinecraftServer server, final boolean startup) {
        Config loaded;
        try {
            final String raw = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            // Gson builds Config through its no-argument constructor, so keys absent from the file
            // keep their field defaults, while keys explicitly set to null arrive as null and are
            // repaired by normalize.
            loaded = GSON.fromJson(stripComments(raw), Config.class);
            if (loaded == null) {
                // `fromJson` returns null for an empty file.
                loaded = Config.defaults();
            }
            // Must run before the equals check below, so that "manual" and "FIXED" compare as the
            // same mode.
            loaded.normalize();
        } catch (IOException | JsonSyntaxException error) {
            markCurrentTimestamp();
            LOGGER.error("Invalid fakeping.json; keeping the last valid configuration", error);
            return;
        }

        markCurrentTimestamp();
        // Value equality through the equals overrides: a file that was saved without real changes
        // still replaces current but does not re-apply it or log.
        final boolean changed = !loaded.equals(current);
        current = loaded;
        if (startup || changed) {
            // The simulation manager is notified only at startup or when a normalized value
            // actually changed.
            FakeDisconnectedSimulationManager.applyConfig(server, current);
            LOGGER.info(
                    "FakePing config loaded: ping.mode={}, tabList={} nombres (enabled={}), fakeChat.enabled={}",
                    current.ping.mode,
                    current.tabList.names.size(),
                    current.tabList.enabled,
                    current.fakeChat.enabled);
        }
    }

    /**
     * If the file cannot be read here, for example because it was deleted, the sentinel is stored
     * so the next check sees a difference.
     */
    private static void markCurrentTimestamp() {
        try {
            lastModified = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
        } catch (IOException ignored) {
            lastModified = Long.MIN_VALUE;
        }
    }

    /**
     * Returns the shared instance; a later reload replaces it rather than updating it, so a caller
     * that keeps the reference keeps the old values.
     */
    public static Config get() {
        return current;
    }

    /**
     * Resets all static state so that a later initialize in the same process starts exactly as on
     * first launch, with a forced apply.
     */
    public static void shutdown() {
        FakeDisconnectedSimulationManager.shutdown();
        current = Config.defaults();
        lastModified = Long.MIN_VALUE;
        tickCounter = 0L;
    }

    /**
     * Gson maps JSON keys to these field names, so renaming a field changes the key that is read
     * from fakeping.json.
     */
    public static final class Config {
        // Master kill switch.
        public boolean enabled = true;
        // When true, the green confirmation feedback of /fakeping commands (e.g. "reload")
        // is suppressed entirely for the sender. Error feedback is not suppressed.
        public boolean silentFeedback = false;
        public Ping ping = new Ping();
        public TabList tabList = new TabList();
        public DisconnectedSimulation disconnectedSimulation = new DisconnectedSimulation();
        public FakeChat fakeChat = new FakeChat();

        public static Config defaults() {
            return new Config();
        }

        /**
         * First replaces sections that the JSON set to null, for example "ping": null, so each
         * section's normalize can then run without a null check.
         */
        public void normalize() {
            if (ping == null) ping = new Ping();
            if (tabList == null) tabList = new TabList();
            if (disconnectedSimulation == null) disconnectedSimulation = new DisconnectedSimulation();
            if (fakeChat == null) fakeChat = new FakeChat();
            ping.normalize();
            tabList.normalize();
            disconnectedSimulation.normalize();
            fakeChat.normalize();
        }

        /**
         * Used by reload to detect real changes; hashCode covers the same fields to stay
         * consistent with it.
         */
        @Override
        public boolean equals(final Object o) {
            if (o instanceof Config other) {
                return enabled == other.enabled
                        && silentFeedback == other.silentFeedback
                        && Objects.equals(ping, other.ping)
                        && Objects.equals(tabList, other.tabList)
                        && Objects.equals(disconnectedSimulation, other.disconnectedSimulation)
                        && Objects.equals(fakeChat, other.fakeChat);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, silentFeedback, ping, tabList, disconnectedSimulation, fakeChat);
        }
    }

    public static final class Ping {
        public String mode = PING_MODE_SYNC_TAB;
        public int fixedAmount = 15;
        public int randomMin = 8;
        public int randomMax = 25;

        void normalize() {
            // Locale.ROOT keeps case mapping independent of the server locale. Examples: "manual"
            // becomes MANUAL and then FIXED, "sync_tab" becomes SYNC_TAB, and an unknown value
            // such as "foo" falls back to SYNC_TAB.
            mode = mode == null ? PING_MODE_SYNC_TAB : mode.toUpperCase(Locale.ROOT);
            if ("MANUAL".equals(mode)) mode = PING_MODE_FIXED;
            if (!mode.equals(PING_MODE_FIXED)
                    && !mode.equals(PING_MODE_RANDOM)
                    && !mode.equals(PING_MODE_SYNC_TAB)) {
                mode = PING_MODE_SYNC_TAB;
            }
            // Afterwards 0 <= randomMin <= randomMax. For randomMin=-3 and randomMax=-10 the
            // result is 0 and 0; for randomMin=20 and randomMax=10 the result is 20 and 20.
            fixedAmount = Math.max(0, fixedAmount);
            randomMin = Math.max(0, randomMin);
            randomMax = Math.max(randomMin, randomMax);
        }

        @Override
        public boolean equals(final Object o) {
            if (o instanceof Ping other) {
                return fixedAmount == other.fixedAmount
                        && randomMin == other.randomMin
                        && randomMax == other.randomMax
                        && Objects.equals(mode, other.mode);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode, fixedAmount, randomMin, randomMax);
        }
    }

    public static final class TabList {
        public boolean enabled = true;
        /**
         * Same default names as the template; held in a mutable ArrayList rather than the
         * immutable List.of.
         */
        public List<String> names = new ArrayList<>(List.of("Alex", "Steve", "NoobMaster", "MinerPro"));

        /**
         * Trims each name, drops nulls, blanks and names over 16 characters, and removes exact
         * duplicates while keeping first-seen order. For example [" Alex", "Alex", null, "",
         * "ABCDEFGHIJKLMNOPQ"] becomes ["Alex"]; "alex" and "Alex" would both stay, since the
         * check is case-sensitive.
         */
        void normalize() {
            if (names == null) names = new ArrayList<>();
            final Set<String> unique = new LinkedHashSet<>();
            for (String name : names) {
                if (name == null) continue;
                final String clean = name.trim();
                if (!clean.isEmpty() && clean.length() <= 16) unique.add(clean);
            }
            // Always a fresh list, so the list Gson produced is never the one that is kept.
            names = new ArrayList<>(unique);
        }

        @Override
        public boolean equals(final Object o) {
            if (o instanceof TabList other) {
                return enabled == other.enabled
                        && Objects.equals(names, other.names);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, names);
        }
    }

    public static final class DisconnectedSimulation {
        public boolean enableDisconnectedSimulation = false;
        public int maxOnlineDurationHours = 8;
        public int disconnectIntervalSeconds = 30;
        public int minOfflineDurationMinutes = 5;
        public boolean showConnectionMessages = false;
        public int maxOfflineDurationMinutes = 15;
        public int maxSimultaneousDisconnects = 1;

        void normalize() {
            // Clamps every value to a usable range. Hours and minimum offline minutes are at least
            // 1, while the interval and the simultaneous-disconnect cap may be 0. With min=5 and
            // max=3 the maximum is raised to 5.
            maxOnlineDurationHours = Math.max(1, maxOnlineDurationHours);
            disconnectIntervalSeconds = Math.max(0, disconnectIntervalSeconds);
            minOfflineDurationMinutes = Math.max(1, minOfflineDurationMinutes);
            maxOfflineDurationMinutes = Math.max(
                    minOfflineDurationMinutes,
                    maxOfflineDurationMinutes);
            maxSimultaneousDisconnects = Math.max(0, maxSimultaneousDisconnects);
        }

        @Override
        public boolean equals(final Object o) {
            if (o instanceof DisconnectedSimulation other) {
                // Compares every field, including showConnectionMessages, so toggling only the
                // chat messages also counts as a change and re-applies the config.
                return enableDisconnectedSimulation == other.enableDisconnectedSimulation
                        && maxOnlineDurationHours == other.maxOnlineDurationHours
                        && disconnectIntervalSeconds == other.disconnectIntervalSeconds
                        && minOfflineDurationMinutes == other.minOfflineDurationMinutes
                        && maxOfflineDurationMinutes == other.maxOfflineDurationMinutes
                        && maxSimultaneousDisconnects == other.maxSimultaneousDisconnects
                        && showConnectionMessages == other.showConnectionMessages;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    enableDisconnectedSimulation,
                    maxOnlineDurationHours,
                    disconnectIntervalSeconds,
                    minOfflineDurationMinutes,
                    maxOfflineDurationMinutes,
                    maxSimultaneousDisconnects,
                    showConnectionMessages);
        }
    }

    public static final class FakeChat {
        public boolean enabled = false;
        public int intervalSeconds = 60;
        /**
         * Empty by default, matching the template's "names": [].
         */
        public List<String> names = new ArrayList<>();
        public List<String> messages = new ArrayList<>(List.of(
                "alguien para jugar?",
                "voy a entrar ahora",
                "alguien sigue conectado?",
                "que hacen?"));

        /**
         * Unlike TabList, names and messages are not trimmed, filtered or deduplicated; only null
         * lists are replaced. intervalSeconds is clamped to at least 1, so 0 or a negative value
         * becomes 1.
         */
        void normalize() {
            if (names == null) names = new ArrayList<>();
            if (messages == null) messages = new ArrayList<>();
            intervalSeconds = Math.max(1, intervalSeconds);
        }

        @Override
        public boolean equals(final Object o) {
            if (o instanceof FakeChat other) {
                return enabled == other.enabled
                        && intervalSeconds == other.intervalSeconds
                        && Objects.equals(names, other.names)
                        && Objects.equals(messages, other.messages);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, intervalSeconds, names, messages);
        }
    }
}
