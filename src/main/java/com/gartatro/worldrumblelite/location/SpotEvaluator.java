/*
 * Decides whether a candidate block can host a zone by reading columns from a TerrainView: first
 * the centre column, then the points from samplePoints, each classified by problem. The first
 * column with a problem ends the evaluation. Otherwise the ground heights of all the columns must
 * lie within maxStep, and the accepted feet height is one block above the centre's ground.
 */
package com.gartatro.worldrumblelite.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Judges a single candidate block from the centre column and the sample points around it.
 */
public final class SpotEvaluator {

    /** Accepted, carrying the feet height above the centre; rejected, carrying the rule that caught it. */
    public record Verdict(Rejection rejection, int feetY) {
        public boolean ok() { return rejection == null; }
        static Verdict accept(int feetY) { return new Verdict(null, feetY); }
        /**
         * On a rejection the feet height is only a marker; callers check ok() before they use it.
         */
        static Verdict reject(Rejection why) { return new Verdict(why, Integer.MIN_VALUE); }
    }

    private SpotEvaluator() {}

    /**
     * @param terrain the columns to judge
     * @param x       the candidate block's x
     * @param z       the candidate block's z
     */
    public static Verdict evaluate(TerrainView terrain, int x, int z, SpotRules rules) {
        Column centre = terrain.column(x, z);

        Rejection centreProblem = problem(centre, rules, true);
        // Checked before any neighbour is read, so a bad centre costs a single column lookup.
        if (centreProblem != null) return Verdict.reject(centreProblem);

        int lowest = centre.groundY();
        int highest = centre.groundY();
        for (int[] p : samplePoints(x, z, rules)) {
            Column c = terrain.column(p[0], p[1]);
            Rejection why = problem(c, rules, false);
            if (why != null) return Verdict.reject(why);
            lowest = Math.min(lowest, c.groundY());
            highest = Math.max(highest, c.groundY());
        }

        // Measured as the spread of the whole footprint rather than between neighbours: a staircase
        // can rise one block at every sample point and still be steep from one side to the other.
        if (highest - lowest > rules.maxStep()) return Verdict.reject(Rejection.STEEP);

        // Feet stand on the block above the centre's ground, so ground at 63 gives 64.
        return Verdict.accept(centre.groundY() + 1);
    }

    private static Rejection problem(Column c, SpotRules rules, boolean centre) {
        // The switch has no default, so it must cover every Surface constant, and a new constant
        // fails compilation here until it is handled.
        Rejection why = switch (c.surface()) {
            case SOLID -> null;
            // A tree at the centre is always rejected; around it only when trees are not allowed.
            case TREE -> (!centre && rules.allowTrees()) ? null : Rejection.TREE;
            case WATER -> Rejection.WATER;
            case LAVA -> Rejection.LAVA;
            case HAZARD -> Rejection.HAZARD;
            case VOID -> Rejection.VOID;
            case UNKNOWN -> Rejection.UNLOADED;
        };

        // Ground below the minimum height counts as void.
        if (why == null && c.groundY() < rules.minGroundY()) return Rejection.VOID;

        return why;
    }

    /**
     * Points on a ring at half the zone radius and on one at the full zone radius. The inner ring
     * is turned by half a step so its points fall between the outer ring's.
     *
     * <p>A zone smaller than two blocks collapses to a single ring.
     */
    public static List<int[]> samplePoints(int x, int z, SpotRules rules) {
        List<int[]> out = new ArrayList<>();
        int n = rules.samplesPerRing();
        // With zoneRadius 8 and 8 samples per ring there are 16 points: the inner ring at radius
        // 4, offset by 22.5 degrees, and the outer ring at radius 8, starting on the x axis.
        double[] radii = rules.zoneRadius() >= 2
            ? new double[] {rules.zoneRadius() / 2.0, rules.zoneRadius()}
            : new double[] {rules.zoneRadius()};
        for (int ring = 0; ring < radii.length; ring++) {
            double offset = (ring == 0) ? Math.PI / n : 0.0;
            for (int i = 0; i < n; i++) {
                double a = offset + 2 * Math.PI * i / n;
                out.add(new int[] {
                    x + (int) Math.round(Math.cos(a) * radii[ring]),
                    z + (int) Math.round(Math.sin(a) * radii[ring]),
                });
            }
        }
        return out;
    }
}
