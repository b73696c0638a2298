/*
 * Draws candidate zone centres evenly over a ring and checks them against the world border and a
 * minimum distance from spawn, which needs no loaded chunks. draw picks a block and then runs
 * check on it; inRing tests ring membership on its own, since check does not.
 */
package com.gartatro.worldrumblelite.location;

import java.util.random.RandomGenerator;

/**
 * The ring a random zone centre is drawn from, together with the world border and spawn limits a
 * drawn block is checked against.
 *
 * <p>The margin and the zone radius come off the border's half-width, so the whole zone around an
 * accepted centre stays at least {@code borderMargin} inside the border.
 */
public record SearchArea(int centerX, int centerZ,
                         int minRadius, int maxRadius,
                         int spawnX, int spawnZ,
                         int minSpawnDistance,
                         double borderCenterX, double borderCenterZ, double borderRadius,
                         int borderMargin, int zoneRadius) {

    public SearchArea {
        // Negative radii become zero and maxRadius is raised to at least minRadius, so the ring is
        // never inverted; equal radii put every draw on one circle.
        minRadius = Math.max(0, minRadius);
        maxRadius = Math.max(minRadius, maxRadius);
    }

    /** One area draw: its integer block and why it was rejected, if it was ({@code null} means it was not). */
    public record Draw(int x, int z, Rejection rejection) {}

    /** Draws one candidate block from the ring and checks it. */
    public Draw draw(RandomGenerator random) {
        // sqrt spreads the points evenly across the ring's area rather than bunching them near the
        // centre, which is what a flat rand * radius would do.
        double angle = random.nextDouble() * 2 * Math.PI;
        double r2Min = (double) minRadius * minRadius;
        double r2Max = (double) maxRadius * maxRadius;
        // With radii 100 and 200 and a draw of 0.5, sqrt(10000 + 0.5 * 30000) ≈ 158, the radius
        // that splits the ring's area in half.
        double r = Math.sqrt(r2Min + random.nextDouble() * (r2Max - r2Min));
        // Flooring maps the point to the block that contains it, negative coordinates included.
        int x = (int) Math.floor(centerX + Math.cos(angle) * r);
        int z = (int) Math.floor(centerZ + Math.sin(angle) * r);
        return new Draw(x, z, check(x, z));
    }

    /** {@code true} if the block lies inside the ring. */
    public boolean inRing(int x, int z) {
        double d = distanceSq(x, z, centerX, centerZ);
        return d >= (double) minRadius * minRadius && d <= (double) maxRadius * maxRadius;
    }

    /** Everything knowable before touching the world. */
    public Rejection check(int x, int z) {
        // Each axis is compared on its own against the half-width less margin and zone: radius
        // 1000, margin 16 and zone 24 allow centres up to 960 from the border centre on each axis,
        // measured from the block's middle.
        double limit = borderRadius - borderMargin - zoneRadius;
        if (Math.abs(x + 0.5 - borderCenterX) > limit || Math.abs(z + 0.5 - borderCenterZ) > limit) {
            return Rejection.OUTSIDE_BORDER;
        }
        if (distanceSq(x, z, spawnX, spawnZ) < (double) minSpawnDistance * minSpawnDistance) {
            return Rejection.NEAR_SPAWN;
        }
        return null;
    }

    private static double distanceSq(int ax, int az, int bx, int bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }
}
