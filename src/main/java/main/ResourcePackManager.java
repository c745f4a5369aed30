/*
 * Merges the resource pack folders found under the plugin's data folder into one pack.zip. It then
 * serves that zip from a built-in HTTP server, or points players at a configured URL, and offers
 * admin commands and inventory menus to rebuild, resend and browse the result. The constructor
 * runs the stages in a fixed order: create folders, merge and hash the zip, pick the URL, then
 * scan the packs' JSON for custom model data entries. The fields resourcePackPaths, zipPath,
 * combinedResourcePackHash, resourcePackUrl, packReady and usingCustomUrl carry state between
 * these stages, and the reload command and the anvil menu button rerun the merge and the scan.
 * Sending reads those fields to decide whether a URL exists and whether the hash can be attached,
 * and the HTTP handler checks zipPath and packReady on every request.
 */
package main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the event listener for menu clicks and pack status events and the executor for the
 * reloadpack, assignpack and packmaster commands; one instance holds all pack state.
 */
public class ResourcePackManager implements Listener, CommandExecutor {

    private final JavaPlugin plugin;
    private FileConfiguration config;
    /**
     * SHA-1 of the current pack.zip bytes, 20 bytes long; null until a merge succeeds, or when
     * SHA-1 is unavailable.
     */
    private byte[] combinedResourcePackHash;
    /**
     * Folders that directly contain a pack.mcmeta, in walk order; that order decides which pack's
     * file wins when two packs hold the same relative path.
     */
    private List<Path> resourcePackPaths;
    /**
     * URL handed to clients: either the built-in server's /pack.zip address or a custom URL from
     * config or /assignpack; null when neither was set.
     */
    private String resourcePackUrl;
    private HttpServer httpServer;
    /**
     * Menus are recognised in onInventoryClick by these exact titles, so changing a title here
     * changes which inventories count as plugin menus.
     */
    private static final String GUI_TITLE = ChatColor.BLUE + "PackMaster GUI";
    private static final String CUSTOM_ITEMS_TITLE = ChatColor.BLUE + "Custom Items";
    private static final String CUSTOM_BLOCKS_TITLE = ChatColor.BLUE + "Custom Blocks";
    private List<CustomItem> customItems;
    private List<CustomBlock> customBlocks;
    /**
     * Final location of the merged zip; it is set at the start of every merge, even one that then
     * fails.
     */
    private Path zipPath;
    /**
     * Only ever set to true, so after one good build a later failed rebuild leaves it true and
     * whatever pack.zip is on disk keeps being served.
     */
    private boolean packReady = false;
    /**
     * True once the URL comes from config or /assignpack; it lets sending go ahead without a local
     * pack and turns off hash attachment.
     */
    private boolean usingCustomUrl = false;

    /**
     * One custom-model-data value found in an item model's overrides, keyed by the vanilla
     * material that the model file is named after.
     */
    public record CustomItem(Material material, int customModelData) {}
    /**
     * One custom-model-data value reached through a blockstate variant's model, keyed by the block
     * material that the blockstate file is named after.
     */
    public record CustomBlock(Material material, int customModelData) {}

    /**
     * Runs the setup stages in order, each reading fields set by the one before. If folder
     * creation fails, it returns before any URL or custom content is set, and customItems and
     * customBlocks stay null.
     */
    public ResourcePackManager(JavaPlugin plugin, Path tempDir) {
        this.plugin = plugin;
        this.config = plugin.getConfig();

        if (!setupResourcePackFolder()) {
            plugin.getLogger().severe("Failed to create required folders. Plugin functionality will be limited.");
            return;
        }

        // A failed merge still goes on to URL selection, so a custom URL can be used even without
        // a local pack.
        if (!combineAndZipResourcePacks()) {
            plugin.getLogger().severe("Failed to create resource pack. Players will not receive a resource pack.");
        } else {
            packReady = true;
        }

        // With the server enabled, a custom URL is used only after startup fails, and then it also
        // needs security.allow-custom-urls; with the server disabled, any non-empty custom URL is
        // used.
        if (config.getBoolean("server.enable-http-server", true)) {
            if (!setupHttpServer()) {
                plugin.getLogger().severe("Failed to start HTTP server. Using custom URL if defined.");
                String customUrl = config.getString("resourcepack.custom-url", "");
                if (!customUrl.isEmpty() && config.getBoolean("security.allow-custom-urls", false)) {
                    resourcePackUrl = customUrl;
                    usingCustomUrl = true;
                    plugin.getLogger().info("Using custom resource pack URL: " + resourcePackUrl);
                }
            }
        } else {
            String customUrl = config.getString("resourcepack.custom-url", "");
            if (!customUrl.isEmpty()) {
                resourcePackUrl = customUrl;
                usingCustomUrl = true;
                plugin.getLogger().info("Using custom resource pack URL: " + resourcePackUrl);
            } else {
                plugin.getLogger().warning("HTTP server disabled but no custom URL provided. Players will not receive a resource pack.");
            }
        }

        // Reads resourcePackPaths filled by the merge step, so it must run after
        // combineAndZipResourcePacks.
        parseCustomContent();
    }

