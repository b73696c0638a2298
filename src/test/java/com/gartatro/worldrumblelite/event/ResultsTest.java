/*
 * Tests Results.compute, which turns standings and every participant into ranked awards: placed
 * players rank from 1 in order, unplaced ones get rank 0, and with one-per-IP a later player
 * sharing an address is removed.
 */
package com.gartatro.worldrumblelite.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ResultsTest {

    private static final Participant A = new Participant(UUID.randomUUID(), "A");
    private static final Participant B = new Participant(UUID.randomUUID(), "B");
    private static final Participant C = new Participant(UUID.randomUUID(), "C");
    private static final Participant D = new Participant(UUID.randomUUID(), "D");

    /**
     * The order of the arguments is the finishing order; every placement carries 0 as its second
     * value.
     */
    private static Standings placed(Participant... who) {
        return Standings.of(java.util.Arrays.stream(who).map(p -> new Standings.Placement(p, 0)).toList());
    }

    private static Map<UUID, String> all(Participant... who) {
        Map<UUID, String> out = new LinkedHashMap<>();
        for (Participant p : who) out.put(p.id(), p.name());
        return out;
    }

    private static Results.Award award(Participant p, int rank) {
        return new Results.Award(p.id(), p.name(), rank);
    }

    @Test
    void placementsRankInOrderAndLeftoversGetZero() {
        // B and A are ranked 1 and 2 as placed, and C is known but unplaced, so C follows with
        // rank 0.
        assertEquals(List.of(award(B, 1), award(A, 2), award(C, 0)),
                Results.compute(placed(B, A), all(A, B, C), id -> "", false));
    }

    @Test
    void duplicateKeepsTheBetterPlace() {
        // A's second entry, third place, is dropped, so B moves up to rank 2.
        assertEquals(List.of(award(A, 1), award(B, 2)),
                Results.compute(placed(A, B, A), all(A, B), id -> "", false));
    }

    @Test
    void onePerIpDropsSharedAddressesWithoutGaps() {
        Map<UUID, String> ips = Map.of(A.id(), "1.1.1.1", B.id(), "1.1.1.1", C.id(), "2.2.2.2", D.id(), "2.2.2.2");
        // B shares A's address and is dropped, so C takes rank 2 with no gap; D shares C's address
        // and is dropped as well rather than getting rank 0.
        assertEquals(List.of(award(A, 1), award(C, 2)),
                Results.compute(placed(A, B, C), all(A, B, C, D), ips::get, true));
    }

    @Test
    void blankAddressNeverCollapses() {
        // A and B have no address at all.
        Map<UUID, String> ips = Map.of(C.id(), "", D.id(), "");
        // ips::get gives null for A and B and "" for C and D; neither is treated as a shared
        // address, so all three keep their places and D gets rank 0.
        assertEquals(List.of(award(A, 1), award(B, 2), award(C, 3), award(D, 0)),
                Results.compute(placed(A, B, C), all(A, B, C, D), ips::get, true));
    }
}
