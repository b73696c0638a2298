// Stand-in for the server's API (Bukkit/Paper): what a player has open.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
