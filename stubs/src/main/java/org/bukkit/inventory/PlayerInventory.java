// Stand-in for the server's API (Bukkit/Paper): a player's own inventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
