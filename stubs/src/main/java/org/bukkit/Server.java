// Stand-in for the Minecraft server: a console server that loads plug-ins from plugins/ by their plugin.yml,
// runs them on one main thread at 20 ticks a second, and prints what players would see.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final File folder;
    private final PrintStream out;
    private boolean running = true;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[to console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void print(String line) {
        out.println(line);
    }

    /** Loads the plug-in whose plugin.yml the loader holds (main class, name, commands), then calls its onLoad. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command, new PluginCommand(command)));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), commands);
        plugins.add(plugin);
        plugin.onLoad();
    }

    public void enable() {
        // Plug-ins are enabled in load order, which follows the file listing, unlike Bukkit, which
        // orders them by the depend and softdepend entries of plugin.yml.
        plugins.forEach(JavaPlugin::onEnable);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public void quit(Player player) {
        // No PlayerQuitEvent is fired here, unlike Bukkit, which fires one when a player leaves.
        players.remove(player.getName());
    }

    /**
     * An offline name throws IllegalArgumentException here, unlike Bukkit, whose getPlayer returns
     * null.
     */
    public Player getPlayer(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Runs one console line: a command, or join, as, click, pack or stop. */
    public void run(String line) throws ReflectiveOperationException {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                Player player = new Player(words[1], words.length > 2 && words[2].equals("op"));
                players.put(player.getName(), player);
                print("[join] " + player.getName());
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "as" -> command(getPlayer(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "click" -> {
                if (pluginManager.callEvent(new InventoryClickEvent(getPlayer(words[1]), Integer.parseInt(words[2]))).isCancelled()) {
                    print("[inventory] click cancelled");
                }
            }
            case "pack" -> {
                Player player = getPlayer(words[1]);
                PlayerResourcePackStatusEvent.Status status = PlayerResourcePackStatusEvent.Status.valueOf(words[2].toUpperCase());
                player.setPackLoaded(status == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED);
                pluginManager.callEvent(new PlayerResourcePackStatusEvent(player, status));
            }
            case "stop" -> {
                // A plug-in's tasks and listeners stay registered after onDisable here, unlike
                // Bukkit, which cancels and unregisters them when it disables the plug-in.
                plugins.forEach(JavaPlugin::onDisable);
                running = false;
            }
            default -> command(console, words);
        }
    }

    private void command(CommandSender sender, String[] words) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0].toLowerCase());
            if (command != null) {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    /** Starts in the current folder: loads each jar in plugins/, then reads console lines between ticks. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        server.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.run(line);
                } catch (Exception e) {
                    server.print("Error in '" + line + "': " + e);
                }
            }
            server.tick(1);
            Thread.sleep(50);
        }
        System.exit(0);
    }
}
