// Stand-in for the Minecraft server (Bukkit API): only what PackMaster calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final Player whoClicked;
    private final InventoryView view;
    private final ItemStack currentItem;
    private boolean cancelled;

    public InventoryClickEvent(Player whoClicked, int slot) {
        this.whoClicked = whoClicked;
        this.view = new InventoryView(whoClicked.getOpenInventory());
        this.currentItem = whoClicked.getOpenInventory().getItem(slot);
    }

    public InventoryView getView() {
        return view;
    }

    /** The stand-in's clicks are in the open inventory, never the player's own. */
    public Inventory getClickedInventory() {
        return view.getTopInventory();
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
