/*
 * Parses reward entries from maps, with a predicate that knows only DIAMOND and BREAD. parse takes
 * either an item or a nothing entry; parseItem takes only items. A bad entry gives Optional.empty
 * and adds one problem to the shared list.
 */
package com.gartatro.worldrumblelite.reward;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.config.ConfigView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

class RewardEntryTest {

    /**
     * The only item names treated as known.
     */
    private static final Predicate<String> ITEMS = Set.of("DIAMOND", "BREAD")::contains;
    private final List<String> problems = new ArrayList<>();

    private ConfigView view(Map<String, Object> map) {
        return ConfigView.root("events/race.yml", map, problems);
    }

    @Test
    void itemNameIsNormalised() {
        // The spaces, the "minecraft:" prefix and the lower case all go before the lookup, and
        // "2-5" becomes IntRange(2, 5).
        RewardEntry.Item item = RewardEntry.parseItem(
                view(Map.of("item", " minecraft:diamond ", "amount", "2-5")), ITEMS).orElseThrow();
        assertEquals("DIAMOND", item.material());
        assertEquals(new IntRange(2, 5), item.amount());
        assertTrue(problems.isEmpty());
    }

    @Test
    void unknownItemIsSkippedWithAProblem() {
        // An unknown item name gives empty and one problem under the item key.
        assertEquals(Optional.empty(), RewardEntry.parse(view(Map.of("item", "ruby")), ITEMS));
        assertEquals(1, problems.size());
        assertTrue(problems.get(0).startsWith("events/race.yml: item "), problems.get(0));
    }

    @Test
    void amountOutside1To6400IsSkipped() {
        // 0 is below the range, the upper bound 7000 is above 6400, and "lots" is not a number.
        // Each of the three gives one problem under amount.
        for (Object amount : List.of(0, "1-7000", "lots")) {
            assertEquals(Optional.empty(), RewardEntry.parseItem(view(Map.of("item", "BREAD", "amount", amount)), ITEMS));
        }
        assertEquals(3, problems.size());
        assertTrue(problems.get(0).startsWith("events/race.yml: amount "), problems.get(0));
    }

    @Test
    void nothingEntryKeepsItsWeight() {
        // A nothing entry keeps its weight of 3.
        assertEquals(Optional.of(new RewardEntry.Nothing(3)),
                RewardEntry.parse(view(Map.of("nothing", true, "weight", 3)), ITEMS));
        // Only items are accepted where parseItem is used, and an empty entry is neither.
        assertEquals(Optional.empty(), RewardEntry.parseItem(view(Map.of("nothing", true)), ITEMS));
        // An entry with no item and no nothing flag is neither kind. It adds the second problem,
        // after the one from parseItem above.
        assertEquals(Optional.empty(), RewardEntry.parse(view(Map.of("weight", 3)), ITEMS));
        assertEquals(2, problems.size());
    }
}
