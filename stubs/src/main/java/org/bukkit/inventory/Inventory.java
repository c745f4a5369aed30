// Stand-in for the Minecraft server (Bukkit API): only what PackMaster calls.
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : null;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /**
     * A full inventory drops the item silently here, unlike Bukkit, which returns the items that
     * did not fit.
     */
    public void addItem(ItemStack item) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) {
                items[slot] = item;
                return;
            }
        }
    }

    /** The title and each filled slot: material, display name and custom model data. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(title);
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                ItemMeta meta = items[slot].getItemMeta();
                text.append("\n  slot ").append(slot).append(": ").append(items[slot].getType())
                        .append(" \"").append(meta.getDisplayName()).append("\" custom model data ").append(meta.getCustomModelData());
            }
        }
        return text.toString();
    }
}
