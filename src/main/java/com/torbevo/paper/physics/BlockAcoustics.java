package com.torbevo.paper.physics;

import org.bukkit.Material;
import org.bukkit.block.Block;

public class BlockAcoustics {

    /**
     * Calculates how much sound passes through a given block (0.0 = blocks all sound, 1.0 = completely transparent).
     * @param block The block to evaluate.
     * @return The transmission coefficient (0.0 to 1.0).
     */
    public static double getTransmission(Block block) {
        // Fluids are passable yet muffle sound, so they go on to their own branch below.
        if (block == null || (block.isPassable() && block.getType() != Material.WATER && block.getType() != Material.LAVA) || block.getType().isAir()) {
            return 1.0;
        }

        Material mat = block.getType();
        String name = mat.name();

        // 1. Materials with high sound-absorption (Acoustic Dampers) -> 0.15
        if (name.contains("WOOL") || name.contains("CARPET") || name.contains("SPONGE") ||
            name.contains("HAY") || (name.contains("MOSS") && !name.contains("STONE"))) {
            return 0.15;
        }

        // 2. Very dense materials (Obsidian, Bedrock, Netherite, Reinforced Deepslate) -> 0.05
        if (name.contains("OBSIDIAN") || name.contains("BEDROCK") || name.contains("NETHERITE") ||
            name.contains("REINFORCED_DEEPSLATE")) {
            return 0.05;
        }

        // 3. Moderate Density (Solid Stones, Bricks, Concrete, Prismarine) -> 0.25
        if (name.contains("STONE") || name.contains("DEEPSLATE") || name.contains("BRICK") ||
            name.contains("CONCRETE") || name.contains("TERRACOTTA") || name.contains("BASALT") ||
            name.contains("BLACKSTONE") || name.contains("PRISMARINE")) {
            return 0.25;
        }

        // 4. Wooden Materials -> 0.55
        if (name.contains("WOOD") || name.contains("PLANKS") || name.contains("LOG") ||
            name.contains("DOOR") || name.contains("TRAPDOOR") || name.contains("FENCE") ||
            name.contains("BARREL") || name.contains("CHEST")) {
            return 0.55;
        }

        // 5. Mostly Transparent Materials -> 0.85
        if (name.contains("GLASS") || name.contains("BARS") || name.contains("LEAVES") ||
            name.contains("GRATE") || name.contains("CHAIN") || name.contains("SCAFFOLDING") ||
            name.contains("ICE")) {
            return 0.85;
        }

        // 6. Fluids (Water/Lava) -> 0.35
        if (mat == Material.WATER || mat == Material.LAVA) {
            return 0.35;
        }

        // Fallback for solid blocks not matching categories
        if (mat.isSolid()) {
            return 0.3;
        }

        return 1.0;
    }

    /**
     * Estimates how reflective a side of a block is. (0.0 = soft/absorbs, 1.0 = hard reflecting).
     */
    public static double getReflectivity(Material mat) {
        if (mat == null || mat.isAir()) return 0.0;
        String name = mat.name();

        if (name.contains("WOOL") || name.contains("CARPET") || name.contains("SPONGE") ||
            (name.contains("MOSS") && !name.contains("STONE")) || name.contains("HAY") || name.contains("LEAVES")) {
            return 0.05;
        }

        if (name.contains("WOOD") || name.contains("PLANKS") || name.contains("LOG") ||
            name.contains("DIRT") || name.contains("SAND") || name.contains("GRAVEL")) {
            return 0.40;
        }

        // Stone, metals, prismarine, glass and ice reflect sound strongly
        if (name.contains("STONE") || name.contains("DEEPSLATE") || name.contains("IRON") ||
            name.contains("COPPER") || name.contains("GOLD") || name.contains("DIAMOND") ||
            name.contains("GLASS") || name.contains("ICE") || name.contains("PRISMARINE")) {
            return 0.90;
        }

        return 0.5;
    }
}
