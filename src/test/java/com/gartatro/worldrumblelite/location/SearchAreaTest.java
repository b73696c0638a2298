/*
 * Checks SearchArea.draw and SearchArea.check on an area centred at (50, -50) with a ring of
 * radius 100 to 200. The helper changes only the near-spawn distance, border radius, border margin
 * and zone radius.
 */
package com.gartatro.worldrumblelite.location;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import org.junit.jupiter.api.Test;

class SearchAreaTest {

    private static SearchArea area(int minSpawn, double borderRadius, int margin, int zone) {
        return new SearchArea(50, -50, 100, 200, 0, 0, minSpawn, 0, 0, borderRadius, margin, zone);
    }

    @Test
    void drawsStayInTheRing() {
        SearchArea a = area(0, 100_000, 0, 0);
        Random random = new Random(7);
        for (int i = 0; i < 500; i++) {
            SearchArea.Draw d = a.draw(random);
            // Flooring to a block moves a point by less than one block on each axis.
            double r = Math.hypot(d.x() - 50, d.z() + 50);
            // Flooring moves a point by less than one block on each axis, which shifts its
            // distance by less than √2 ≈ 1.41. The bounds 98.5 and 201.5 allow for that with room
            // to spare.
            assertTrue(r > 98.5 && r < 201.5, d.toString());
            assertNull(d.rejection());
        }
    }

    @Test
    void borderLimitTakesOffMarginAndZoneRadius() {
        // 1000 - 16 - 24 = 960, measured from the block's middle.
        SearchArea a = area(0, 1000, 16, 24);
        // Each axis is checked on its own. Block 959 has its middle at 959.5 and block -960 at
        // -959.5, both inside 960. Blocks 960 (middle 960.5) and -961 (middle -960.5) lie beyond
        // it.
        assertNull(a.check(959, -960));
        assertEquals(Rejection.OUTSIDE_BORDER, a.check(960, 0));
        assertEquals(Rejection.OUTSIDE_BORDER, a.check(0, -961));
    }

    @Test
    void nearSpawnIsRejected() {
        SearchArea a = area(250, 100_000, 0, 0);
        // 150² + 200² = 250², so (150, -200) is exactly 250 from the origin and is allowed. (150,
        // -199) is nearer and is rejected.
        assertEquals(Rejection.NEAR_SPAWN, a.check(150, -199));
        assertNull(a.check(150, -200));
    }
}
