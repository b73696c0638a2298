// Stand-in for the server's API (Bukkit/Paper): a player is opening an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/**
 * Takes the player separately; Bukkit's event reads it from the view.
 */
public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity player;
    private boolean cancelled;

    public InventoryOpenEvent(InventoryView view, HumanEntity player) {
        super(view);
        this.player = player;
    }

    public HumanEntity getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