    /**
     * Creates resourcepacks for input and output for the built zip; createDirectories does nothing
     * for folders that already exist, so repeat starts reuse them.
     */
    private boolean setupResourcePackFolder() {
        Path resourcePacksFolder = Paths.get(plugin.getDataFolder().getPath(), "resourcepacks");
        Path outputFolder = Paths.get(plugin.getDataFolder().getPath(), "output");
        try {
            Files.createDirectories(resourcePacksFolder);
            Files.createDirectories(outputFolder);
            plugin.getLogger().info("Resource packs folder: " + resourcePacksFolder);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Folder creation failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Rebuilds pack.zip from scratch and refreshes resourcePackPaths and the hash; returns false
     * when no pack is found, when writing or moving the zip fails, or when hashing fails.
     */
    private boolean combineAndZipResourcePacks() {
        Path resourcePacksFolder = Paths.get(plugin.getDataFolder().getPath(), "resourcepacks");
        Path outputFolder = Paths.get(plugin.getDataFolder().getPath(), "output");
        zipPath = outputFolder.resolve("pack.zip");

        try {
            // Depth 2 finds pack.mcmeta either one level down, as in
            // resourcepacks/<name>/pack.mcmeta, or directly in resourcepacks, which makes that
            // folder itself a pack.
            try (Stream<Path> stream = Files.walk(resourcePacksFolder, 2)) {
                resourcePackPaths = stream
                        .filter(path -> path.getFileName().toString().equals("pack.mcmeta"))
                        .map(Path::getParent)
                        .collect(Collectors.toList());
            }

            plugin.getLogger().info("Found " + resourcePackPaths.size() + " resource packs");

            // With no packs found, the method returns before touching the zip, so any earlier
            // pack.zip and hash stay as they were.
            if (resourcePackPaths.isEmpty()) {
                plugin.getLogger().warning("No resource packs found in " + resourcePacksFolder);
                return false;
            }

            // Clamped to the Deflater range 1 to 9: a configured 0 becomes 1 and a configured 12
            // becomes 9.
            int compressionLevel = config.getInt("performance.zip-compression-level", 5);
            if (compressionLevel < 1) {
                compressionLevel = 1;
            }
            if (compressionLevel > 9) {
                compressionLevel = 9;
            }

            // The zip is written to a temporary file and moved afterwards, so the served pack.zip
            // is never a half-written file.
            Path tempZipPath = outputFolder.resolve("pack.zip.tmp");
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempZipPath.toFile()))) {
                zos.setLevel(compressionLevel);
                // All packs are flattened into one zip root: each file's entry name is its path
                // relative to its own pack folder.
                for (Path packPath : resourcePackPaths) {
                    try (Stream<Path> stream = Files.walk(packPath)) {
                        stream
                                .filter(path -> !Files.isDirectory(path))
                                .forEach(path -> {
                                    try {
                                        // Backslashes become forward slashes so that entries built
                                        // on Windows use the separator zip readers expect, e.g.
                                        // assets\minecraft\x.json becomes assets/minecraft/x.json.
                                        String entryName = packPath.relativize(path).toString().replace('\\', '/');
                                        // When a later pack has an entry name that was already
                                        // written, putNextEntry throws ZipException, an
                                        // IOException. It is logged and skipped, so the pack
                                        // walked first keeps that file.
                                        zos.putNextEntry(new ZipEntry(entryName));
                                        Files.copy(path, zos);
                                        zos.closeEntry();
                                    } catch (IOException ex) {
                                        // A failure on one file skips only that file; the rest of
                                        // the pack and the other packs are still written.
                                        plugin.getLogger().warning("Failed to add file to ZIP: " + path + " - " + ex.getMessage());
                                    }
                                });
                    } catch (IOException e) {
                        plugin.getLogger().warning("Failed to process pack directory: " + packPath + " - " + e.getMessage());
                    }
                }
            }
            // Moves the zip into place in one step; if the move fails, the outer catch returns
            // false and the old pack.zip remains.
            Files.move(tempZipPath, zipPath, StandardCopyOption.ATOMIC_MOVE);

            try {
                // The hash is taken from the final file on disk, so it matches exactly the bytes
                // the HTTP handler serves; the whole zip is read into memory to compute it.
                combinedResourcePackHash = generateSHA1Hash(Files.readAllBytes(zipPath));
                if (combinedResourcePackHash == null) {
                    return false;
                }
                plugin.getLogger().info("Resource pack SHA-1: " + bytesToHex(combinedResourcePackHash));
                return true;
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to read zip file for hash generation: " + e.getMessage());
                return false;
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Resource pack merge failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Replaces both lists with fresh scans, so a reload drops entries from packs that were
     * removed.
     */
    private void parseCustomContent() {
        customItems = parseCustomItems();
        customBlocks = parseCustomBlocks();
        plugin.getLogger().info("Detected " + customItems.size() + " custom items and " +
                customBlocks.size() + " custom blocks in resource packs");
    }

    /**
     * Scans assets/minecraft/models/item in each found pack, subfolders included, and records one
     * entry per override that has custom_model_data. The material comes from the file name:
     * diamond_sword.json becomes DIAMOND_SWORD through matchMaterial, and names that match no
     * material are skipped. Duplicates across packs are kept.
     */
    private List<CustomItem> parseCustomItems() {
        List<CustomItem> customItems = new ArrayList<>();
        for (Path packPath : resourcePackPaths) {
            Path itemsPath = packPath.resolve("assets/minecraft/models/item/");
            if (Files.exists(itemsPath)) {
                try (Stream<Path> stream = Files.walk(itemsPath)) {
                    // Only the minecraft namespace is scanned here; item models under other
                    // namespaces are not visited.
                    stream.filter(p -> p.toString().endsWith(".json"))
                            .forEach(jsonFile -> {
                                try (FileReader reader = new FileReader(jsonFile.toFile())) {
                                    JsonElement json = JsonParser.parseReader(reader);
                                    if (json.isJsonObject()) {
                                        JsonObject obj = json.getAsJsonObject();
                                        if (obj.has("overrides")) {
                                            for (JsonElement override : obj.getAsJsonArray("overrides")) {
                                                // An override that is not an object throws inside
                                                // getAsJsonObject; the catch below turns that into a
                                                // warning and ends the scan of that file only.
                                                JsonObject overrideObj = override.getAsJsonObject();
                                                if (overrideObj.has("predicate") && overrideObj.getAsJsonObject("predicate").has("custom_model_data")) {
                                                    int cmd = overrideObj.getAsJsonObject("predicate").get("custom_model_data").getAsInt();
                                                    // replace removes every occurrence of .json in the
                                                    // name, not only the suffix.
                                                    String itemName = jsonFile.getFileName().toString().replace(".json", "");
                                                    Material material = Material.matchMaterial(itemName.toUpperCase());
                                                    if (material != null) {
                                                        customItems.add(new CustomItem(material, cmd));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    plugin.getLogger().warning("Failed to parse " + jsonFile + ": " + ex.getMessage());
                                }
                            });
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to walk " + itemsPath + ": " + e.getMessage());
                }
            }
        }
        return customItems;
    }

    /**
     * Scans assets/minecraft/blockstates and, for each variant that names a model, follows that
     * model file to its first custom_model_data value. A variant may be a single object or an
     * array of objects, and both forms are handled the same way. For example, stone.json with
     * three variants pointing at overriding models yields three STONE entries.
     */
    private List<CustomBlock> parseCustomBlocks() {
        List<CustomBlock> customBlocks = new ArrayList<>();
        for (Path packPath : resourcePackPaths) {
            Path blockstatesPath = packPath.resolve("assets/minecraft/blockstates/");
            if (Files.exists(blockstatesPath)) {
                try (Stream<Path> stream = Files.walk(blockstatesPath)) {
                    stream.filter(p -> p.toString().endsWith(".json"))
                            .forEach(jsonFile -> {
                                try (FileReader reader = new FileReader(jsonFile.toFile())) {
                                    JsonElement json = JsonParser.parseReader(reader);
                                    if (json.isJsonObject()) {
                                        JsonObject obj = json.getAsJsonObject();
                                        if (obj.has("variants")) {
                                            JsonObject variants = obj.getAsJsonObject("variants");
                                            variants.entrySet().forEach(entry -> {
                                                JsonElement variant = entry.getValue();
                                                if (variant.isJsonObject()) {
                                                    JsonObject variantObj = variant.getAsJsonObject();
                                                    if (variantObj.has("model")) {
                                                        String blockName = jsonFile.getFileName().toString().replace(".json", "");
                                                        Material material = Material.matchMaterial(blockName.toUpperCase());
                                                        // Only materials that are blocks are kept; the
                                                        // ItemStack test below also skips AIR.
                                                        if (material != null && material.isBlock()) {
                                                            ItemStack testItem = new ItemStack(material);
                                                            if (testItem.getType() != Material.AIR) {
                                                                String modelPath = variantObj.get("model").getAsString();
                                                                // Looks up the model in the same pack only; -1 means
                                                                // there was no model file there or no
                                                                // custom_model_data override in it.
                                                                int cmd = parseCustomModelDataFromBlockModel(packPath, modelPath);
                                                                if (cmd != -1) {
                                                                    customBlocks.add(new CustomBlock(material, cmd));
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (variant.isJsonArray()) {
                                                    for (JsonElement varElem : variant.getAsJsonArray()) {
                                                        if (varElem.isJsonObject()) {
                                                            JsonObject varObj = varElem.getAsJsonObject();
                                                            if (varObj.has("model")) {
                                                                String blockName = jsonFile.getFileName().toString().replace(".json", "");
                                                                Material material = Material.matchMaterial(blockName.toUpperCase());
                                                                if (material != null && material.isBlock()) {
                                                                    ItemStack testItem = new ItemStack(material);
                                                                    if (testItem.getType() != Material.AIR) {
                                                                        String modelPath = varObj.get("model").getAsString();
                                                                        int cmd = parseCustomModelDataFromBlockModel(packPath, modelPath);
                                                                        if (cmd != -1) {
                                                                            customBlocks.add(new CustomBlock(material, cmd));
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception ex) {
                                    plugin.getLogger().warning("Failed to parse blockstate " + jsonFile + ": " + ex.getMessage());
                                }
                            });
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to walk " + blockstatesPath + ": " + e.getMessage());
                }
            }
        }
        return customBlocks;
    }

    /**
     * Maps a model reference to a file and returns the first custom_model_data found in its
     * overrides, or -1 if none is found. Example: minecraft:block/ruby maps to
     * assets/minecraft/models/block/ruby.json, and a reference without a colon, such as
     * block/ruby, gets the minecraft namespace.
     */
    private int parseCustomModelDataFromBlockModel(Path packPath, String modelPath) {
        String[] modelParts = modelPath.split(":");
        String namespace = modelParts.length > 1 ? modelParts[0] : "minecraft";
        String modelFilePath = modelParts.length > 1 ? modelParts[1] : modelParts[0];
        Path blockModelPath = packPath.resolve("assets/" + namespace + "/models/" + modelFilePath + ".json");

        if (Files.exists(blockModelPath)) {
            try (FileReader reader = new FileReader(blockModelPath.toFile())) {
                JsonElement json = JsonParser.parseReader(reader);
                if (json.isJsonObject()) {
                    JsonObject obj = json.getAsJsonObject();
                    if (obj.has("overrides")) {
                        for (JsonElement override : obj.getAsJsonArray("overrides")) {
                            JsonObject overrideObj = override.getAsJsonObject();
                            if (overrideObj.has("predicate") && overrideObj.getAsJsonObject("predicate").has("custom_model_data")) {
                                // Returns on the first matching override, so later overrides in
                                // the same model are ignored.
                                return overrideObj.getAsJsonObject("predicate").get("custom_model_data").getAsInt();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Parse errors and malformed overrides are logged and fall through to -1, so that
                // variant adds nothing.
                plugin.getLogger().warning("Failed to parse block model " + blockModelPath + ": " + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Binds the built-in server and sets resourcePackUrl; returns false on any IOException,
     * including a server.ip that cannot be resolved.
     */
    private boolean setupHttpServer() {
        String ip = config.getString("server.ip", "0.0.0.0");
        int port = config.getInt("server.port", 8163);
        int maxConnections = config.getInt("server.max-connections", 50);
        int threadPoolSize = config.getInt("performance.http-thread-pool-size", 4);

        try {
            String host = InetAddress.getByName(ip).isAnyLocalAddress() ? InetAddress.getLocalHost().getHostAddress() : ip;
            // maxConnections is the socket backlog: the number of pending connections queued
            // before new ones are refused.
            httpServer = HttpServer.create(new InetSocketAddress(ip, port), maxConnections);
            httpServer.createContext("/pack.zip", this::handlePackRequest);
            // A fixed pool lets up to threadPoolSize downloads run at once; shutdownHttpServer
            // casts this executor back to ExecutorService.
            httpServer.setExecutor(Executors.newFixedThreadPool(threadPoolSize));
            httpServer.start();
            // The URL is set only after create and start have returned, so a failed bind leaves it
            // null for the fallback in the constructor.
            resourcePackUrl = "http://" + host + ":" + port + "/pack.zip";
            plugin.getLogger().info("Resource pack server started at: " + resourcePackUrl);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("HTTP server failed to start: " + e.getMessage());
            return false;
        }
    }

    /**
     * Serves pack.zip on the server's pool threads. Availability is checked first, so even a
     * non-GET request gets 404 when there is no pack; the optional log line comes next, then the
     * method check.
     */
    private void handlePackRequest(HttpExchange exchange) {
        if (!packReady || zipPath == null || !Files.exists(zipPath)) {
            sendErrorResponse(exchange, 404, "Resource pack not available");
            return;
        }

        if (config.getBoolean("logging.http-requests", true)) {
            plugin.getLogger().info("Resource pack request from: " + exchange.getRemoteAddress().toString());
        }

        if (!exchange.getRequestMethod().equals("GET")) {
            sendErrorResponse(exchange, 405, "Method Not Allowed");
            return;
        }

        try {
            long fileSize = Files.size(zipPath);
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"pack.zip\"");
            // With the default of 1440 minutes, this sends max-age=86400 seconds.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=" + (config.getInt("resourcepack.cache-time-minutes", 1440) * 60));
            // Declaring the exact file size makes this a fixed-length response, so the copy below
            // must write exactly fileSize bytes.
            exchange.sendResponseHeaders(200, fileSize);

            try (OutputStream os = exchange.getResponseBody()) {
                Files.copy(zipPath, os);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Error serving pack file: " + e.getMessage());
            // Content-Type is added only after Files.size succeeds, so its absence means nothing
            // was sent yet and a 500 can still be written; otherwise the headers are already out
            // and the exchange is just closed.
            if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
                sendErrorResponse(exchange, 500, "Internal Server Error");
            }
        } finally {
            // Closing here ends the exchange on every path, including after errors.
            exchange.close();
        }
    }

    /**
     * Writes a plain-text status and body, with the length given as the encoded byte count; write
     * failures are ignored and the caller carries on.
     */
    private void sendErrorResponse(HttpExchange exchange, int code, String message) {
        try {
            // getBytes uses the platform default charset; the fixed messages passed in here are
            // plain ASCII, so the byte count equals the character count.
            byte[] response = message.getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(code, response.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Does nothing when the server was never created. stop(0) closes without waiting for open
     * exchanges, and then the pool is shut down so its worker threads end.
     */
    public void shutdownHttpServer() {
        if (httpServer != null) {
            plugin.getLogger().info("Stopping resource pack server...");
            httpServer.stop(0);
            ((ExecutorService) httpServer.getExecutor()).shutdown();
            plugin.getLogger().info("Resource pack server stopped");
        }
    }

    /**
     * Null if the constructor returned early after folder creation failed; otherwise the list from
     * the latest scan.
     */
    public List<CustomItem> getCustomItems() {
        return customItems;
    }

    public List<CustomBlock> getCustomBlocks() {
        return customBlocks;
    }

    /**
     * Handles three commands, all behind packmaster.admin. The permission is checked before the
     * command name, so an unpermitted sender gets the same reply for each.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("packmaster.admin")) {
            sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
            return true;
        }
        switch (command.getName().toLowerCase()) {
            case "reloadpack":
                // Rebuilds only; players who already have the pack are not sent it again here.
                if (combineAndZipResourcePacks()) {
                    sender.sendMessage(ChatColor.GREEN + "Resource packs reloaded successfully!");
                    packReady = true;
                    parseCustomContent(); // Re-parse custom content after reload
                } else {
                    sender.sendMessage(ChatColor.RED + "Failed to reload resource packs. Check console for errors.");
                }
                return true;
            case "assignpack":
                if (args.length > 0) {
                    String url = args[0];
                    // The URL is checked against the config rules before it replaces anything, so
                    // a rejected URL leaves the current one in place.
                    if (!validateUrl(url)) {
                        sender.sendMessage(ChatColor.RED + "Invalid URL format or scheme!");
                        return true;
                    }
                    resourcePackUrl = url;
                    // From here on, sending no longer needs a local pack and no hash is attached.
                    usingCustomUrl = true;
                    sender.sendMessage(ChatColor.GREEN + "New resource pack URL set: " + url);
                    // Saved to config so the constructor picks up the custom URL at the next
                    // start.
                    config.set("resourcepack.custom-url", url);
                    plugin.saveConfig();
                    // An optional second argument, send, pushes the new URL to everyone online at
                    // once.
                    if (args.length > 1 && args[1].equalsIgnoreCase("send")) {
                        if (sendResourcePack()) {
                            sender.sendMessage(ChatColor.GREEN + "Resource pack sent to all online players!");
                        } else {
                            sender.sendMessage(ChatColor.RED + "Failed to send resource pack. Check console for errors.");
                        }
                    }
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /assignpack <url> [send]");
                }
                return true;
            case "packmaster":
                if (args.length > 0 && args[0].equalsIgnoreCase("gui")) {
                    if (sender instanceof Player) {
                        openGui((Player) sender);
                    } else {
                        sender.sendMessage(ChatColor.RED + "This command is for players only!");
                    }
                    return true;
                }
                sender.sendMessage(ChatColor.YELLOW + "Usage: /packmaster gui");
                return true;
        }
        // Returning false for any other command name lets Bukkit show that command's usage.
        return false;
    }

    /**
     * Checks in order: not blank, length, scheme, then domain. An empty security.allowed-schemes
     * list rejects every URL.
     */
    private boolean validateUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }

        // The default limit is 150 characters.
        int maxLength = config.getInt("security.max-url-length", 150);
        if (url.length() > maxLength) {
            return false;
        }

        boolean validScheme = false;
        List<String> allowedSchemes = config.getStringList("security.allowed-schemes");
        for (String scheme : allowedSchemes) {
            if (url.toLowerCase().startsWith(scheme.toLowerCase() + "://")) {
                validScheme = true;
                break;
            }
        }

        if (!validScheme) {
            return false;
        }

        if (config.getBoolean("security.validate-domains", true)) {
            try {
                String urlWithoutScheme = url.substring(url.indexOf("://") + 3);
                String domain = urlWithoutScheme.split("/")[0];
                if (domain.contains(":")) {
                    domain = domain.substring(0, domain.indexOf(":"));
                }

                List<String> allowedDomains = config.getStringList("resourcepack.allowed-domains");
                boolean domainAllowed = false;
                for (String allowedDomain : allowedDomains) {
                    // An exact match or any subdomain passes: with example.com allowed,
                    // cdn.example.com passes but myexample.com does not. The comparison is
                    // case-sensitive.
                    if (domain.equals(allowedDomain) || domain.endsWith("." + allowedDomain)) {
                        domainAllowed = true;
                        break;
                    }
                }

                // An empty allowed-domains list lets any domain through.
                if (!domainAllowed && !allowedDomains.isEmpty()) {
                    return false;
                }
            } catch (Exception e) {
                // Any parsing error while extracting the domain counts as invalid.
                return false;
            }
        }

        return true;
    }

    /**
     * A five-slot hopper menu in which slot 2 stays empty. Clicks are told apart by item material,
     * not by slot, so each material here must stay unique and match a case in onInventoryClick.
     */
    private void openGui(Player player) {
        Inventory gui = Bukkit.createInventory(null, InventoryType.HOPPER, GUI_TITLE);

        ItemStack reloadItem = new ItemStack(Material.ANVIL);
        ItemMeta reloadMeta = reloadItem.getItemMeta();
        reloadMeta.setDisplayName(ChatColor.GREEN + "Reload Resource Packs");
        reloadMeta.setLore(List.of(ChatColor.GRAY + "Click to reload all packs"));
        reloadItem.setItemMeta(reloadMeta);
        gui.setItem(1, reloadItem);

        ItemStack sendItem = new ItemStack(Material.ENDER_PEARL);
        ItemMeta sendMeta = sendItem.getItemMeta();
        sendMeta.setDisplayName(ChatColor.AQUA + "Send to All Players");
        sendMeta.setLore(List.of(ChatColor.GRAY + "Click to send packs to everyone"));
        sendItem.setItemMeta(sendMeta);
        gui.setItem(3, sendItem);

        ItemStack customItemsItem = new ItemStack(Material.BOOK);
        ItemMeta customMeta = customItemsItem.getItemMeta();
        customMeta.setDisplayName(ChatColor.YELLOW + "View Custom Items");
        customMeta.setLore(List.of(ChatColor.GRAY + "Click to see custom items"));
        customItemsItem.setItemMeta(customMeta);
        gui.setItem(0, customItemsItem);

        ItemStack customBlocksItem = new ItemStack(Material.BRICKS);
        ItemMeta customBlocksMeta = customBlocksItem.getItemMeta();
        customBlocksMeta.setDisplayName(ChatColor.YELLOW + "View Custom Blocks");
        customBlocksMeta.setLore(List.of(ChatColor.GRAY + "Click to see custom blocks"));
        customBlocksItem.setItemMeta(customBlocksMeta);
        gui.setItem(4, customBlocksItem);

        player.openInventory(gui);
    }

    private void openCustomItemsGui(Player player) {
        // 54 slots. addItem fills the first free slots and merges identical stacks, and entries
        // beyond the capacity are not shown.
        Inventory inv = Bukkit.createInventory(null, 54, CUSTOM_ITEMS_TITLE);
        for (CustomItem ci : customItems) {
            ItemStack item = new ItemStack(ci.material());
            ItemMeta meta = item.getItemMeta();
            meta.setCustomModelData(ci.customModelData());
            meta.setDisplayName(ChatColor.YELLOW + ci.material().name() + " (CMD: " + ci.customModelData() + ")");
            item.setItemMeta(meta);
            inv.addItem(item);
        }
        player.openInventory(inv);
    }

    /**
     * Same layout as the custom items view, built from customBlocks instead.
     */
    private void openCustomBlocksGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, CUSTOM_BLOCKS_TITLE);
        for (CustomBlock cb : customBlocks) {
            ItemStack item = new ItemStack(cb.material());
            ItemMeta meta = item.getItemMeta();
            meta.setCustomModelData(cb.customModelData());
            meta.setDisplayName(ChatColor.YELLOW + cb.material().name() + " (CMD: " + cb.customModelData() + ")");
            item.setItemMeta(meta);
            inv.addItem(item);
        }
        player.openInventory(inv);
    }

    /**
     * Menus are recognised by view title only.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        if (title.equals(GUI_TITLE)) {
            // Cancelled before any other check, so items cannot be moved out of the menu, even by
            // players without permission or by clicks in their own inventory below it.
            event.setCancelled(true);
            Player player = (Player) event.getWhoClicked();
            ItemStack clickedItem = event.getCurrentItem();

            // Only admin clicks in the top menu act; every other click just stays cancelled.
            if (clickedItem == null || event.getClickedInventory() != event.getView().getTopInventory() || !player.hasPermission("packmaster.admin")) {
                return;
            }

            switch (clickedItem.getType()) {
                case ANVIL:
                    // Same steps as /reloadpack, followed by closing the menu.
                    if (combineAndZipResourcePacks()) {
                        player.sendMessage(ChatColor.GREEN + "Resource packs reloaded!");
                        packReady = true;
                        parseCustomContent(); // Re-parse custom content after reload
                    } else {
                        player.sendMessage(ChatColor.RED + "Failed to reload packs. Check console for errors.");
                    }
                    player.closeInventory();
                    break;
                case ENDER_PEARL:
                    if (sendResourcePack()) {
                        player.sendMessage(ChatColor.AQUA + "Resource packs sent to all players!");
                    } else {
                        player.sendMessage(ChatColor.RED + "Failed to send resource packs. Check console for errors.");
                    }
                    player.closeInventory();
                    break;
                // Opening a new inventory replaces the menu, so closeInventory is not needed here.
                case BOOK:
                    openCustomItemsGui(player);
                    break;
                case BRICKS:
                    openCustomBlocksGui(player);
                    break;
            }
        } else if (title.equals(CUSTOM_ITEMS_TITLE) || title.equals(CUSTOM_BLOCKS_TITLE)) {
            // The list views are read-only: any click is cancelled and closes the view.
            event.setCancelled(true);
            Player player = (Player) event.getWhoClicked();
            player.closeInventory();
        }
    }

    /**
     * Pushes resourcePackUrl to every online player. It returns false if any single send fails,
     * but still tries the rest, and returns true when nobody is online.
     */
    public boolean sendResourcePack() {
        // Needs either a built pack or a custom URL; the URL check still follows because a pack
        // can be built while the server is disabled and no URL is set.
        if (!packReady && !usingCustomUrl) {
            plugin.getLogger().severe("Resource pack not initialized!");
            return false;
        }

        if (resourcePackUrl == null || resourcePackUrl.isEmpty()) {
            plugin.getLogger().severe("No resource pack URL configured!");
            return false;
        }

        boolean success = true;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!sendResourcePackToPlayer(player)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Repeats the readiness checks, so it can be called on its own for a single player.
     */
    boolean sendResourcePackToPlayer(Player player) {
        if ((!packReady && !usingCustomUrl) || resourcePackUrl == null || resourcePackUrl.isEmpty()) {
            plugin.getLogger().warning("Cannot send resource pack to " + player.getName() + ": Pack not initialized");
            return false;
        }

        try {
            // The stored hash describes the local zip, so it is attached only when hash-checking
            // is on, a hash exists, and the URL is not a custom one.
            if (config.getBoolean("resourcepack.hash-checking", true) && combinedResourcePackHash != null && !usingCustomUrl) {
                player.setResourcePack(resourcePackUrl, combinedResourcePackHash);
            } else {
                player.setResourcePack(resourcePackUrl);
            }
            if (config.getBoolean("logging.log-sent-packs", true)) {
                plugin.getLogger().info("Sent resource pack to " + player.getName());
            }
            return true;
        } catch (Exception e) {
            // Exceptions are caught per player, so one failure does not stop the loop in
            // sendResourcePack.
            if (config.getBoolean("logging.log-pack-errors", true)) {
                plugin.getLogger().severe("Failed to send resource pack to " + player.getName() + ": " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Kicks a player who declines the pack when kick-on-decline is on, which is its default; other
     * statuses are only logged, and only with debug on.
     */
    @EventHandler
    public void onResourcePackStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        PlayerResourcePackStatusEvent.Status status = event.getStatus();

        if (config.getBoolean("logging.debug", false)) {
            plugin.getLogger().info(player.getName() + " resource pack status: " + status);
        }

        if (status == PlayerResourcePackStatusEvent.Status.DECLINED &&
                config.getBoolean("resourcepack.kick-on-decline", true)) {
            // & codes in the message are turned into colour codes, so &c gives red text.
            String message = ChatColor.translateAlternateColorCodes('&',
                    config.getString("resourcepack.kick-message", "&cResource pack required!"));
            player.kickPlayer(message);
        }
    }

    /**
     * Formats each byte as two lowercase hex digits: 0x0a becomes 0a, and -1 masked with 0xff
     * becomes ff, so a 20-byte SHA-1 gives 40 characters.
     */
    private String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Returns null instead of throwing when SHA-1 is unavailable; combineAndZipResourcePacks
     * treats that as a failed build.
     */
    private byte[] generateSHA1Hash(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            plugin.getLogger().severe("SHA-1 unavailable: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null until a build succeeds.
     */
    public byte[] getCombinedResourcePackHash() {
        return combinedResourcePackHash;
    }

    /**
     * Reflects the last walk, even when that build then failed.
     */
    public List<Path> getResourcePackPaths() {
        return resourcePackPaths;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public boolean isPackReady() {
        return packReady;
    }

    boolean isUsingCustomUrl() {
        return usingCustomUrl;
    }
}
