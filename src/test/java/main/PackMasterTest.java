/*
 * Drives PackMaster end to end through ServerTest. Each test writes packs or settings, boots, then
 * sends console lines, advances ticks or makes HTTP requests, and checks the printed log, the
 * files in the plugin folder and the HTTP replies. Together the tests cover merging and hashing,
 * the HTTP endpoint, offers on join and their delay, the custom-URL fallback, commands and their
 * permissions, the GUI, config migration and shutdown. printed() returns only the text written
 * since the last read, so each assertion sees just the effect of the step before it.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class PackMasterTest extends ServerTest {
    /**
     * Lowercase hex of the SHA-1 of the whole file, the form the plugin is expected to log and put
     * in its offers.
     */
    private String sha1(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
    }

    @Test
    void startMergesThePacksAndOffersThemTwentyTicksLater() throws Exception {
        pack("a");
        file("resourcepacks/a/assets/a.txt", "a");
        pack("b");
        file("resourcepacks/b/assets/b.txt", "b");
        // Auto-send is off and the compression level is 42, yet the zip must still be built. The
        // first joiner, Alice, is still expected to get an offer, while Bob, who joins later, gets
        // none.
        start("resourcepack.auto-send", false, "performance.zip-compression-level", 42);
        assertTrue(Files.isDirectory(data("backups")));
        try (ZipFile zip = new ZipFile(data("output/pack.zip").toFile())) {
            // Both packs' assets end up side by side in the one merged zip.
            assertTrue(zip.getEntry("assets/a.txt") != null && zip.getEntry("assets/b.txt") != null);
        }
        String hash = sha1(data("output/pack.zip"));
        assertTrue(printed().contains("Resource pack SHA-1: " + hash));

        run("join Alice");
        // With the bundled delay, 19 ticks after the join print no offer and the 20th does.
        assertFalse(tick(19).contains("[pack]"));
        assertTrue(tick(1).contains("[pack] Alice is offered http://127.0.0.1:" + port + "/pack.zip sha1 " + hash));
        run("join Bob");
        assertFalse(tick(40).contains("[pack]"), "auto-send is off");
    }

    @Test
    void withoutPacksNothingIsServedOrOfferedUntilAReloadFindsOne() throws Exception {
        start();
        assertTrue(printed().contains("No resource packs found"));
        // With no pack, a GET for /pack.zip still gets an HTTP answer, but it is 404.
        assertEquals(404, request("GET").statusCode());
        assertTrue(run("reloadpack").contains("Failed to reload resource packs"));
        run("join Alice op");
        // Even an operator gets no offer while there is no pack.
        assertFalse(tick(20).contains("[pack]"));

        // The pack files are written after boot, so only the reload below can find them.
        customPack();
        String reloaded = run("reloadpack");
        assertTrue(reloaded.contains("Resource packs reloaded successfully!"));
        assertTrue(reloaded.contains("Detected 2 custom items and 2 custom blocks"));
    }

    @Test
    void servesThePackOnGetOnly() throws Exception {
        pack("a");
        // A cache time of 10 minutes should become max-age=600, since 10 × 60 seconds = 600.
        start("resourcepack.cache-time-minutes", 10);
        HttpResponse<byte[]> response = request("GET");
        assertEquals(200, response.statusCode());
        assertArrayEquals(Files.readAllBytes(data("output/pack.zip")), response.body());
        assertEquals("application/zip", response.headers().firstValue("Content-Type").orElse(""));
        assertEquals("attachment; filename=\"pack.zip\"", response.headers().firstValue("Content-Disposition").orElse(""));
        assertEquals("max-age=600", response.headers().firstValue("Cache-Control").orElse(""));
        assertEquals(405, request("POST").statusCode());
        // Stops this server so the same test can boot a second one; start() picks a new free port
        // for it.
        run("stop");

        start("server.ip", "0.0.0.0");
        run("join Alice");
        assertTrue(tick(20).contains("Alice is offered http://" + InetAddress.getLocalHost().getHostAddress() + ":" + port + "/pack.zip"));
    }

    @Test
    void offersTheCustomUrlWhenTheHttpServerIsOffOrCannotStart() throws Exception {
        // With the HTTP server off and no pack at all, the custom URL is still offered.
        start("server.enable-http-server", false, "resourcepack.custom-url", "https://example.com/off.zip");
        run("join Alice");
        assertTrue(tick(20).contains("Alice is offered https://example.com/off.zip"), "without a local pack too");
        run("stop");

        pack("a");

        // Holding a listening socket on the port passed as server.port keeps the plugin's HTTP
        // server from binding it, which forces the custom-URL fallback.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            start("server.port", busy.getLocalPort(), "security.allow-custom-urls", true,
                    "resourcepack.custom-url", "https://example.com/busy.zip");
            run("join Alice");
            assertTrue(tick(20).contains("Alice is offered https://example.com/busy.zip sha1 none"), "the local hash is not the custom pack's");
        }
    }

    @Test
    void detectsCustomItemsAndBlocks() throws Exception {
        customPack();
        start();
        assertTrue(printed().contains("Detected 2 custom items and 2 custom blocks"));
    }

    @Test
    void assignpackChecksTheUrlThenSavesAndSendsIt() throws Exception {
        pack("a");
        // Only example.com may host packs, and URLs may be at most 40 characters long.
        start("resourcepack.allowed-domains", List.of("example.com"), "security.max-url-length", 40);
        run("join Alice");
        assertTrue(run("assignpack").contains("Usage: /assignpack <url> [send]"));
        for (String url : List.of("ftp://example.com/p.zip", "https://example.com/" + "x".repeat(21), "https://example.org/p.zip")) {
            assertTrue(run("assignpack " + url).contains("Invalid URL format or scheme!"), url);
        }
        // cdn.example.com passes as part of example.com, at 29 characters. The trailing "send"
        // offers it to the players already online.
        String sent = run("assignpack https://cdn.example.com/p.zip send");
        assertTrue(sent.contains("New resource pack URL set"));
        assertTrue(sent.contains("Alice is offered https://cdn.example.com/p.zip sha1 none"));
        // The accepted URL must also be written to config.yml, so it is read back from disk.
        FileConfiguration saved = new FileConfiguration();
        saved.load(data("config.yml").toFile());
        assertEquals("https://cdn.example.com/p.zip", saved.getString("resourcepack.custom-url", ""));
    }

    @Test
    void commandsNeedThePermissionAndTheGuiAPlayer() throws Exception {
        pack("a");
        start();
        run("join Bob");
        for (String command : List.of("reloadpack", "assignpack https://example.com/p.zip", "packmaster gui")) {
            // Bob joined without op, so each guarded command answers him with the red refusal.
            assertTrue(run("as Bob " + command).contains("[to Bob] §cInsufficient permissions!"), command);
        }
        // The console passes the permission check but is stopped by the GUI's players-only check.
        assertTrue(run("packmaster gui").contains("This command is for players only!"));
        assertTrue(run("as Bob packmaster").contains("Insufficient permissions!"));
        run("join Alice op");
        assertTrue(run("as Alice packmaster help").contains("Usage: /packmaster gui"));
    }

    @Test
    void guiReloadsSendsAndShowsTheCustomContent() throws Exception {
        customPack();
        start("resourcepack.auto-send", false);
        run("join Alice op");
        String gui = run("as Alice packmaster gui");
        // The GUI is a five-slot panel: items on 0, reload on 1, send on 3, blocks on 4, as the
        // clicks below use them.
        assertTrue(gui.contains("opens §9PackMaster GUI\n  slot 0: BOOK"), gui);
        assertTrue(gui.contains("slot 1: ANVIL") && gui.contains("slot 3: ENDER_PEARL") && gui.contains("slot 4: BRICKS"), gui);

        String reload = run("click Alice 1");
        // Reloading from the GUI also closes it, so the panel is reopened before the next click.
        assertTrue(reload.contains("Resource packs reloaded!") && reload.contains("Alice closes"), reload);
        run("as Alice packmaster gui");
        String send = run("click Alice 3");
        assertTrue(send.contains("Alice is offered") && send.contains("Resource packs sent to all players!"), send);
        run("as Alice packmaster gui");
        String items = run("click Alice 0");
        // Each custom item is listed as its material, with the name "MATERIAL (CMD: n)" and that
        // custom model data.
        assertTrue(items.contains("opens §9Custom Items\n  slot 0: STICK \"§eSTICK (CMD: 1001)\" custom model data 1001\n  slot 1: STICK"), items);
        String close = run("click Alice 0");
        // A click inside the item list cancels itself and closes the list.
        assertTrue(close.contains("Alice closes §9Custom Items") && close.contains("click cancelled"), close);
        run("as Alice packmaster gui");
        String blocks = run("click Alice 4");
        assertTrue(blocks.contains("NOTE_BLOCK \"§eNOTE_BLOCK (CMD: 2001)\" custom model data 2001") && blocks.contains("custom model data 2002"), blocks);
        assertTrue(run("click Alice 0").contains("Alice closes §9Custom Blocks"));

        run("as Alice packmaster gui", "join Bob");
        // Bob is made to view Alice's GUI inventory, and printed() then discards the join and open
        // output.
        Bukkit.getServer().getPlayer("Bob").openInventory(Bukkit.getServer().getPlayer("Alice").getOpenInventory());
        printed();
        assertEquals("[inventory] click cancelled\n", run("click Bob 1"), "without the permission a click does nothing");
    }

    @Test
    void joinOffersThePackAfterTheDelayAndDecliningKicks() throws Exception {
        pack("a");
        // The delay is 5 ticks, and the kick message's &4 should become the § colour code.
        start("resourcepack.send-delay-ticks", 5, "resourcepack.kick-message", "&4Bye");
        run("join Alice");
        assertFalse(tick(4).contains("[pack]"));
        assertTrue(tick(1).contains("Alice is offered http://127.0.0.1:" + port + "/pack.zip sha1 " + sha1(data("output/pack.zip"))));
        assertTrue(run("pack Alice DECLINED").contains("[kick] Alice: §4Bye"));
        // The decline removes Alice from the server.
        assertTrue(Bukkit.getOnlinePlayers().isEmpty());
    }

    @Test
    void withoutForcedResendOnlyPlayersWithoutALoadedPackGetIt() throws Exception {
        pack("a");
        start("resourcepack.force-resend-on-reload", false, "resourcepack.send-delay-ticks", 5);
        // Both joins fall on the same tick, so both offers are due at tick 5. Alice has already
        // reported a loaded pack, so only Bob's offer may go out.
        run("join Alice", "pack Alice SUCCESSFULLY_LOADED", "join Bob");
        String offers = tick(5);
        assertTrue(offers.contains("Bob is offered"));
        assertFalse(offers.contains("Alice is offered"));
    }

    @Test
    void aVersionOneConfigIsBackedUpAndMigrated() throws Exception {
        // boot() is called directly here instead of start(), so the port has to be picked before
        // writing the old config.
        port = freePort();
        // A version-1 config has no config-version key, only server.ip and server.port.
        String v1 = "server:\n  ip: 127.0.0.1\n  port: " + port + "\n";
        file("config.yml", v1);
        boot();
        // The backup must keep the original text byte for byte.
        assertEquals(v1, Files.readString(data("config.v1.backup.yml")));
        FileConfiguration migrated = new FileConfiguration();
        migrated.load(data("config.yml").toFile());
        assertEquals(2, migrated.getInt("config-version", 1));
        // The old server.port value should reappear under server.pack-port.
        assertEquals(port, migrated.getInt("server.pack-port", 0));
        assertTrue(migrated.getBoolean("security.enable-cooldown-on-failure", false)
                && migrated.getBoolean("security.validate-domains", false)
                && migrated.getBoolean("performance.stream-large-files", false));
    }

    @Test
    void stopClosesTheHttpServerAndRemovesTheTempFolder() throws Exception {
        pack("a");
        start();
        // The temporary folder's path is taken from the log, since the plugin only reports it
        // there.
        Matcher temp = Pattern.compile("Temporary directory created at: (\\S+)").matcher(printed());
        assertTrue(temp.find() && Files.isDirectory(Path.of(temp.group(1))));
        assertEquals(200, request("GET").statusCode());
        run("stop");
        // Clearing server keeps the @AfterEach stop from running "stop" a second time.
        server = null;
        // With the HTTP server closed, the connection fails, and HttpClient reports that as an
        // IOException.
        assertThrows(IOException.class, () -> request("GET"));
        assertFalse(Files.exists(Path.of(temp.group(1))));
    }
}
