/*
 * Immutable best-first list of scored placements. The compact constructor copies the list, so
 * later changes to the caller's list do not leak in.
 */
package com.gartatro.worldrumblelite.event;

import java.util.List;

/** Ordered standings: {@code placements} must be sorted best-first. */
public record Standings(List<Standings.Placement> placements) {

    /** One ranked slot. */
    public record Placement(Participant who, double score) {}

    /** No placements. */
    public static final Standings NONE = new Standings(List.of());

    public Standings {
        // List.copyOf throws NullPointerException for a null list or a null placement.
        placements = List.copyOf(placements);
    }

    public static Standings of(List<Placement> placements) {
        return new Standings(placements);
    }

    public boolean isEmpty() {
        return placements.isEmpty();
    }
}
