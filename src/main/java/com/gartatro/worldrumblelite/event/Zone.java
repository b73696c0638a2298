/*
 * Tests whether a point or player snapshot lies inside a vertical cylinder in one world, and
 * measures horizontal distance to the cylinder's axis.
 */
package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.abuse.PlayerSnapshot;

/**
 * The playable area: a vertical cylinder of {@code radius} around the centre, reaching
 * {@code below} blocks down and {@code above} blocks up.
 */
public record Zone(String world, double x, double y, double z, int radius, int below, int above) {

    public boolean contains(String w, double px, double py, double pz) {
        if (!world.equals(w)) {
            return false;
        }
        double dx = px - x;
        double dz = pz - z;
        // Squared distances are compared, so no square root is needed. The vertical band is
        // inclusive: with y 64, below 3 and above 6, a player at 61 or 70 is inside.
        return dx * dx + dz * dz <= (double) radius * radius
                && py >= y - below && py <= y + above;
    }

    public boolean contains(PlayerSnapshot p) {
        return contains(p.world(), p.x(), p.y(), p.z());
    }

    /** Horizontal distance to a point, or -1 if in another world. */
    public double distance(PlayerSnapshot p) {
        if (!world.equals(p.world())) {
            return -1;
        }
        double dx = p.x() - x;
        double dz = p.z() - z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
