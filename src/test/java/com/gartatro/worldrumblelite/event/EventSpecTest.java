/*
 * Checks EventSpec.parse on an events/race.yml map: a bad colour and bad zone values fall back to
 * defaults with one problem each, and a valid zone block name is normalised.
 */
package com.gartatro.worldrumblelite.event;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.config.ConfigView;
import com.gartatro.worldrumblelite.location.LocationSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class EventSpecTest {

    private static final Set<String> BLOCKS = Set.of("STONE", "ORANGE_STAINED_GLASS");
    private final List<String> problems = new ArrayList<>();

    private EventSpec parse(Map<String, Object> map) {
        // Every item is accepted, while blocks are accepted only when they are in BLOCKS, so the
        // block check can be tested both ways.
        return EventSpec.parse("race", ConfigView.root("events/race.yml", map, problems),
                LocationSpec.DEFAULTS, item -> true, BLOCKS::contains);
    }

    @Test
    void badEventColourFallsBack() {
        // "FF0000" has no leading #, so the default #FFB000 is used and one problem is filed under
        // color.
        assertEquals("#FFB000", parse(Map.of("color", "FF0000")).color());
        assertEquals(1, problems.size());
        assertTrue(problems.get(0).startsWith("events/race.yml: color "), problems.get(0));
    }

    @Test
    void badZoneValuesFallBackWithProblems() {
        // The colour has five hex digits, radius 100 is expected back as 48, and no_such is not in
        // BLOCKS; so there are three problems, all under zone.
        ZoneSpec zone = parse(Map.of("zone", Map.of("color", "#12345", "radius", 100, "block", "no_such"))).zone();
        assertEquals(ZoneSpec.DEFAULTS.color(), zone.color());
        assertEquals(48, zone.radius());
        assertEquals(ZoneSpec.DEFAULTS.block(), zone.block());
        assertEquals(3, problems.size());
        assertTrue(problems.stream().allMatch(p -> p.startsWith("events/race.yml: zone.")), problems.toString());
    }

    @Test
    void zoneBlockNameIsUpperCased() {
        // " stone " is trimmed and upper-cased to STONE, which is in BLOCKS, so no problem is
        // filed.
        assertEquals("STONE", parse(Map.of("zone", Map.of("block", " stone "))).zone().block());
        assertTrue(problems.isEmpty(), problems.toString());
    }
}
