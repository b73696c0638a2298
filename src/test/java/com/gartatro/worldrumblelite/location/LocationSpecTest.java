/*
 * Parses LocationSpec from plain maps through ConfigView.root, with LocationSpec.DEFAULTS
 * underneath, and checks both the values and the problem strings. Each problem starts with the
 * file name and then the key path, which the tests check by prefix.
 */
package com.gartatro.worldrumblelite.location;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.config.ConfigView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LocationSpecTest {

    /**
     * JUnit makes a new instance for each test method by default, so this list starts empty in
     * each test.
     */
    private final List<String> problems = new ArrayList<>();

    private LocationSpec parse(Map<String, Object> map) {
        return LocationSpec.parse(ConfigView.root("config.yml", map, problems), LocationSpec.DEFAULTS);
    }

    @Test
    void fixedModeWithoutPointsSearches() {
        // Fixed mode with no fixed points falls back to RANDOM and reports one problem under the
        // mode key.
        LocationSpec spec = parse(Map.of("mode", "fixed"));
        assertEquals(LocationSpec.Mode.RANDOM, spec.mode());
        assertEquals(1, problems.size());
        assertTrue(problems.get(0).startsWith("config.yml: mode "), problems.get(0));
    }

    @Test
    void centreReadsXAndZ() {
        // The centre is given as one "x, z" string. Setting it clears centredOnSpawn.
        LocationSpec spec = parse(Map.of("center", "100, -200"));
        assertEquals(100, spec.centerX());
        assertEquals(-200, spec.centerZ());
        assertFalse(spec.centredOnSpawn());
        assertTrue(problems.isEmpty());
    }

    @Test
    void badFixedEntryIsSkipped() {
        // The first entry names its own world. The map entry takes the spec's world, "arena". "1,
        // 2" has too few numbers and is reported as fixed[1], by its zero-based index.
        LocationSpec spec = parse(Map.of("world", "arena", "mode", "fixed", "fixed",
                List.of("nether, 1, 64, 2", "1, 2", Map.of("x", 5, "y", 70, "z", -5))));
        assertEquals(List.of(new LocationSpec.FixedPoint("nether", 1, 64, 2),
                new LocationSpec.FixedPoint("arena", 5, 70, -5)), spec.fixed());
        assertEquals(LocationSpec.Mode.FIXED, spec.mode());
        assertEquals(1, problems.size());
        assertTrue(problems.get(0).startsWith("config.yml: fixed[1] "), problems.get(0));
    }

    @Test
    void maxRadiusBelowMinRadiusIsRaised() {
        // A max radius below the min is raised to the min, not swapped, and one problem is
        // reported.
        LocationSpec spec = parse(Map.of("min-radius", 500, "max-radius", 300));
        assertEquals(500, spec.minRadius());
        assertEquals(500, spec.maxRadius());
        assertEquals(1, problems.size());
    }
}
