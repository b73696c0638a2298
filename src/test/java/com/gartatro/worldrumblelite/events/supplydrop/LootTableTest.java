/*
 * Checks LootTable's weighted tier choice and its empty result when the weights add up to nothing.
 * fixed supplies a generator whose every draw is one chosen constant. That lets a test aim the
 * draw at an exact point of the total weight.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.reward.RewardTable;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.random.RandomGenerator;
import org.junit.jupiter.api.Test;

class LootTableTest {

    private static LootTier tier(String name, int weight) {
        return new LootTier(name, weight, RewardTable.EMPTY);
    }

    /** Always draws {@code value}. */
    private static RandomGenerator fixed(long value) {
        // RandomGenerator needs only nextLong() implemented; the bounded form also returns the
        // constant, so the draw ignores its bound.
        return new RandomGenerator() {
            @Override public long nextLong() { return value; }
            @Override public long nextLong(long bound) { return value; }
        };
    }

    @Test
    void weightsSplitTheDraw() {
        LootTable table = new LootTable(List.of(tier("common", 3), tier("rare", 1)));
        // Weights 3 and 1 total 4. A draw of 2 is the last point inside common's share and 3 the
        // first inside rare's, which pins the boundary from both sides.
        assertEquals("common", table.pick(fixed(2)).orElseThrow().name());
        assertEquals("rare", table.pick(fixed(3)).orElseThrow().name());
    }

    @Test
    void noWeightAtAllPicksNothing() {
        assertEquals(Optional.empty(), new LootTable(List.of()).pick(new Random(1)));
        // An empty list and a list whose only tier weighs 0 both total zero, and both yield
        // Optional.empty().
        assertEquals(Optional.empty(), new LootTable(List.of(tier("none", 0))).pick(new Random(1)));
    }
}
