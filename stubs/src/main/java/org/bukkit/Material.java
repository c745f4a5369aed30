// Stand-in for the Minecraft server (Bukkit API): only what PackMaster calls.
package org.bukkit;

public enum Material {
    AIR(false), ANVIL(true), BOOK(false), BRICKS(true), DIAMOND_SWORD(false), ENDER_PEARL(false),
    NOTE_BLOCK(true), PAPER(false), STICK(false), STONE(true);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    /**
     * Bukkit also strips non-word characters from the name; this stub keeps them.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase().replaceFirst("^MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
