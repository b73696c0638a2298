/*
 * Parses Schedule from maps through ConfigView, and checks how jitter is capped and how event ids
 * are cleaned.
 */
package com.gartatro.worldrumblelite.schedule;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.config.ConfigView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ScheduleTest {

    private final List<String> problems = new ArrayList<>();

    private Schedule parse(Map<String, Object> map) {
        return Schedule.parse(ConfigView.root("config.yml", map, problems));
    }

    @Test
    void jitterIsCappedAtHalfTheInterval() {
        // Half of 15 minutes is 7.5, and the cap comes out as 7 whole minutes. The asked-for 30 is
        // cut to 7 with a problem, and leaving jitter out also gives 7 for this interval.
        assertEquals(Duration.ofMinutes(7), parse(Map.of("every-minutes", 15, "jitter-minutes", 30)).jitter());
        assertEquals(1, problems.size());
        assertEquals(Duration.ofMinutes(7), parse(Map.of("every-minutes", 15)).jitter());
    }

    @Test
    void idsAreTrimmedAndLowerCased() {
        // Ids are trimmed and lower-cased, and a blank id is dropped.
        assertEquals(List.of("race", "drop"), parse(Map.of("events", List.of(" Race ", "DROP", "  "))).events());
    }

    @Test
    void noIdsMeansAny() {
        // A missing list, or one holding only blank ids, falls back to "any".
        assertEquals(List.of("any"), parse(Map.of()).events());
        assertEquals(List.of("any"), parse(Map.of("events", List.of(" "))).events());
    }
}
