/*
 * The pure permission rule applied to clicks and drags on a crate inventory. allowed() decides
 * single clicks from the action and whether the click landed in the crate. dragAllowed() rejects
 * any drag that touches a crate slot.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import java.util.Set;

import org.bukkit.event.inventory.InventoryAction;

/**
 * The rule for crate inventory clicks: which clicks take from the crate, and which are the player's own.
 *
 * <p>Taking an item and placing one are both clicks — distinguishing them means reading the {@link InventoryAction},
 * which is exactly the kind of pure rule that should not live inside an event handler where it can only be tested by
 * dropping items in a barrel at two in the morning.
 */
final class CrateClicks {

    private CrateClicks() { }

    /**
     * True when the click leaves the crate shorter.
     *
     * <p>Only who-takes-what is allowed inside the crate. Placing is not: a loot crate is
     * not a storage box, and anything placed in one would stay there until someone stole
     * it back — a drop chest for other players' junk.
     *
     * @param clickedTop whether the click landed on the crate's own inventory
     */
    static boolean allowed(InventoryAction action, boolean clickedTop) {
        // Clicks in the player's own inventory are all allowed except the shift-move that would
        // push an item into the crate.
        if (!clickedTop) {
            // The player's own inventory is theirs; only block the shortcut that dumps into the crate.
            return action != InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        return switch (action) {
            // Only actions that take from a crate slot or leave it unchanged pass; any action not
            // listed here, including ones added later, is refused.
            case PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PICKUP_SOME,
                 MOVE_TO_OTHER_INVENTORY, DROP_ALL_SLOT, DROP_ONE_SLOT,
                 COLLECT_TO_CURSOR, NOTHING -> true;
            // PLACE_* and SWAP_WITH_CURSOR would put something IN the crate.
            default -> false;
        };
    }

    /**
     * True when a drag stays off the crate. Dragging is how runs of slots get dumped at
     * once, so the slot-level rule is not enough on its own.
     */
    static boolean dragAllowed(Set<Integer> rawSlots, int topSize) {
        // Raw slots below topSize belong to the crate: with 3 rows, topSize is 27, so slot 26 is
        // the crate's and 27 is the player's.
        for (int slot : rawSlots) {
            if (slot < topSize) {
                return false;
            }
        }
        return true;
    }
}
