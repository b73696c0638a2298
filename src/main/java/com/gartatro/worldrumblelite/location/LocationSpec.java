/*
 * Immutable location settings read from a config section. `parse` reads each key through
 * `ConfigView` with a default and bounds, and reports every bad value with `problem` before
 * substituting. `parseFixed` turns the `fixed` list into points one entry at a time. The result
 * feeds `LocationService`, which chooses between fixed points and a terrain search.
 */
package com.gartatro.worldrumblelite.location;

import com.gartatro.worldrumblelite.config.ConfigView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Where and how a search may land a player; purely a parse of the {@code location} section. */
public record LocationSpec(String world, LocationSpec.Mode mode, Integer centerX, Integer centerZ, int minRadius,
                           int maxRadius, int minSpawnDistance, int borderMargin, int maxStep,
                           boolean allowTrees, boolean generateChunks, int attempts,
                           boolean respectProtection, int claimBuffer, List<LocationSpec.FixedPoint> fixed) {

    /**
     * RANDOM always searches, FIXED only uses fixed points, and FIXED_FIRST uses a fixed point
     * when one is available and otherwise searches.
     */
    public enum Mode { RANDOM, FIXED, FIXED_FIRST }

    public record FixedPoint(String world, double x, double y, double z) {
        /**
         * Out-of-range values throw; NaN throws too, since every comparison with NaN is false.
         */
        public FixedPoint {
            if (!(Math.abs(x) < 30_000_000 && Math.abs(z) < 30_000_000 && Math.abs(y) < 20_000_000)) {
                throw new IllegalArgumentException("Invalid event coordinates");
            }
        }
    }

    /** Values used when a key is missing. */
    public static final LocationSpec DEFAULTS = new LocationSpec(
            "world", Mode.RANDOM, null, null, 300, 1500, 250, 48, 4,
            true, true, 24, true, 8, List.of());

    public LocationSpec {
        // Stores an unmodifiable copy, so later changes to the caller's list do not reach the
        // spec.
        fixed = List.copyOf(fixed);
    }

    /** Null coordinates mean "centre on this world's spawn". */
    public boolean centredOnSpawn() {
        // Spawn is used when either coordinate is null, even if the other is set.
        return centerX == null || centerZ == null;
    }

    /**
     * Parses the section, reporting each key that had to be substituted. Nothing in here needs a
     * server to exist.
     */
    public static LocationSpec parse(ConfigView s, LocationSpec defaults) {
        String world = s.string("world", defaults.world()).trim();
        Mode mode = s.enumValue("mode", Mode.class, defaults.mode());
        Integer cx = defaults.centerX();
        Integer cz = defaults.centerZ();
        // Without the key the defaults' centre stays; "spawn" is matched ignoring case.
        if (s.has("center")) {
            String center = s.string("center", "spawn").trim();
            if (center.equalsIgnoreCase("spawn")) {
                cx = null;
                cz = null;
            } else {
                // Accepts "100, -200", "100,-200" or "100 -200"; any other number of parts, or a
                // non-integer, is reported and falls back to spawn.
                String[] parts = center.split("\\s*,\\s*|\\s+");
                try {
                    if (parts.length != 2) throw new NumberFormatException();
                    cx = Integer.parseInt(parts[0]);
                    cz = Integer.parseInt(parts[1]);
                } catch (NumberFormatException ex) {
                    s.problem("center", "must be 'spawn' or 'x, z' (got '" + center + "'); using spawn");
                    cx = null;
                    cz = null;
                }
            }
        }
        int minRadius = s.integer("min-radius", defaults.minRadius(), 0, 1_000_000);
        // If max-radius is below min-radius it is raised to it; e.g. min 500 and max 300 end as
        // 500 and 500.
        int maxRadius = s.integer("max-radius", defaults.maxRadius(), 16, 1_000_000);
        if (maxRadius < minRadius) {
            s.problem("max-radius", "is smaller than min-radius; using " + minRadius);
            maxRadius = minRadius;
        }
        // The key, if present, replaces the default list entirely rather than adding to it.
        List<FixedPoint> fixed = new ArrayList<>(defaults.fixed());
        if (s.has("fixed")) {
            fixed = parseFixed(s, world);
        }
        // Only FIXED is downgraded; FIXED_FIRST with no points simply searches every time.
        if (mode == Mode.FIXED && fixed.isEmpty()) {
            s.problem("mode", "is 'fixed' but location.fixed is empty; using random");
            mode = Mode.RANDOM;
        }
        // Each remaining key is clamped to its own range, e.g. attempts 1 to 200 and claim-buffer
        // 0 to 128.
        return new LocationSpec(world, mode, cx, cz, minRadius, maxRadius,
                s.integer("min-spawn-distance", defaults.minSpawnDistance(), 0, 1_000_000),
                s.integer("border-margin", defaults.borderMargin(), 0, 10_000),
                s.integer("max-step", defaults.maxStep(), 0, 64),
                s.bool("allow-trees", defaults.allowTrees()),
                s.bool("generate-chunks", defaults.generateChunks()),
                s.integer("attempts", defaults.attempts(), 1, 200),
                s.bool("respect-protection", defaults.respectProtection()),
                s.integer("claim-buffer", defaults.claimBuffer(), 0, 128),
                fixed);
    }

    /** Accepts compact list entries and map entries; one malformed point must never kill the loop. */
    private static List<FixedPoint> parseFixed(ConfigView s, String defaultWorld) {
        List<FixedPoint> out = new ArrayList<>();
        Object raw = s.raw("fixed");
        // A non-list value reports a problem and gives an empty list, which still replaces the
        // defaults.
        if (!(raw instanceof List<?> list)) {
            s.problem("fixed", "must be a list like [\"world, 100, 64, -200\"]; ignored");
            return out;
        }
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            try {
                // A map entry without a world uses the section's world; a missing coordinate
                // reaches `num` as null and fails parsing, so the entry is skipped.
                if (item instanceof Map<?, ?> m) {
                    Object w = m.get("world");
                    out.add(new FixedPoint(w == null ? defaultWorld : String.valueOf(w),
                            num(m.get("x")), num(m.get("y")), num(m.get("z"))));
                } else {
                    // Four parts are read as world, x, y, z, and three as x, y, z in the default
                    // world; e.g. "10, 70, -5" lands in the section's world.
                    String[] p = String.valueOf(item).split("\\s*,\\s*");
                    if (p.length == 4) {
                        out.add(new FixedPoint(p[0].trim(),
                                Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3])));
                    } else if (p.length == 3) {
                        out.add(new FixedPoint(defaultWorld,
                                Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2])));
                    } else {
                        throw new NumberFormatException();
                    }
                }
            } catch (RuntimeException ex) {
                // Reached by parse failures and by the coordinate range check in `FixedPoint`; the
                // entry is skipped and the loop continues.
                s.problem("fixed[" + i + "]", "must be \"world, x, y, z\" (got '" + item + "'); skipped");
            }
        }
        return out;
    }

    private static double num(Object o) {
        // Numbers from the config are converted directly; anything else is parsed from its trimmed
        // text.
        if (o instanceof Number n) {
            return n.doubleValue();
        }
        return Double.parseDouble(String.valueOf(o).trim().toLowerCase(Locale.ROOT));
    }

}
