/*
 * Checks StartDecision.decide. From the wanted ids, each type's state, the online count, the
 * running flag, a server minimum and a Random, it picks a type or gives a Skip reason.
 */
package com.gartatro.worldrumblelite.schedule;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.schedule.StartDecision.Skip;
import com.gartatro.worldrumblelite.schedule.StartDecision.TypeState;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import org.junit.jupiter.api.Test;

class StartDecisionTest {

    /**
     * An enabled race needing 1 player; the second TypeState value is a per-type minimum.
     */
    private static final Map<String, TypeState> RACE = Map.of("race", new TypeState(true, 1));

    private static StartDecision decide(List<String> wanted, Map<String, TypeState> types, int online, boolean running) {
        return StartDecision.decide(wanted, types, online, running, 2, new Random(1));
    }

    @Test
    void checksRunInOrder() {
        // The checks run in order. 1 online is below the minimum of 2, so that is reported even
        // with an event running. With 2 online the running event comes next. Only then does the
        // type lookup fail, since "drop" is not in RACE.
        assertEquals(Optional.of(Skip.TOO_FEW_PLAYERS), decide(List.of("drop"), RACE, 1, true).skip());
        assertEquals(Optional.of(Skip.EVENT_RUNNING), decide(List.of("drop"), RACE, 2, true).skip());
        assertEquals(Optional.of(Skip.NO_TYPE), decide(List.of("drop"), RACE, 2, false).skip());
    }

    @Test
    void typesBelowTheirMinimumOrDisabledAreSkipped() {
        Map<String, TypeState> types = Map.of("race", new TypeState(true, 5),
                "drop", new TypeState(false, 1), "koth", new TypeState(true, 4));
        for (int seed = 0; seed < 10; seed++) {
            // With 4 online, race needs 5 and drop is disabled, so koth is the only choice for
            // every seed.
            assertEquals(Optional.of("koth"),
                    StartDecision.decide(List.of("any"), types, 4, false, 2, new Random(seed)).type());
        }
    }
}
