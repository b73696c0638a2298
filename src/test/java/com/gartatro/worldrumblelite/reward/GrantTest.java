package com.gartatro.worldrumblelite.reward;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class GrantTest {

    @Test
    void unreadableGrantsThrow() {
        List<Map<String, Object>> bad = List.of(
                Map.of("amount", 1),
                Map.of("item", " ", "amount", 1),
                Map.of("item", "STONE"),
                Map.of("item", "STONE", "amount", 0),
                Map.of("item", "STONE", "amount", 1.5));
        for (Map<String, Object> map : bad) {
            assertThrows(IllegalArgumentException.class, () -> Grant.deserialize(map), map.toString());
        }
    }
}
