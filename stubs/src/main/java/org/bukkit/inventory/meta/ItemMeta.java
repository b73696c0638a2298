// Stand-in for the server's API (Bukkit/Paper): an item's name and lore.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<Component> lore);
    ItemMeta clone();
}
