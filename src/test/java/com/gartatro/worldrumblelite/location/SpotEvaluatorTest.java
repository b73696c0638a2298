/*
 * Runs SpotEvaluator.evaluate on terrain given as a lambda from (x, z) to a Column, and checks the
 * Verdict: ok, its rejection or feetY. The helpers let a test change only the centre column or
 * only the columns around it.
 */
package com.gartatro.worldrumblelite.location;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SpotEvaluatorTest {

    /**
     * The second value is the largest allowed height spread and the third allows trees near the
     * spot. The fourth is the lowest allowed ground, which the void test sets to 60.
     */
    private static final SpotRules TREES_OK = new SpotRules(4, 2, true, 0, 8);

    /** Solid ground at 64 everywhere except the centre column (0, 0). */
    private static TerrainView centre(Column c) {
        return (x, z) -> x == 0 && z == 0 ? c : new Column(64, Surface.SOLID);
    }

    /** Solid ground at 64 at the centre and the given column all around it. */
    private static TerrainView around(Column c) {
        return (x, z) -> x == 0 && z == 0 ? new Column(64, Surface.SOLID) : c;
    }

    @Test
    void centreTreeIsAlwaysRejected() {
        // A tree on the centre column is rejected even though these rules allow trees.
        assertEquals(Rejection.TREE,
                SpotEvaluator.evaluate(centre(new Column(64, Surface.TREE)), 0, 0, TREES_OK).rejection());
    }

    @Test
    void neighbourTreesOnlyWithAllowTrees() {
        TerrainView trees = around(new Column(64, Surface.TREE));
        // Trees only in the columns around the centre pass with trees allowed, and are rejected
        // once the flag is false.
        assertTrue(SpotEvaluator.evaluate(trees, 0, 0, TREES_OK).ok());
        assertEquals(Rejection.TREE,
                SpotEvaluator.evaluate(trees, 0, 0, new SpotRules(4, 2, false, 0, 8)).rejection());
    }

    @Test
    void heightSpreadAboveMaxStepIsSteep() {
        // (4, 0) is the first point of the outer ring.
        TerrainView ok = (x, z) -> new Column(x == 4 && z == 0 ? 66 : 64, Surface.SOLID);
        TerrainView steep = (x, z) -> new Column(x == 4 && z == 0 ? 67 : 64, Surface.SOLID);
        // A rise of 2 (64 to 66) passes while a rise of 3 (to 67) is STEEP, so the max step is
        // inclusive.
        assertTrue(SpotEvaluator.evaluate(ok, 0, 0, TREES_OK).ok());
        assertEquals(Rejection.STEEP, SpotEvaluator.evaluate(steep, 0, 0, TREES_OK).rejection());
    }

    @Test
    void surfacesMapToTheirRejection() {
        // Water on the centre gives WATER. VOID columns around the centre give VOID, and
        // Column.UNKNOWN around it gives UNLOADED.
        assertEquals(Rejection.WATER,
                SpotEvaluator.evaluate(centre(new Column(62, Surface.WATER)), 0, 0, TREES_OK).rejection());
        assertEquals(Rejection.VOID,
                SpotEvaluator.evaluate(around(new Column(-65, Surface.VOID)), 0, 0, TREES_OK).rejection());
        assertEquals(Rejection.UNLOADED,
                SpotEvaluator.evaluate(around(Column.UNKNOWN), 0, 0, TREES_OK).rejection());
    }

    @Test
    void groundBelowMinGroundYIsVoid() {
        TerrainView low = (x, z) -> new Column(59, Surface.SOLID);
        // Solid ground at 59, below the minimum of 60, is reported as VOID; there is no separate
        // rejection for it.
        assertEquals(Rejection.VOID,
                SpotEvaluator.evaluate(low, 0, 0, new SpotRules(4, 2, true, 60, 8)).rejection());
    }

    @Test
    void feetStandOneAboveTheCentreGround() {
        // Ground at 63 puts the feet at 64. The centre (5, 5) shows that the spot need not be the
        // origin.
        SpotEvaluator.Verdict v = SpotEvaluator.evaluate((x, z) -> new Column(63, Surface.SOLID), 5, 5, TREES_OK);
        assertTrue(v.ok());
        assertEquals(64, v.feetY());
    }
}
