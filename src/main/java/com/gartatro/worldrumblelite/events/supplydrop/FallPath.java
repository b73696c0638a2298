/*
 * Computes the descent as numbers only: the crate's height above ground at a given tick, and
 * whether that tick ends the fall.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

/**
 * The descent as pure arithmetic: given a height and a duration, where is the crate, and is it on the ground yet.
 *
 * <p>Pulled out because {@code y = f(t)} is the kind of thing that gets subtly wrong when written inline.
 */
record FallPath(int height, int ticks) {

    FallPath {
        height = Math.max(0, height);
        // At least one tick, which also keeps heightAt from dividing by zero.
        ticks = Math.max(1, ticks);
    }

    /** Height above the ground at the given tick. Never negative; the landing tick is exactly 0. */
    double heightAt(int tick) {
        // Height 90 over 300 ticks: tick 0 or earlier gives 90, tick 150 gives 45, and tick 300 or
        // later gives 0.
        if (tick <= 0) {
            return height;
        }
        if (tick >= ticks) {
            return 0;
        }
        // Linear on purpose: a falling crate that decelerated looks like it is being lowered by a rope.
        return height * (1.0 - (double) tick / ticks);
    }

    /** True once the fall has been played out. */
    boolean landed(int tick) {
        return tick >= ticks;
    }
}
