// Stand-in for the server's API (Bukkit/Paper): an entity.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Declares only a few of Bukkit's Entity methods; others don't compile.
 */
public interface Entity {
    UUID getUniqueId();
    Location getLocation();
    boolean isValid();
    boolean isDead();
    void remove();
    void setPersistent(boolean persistent);
    PersistentDataContainer getPersistentDataContainer();
    void customName(Component name);
    void setCustomNameVisible(boolean visible);
    void setGlowing(boolean glowing);
    void setInvulnerable(boolean invulnerable);
    EntityScheduler getScheduler();
}
