/*
 * Boots the server on the two-item, two-block pack from ServerTest and checks what the static
 * PackMasterAPI queries return: the totals, the per-material lists, a null material, and
 * model-data lookups for both items and blocks.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import main.PackMasterAPI;
import main.ServerTest;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Another plug-in's view: a package other than main, so the compiler checks that the API's records can be read. */
class PackMasterAPITest extends ServerTest {
    @Test
    void handsOutTheLoadedPacksCustomContent() throws Exception {
        customPack();
        start();
        assertEquals(2, PackMasterAPI.getCustomItems().size());
        assertEquals(2, PackMasterAPI.getCustomBlocks().size());
        // Both STICK overrides come back, and the test expects them in the order stick.json lists
        // them: 1001, then 1002.
        assertEquals(List.of(1001, 1002), PackMasterAPI.getCustomItemsByMaterial(Material.STICK).stream().map(item -> item.customModelData()).toList());
        assertEquals(Material.NOTE_BLOCK, PackMasterAPI.getCustomBlocksByMaterial(Material.NOTE_BLOCK).get(0).material());
        // A null material gives an empty list, not an exception.
        assertTrue(PackMasterAPI.getCustomItemsByMaterial(null).isEmpty());
        assertTrue(PackMasterAPI.hasCustomModelData(Material.STICK, 1001));
        // 2002 comes from the STONE blockstate's array variant, so the lookup covers blocks as
        // well as items.
        assertTrue(PackMasterAPI.hasCustomModelData(Material.STONE, 2002));
        assertFalse(PackMasterAPI.hasCustomModelData(Material.STICK, 7));
    }
}
