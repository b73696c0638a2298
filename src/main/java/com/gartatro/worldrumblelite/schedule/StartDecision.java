/*
 * Decides one automatic start from plain inputs, with checks in a fixed order: the global player
 * floor, then a running event, then the eligible types, so the skip reported is the first check
 * that failed. Candidates are filtered by the wanted list, where any admits every type, and by
 * each type's own enabled flag and minimum. One candidate is then chosen uniformly at random.
 */
package com.gartatro.worldrumblelite.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.random.RandomGenerator;

/**
 * Whether an automatic start happens, and which type wins it.
 *
 * <p>No start with too few players online, never two events at once, and
 * types below their own minimum — or disabled — are not eligible. Among the
 * eligible the scheduler picks uniformly.
 */
public record StartDecision(Optional<String> type, Optional<StartDecision.Skip> skip) {

    public enum Skip {
        /** Not enough players online for any event. */
        TOO_FEW_PLAYERS,
        /** Another event is running already. */
        EVENT_RUNNING,
        /** No eligible type — nothing to start. */
        NO_TYPE
    }

    /** Per-type view for the decision. */
    public record TypeState(boolean enabled, int minPlayers) {
        /**
         * A type with minPlayers 5 is startable with 5 players online but not with 4.
         */
        boolean startable(int online) {
            return enabled && online >= minPlayers;
        }
    }

    /**
     * @param wanted    configured event ids; may contain {@code any}
     * @param types     every event definition by id, with its enabled/minPlayers
     * @param online    players online right now
     * @param running   whether an event is in progress
     * @param minOnline global minimum to start anything
     */
    public static StartDecision decide(List<String> wanted, Map<String, TypeState> types,
                                       int online, boolean running, int minOnline,
                                       RandomGenerator random) {
        if (online < minOnline) {
            return skip(Skip.TOO_FEW_PLAYERS);
        }
        if (running) {
            return skip(Skip.EVENT_RUNNING);
        }
        List<String> candidates = new ArrayList<>();
        // any admits every type; listed ids with no definition never become candidates, since only
        // ids in types are walked.
        boolean any = wanted.contains("any");
        for (Map.Entry<String, TypeState> e : types.entrySet()) {
            if (!any && !wanted.contains(e.getKey())) {
                continue;
            }
            if (e.getValue().startable(online)) {
                candidates.add(e.getKey());
            }
        }
        if (candidates.isEmpty()) {
            return skip(Skip.NO_TYPE);
        }
        // nextInt gives an index from zero to size minus one, each equally likely, so three
        // candidates each get a one in three chance.
        return new StartDecision(Optional.of(
                candidates.get(random.nextInt(candidates.size()))), Optional.empty());
    }

    private static StartDecision skip(Skip why) {
        // Every decision built here has exactly one of type and skip present.
        return new StartDecision(Optional.empty(), Optional.of(why));
    }
}
