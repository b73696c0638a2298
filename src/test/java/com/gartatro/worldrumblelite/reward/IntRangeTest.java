/*
 * Checks IntRange.parse on a single value, a range with spaces, reversed bounds and negative
 * bounds. A range equals another with the same two bounds.
 */
package com.gartatro.worldrumblelite.reward;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IntRangeTest {

    @Test
    void parsesAValueOrARange() {
        assertEquals(new IntRange(5, 5), IntRange.parse("5"));
        assertEquals(new IntRange(2, 5), IntRange.parse(" 2 - 5 "));
    }

    @Test
    void reversedBoundsAreSwapped() {
        // "5-2" is read as 2 to 5 rather than as an error.
        assertEquals(new IntRange(2, 5), IntRange.parse("5-2"));
    }

    @Test
    void leadingMinusBelongsToTheFirstBound() {
        // A leading minus is the sign of the first bound, so "-3-5" splits at the second dash,
        // giving -3 to 5.
        assertEquals(new IntRange(-3, 5), IntRange.parse("-3-5"));
        assertEquals(new IntRange(-3, -3), IntRange.parse("-3"));
    }
}
