/*
 * Sends the resource pack to each joining player after a configurable delay. The config object is
 * fetched once at construction and read on every join and again inside the delayed task. When
 * resourcepack.auto-send is on (default true), a task is scheduled after
 * resourcepack.send-delay-ticks (default 20). If force-resend-on-reload is on (default), the task
 * sends the pack. Otherwise it sends only to players without one. Failures are logged according to
 * the logging and security settings.
 */
package main;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
    private final ResourcePackManager resourcePackManager;
    private final FileConfiguration config;
    
    public PlayerJoinListener(ResourcePackManager resourcePackManager) {
        this.resourcePackManager = resourcePackManager;
        this.config = resourcePackManager.getPlugin().getConfig();
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!config.getBoolean("resourcepack.auto-send", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        
        int delayTicks = config.getInt("resourcepack.send-delay-ticks", 20);
        Bukkit.getScheduler().runTaskLater(
            resourcePackManager.getPlugin(),
            () -> {
                // The player may have left during the delay, so the send is skipped then.
                if (player.isOnline()) {
                    try {
                        if (config.getBoolean("logging.debug", false)) {
                            resourcePackManager.getPlugin().getLogger().info(
                                "Sending pack to " + player.getName() + " (delay: " + delayTicks + " ticks)"
                            );
                        }
                        
                        // Starting at true means a skipped send, because the player already has a
                        // pack, logs no warning.
                        boolean sent = true;
                        if (config.getBoolean("resourcepack.force-resend-on-reload", true)) {
                            sent = resourcePackManager.sendResourcePackToPlayer(player);
                        } else if (!player.hasResourcePack()) {
                            sent = resourcePackManager.sendResourcePackToPlayer(player);
                        }
                        
                        // A false result means the manager did not send the pack, reported here as
                        // not ready or no URL.
                        if (!sent && config.getBoolean("logging.log-pack-errors", true)) {
                            resourcePackManager.getPlugin().getLogger().warning(
                                "Failed to send resource pack to " + player.getName() + 
                                " - pack not ready or URL not configured"
                            );
                        }
                    } catch (Exception e) {
                        resourcePackManager.getPlugin().getLogger().severe(
                            "Failed to send pack to " + player.getName() + ": " + e.getMessage()
                        );
                        
                        // Only reports the configured cooldown length (default 15 seconds) in the
                        // log; this listener keeps no per-player cooldown state.
                        if (config.getBoolean("security.enable-cooldown-on-failure", true)) {
                            int cooldownSeconds = config.getInt("security.cooldown-on-failure", 15);
                            resourcePackManager.getPlugin().getLogger().info(
                                "Pack send failed for " + player.getName() + ". Cooldown: " + cooldownSeconds + " seconds"
                            );
                        }
                    }
                }
            },
            delayTicks
        );
    }
}
