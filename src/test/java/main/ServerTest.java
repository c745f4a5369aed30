/*
 * Gives each test a fresh server rooted in a JUnit temporary folder. Tests lay out pack and config
 * files under the plugin folder with data, file, pack and customPack, then call start (or boot
 * directly), and afterwards drive the server with run and tick and query it with request. All
 * console output collects in one buffer, and printed() hands out only the unread tail, so calls
 * must come in the order the output is expected. The @AfterEach hook stops whatever server is
 * still set.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in server in a temporary folder, with PackMaster loaded from the class path by its plugin.yml. */
public abstract class ServerTest {
    @TempDir
    protected Path dir;
    /**
     * Null until boot(); a test may clear it once it has stopped the server itself.
     */
    protected Server server;
    /**
     * Set by start() or freePort(), and used by request() to build the pack URL.
     */
    protected int port;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The number of characters of out already returned by printed().
     */
    private int seen;

    protected Path data(String path) {
        return dir.resolve("plugins/PackMaster").resolve(path);
    }

    protected void file(String path, String text) throws Exception {
        Files.createDirectories(data(path).getParent());
        Files.writeString(data(path), text);
    }

    protected void pack(String name) throws Exception {
        // A minimal pack.mcmeta with pack_format 15 and the pack's name as its description.
        file("resourcepacks/" + name + "/pack.mcmeta", "{\"pack\": {\"pack_format\": 15, \"description\": \"" + name + "\"}}");
    }

    /** A pack with custom items STICK 1001 and 1002, and custom blocks NOTE_BLOCK 2001 (object variant) and STONE 2002 (array variant). */
    protected void customPack() throws Exception {
        pack("custom");
        String assets = "resourcepacks/custom/assets/minecraft/";
        file(assets + "models/item/stick.json", "{\"overrides\": [{\"predicate\": {\"custom_model_data\": 1001}, \"model\": \"item/wand\"},"
                + " {\"predicate\": {\"custom_model_data\": 1002}, \"model\": \"item/staff\"}]}");
        file(assets + "blockstates/note_block.json", "{\"variants\": {\"\": {\"model\": \"block/speaker\"}}}");
        // This array variant names its model with the minecraft: namespace, while note_block's
        // does not; both point at files under models/block.
        file(assets + "blockstates/stone.json", "{\"variants\": {\"\": [{\"model\": \"minecraft:block/marble\"}]}}");
        file(assets + "models/block/speaker.json", "{\"overrides\": [{\"predicate\": {\"custom_model_data\": 2001}}]}");
        file(assets + "models/block/marble.json", "{\"overrides\": [{\"predicate\": {\"custom_model_data\": 2002}}]}");
    }

    /** Writes the bundled config.yml with server.ip 127.0.0.1, a free port and these settings (path, value, ...), then starts. */
    protected void start(Object... settings) throws Exception {
        FileConfiguration config = new FileConfiguration();
        // The bundled config.yml is read from the test class path, so every test starts from the
        // plugin's defaults.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config.load(in);
        }
        // Each start() takes a new port, so a second boot in one test does not clash with the
        // first.
        port = freePort();
        config.set("server.ip", "127.0.0.1");
        config.set("server.port", port);
        // Settings come in path/value pairs and overwrite the defaults and the ip and port set
        // above. An odd count makes settings[i + 1] throw.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        Files.createDirectories(data("."));
        config.save(data("config.yml").toFile());
        boot();
    }

    protected static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port, which is released again when the
        // socket closes.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    protected void boot() throws Exception {
        // Console output goes through an autoflushing UTF-8 stream into out.
        server = new Server(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        // The plugin is loaded through the test class loader, which is where its plugin.yml is
        // found.
        server.load(getClass().getClassLoader());
        server.enable();
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.run("stop");
        }
    }

    /** Runs these console lines, then gives what was printed since the last call. */
    protected String run(String... lines) throws Exception {
        for (String line : lines) {
            server.run(line);
        }
        return printed();
    }

    protected String tick(int ticks) {
        server.tick(ticks);
        return printed();
    }

    protected String printed() {
        // The whole buffer is decoded each time, and seen then moves to its end so the next call
        // returns only newer text.
        String all = out.toString(StandardCharsets.UTF_8);
        String since = all.substring(seen);
        seen = all.length();
        return since;
    }

    protected HttpResponse<byte[]> request(String method) throws Exception {
        // Each call builds a new client and asks for /pack.zip on the loopback address with the
        // chosen method and an empty body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/pack.zip"))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }
}
