// Stand-in for the server's API (Bukkit/Paper): a click in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Holds no slot, click type or items, unlike Bukkit's event.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final Inventory clicked;
    private final InventoryAction action;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, Inventory clicked, InventoryAction action) {
        super(view);
        this.clicked = clicked;
        this.action = action;
    }

    public Inventory getClickedInventory() { return clicked; }
    public InventoryAction getAction() { return action; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
