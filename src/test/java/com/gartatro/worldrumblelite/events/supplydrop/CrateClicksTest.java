/*
 * Checks CrateClicks' click filter, where the boolean tells whether the clicked slot belongs to
 * the crate. Crate slots let items only come out, and the player's own slots refuse only the
 * shift-move that would push an item in. Drags are judged by their raw slot numbers against a
 * limit.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import static org.bukkit.event.inventory.InventoryAction.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import org.junit.jupiter.api.Test;

class CrateClicksTest {

    @Test
    void crateSlotsAllowTakingOnly() {
        assertTrue(CrateClicks.allowed(PICKUP_ALL, true));
        assertTrue(CrateClicks.allowed(MOVE_TO_OTHER_INVENTORY, true));
        assertFalse(CrateClicks.allowed(PLACE_ALL, true));
        assertFalse(CrateClicks.allowed(SWAP_WITH_CURSOR, true));
    }

    @Test
    void ownInventoryRefusesOnlyTheMoveIntoTheCrate() {
        assertFalse(CrateClicks.allowed(MOVE_TO_OTHER_INVENTORY, false));
        assertTrue(CrateClicks.allowed(PLACE_ALL, false));
        assertTrue(CrateClicks.allowed(SWAP_WITH_CURSOR, false));
    }

    @Test
    void dragTouchingTheCrateIsRefused() {
        // With 27 as the limit, slots 27 and 40 pass but 26 refuses the drag, so any slot below
        // the limit counts as the crate.
        assertTrue(CrateClicks.dragAllowed(Set.of(27, 40), 27));
        assertFalse(CrateClicks.dragAllowed(Set.of(26, 40), 27));
    }
}
