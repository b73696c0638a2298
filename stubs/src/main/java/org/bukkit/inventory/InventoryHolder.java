// Stand-in for the server's API (Bukkit/Paper): the owner of an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
