// The stand-in Forge dedicated server: it constructs the mod, posts the server's events, ticks 20
// times a second and runs console lines on the server thread. Beside commands, the console takes
// what a player's client would do: join <name>, as <name> <command>, ping; and tick <n>, stop.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public class DedicatedServer extends MinecraftServer {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    /** Mods are constructed once a process, as the mod loader does, however many servers start. */
    private static boolean modsLoaded;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack console = new CommandSourceStack(this, 4, out);
    private boolean running;

    public DedicatedServer(Consumer<String> out) {
        super(out);
    }

    public static void main(String[] args) throws Exception {
        DedicatedServer server = new DedicatedServer(System.out::println);
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // A closed console ends the server like the end of input.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long started = System.nanoTime();
            for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
                try {
                    server.handle(line);
                } catch (RuntimeException error) {
                    server.out.accept("Error: " + error);
                }
            }
            if (server.running) {
                server.tick();
                Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - started) / 1_000_000L));
            }
        }
    }

    public void start() throws Exception {
        loadMods();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        running = true;
        out.accept("Server started");
    }

    /**
     * Minecraft's console hands every line to the command dispatcher; here join, as, tick, ping
     * and stop are taken first, so a line stop never reaches a registered stop command.
     */
    public void handle(String line) {
        String input = line.strip();
        String[] words = input.split(" ", 3);
        if (words[0].equals("join") && words.length == 2) {
            join(words[1]);
        } else if (words[0].equals("as") && words.length == 3) {
            ServerPlayer player = player(words[1]);
            run(new CommandSourceStack(this, 0, player.f_8906_::receive), words[2]);
        } else if (words[0].equals("tick") && words.length == 2) {
            for (int count = Integer.parseInt(words[1]); count > 0; count--) {
                tick();
            }
        } else if (input.equals("ping")) {
            ServerStatus.Players players = buildServerStatus().f_134901_().orElseThrow();
            out.accept("ping: " + players.f_271178_() + "/" + players.f_271503_() + " online");
        } else if (input.equals("stop")) {
            stop();
        } else {
            run(console, input.startsWith("/") ? input.substring(1) : input);
        }
    }

    /**
     * Minecraft's tick also runs the worlds and players; this one only counts the tick between the
     * START and END events.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public ServerPlayer player(String name) {
        return m_6846_().m_11314_().stream()
                .filter(player -> player.m_36316_().getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    /**
     * Minecraft also broadcasts a joined-the-game message to the players online; here the login
     * line goes only to the console output.
     */
    private void join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(new GameProfile(id, name));
        new ServerGamePacketListenerImpl(this, player);
        m_6846_().m_11314_().add(player);
        out.accept(name + " logged in");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void run(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException error) {
            source.m_81352_(Component.m_237113_(error.getMessage()));
        }
    }

    /**
     * Forge posts ServerStoppingEvent before ServerStoppedEvent and the server saves its worlds;
     * here only ServerStoppedEvent is posted and nothing is saved.
     */
    private void stop() {
        out.accept("Stopping the server");
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    /** Constructs the class annotated @Mod for each mod id that a META-INF/mods.toml names. */
    private static synchronized void loadMods() throws Exception {
        if (modsLoaded) {
            return;
        }
        modsLoaded = true;
        // Forge finds mods through its own loader and reads mods.toml as TOML; here each mods.toml
        // on the system class path is searched with a regular expression.
        Enumeration<URL> tomls = ClassLoader.getSystemResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL toml = tomls.nextElement();
            // The folder that holds META-INF/mods.toml is the mod's class root.
            Path root = Path.of(toml.toURI()).getParent().getParent();
            Matcher modId;
            try (var in = toml.openStream()) {
                modId = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            while (modId.find()) {
                Class.forName(modClass(root, modId.group(1))).getConstructor().newInstance();
            }
        }
    }

    /** Reads the class files with ASM, so that no class (a mixin above all) is loaded to look. */
    private static String modClass(Path root, String modId) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            Iterator<Path> classes = files.filter(file -> file.toString().endsWith(".class")).iterator();
            while (classes.hasNext()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(classes.next())).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations == null) {
                    continue;
                }
                for (AnnotationNode annotation : node.visibleAnnotations) {
                    if (annotation.desc.equals(MOD_ANNOTATION) && annotation.values.contains(modId)) {
                        return node.name.replace('/', '.');
                    }
                }
            }
        }
        throw new IllegalStateException("No @Mod class for mod id " + modId);
    }
}
