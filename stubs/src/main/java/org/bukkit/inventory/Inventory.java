// Stand-in for the server's API (Bukkit/Paper): an inventory.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;

/**
 * Declares only a few of Bukkit's Inventory methods.
 */
public interface Inventory {
    InventoryHolder getHolder(boolean useSnapshot);
    int getSize();
    List<HumanEntity> getViewers();
    ItemStack[] getContents();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    boolean isEmpty();
    void clear();
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
