/*
 * Tags a crate inventory with the id of the event that owns it, so listeners can tell which event
 * an inventory belongs to from its holder alone.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as a drop crate, and says which instance.
 *
 * <p>Without a holder, a click into one crate is indistinguishable from a click into another, and the plugin's own
 * inventories could only be untangled by matching titles.
 */
final class CrateHolder implements InventoryHolder {

    private final String eventId;
    private Inventory inventory;

    CrateHolder(String eventId) {
        this.eventId = eventId;
    }

    String eventId() {
        return eventId;
    }

    /**
     * Set after construction, because the inventory is created with this holder; until then
     * getInventory() returns null.
     */
    void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
