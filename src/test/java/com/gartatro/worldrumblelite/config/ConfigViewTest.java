/*
 * Runs ConfigView's getters on plain maps, and checks both the value returned and the exact
 * problem text added to the shared list; JUnit creates a new instance for each test, so the list
 * starts empty each time.
 */
package com.gartatro.worldrumblelite.config;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.location.LocationSpec.Mode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ConfigViewTest {

    private enum Unlock { FIRST_COME, CONTESTED }

    private final List<String> problems = new ArrayList<>();

    private ConfigView view(Map<String, Object> map) {
        return ConfigView.root("events/race.yml", map, problems);
    }

    @Test
    void integerOutOfRangeIsClamped() {
        // 500 is above max, so max(0, min(100, 500)) = 100 is returned and the problem names both
        // the value got and the one used.
        assertEquals(100, view(Map.of("n", 500)).integer("n", 5, 0, 100));
        assertEquals(List.of("events/race.yml: n must be from 0 to 100 (got 500); using 100"), problems);
    }

    @Test
    void nonNumberGivesTheDefault() {
        ConfigView v = view(Map.of("text", "ten", "decimal", 1.5));
        assertEquals(5, v.integer("text", 5, 0, 100));
        // "ten" fails Long.parseLong, and 1.5 is a Double, which is not one of the whole-number
        // types, so it is rejected too; each gives the default 5 and one problem.
        assertEquals(5, v.integer("decimal", 5, 0, 100));
        assertEquals(2, problems.size());
    }

    @Test
    void enumValuesUseConfigNames() {
        // Hyphens become underscores and case is ignored, so "fixed-first" matches FIXED_FIRST and
        // "First-Come" matches FIRST_COME.
        ConfigView v = view(Map.of("mode", "fixed-first", "unlock", "First-Come", "bad", "sideways"));
        assertEquals(Mode.FIXED_FIRST, v.enumValue("mode", Mode.class, Mode.RANDOM));
        assertEquals(Unlock.FIRST_COME, v.enumValue("unlock", Unlock.class, Unlock.CONTESTED));
        assertTrue(problems.isEmpty());
        assertEquals(Mode.RANDOM, v.enumValue("bad", Mode.class, Mode.RANDOM));
        // The message lists every constant in declaration order, in config form: lower case with
        // hyphens.
        assertTrue(problems.get(0).contains("random, fixed, fixed-first"), problems.get(0));
    }

    @Test
    void boolReadsText() {
        ConfigView v = view(Map.of("a", "TRUE", "b", " false ", "c", "yes"));
        assertTrue(v.bool("a", false));
        assertFalse(v.bool("b", true));
        // " false " is trimmed before matching, but "yes" is neither word, so the default true
        // comes back with the only problem of the three.
        assertTrue(v.bool("c", true));
        assertEquals(1, problems.size());
    }

    @Test
    void valueThatIsNotASectionReadsAsEmpty() {
        ConfigView zone = view(Map.of("zone", "big")).section("zone");
        assertTrue(zone.keys().isEmpty());
        // A plain text where a section is expected gives an empty view and one problem named by
        // its path.
        assertEquals(List.of("events/race.yml: zone must be a section; ignored"), problems);
    }

    @Test
    void sectionListSkipsNonSections() {
        List<ConfigView> tiers = view(Map.of("tiers", List.of(Map.of("name", "a"), "oops", Map.of("name", "b"))))
                .sectionList("tiers");
        assertEquals(List.of("a", "b"), tiers.stream().map(t -> t.string("name", "")).toList());
        assertEquals(1, problems.size());
        // "oops" at index 1 is skipped and its problem names tiers[1], while the two sections keep
        // their order.
        assertTrue(problems.get(0).startsWith("events/race.yml: tiers[1] "), problems.get(0));
    }

    @Test
    void problemsNameFileAndPath() {
        ConfigView root = view(Map.of("zone", Map.of(), "tiers", List.of(Map.of())));
        root.section("zone").problem("color", "is bad");
        // Key "" uses the section's own path, so the list item is named tiers[0] and the root,
        // whose path is empty, gives no path at all.
        root.sectionList("tiers").get(0).problem("", "is empty");
        root.problem("", "is empty");
        assertEquals(List.of("events/race.yml: zone.color is bad", "events/race.yml: tiers[0] is empty",
                "events/race.yml: is empty"), problems);
    }
}
