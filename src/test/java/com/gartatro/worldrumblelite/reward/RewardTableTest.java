/*
 * Checks RewardTable.roll and isEmpty. A table takes a roll count, a unique flag, the weighted
 * entries and the entries given every time.
 */
package com.gartatro.worldrumblelite.reward;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;
import java.util.Set;
import org.junit.jupiter.api.Test;

class RewardTableTest {

    private static RewardEntry.Item item(String material, int weight) {
        // Every helper item gives exactly one of its material.
        return new RewardEntry.Item(weight, material, IntRange.of(1), "", List.of());
    }

    private static Grant grant(String material) {
        return new Grant(material, 1, "", List.of());
    }

    @Test
    void alwaysComesFirstAndUniqueRollsStopWhenWeightRunsOut() {
        RewardTable table = new RewardTable(3, true,
                List.of(item("DIAMOND", 1), item("BREAD", 1), item("DIRT", 0)), List.of(item("STONE", 1)));
        // Twenty seeds cover different draw orders. STONE, given every time, always comes first,
        // and the two weighted items follow in either order. DIRT, with weight 0, is never drawn,
        // so the third unique roll finds nothing left.
        for (int seed = 0; seed < 20; seed++) {
            List<Grant> got = table.roll(new Random(seed));
            assertEquals(3, got.size());
            assertEquals(grant("STONE"), got.get(0));
            assertEquals(Set.of(grant("DIAMOND"), grant("BREAD")), Set.copyOf(got.subList(1, 3)));
        }
    }

    @Test
    void emptyOnlyWhenNothingCanBeRolled() {
        assertTrue(RewardTable.EMPTY.isEmpty());
        // A table is empty with only zero-weight items and Nothing entries, or with zero rolls. It
        // is not empty with one roll of a weighted item, or with zero rolls but an always entry,
        // even one of weight 0.
        assertTrue(new RewardTable(2, true, List.of(item("DIRT", 0), new RewardEntry.Nothing(5)),
                List.of(new RewardEntry.Nothing(1))).isEmpty());
        assertTrue(new RewardTable(0, true, List.of(item("DIAMOND", 1)), List.of()).isEmpty());
        assertFalse(new RewardTable(1, true, List.of(item("DIAMOND", 1)), List.of()).isEmpty());
        assertFalse(new RewardTable(0, true, List.of(), List.of(item("STONE", 0))).isEmpty());
    }
}
