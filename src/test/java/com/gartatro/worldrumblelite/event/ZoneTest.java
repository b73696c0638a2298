/*
 * Checks Zone: by the points asserted, the zone reaches 5 blocks horizontally around (0, 64, 0)
 * and covers y 61 to 70 with both edges inside, and another world is neither inside nor at any
 * distance.
 */
package com.gartatro.worldrumblelite.event;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.abuse.PlayerSnapshot;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ZoneTest {

    private static final Zone ZONE = new Zone("world", 0, 64, 0, 5, 3, 6);

    @Test
    void cylinderBoundsAreInclusive() {
        // (3, 4) is exactly 5 from the centre and y 61 is the lowest level, so both points on the
        // edge are inside.
        assertTrue(ZONE.contains("world", 3, 61, 4));
        assertTrue(ZONE.contains("world", 0, 70, -5));
        assertFalse(ZONE.contains("world", 0, 60.9, 0));
        assertFalse(ZONE.contains("world", 0, 70.1, 0));
        assertFalse(ZONE.contains("world", 3, 64, 4.1));
    }

    @Test
    void anotherWorldIsOutsideWithNoDistance() {
        PlayerSnapshot p = new PlayerSnapshot(UUID.randomUUID(), "A", "", "nether", 0, 64, 0, 0, 0, 0);
        assertFalse(ZONE.contains(p));
        // A player in another world gives distance −1.
        assertEquals(-1, ZONE.distance(p));
    }
}
