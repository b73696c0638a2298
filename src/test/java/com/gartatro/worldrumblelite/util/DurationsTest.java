/*
 * Checks how Durations.compact formats counts of seconds, negative counts included.
 */
package com.gartatro.worldrumblelite.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void underAnHourShowsMinutesAndPaddedSeconds() {
        assertEquals("4m 06s", Durations.compact(246));
    }

    @Test
    void hoursShowPaddedMinutesOnly() {
        // 3999 is 3600 plus 399, which is 6 minutes and 39 seconds, and the 39 seconds do not
        // show.
        assertEquals("1h 06m", Durations.compact(3999));
    }

    @Test
    void negativeIsZero() {
        assertEquals("0s", Durations.compact(-5));
    }
}
