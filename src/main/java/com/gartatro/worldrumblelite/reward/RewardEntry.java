/*
 * Describes one reward line read from config and turns it into a Grant when rolled. parse picks
 * the variant; parseItem checks the material against a predicate supplied by the caller and reads
 * the amount through range. Every rejection is filed as a problem on the ConfigView and returned
 * as an empty Optional, never thrown. An Item holds an IntRange that is rolled afresh on each
 * resolve.
 */
package com.gartatro.worldrumblelite.reward;

import com.gartatro.worldrumblelite.config.ConfigView;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

/**
 * One line of a reward pool. An entry that rolls nothing is a genuine outcome of a pool, which is why resolving
 * can decline instead of throwing.
 */
public sealed interface RewardEntry permits RewardEntry.Item, RewardEntry.Nothing {

    /** Relative chance; zero makes the entry unreachable. */
    int weight();

    /** Resolves one roll into a grant, empty when the entry rolls nothing. */
    Optional<Grant> resolve(RandomGenerator random);

    /** A single awardable item. */
    record Item(int weight, String material, IntRange amount, String name, List<String> lore)
            implements RewardEntry {

        public Item {
            // The lore is copied into an unmodifiable list, so later changes to the caller's list
            // do not reach the record.
            lore = List.copyOf(lore);
        }

        @Override
        public Optional<Grant> resolve(RandomGenerator random) {
            // The amount is raised to at least 1 whatever range the Item was built with; ranges
            // from parseItem already start at 1.
            return Optional.of(new Grant(material, Math.max(1, amount.roll(random)), name, lore));
        }
    }

    /** Weight reserved for rolling nothing. */
    record Nothing(int weight) implements RewardEntry {

        @Override
        public Optional<Grant> resolve(RandomGenerator random) {
            return Optional.empty();
        }
    }

    /** Parses whichever variant the section describes, the presence of {@code item} choosing it. */
    static Optional<RewardEntry> parse(ConfigView e, Predicate<String> itemExists) {
        // item is checked first, so a section that has both item and nothing becomes an Item.
        if (e.has("item")) {
            // map(i -> i) only widens Optional<Item> to Optional<RewardEntry>.
            return parseItem(e, itemExists).map(i -> i);
        }
        if (e.has("nothing")) {
            return Optional.of(new Nothing(e.integer("weight", 1, 0, 1_000_000)));
        }
        e.problem("", "needs item or nothing; entry skipped");
        return Optional.empty();
    }

    /** Parses an item entry alone, for callers that only accept items (placements, participation). */
    static Optional<Item> parseItem(ConfigView e, Predicate<String> itemExists) {
        if (!e.has("item")) {
            e.problem("", "needs an item; entry skipped");
            return Optional.empty();
        }
        // The name is normalized before the existence check, so " minecraft:diamond " becomes
        // DIAMOND.
        String material = e.string("item", "").trim().toUpperCase(Locale.ROOT);
        if (material.startsWith("MINECRAFT:")) {
            material = material.substring("MINECRAFT:".length());
        }
        if (!itemExists.test(material)) {
            // The message quotes the raw config value, not the normalized name.
            e.problem("item", "is not an item ('" + e.string("item", "") + "'); entry skipped");
            return Optional.empty();
        }
        IntRange amount = range(e, "amount");
        if (amount == null) {
            return Optional.empty();
        }
        return Optional.of(new Item(
                e.integer("weight", 1, 0, 1_000_000),
                material,
                amount,
                e.string("name", ""),
                e.strings("lore")));
    }

    /** Reads an amount or range, null (with the problem filed) when it is not a usable whole number. */
    private static IntRange range(ConfigView e, String key) {
        if (!e.has(key)) {
            // With no amount key, the entry gives exactly one item.
            return IntRange.of(1);
        }
        try {
            IntRange r = IntRange.parse(e.raw(key));
            // Out-of-bounds values reuse the NumberFormatException path, so every bad amount files
            // the same message. For example, "0-3" and "1-7000" are rejected, while "5-2" passes
            // as 2 to 5.
            if (r.min() < 1 || r.max() > 6400) {
                throw new NumberFormatException();
            }
            return r;
        } catch (NumberFormatException ex) {
            e.problem(key, "must be a number from 1 to 6400 or a range like \"2-5\" (got '" + e.raw(key)
                    + "'); entry skipped");
            // Returning null rather than an Optional lets parseItem stop at once, with the problem
            // already filed.
            return null;
        }
    }
}
