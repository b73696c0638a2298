/*
 * Holds a loot table and draws from it: on each roll every always entry is resolved, then up to
 * rolls weighted picks are made from a working copy of the choice entries, removing each winner
 * when unique is set. Entries resolve to optional grants, so a pick may yield nothing. parse
 * builds the table from config and drops entries that RewardEntry.parse rejects.
 */
package com.gartatro.worldrumblelite.reward;

import com.gartatro.worldrumblelite.config.ConfigView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

/**
 * A weighted loot table.
 *
 * <p>Choice entries are drawn {@code rolls} times by weight; with
 * {@code unique} a winner is out of the later draws. {@code always} entries
 * are given on top, every time.
 */
public record RewardTable(
        int rolls,
        boolean unique,
        List<RewardEntry> entries,
        List<RewardEntry> always
) {

    public static final RewardTable EMPTY =
            new RewardTable(0, false, List.of(), List.of());

    public RewardTable {
        // List.copyOf gives unmodifiable lists, so the record's lists cannot be changed after
        // construction.
        entries = List.copyOf(entries);
        always = List.copyOf(always);
    }

    /** Nothing can ever be rolled from this table. */
    public boolean isEmpty() {
        // Nothing entries in always yield no grant; choice entries matter only when rolls is above
        // zero and some entry has positive weight and is not Nothing.
        return always.stream().allMatch(e -> e instanceof RewardEntry.Nothing)
                && (rolls == 0 || entries.stream()
                        .allMatch(e -> e.weight() == 0 || e instanceof RewardEntry.Nothing));
    }

    /** Rolls the table once. */
    public List<Grant> roll(RandomGenerator random) {
        List<Grant> out = new ArrayList<>();
        for (RewardEntry e : always) {
            e.resolve(random).ifPresent(out::add);
        }
        // A fresh copy on every roll, so unique removals never touch the table's own entries.
        List<RewardEntry> pool = new ArrayList<>(entries);
        for (int i = 0; i < rolls; i++) {
            RewardEntry picked = pick(pool, random);
            // A null pick means the remaining weight is zero: with unique, rolls 3 and only two
            // weighted entries, drawing stops after two.
            if (picked == null) {
                break;
            }
            picked.resolve(random).ifPresent(out::add);
            if (unique) {
                pool.remove(picked);
            }
        }
        return out;
    }

    /** Weighted pick from the current pool. */
    static RewardEntry pick(List<RewardEntry> pool, RandomGenerator random) {
        long total = 0;
        for (RewardEntry e : pool) {
            total += e.weight();
        }
        if (total <= 0) {
            return null;
        }
        // r is uniform in zero up to total, exclusive; subtracting weights in order finds the
        // entry whose band holds r. With weights 3 and 1, r of 0 to 2 picks the first entry and r
        // of 3 picks the second.
        long r = random.nextLong(total);
        for (RewardEntry e : pool) {
            r -= e.weight();
            if (r < 0) {
                return e;
            }
        }
        return pool.get(pool.size() - 1);
    }

    public static RewardTable parse(ConfigView s, Predicate<String> itemExists) {
        List<RewardEntry> entries = new ArrayList<>();
        for (ConfigView e : s.sectionList("entries")) {
            RewardEntry.parse(e, itemExists).ifPresent(entries::add);
        }
        List<RewardEntry> always = new ArrayList<>();
        for (ConfigView e : s.sectionList("always")) {
            RewardEntry.parse(e, itemExists).ifPresent(always::add);
        }
        // Default: one roll when there are choice entries, none otherwise.
        int rolls = s.integer("rolls",
                entries.isEmpty() ? 0 : 1, 0, 64);
        // rolls is read with bounds 0 and 64, and unique defaults to true.
        return new RewardTable(rolls, s.bool("unique", true), entries, always);
    }
}
