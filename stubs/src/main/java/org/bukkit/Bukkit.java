// Stand-in for the Minecraft server (Bukkit API): only what PackMaster calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }

    /**
     * The owner is ignored and the size goes unchecked here, unlike Bukkit, which keeps the holder
     * and wants a multiple of 9.
     */
    public static Inventory createInventory(Object owner, InventoryType type, String title) {
        return new Inventory(type.size, title);
    }

    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(size, title);
    }
}
