// Stand-in for WorldGuard's API (WorldEdit): converts server locations.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location at) {
        return new Location(at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
    }
}
