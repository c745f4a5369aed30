// Stand-in for the Minecraft server (Bukkit API): only what PackMaster calls.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

/** A connected player: an op has every permission; what the client is shown is printed by the server. */
public class Player implements CommandSender {
    private final String name;
    private final boolean op;
    private boolean online = true;
    private boolean packLoaded;
    private Inventory openInventory;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // A non-op has no permission at all here, unlike Bukkit, which gives everyone the
        // permissions whose default is true.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + name + "] " + message);
    }

    public boolean isOnline() {
        return online;
    }

    public boolean hasResourcePack() {
        return packLoaded;
    }

    public void setPackLoaded(boolean loaded) {
        packLoaded = loaded;
    }

    public void setResourcePack(String url) {
        setResourcePack(url, null);
    }

    public void setResourcePack(String url, byte[] hash) {
        packLoaded = false;
        Bukkit.getServer().print("[pack] " + name + " is offered " + url + " sha1 " + (hash == null ? "none" : java.util.HexFormat.of().formatHex(hash)));
    }

    public void kickPlayer(String message) {
        online = false;
        Bukkit.getServer().quit(this);
        Bukkit.getServer().print("[kick] " + name + ": " + message);
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, unlike Bukkit.
        openInventory = inventory;
        Bukkit.getServer().print("[inventory] " + name + " opens " + inventory);
    }

    public void closeInventory() {
        if (openInventory != null) {
            Bukkit.getServer().print("[inventory] " + name + " closes " + openInventory.getTitle());
            openInventory = null;
        }
    }
}
