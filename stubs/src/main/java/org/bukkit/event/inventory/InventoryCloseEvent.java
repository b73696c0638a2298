// Stand-in for the server's API (Bukkit/Paper): a player closed an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private final HumanEntity player;

    public InventoryCloseEvent(InventoryView view, HumanEntity player) {
        super(view);
        this.player = player;
    }

    public HumanEntity getPlayer() { return player; }
}
