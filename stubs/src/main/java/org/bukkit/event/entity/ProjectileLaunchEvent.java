// Stand-in for the server's API (Bukkit/Paper): a projectile was launched.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Extends Event directly, not Bukkit's entity spawn event.
 */
public class ProjectileLaunchEvent extends Event implements Cancellable {
    private final Projectile projectile;
    private boolean cancelled;

    public ProjectileLaunchEvent(Projectile projectile) { this.projectile = projectile; }

    public Projectile getEntity() { return projectile; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
