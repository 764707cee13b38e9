// Stand-in for Bukkit's Material: air, fluids and one or two blocks of each kind BlockAcoustics tells apart.
package org.bukkit;

public enum Material {
    AIR(false), WATER(false), LAVA(false), GRASS_BLOCK(true), DIRT(true), SAND(true), STONE(true), STONE_BRICKS(true),
    OBSIDIAN(true), BEDROCK(true), WHITE_WOOL(true), HAY_BLOCK(true), OAK_PLANKS(true), OAK_LOG(true), GLASS(true),
    OAK_LEAVES(true), IRON_BLOCK(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
