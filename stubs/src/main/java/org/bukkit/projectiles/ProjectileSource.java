// Stand-in for the server's API (Bukkit/Paper): whatever can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
