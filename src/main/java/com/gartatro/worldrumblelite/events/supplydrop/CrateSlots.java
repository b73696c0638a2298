/*
 * Picks the crate slots the loot goes into: distinct slots drawn at random, so the stacks are
 * scattered over the crate rather than packed into its first row.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import java.util.Arrays;
import java.util.random.RandomGenerator;
import java.util.stream.IntStream;

/** Random distinct slots of a crate. */
final class CrateSlots {

    private CrateSlots() { }

    /** {@code min(count, size)} distinct slots of {@code 0..size-1}, in random order. */
    static int[] pick(int count, int size, RandomGenerator random) {
        int[] slots = IntStream.range(0, Math.max(0, size)).toArray();
        int n = Math.max(0, Math.min(count, slots.length));
        // A partial Fisher-Yates shuffle: slot i is swapped with a random slot at or after it.
        for (int i = 0; i < n; i++) {
            int j = random.nextInt(i, slots.length);
            int t = slots[i];
            slots[i] = slots[j];
            slots[j] = t;
        }
        return Arrays.copyOf(slots, n);
    }
}
