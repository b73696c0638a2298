/*
 * Checks that EventBars.color turns a hex string into the nearest boss-bar colour, and that it
 * falls back to its default when the # is missing or the string is null.
 */
package com.gartatro.worldrumblelite.visual;

import static org.junit.jupiter.api.Assertions.*;

import net.kyori.adventure.bossbar.BossBar;
import org.junit.jupiter.api.Test;

class EventBarsTest {

    @Test
    void hexMapsToTheNearestBarColour() {
        assertEquals(BossBar.Color.GREEN, EventBars.color("#00ff00"));
        assertEquals(BossBar.Color.BLUE, EventBars.color("#3366CC"));
    }

    @Test
    void badHexUsesTheDefault() {
        // The default #FFB000 is nearest to yellow.
        assertEquals(BossBar.Color.YELLOW, EventBars.color("0000FF"));
        assertEquals(BossBar.Color.YELLOW, EventBars.color(null));
    }
}
