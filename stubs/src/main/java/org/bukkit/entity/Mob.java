// Stand-in for the server's API (Bukkit/Paper): a mob.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Mob extends Entity, ProjectileSource {
    void setRemoveWhenFarAway(boolean remove);
}
