/*
 * Drives LocationFinder.find with fake terrain loaders and protection checks, then reads the
 * FindReport it returns. Each case keeps the same area, rules and Random(42) seed, so the drawn
 * centres repeat on every run. Only the Options, the loader and the protection check change from
 * case to case. The reports are checked by attempt counts, per-Rejection tallies and found spots.
 * They show that loader and protection failures end up as rejections rather than as a failed
 * future.
 */
package com.gartatro.worldrumblelite.location;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class LocationFinderTest {

    /**
     * The arguments follow the order seen in SearchAreaTest: centre (0, 0), radii 0 to 1000, and a
     * border radius of 100,000 with no margin and no zone.
     */
    private static final SearchArea AREA = new SearchArea(0, 0, 0, 1000, 0, 0, 0, 0, 0, 100_000, 0, 0);
    /**
     * These are the rules SpotEvaluatorTest calls TREES_OK: a height spread of up to 2 and trees
     * allowed, so flat solid ground passes.
     */
    private static final SpotRules RULES = new SpotRules(4, 2, true, 0, 8);
    /**
     * Ground at 64 in every column, so a spot on it stands at 65.
     */
    private static final TerrainView FLAT = (x, z) -> new Column(64, Surface.SOLID);
    /**
     * Ignores all four arguments and answers at once with FLAT.
     */
    private static final LocationFinder.TerrainLoader LOAD_FLAT =
            (a, b, c, d) -> CompletableFuture.completedFuture(FLAT);

    private static FindReport find(LocationFinder.Options options, LocationFinder.TerrainLoader loader,
                                   LocationFinder.ProtectionCheck protection) {
        // The fixed seed makes the same centres come up in every run. join waits for the report;
        // every loader and check here answers with a completed or failed future, or throws.
        return LocationFinder.find(AREA, RULES, options, loader, protection, new Random(42)).join();
    }

    @Test
    void ceilingWorldIsOneCeilingRejection() {
        AtomicInteger loads = new AtomicInteger();
        // With the third option set, the search stops after a single attempt, counted as CEILING,
        // even though ten were allowed. No terrain is loaded at all.
        FindReport r = find(new LocationFinder.Options(10, false, true), (a, b, c, d) -> {
            loads.incrementAndGet();
            return CompletableFuture.completedFuture(FLAT);
        }, LocationFinder.ProtectionCheck.NONE);
        assertEquals(1, r.attempts());
        assertEquals(1, r.rejected(Rejection.CEILING));
        assertEquals(0, loads.get());
        assertTrue(r.spot().isEmpty());
    }

    @Test
    void failedOrThrowingLoaderIsUnloaded() {
        // A failed future and a loader that throws both count as UNLOADED, once per attempt, so
        // three attempts give three.
        List<LocationFinder.TerrainLoader> loaders = List.of(
                (a, b, c, d) -> CompletableFuture.failedFuture(new IllegalStateException("no chunk")),
                (a, b, c, d) -> { throw new IllegalStateException("no chunk"); });
        for (LocationFinder.TerrainLoader loader : loaders) {
            FindReport r = find(new LocationFinder.Options(3, false, false), loader, LocationFinder.ProtectionCheck.NONE);
            assertEquals(3, r.rejected(Rejection.UNLOADED));
            assertTrue(r.spot().isEmpty());
        }
    }

    @Test
    void failedOrPositiveProtectionCheckIsProtected() {
        // A positive answer, a failed future and a thrown exception each count as PROTECTED, so in
        // all three cases both attempts are refused.
        List<LocationFinder.ProtectionCheck> checks = List.of(
                (y, points) -> CompletableFuture.completedFuture(true),
                (y, points) -> CompletableFuture.failedFuture(new IllegalStateException("down")),
                (y, points) -> { throw new IllegalStateException("down"); });
        for (LocationFinder.ProtectionCheck check : checks) {
            FindReport r = find(new LocationFinder.Options(2, false, false), LOAD_FLAT, check);
            assertEquals(2, r.rejected(Rejection.PROTECTED));
            assertTrue(r.spot().isEmpty());
        }
    }

    @Test
    void neighbouringCentreIsUsedWhenTheDrawnOneFails() {
        // The first column read is the drawn centre; only that column is water.
        int[][] first = new int[1][];
        // first[0] records the first column read, which the test takes to be the drawn centre. A
        // one-element array lets the lambda set it.
        TerrainView wetCentre = (x, z) -> {
            if (first[0] == null) first[0] = new int[] {x, z};
            return x == first[0][0] && z == first[0][1] ? new Column(64, Surface.WATER) : new Column(64, Surface.SOLID);
        };
        FindReport r = find(new LocationFinder.Options(1, false, false),
                (a, b, c, d) -> CompletableFuture.completedFuture(wetCentre), LocationFinder.ProtectionCheck.NONE);
        // Only one attempt is allowed, so this spot must come from a centre near the drawn one
        // within that same attempt. Its feet are at 65, one above the ground.
        Spot s = r.spot().orElseThrow();
        assertEquals(65, s.y());
        // The nearest grid centre is two blocks away.
        assertEquals(4, (s.x() - first[0][0]) * (s.x() - first[0][0]) + (s.z() - first[0][1]) * (s.z() - first[0][1]));
        // The wet centre leaves no rejection because the attempt as a whole still found a spot.
        assertTrue(r.rejections().isEmpty());
    }

    @Test
    void stopsAtTheFirstSpotUnlessKeepSearching() {
        // Without keep-searching, the finder stops at the first spot even though five attempts
        // were allowed. With it, all five attempts run and every flat spot is kept.
        FindReport first = find(new LocationFinder.Options(5, false, false), LOAD_FLAT, LocationFinder.ProtectionCheck.NONE);
        assertEquals(1, first.attempts());
        assertEquals(1, first.spots().size());
        FindReport all = find(new LocationFinder.Options(5, true, false), LOAD_FLAT, LocationFinder.ProtectionCheck.NONE);
        assertEquals(5, all.attempts());
        assertEquals(5, all.spots().size());
    }

    @Test
    void cancelledSearchStops() {
        AtomicInteger loads = new AtomicInteger();
        // The fourth Options argument is polled to decide whether to stop. It turns true once two
        // loads have happened, so only two of the ten attempts run.
        LocationFinder.Options options = new LocationFinder.Options(10, true, false, () -> loads.get() >= 2);
        FindReport r = find(options, (a, b, c, d) -> {
            loads.incrementAndGet();
            return CompletableFuture.completedFuture(FLAT);
        }, LocationFinder.ProtectionCheck.NONE);
        assertEquals(2, r.attempts());
        assertEquals(2, loads.get());
    }
}
