// Stand-in for GriefPrevention's API: a claim, a box over x and z in one world.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Location;

public final class Claim {
    private final String world;
    private final int minX, minZ, maxX, maxZ;

    public Claim(String world, int x1, int z1, int x2, int z2) {
        this.world = world;
        minX = Math.min(x1, x2); maxX = Math.max(x1, x2);
        minZ = Math.min(z1, z2); maxZ = Math.max(z1, z2);
    }

    boolean contains(Location at) {
        return at.getWorld().getName().equals(world) && at.getBlockX() >= minX && at.getBlockX() <= maxX
                && at.getBlockZ() >= minZ && at.getBlockZ() <= maxZ;
    }
}
