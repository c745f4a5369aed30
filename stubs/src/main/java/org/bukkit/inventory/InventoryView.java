// Stand-in for the Minecraft server (Bukkit API): only what PackMaster calls.
package org.bukkit.inventory;

public class InventoryView {
    private final String title;

    public InventoryView(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
