package com.gartatro.worldrumblelite.visual;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CompassTest {

    @Test
    void yawFollowsMinecraft() {
        // 0 faces +Z, 90 faces -X, 270 faces +X.
        assertEquals("⬆", Compass.arrow(0, 0, 0, 0, 10));
        assertEquals("⬆", Compass.arrow(90, 0, 0, -10, 0));
        assertEquals("⬆", Compass.arrow(270, 5, 5, 15, 5));
    }

    @Test
    void targetBehindPointsDown() {
        assertEquals("⬇", Compass.arrow(0, 0, 0, 0, -10));
    }

    @Test
    void facingPlusZTheMinusXSideIsRight() {
        assertEquals("➡", Compass.arrow(0, 0, 0, -10, 0));
        assertEquals("⬅", Compass.arrow(0, 0, 0, 10, 0));
    }
}
