/*
 * Sorts block material names into a few landing categories and finds where a drop would land in
 * one column. `of` tests the name sets and name endings in a fixed order and falls back on the
 * caller's solid flag. `scan` walks down from `topY`, calling the caller's lookup once per Y. It
 * stops at the first block that is neither pass-through nor tree, so a single `Column` describes
 * the highest landing block or the hazard hit first.
 */
package com.gartatro.worldrumblelite.location;

import java.util.Set;
import java.util.function.IntFunction;

/** The handful of block categories terrain search cares about. */
public enum BlockClass {
    PASS, TREE, SOLID, WATER, LAVA, HAZARD;

    private static final Set<String> WATERY = Set.of(
            "WATER", "BUBBLE_COLUMN", "KELP", "KELP_PLANT", "SEAGRASS", "TALL_SEAGRASS");

    /** Block materials no player should be dropped onto. */
    private static final Set<String> HAZARDS = Set.of(
            "MAGMA_BLOCK", "CACTUS", "FIRE", "SOUL_FIRE", "CAMPFIRE", "SOUL_CAMPFIRE", "POWDER_SNOW",
            "SWEET_BERRY_BUSH", "POINTED_DRIPSTONE", "WITHER_ROSE", "LAVA_CAULDRON", "COBWEB");

    private static final Set<String> TREE_BLOCKS = Set.of(
            "MUSHROOM_STEM", "RED_MUSHROOM_BLOCK", "BROWN_MUSHROOM_BLOCK", "BAMBOO",
            "MANGROVE_ROOTS", "MUDDY_MANGROVE_ROOTS", "AZALEA", "FLOWERING_AZALEA");

    /**
     * Order decides overlaps: water names win over everything, then lava, hazards and tree
     * patterns, and only then the solid flag; e.g. "OAK_LOG" is TREE whatever `solid` says,
     * "STONE" with true is SOLID, "AIR" with false is PASS.
     */
    public static BlockClass of(String material, boolean solid) {
        if (WATERY.contains(material)) return WATER;
        if (material.equals("LAVA")) return LAVA;
        if (HAZARDS.contains(material)) return HAZARD;
        if (TREE_BLOCKS.contains(material) || material.endsWith("_LEAVES")
                || material.endsWith("_LOG") || material.endsWith("_WOOD")
                || material.endsWith("_STEM") || material.endsWith("_HYPHAE")) {
            return TREE;
        }
        return solid ? SOLID : PASS;
    }

    /**
     * Scans one column top-down to find where a player would land. Solid ground below any tree
     * block is reported as a tree surface.
     *
     * @param blockAt block class at an absolute Y
     */
    public static Column scan(int topY, int bottomY, IntFunction<BlockClass> blockAt) {
        // Once set this stays true, so solid ground found after any tree block, even with air in
        // between, is reported as TREE.
        boolean underTree = false;
        for (int y = topY; y >= bottomY; y--) {
            switch (blockAt.apply(y)) {
                case TREE -> underTree = true;
                case SOLID -> {
                    return new Column(y, underTree ? Surface.TREE : Surface.SOLID);
                }
                case WATER -> { return new Column(y, Surface.WATER); }
                case LAVA -> { return new Column(y, Surface.LAVA); }
                case HAZARD -> { return new Column(y, Surface.HAZARD); }
                default -> { /* pass-through blocks */ }
            }
        }
        // Nothing to land on between topY and bottomY (also when topY < bottomY and the loop never
        // runs) gives VOID one below the range.
        return new Column(bottomY - 1, Surface.VOID);
    }
}
