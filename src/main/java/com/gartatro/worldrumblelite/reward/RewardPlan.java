/*
 * Holds parsed reward pools keyed by finishing rank and turns a rank into grants. parse reads the
 * placements section rank by rank, then the participation list, with RewardEntry.parseItem
 * filtering each entry. roll picks a pool through forRank and resolves every item in it.
 */
package com.gartatro.worldrumblelite.reward;

import com.gartatro.worldrumblelite.config.ConfigView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

/** What a win hands out: a pool per placement and the participation pool for everyone left. */
public record RewardPlan(Map<Integer, List<RewardEntry.Item>> placements, List<RewardEntry.Item> participation) {

    /**
     * No placements and no participation, so every rank rolls an empty list.
     */
    public static final RewardPlan NONE = new RewardPlan(Map.of(), List.of());

    public RewardPlan {
        // Immutable copies, so the plan cannot be changed through the map and list that were
        // passed in.
        placements = Map.copyOf(placements);
        participation = List.copyOf(participation);
    }

    /** The pool for a finishing rank: its own section when defined, participation otherwise. */
    public List<RewardEntry.Item> forRank(int rank) {
        // With placements for ranks 1 to 3, rank 4 gets participation. A placement whose entries
        // were all skipped still maps to an empty list, so that rank gets nothing rather than
        // falling back.
        return placements.getOrDefault(rank, participation);
    }

    /** One roll of the pool for a rank, one grant per entry. */
    public List<Grant> roll(int rank, RandomGenerator random) {
        List<Grant> out = new ArrayList<>();
        for (RewardEntry.Item item : forRank(rank)) {
            // Every item in the pool yields a grant; weights are not consulted here.
            item.resolve(random).ifPresent(out::add);
        }
        return out;
    }

    /** Parses a reward section, unusable entries skipped with the problem filed. */
    public static RewardPlan parse(ConfigView s, Predicate<String> itemExists) {
        Map<Integer, List<RewardEntry.Item>> places = new TreeMap<>();
        ConfigView placements = s.section("placements");
        for (String key : placements.keys()) {
            int rank;
            try {
                // Keys are trimmed, so " 2 " is read as rank 2.
                rank = Integer.parseInt(key.trim());
            } catch (NumberFormatException ex) {
                placements.problem(key, "is not a placement number (1, 2, 3...); ignored");
                continue;
            }
            if (rank < 1 || rank > 100) {
                placements.problem(key, "must be between 1 and 100; ignored");
                continue;
            }
            // Two keys that trim to the same rank leave only the later one's pool in the map.
            places.put(rank, items(placements, key, itemExists));
        }
        return new RewardPlan(places, items(s, "participation", itemExists));
    }

    private static List<RewardEntry.Item> items(ConfigView parent, String key, Predicate<String> itemExists) {
        List<RewardEntry.Item> out = new ArrayList<>();
        for (ConfigView e : parent.sectionList(key)) {
            RewardEntry.parseItem(e, itemExists).ifPresent(out::add);
        }
        return out;
    }
}
