// Stand-in for the server's API (Bukkit/Paper): an entity died.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Holds any Entity, where Bukkit's event holds a LivingEntity.
 */
public class EntityDeathEvent extends Event {
    private final Entity entity;
    private final List<ItemStack> drops;
    private int exp;

    public EntityDeathEvent(Entity entity, List<ItemStack> drops, int exp) {
        this.entity = entity;
        this.drops = drops;
        this.exp = exp;
    }

    public Entity getEntity() { return entity; }
    public List<ItemStack> getDrops() { return drops; }
    public int getDroppedExp() { return exp; }
    public void setDroppedExp(int exp) { this.exp = exp; }
}
