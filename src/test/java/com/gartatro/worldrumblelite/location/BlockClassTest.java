/*
 * Checks two things: how BlockClass.of turns a block name and a solid flag into a class, and how
 * BlockClass.scan walks down a column to a Column of height and Surface. Each scan case passes a
 * lambda from y to a class, so the whole world is fixed by height alone.
 */
package com.gartatro.worldrumblelite.location;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BlockClassTest {

    @Test
    void namesDecideBeforeTheSolidFlag() {
        // A water plant counts as WATER even with the solid flag set, and logs and leaves count as
        // TREE whatever the flag says.
        assertEquals(BlockClass.WATER, BlockClass.of("WATER", true));
        assertEquals(BlockClass.WATER, BlockClass.of("KELP_PLANT", true));
        assertEquals(BlockClass.LAVA, BlockClass.of("LAVA", false));
        assertEquals(BlockClass.HAZARD, BlockClass.of("MAGMA_BLOCK", true));
        assertEquals(BlockClass.TREE, BlockClass.of("OAK_LOG", true));
        assertEquals(BlockClass.TREE, BlockClass.of("BIRCH_LEAVES", false));
        assertEquals(BlockClass.SOLID, BlockClass.of("STONE", true));
        assertEquals(BlockClass.PASS, BlockClass.of("AIR", false));
    }

    @Test
    void waterStopsTheScan() {
        // Water over solid ground beats a tree above it too.
        Column c = BlockClass.scan(70, 0,
                y -> y == 70 ? BlockClass.TREE : y == 69 ? BlockClass.WATER : BlockClass.SOLID);
        // The scan starts at 70 and meets TREE there, then WATER at 69. It stops at 69 and reports
        // water, not the solid ground further down.
        assertEquals(new Column(69, Surface.WATER), c);
    }

    @Test
    void solidUnderATreeIsTree() {
        // The tree at 70 sits over air down to 66, so the first solid block is 65. Passing the
        // tree on the way down marks that ground TREE; the same column without the tree gives
        // SOLID.
        Column c = BlockClass.scan(70, 0, y -> y == 70 ? BlockClass.TREE : y > 65 ? BlockClass.PASS : BlockClass.SOLID);
        assertEquals(new Column(65, Surface.TREE), c);
        assertEquals(new Column(65, Surface.SOLID),
                BlockClass.scan(70, 0, y -> y > 65 ? BlockClass.PASS : BlockClass.SOLID));
    }

    @Test
    void nothingToLandOnIsVoidOneBelow() {
        // A column of PASS from 100 down to the floor at -64 gives VOID at -65, one below the
        // floor.
        assertEquals(new Column(-65, Surface.VOID), BlockClass.scan(100, -64, y -> BlockClass.PASS));
    }
}
