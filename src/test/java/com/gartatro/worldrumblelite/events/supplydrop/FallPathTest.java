/*
 * Checks that FallPath lowers height linearly from the start height to zero over the given ticks
 * and then stays at zero.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FallPathTest {

    @Test
    void heightFallsLinearly() {
        FallPath path = new FallPath(90, 300);
        assertEquals(90, path.heightAt(0));
        // Height is 90 × (1 − 75/300) = 67.5; at tick 150, halfway, it is 45.
        assertEquals(67.5, path.heightAt(75));
        assertEquals(45, path.heightAt(150));
    }

    @Test
    void landingTickIsExactlyZero() {
        FallPath path = new FallPath(90, 300);
        assertTrue(path.heightAt(299) > 0);
        assertFalse(path.landed(299));
        // Tick 300 equals the duration, so the height is exactly 0.0 and landed turns true; later
        // ticks stay clamped at 0.
        assertEquals(0.0, path.heightAt(300));
        assertTrue(path.landed(300));
        assertEquals(0.0, path.heightAt(400));
    }
}
