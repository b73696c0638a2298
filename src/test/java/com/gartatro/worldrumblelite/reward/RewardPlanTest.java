/*
 * Parses a RewardPlan from a root whose participation list is fixed and valid, so every problem
 * comes from the placements passed in.
 */
package com.gartatro.worldrumblelite.reward;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.config.ConfigView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.junit.jupiter.api.Test;

class RewardPlanTest {

    private final List<String> problems = new ArrayList<>();

    private RewardPlan parse(Map<String, Object> placements) {
        Map<String, Object> root = Map.of("placements", placements,
                "participation", List.of(Map.of("item", "BREAD")));
        return RewardPlan.parse(ConfigView.root("events/race.yml", root, problems),
                Set.of("DIAMOND", "BREAD")::contains);
    }

    @Test
    void placementWithEveryEntrySkippedGivesNothing() {
        // The only entry names an unknown item, so rank 1 has no entries and its roll gives an
        // empty list. That entry is the one problem.
        RewardPlan plan = parse(Map.of("1", List.of(Map.of("item", "ruby"))));
        assertEquals(List.of(), plan.forRank(1));
        assertEquals(List.of(), plan.roll(1, new Random(1)));
        assertEquals(1, problems.size());
    }

    @Test
    void badPlacementKeyIsIgnoredWithAProblem() {
        // "first" is not a number and "0" is not a valid rank. Both are dropped, each with a
        // problem under placements.
        RewardPlan plan = parse(Map.of("first", List.of(Map.of("item", "DIAMOND")),
                "0", List.of(Map.of("item", "DIAMOND"))));
        assertTrue(plan.placements().isEmpty());
        assertEquals(2, problems.size());
        assertTrue(problems.stream().allMatch(p -> p.startsWith("events/race.yml: placements.")), problems.toString());
    }
}
