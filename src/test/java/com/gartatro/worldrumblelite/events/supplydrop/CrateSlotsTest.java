/*
 * Checks that CrateSlots.pick returns distinct slot indexes inside the crate size. Asking for more
 * slots than the crate holds yields each slot exactly once.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class CrateSlotsTest {

    @Test
    void slotsAreDistinctAndInsideTheCrate() {
        // The fixed seed makes all 50 draws repeatable, so a failure can be replayed.
        Random random = new Random(5);
        for (int i = 0; i < 50; i++) {
            int[] slots = CrateSlots.pick(6, 27, random);
            assertEquals(6, slots.length);
            assertEquals(6, Arrays.stream(slots).distinct().count());
            assertTrue(Arrays.stream(slots).allMatch(s -> s >= 0 && s < 27), Arrays.toString(slots));
        }
    }

    @Test
    void moreThanTheCrateHoldsFillsEverySlot() {
        // Asking for 30 of 9 slots still gives 9 entries, and sorting shows they are exactly 0
        // through 8.
        int[] slots = CrateSlots.pick(30, 9, new Random(5));
        Arrays.sort(slots);
        assertArrayEquals(IntStream.range(0, 9).toArray(), slots);
    }
}
