/*
 * Checks IntervalClock's next time, due, advance, jitter and matches against a Schedule. A clock
 * is built from an enabled flag, an interval, a jitter, a start instant and a Random.
 */
package com.gartatro.worldrumblelite.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

class IntervalClockTest {

    private static final Instant T = Instant.parse("2025-01-01T00:00:00Z");
    private static final Duration HOUR = Duration.ofMinutes(60);

    @Test
    void dueOnlyAtOrAfterNext() {
        IntervalClock clock = new IntervalClock(true, HOUR, Duration.ZERO, T, new Random(1));
        // due turns true at next itself; one second earlier is not yet due.
        assertFalse(clock.due(T.plus(HOUR).minusSeconds(1)));
        assertTrue(clock.due(T.plus(HOUR)));
        // advance moves next to one interval after the given time, so that same instant is no
        // longer due.
        clock.advance(T.plus(HOUR), new Random(1));
        assertFalse(clock.due(T.plus(HOUR)));
        assertEquals(T.plus(HOUR).plus(HOUR), clock.next());
    }

    @Test
    void disabledIsNeverDue() {
        IntervalClock clock = new IntervalClock(false, HOUR, Duration.ZERO, T, new Random(1));
        assertFalse(clock.due(T.plus(Duration.ofDays(1000))));
    }

    @Test
    void jitterStaysWithinItsBounds() {
        Random random = new Random(9);
        long low = Long.MAX_VALUE;
        long high = Long.MIN_VALUE;
        for (int i = 0; i < 500; i++) {
            // The 500 clocks share one Random. Every next falls within 60 ± 10 minutes of T. The
            // asserts also require the lowest draw below 55 minutes and the highest above 65, so
            // the draws spread across most of that window.
            long s = Duration.between(T, new IntervalClock(true, HOUR, Duration.ofMinutes(10), T, random).next()).toSeconds();
            low = Math.min(low, s);
            high = Math.max(high, s);
        }
        assertTrue(low >= 50 * 60 && low < 55 * 60, "low " + low);
        assertTrue(high <= 70 * 60 && high > 65 * 60, "high " + high);
    }

    @Test
    void matchesOnlyTheSameTiming() {
        // matches compares only the enabled flag, interval and jitter; the count and the event
        // list may differ.
        Schedule s = new Schedule(true, HOUR, Duration.ofMinutes(10), 2, List.of("any"));
        IntervalClock clock = new IntervalClock(s, T, new Random(1));
        assertTrue(clock.matches(new Schedule(true, HOUR, Duration.ofMinutes(10), 5, List.of("race"))));
        assertFalse(clock.matches(new Schedule(true, HOUR, Duration.ofMinutes(5), 2, List.of("any"))));
        assertFalse(clock.matches(new Schedule(false, HOUR, Duration.ofMinutes(10), 2, List.of("any"))));
    }
}
