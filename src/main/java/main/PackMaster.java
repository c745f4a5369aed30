/*
 * Runs the plugin's lifecycle around one shared ResourcePackManager. onLoad writes the default
 * config and creates a temporary directory; onEnable then prepares the data folders, migrates the
 * config, builds the manager with that directory, publishes it to PackMasterAPI, registers it as a
 * listener and command executor, and schedules the first pack send. onDisable stops the manager's
 * HTTP server and deletes the temporary directory tree. The tempDir and resourcePackManager fields
 * can each stay null if their setup fails, so later steps check them.
 */
package main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class PackMaster extends JavaPlugin {
    private ResourcePackManager resourcePackManager;
    private Path tempDir;

    @Override
    public void onLoad() {
        saveDefaultConfig();
        
        try {
            // On failure tempDir stays null: the manager is then built with null and cleanup is
            // skipped.
            tempDir = Files.createTempDirectory("packmaster_temp");
            getLogger().info("Temporary directory created at: " + tempDir);
        } catch (Exception e) {
            getLogger().severe("Failed to create temp directory: " + e.getMessage());
        }
    }

    @Override
    public void onEnable() {
        File packsFolder = new File(getDataFolder(), "resourcepacks");
        File outputFolder = new File(getDataFolder(), "output");
        File backupFolder = new File(getDataFolder(), "backups");

        // mkdirs runs only when the folder is missing; a failure aborts enabling, leaving
        // resourcePackManager null, which onDisable checks for.
        if (!packsFolder.exists() && !packsFolder.mkdirs()) {
            getLogger().severe("Failed to create resourcepacks directory!");
            return;
        }
        if (!outputFolder.exists() && !outputFolder.mkdirs()) {
            getLogger().severe("Failed to create output directory!");
            return;
        }
        // A missing backups folder only warns, unlike the two folders above, and enabling
        // continues.
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            getLogger().warning("Failed to create backups directory. Backups will be disabled.");
        }

        // Runs before the manager is created, so config the manager reads through this plugin
        // already carries the migrated keys.
        checkConfigVersion();

        resourcePackManager = new ResourcePackManager(this, tempDir);
        PackMasterAPI.setResourcePackManager(resourcePackManager);
        Bukkit.getPluginManager().registerEvents(resourcePackManager, this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(resourcePackManager), this);
        
        getCommand("reloadpack").setExecutor(resourcePackManager);
        getCommand("assignpack").setExecutor(resourcePackManager);
        getCommand("packmaster").setExecutor(resourcePackManager); 

        // A delay of 20 ticks is about one second at the normal tick rate; a custom URL lets
        // sending go ahead even when no local pack was built.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (resourcePackManager.isPackReady() || resourcePackManager.isUsingCustomUrl()) {
                resourcePackManager.sendResourcePack();
            } else {
                getLogger().warning("Resource pack is not ready. Players will not receive a resource pack.");
            }
        }, 20L);
    }

    @Override
    public void onDisable() {
        if (resourcePackManager != null) {
            resourcePackManager.shutdownHttpServer();
        }
        
        cleanupTempFiles();
    }
    
    private void cleanupTempFiles() {
        if (tempDir != null) {
            // Per-path delete failures are logged and the walk continues, so the final info line
            // is logged even if some files remain.
            try (Stream<Path> paths = Files.walk(tempDir)) {
                // Deepest paths first so directories are empty when deleted
                paths
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (Exception e) {
                            getLogger().warning("Failed to delete temporary file: " + path);
                        }
                    });
                getLogger().info("Temporary files cleaned up");
            } catch (Exception e) {
                getLogger().warning("Failed to clean up temporary files: " + e.getMessage());
            }
        }
    }
    
    private void checkConfigVersion() {
        // A config without config-version counts as version 1.
        int currentVersion = getConfig().getInt("config-version", 1);
        int latestVersion = 2; 
        
        if (currentVersion < latestVersion) {
            getLogger().info("Updating config from version " + currentVersion + " to " + latestVersion);
            
            try {
                Path configPath = Paths.get(getDataFolder().getPath(), "config.yml");
                Path backupPath = Paths.get(getDataFolder().getPath(), "config.v" + currentVersion + ".backup.yml");
                // Without a replace option the copy throws if this backup name already exists from
                // an earlier migration; that is caught and migration still proceeds.
                Files.copy(configPath, backupPath);
                getLogger().info("Config backup created at: " + backupPath);
            } catch (Exception e) {
                getLogger().warning("Failed to backup config: " + e.getMessage());
            }
            
            // Only version 1 gets new keys; for example, a server.port of 9000 is copied into
            // server.pack-port, and 8163 is used when server.port is absent.
            if (currentVersion == 1) {
                getConfig().set("server.pack-port", getConfig().getInt("server.port", 8163));
                getConfig().set("security.enable-cooldown-on-failure", true);
                getConfig().set("security.validate-domains", true);
                getConfig().set("performance.stream-large-files", true);
                // Writing 2 before saving makes the next start skip migration.
                getConfig().set("config-version", 2);
                saveConfig();
            }
            
            getLogger().info("Config updated to version " + latestVersion);
        }
    }
}
