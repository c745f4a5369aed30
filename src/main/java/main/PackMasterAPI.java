/*
 * Offers other code static, read-only queries over the custom items and blocks known to the
 * ResourcePackManager that PackMaster installs during onEnable. Every query returns an empty list
 * or false until that manager is set and reports its pack ready, so callers see the same answer
 * before enabling and while the pack is still building. Filtering is by exact material and, for
 * the model-data check, by exact number.
 */
package main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;

public class PackMasterAPI {
    private static ResourcePackManager manager;

    /**
     * Package-private so only code in this package can swap the manager.
     */
    static void setResourcePackManager(ResourcePackManager resourcePackManager) {
        manager = resourcePackManager;
    }

    public static List<ResourcePackManager.CustomItem> getCustomItems() {
        if (manager != null && manager.isPackReady()) {
            // The wrapper is a read-only view of the manager's list, so later changes to that list
            // show through it.
            return Collections.unmodifiableList(manager.getCustomItems());
        }
        return Collections.emptyList();
    }

    public static List<ResourcePackManager.CustomBlock> getCustomBlocks() {
        if (manager != null && manager.isPackReady()) {
            return Collections.unmodifiableList(manager.getCustomBlocks());
        }
        return Collections.emptyList();
    }

    public static List<ResourcePackManager.CustomItem> getCustomItemsByMaterial(Material material) {
        // A null material yields an empty list rather than an error.
        if (manager != null && manager.isPackReady() && material != null) {
            List<ResourcePackManager.CustomItem> result = new ArrayList<>();
            for (ResourcePackManager.CustomItem item : manager.getCustomItems()) {
                if (item.material() == material) {
                    result.add(item);
                }
            }
            return Collections.unmodifiableList(result);
        }
        return Collections.emptyList();
    }

    public static List<ResourcePackManager.CustomBlock> getCustomBlocksByMaterial(Material material) {
        if (manager != null && manager.isPackReady() && material != null) {
            List<ResourcePackManager.CustomBlock> result = new ArrayList<>();
            for (ResourcePackManager.CustomBlock block : manager.getCustomBlocks()) {
                if (block.material() == material) {
                    result.add(block);
                }
            }
            return Collections.unmodifiableList(result);
        }
        return Collections.emptyList();
    }

    /**
     * Items are searched before blocks and the first match returns; for example, STONE with 5 is
     * true if any item or block has material STONE and model data 5.
     */
    public static boolean hasCustomModelData(Material material, int customModelData) {
        if (manager != null && manager.isPackReady() && material != null) {
            for (ResourcePackManager.CustomItem item : manager.getCustomItems()) {
                if (item.material() == material && item.customModelData() == customModelData) {
                    return true;
                }
            }
            for (ResourcePackManager.CustomBlock block : manager.getCustomBlocks()) {
                if (block.material() == material && block.customModelData() == customModelData) {
                    return true;
                }
            }
        }
        return false;
    }

    public record CustomItem(Material material, int customModelData) {}

    public record CustomBlock(Material material, int customModelData) {}
}
