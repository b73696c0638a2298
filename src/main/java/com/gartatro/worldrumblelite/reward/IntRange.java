/*
 * An immutable, inclusive integer range that is parsed from config text, rolled at random, and
 * printed back in the same form.
 */
package com.gartatro.worldrumblelite.reward;

import java.util.random.RandomGenerator;

/** An inclusive whole-number range such as "2-5"; a single value is a range with equal bounds. */
public record IntRange(int min, int max) {

    /**
     * Reversed bounds are swapped, so new IntRange(5, 2) and "5-2" both hold 2 to 5.
     */
    public IntRange {
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
    }

    public static IntRange of(int value) {
        return new IntRange(value, value);
    }

    /** A uniformly random value inside the range, inclusive. */
    public int roll(RandomGenerator random) {
        // nextInt's upper bound is exclusive, hence max + 1; equal bounds return without touching
        // the generator.
        return min == max ? min : random.nextInt(min, max + 1);
    }

    /**
     * Parses "5" or "2-5". The dash is searched for after the first character, so a leading minus belongs to
     * the first bound.
     *
     * @throws NumberFormatException if either bound is not a whole number
     */
    public static IntRange parse(Object raw) {
        String s = String.valueOf(raw).trim();
        // Searching from index 1 means "-3-5" finds the dash at index 2 and gives -3 to 5, while
        // "-3" finds none and is a single value.
        int dash = s.indexOf('-', 1);
        if (dash < 0) {
            return of(Integer.parseInt(s));
        }
        return new IntRange(
                Integer.parseInt(s.substring(0, dash).trim()),
                Integer.parseInt(s.substring(dash + 1).trim()));
    }

    @Override
    public String toString() {
        // Prints exactly the form that parse reads back.
        return min == max ? String.valueOf(min) : min + "-" + max;
    }
}
