/*
 * Describes a crate's loot as weighted tiers, each holding a RewardTable. parse builds the tiers
 * from config and skips any tier without items. pick chooses one tier by weight, and items rolls
 * that tier's table to produce the crate's grants.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import com.gartatro.worldrumblelite.config.ConfigView;
import com.gartatro.worldrumblelite.reward.Grant;
import com.gartatro.worldrumblelite.reward.RewardTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

/**
 * Weighted crate tiers, each holding its own {@code RewardTable}.
 *
 * <p>A tier is picked first, then its table is rolled. That is how "common junk, rare gold, and sometimes a
 * chest-plate" is expressed: the tier decides how often a good roll happens, the table decides which good item.
 * Rolling a single flat table cannot give "half the crates are junk" without listing the junk thirty times.
 */
record LootTable(List<LootTier> tiers) {

    LootTable {
        tiers = List.copyOf(tiers);
    }

    /** Picks a tier by weight. Empty when every tier has zero weight. */
    Optional<LootTier> pick(RandomGenerator random) {
        // Summed as a long, so many tiers near the 1,000,000 weight cap cannot overflow.
        long total = 0;
        for (LootTier t : tiers) {
            total += t.weight();
        }
        // Also covers having no tiers at all, which parse allows after reporting the problem.
        if (total <= 0) {
            return Optional.empty();
        }
        // r is in [0, total): with weights 3 and 1, r = 0 to 2 picks the first tier and r = 3
        // picks the second. A tier of weight 0 leaves r unchanged and is never chosen.
        long r = random.nextLong(total);
        for (LootTier t : tiers) {
            r -= t.weight();
            if (r < 0) {
                return Optional.of(t);
            }
        }
        return Optional.of(tiers.get(tiers.size() - 1));
    }

    /** The stacks one crate yields. Merely {@link RewardTable#roll} with a name change — written out so the call site reads as crates, not rewards. */
    static List<Grant> items(LootTier tier, RandomGenerator random) {
        return tier.table().roll(random);
    }

    /** Builds the loot table from its crate-section config. */
    static LootTable parse(ConfigView loot, Predicate<String> itemExists) {
        List<LootTier> tiers = new ArrayList<>();
        List<ConfigView> sections = loot.sectionList("tiers");
        // i counts every section, including skipped ones, so if the second section is skipped, the
        // third keeps the default name "Tier 3".
        for (int i = 0; i < sections.size(); i++) {
            ConfigView t = sections.get(i);
            RewardTable table = RewardTable.parse(t, itemExists);
            // A tier with no items is dropped instead of being kept with weight, so pick never
            // returns a tier that rolls nothing because its table is empty.
            if (table.isEmpty()) {
                t.problem("", "has no items; tier skipped");
                continue;
            }
            tiers.add(new LootTier(
                    t.string("name", "<white>Tier " + (i + 1)),
                    t.integer("weight", 1, 0, 1_000_000),
                    table));
        }
        if (tiers.isEmpty()) {
            loot.problem("tiers", "has no usable tier; the crate will be empty");
        }
        return new LootTable(tiers);
    }
}
