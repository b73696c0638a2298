/*
 * Runs a randomised landing search as one asynchronous chain over a shared `FindReport`. `find`
 * starts `step`, which draws candidates from the `SearchArea` until one needs terrain.
 * `tryCandidate` then loads a chunk-aligned window, evaluates the candidate and nearby centres
 * with `SpotEvaluator` over a memoised column lookup, runs the protection check and records a spot
 * or a rejection. `step` resumes only after that completes, so candidates are tried one at a time.
 * The chain ends on cancellation, when attempts run out, or at the first spot unless
 * `keepSearching` is set.
 */
package com.gartatro.worldrumblelite.location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.random.RandomGenerator;

/** Draws candidates, loads the terrain around each and hands {@link SpotEvaluator} a cached column lookup. */
public final class LocationFinder {

    /** Block spacing between tried centres. */
    static final int CENTRE_STEP = 2;

    /** A "good enough" search stops at the first qualifying spot; keepSearching runs all attempts. */
    public record Options(int attempts, boolean keepSearching, boolean ceilingWorld, BooleanSupplier cancelled) {

        /**
         * Convenience form whose search is never cancelled.
         */
        public Options(int attempts, boolean keepSearching, boolean ceilingWorld) {
            this(attempts, keepSearching, ceilingWorld, () -> false);
        }
    }

    /**
     * Loads terrain for a block-coordinate rectangle. Platform-agnostic by design: the finder
     * never learns what a chunk or a region is.
     */
    @FunctionalInterface
    public interface TerrainLoader {
        CompletableFuture<TerrainView> load(int minX, int minZ, int maxX, int maxZ);
    }

    /** Whether any of the given columns sits in protected ground, checked at {@code playerY}. */
    @FunctionalInterface
    public interface ProtectionCheck {

        /**
         * Completes at once with false, so every spot counts as unprotected.
         */
        ProtectionCheck NONE = (y, points) -> CompletableFuture.completedFuture(false);

        CompletableFuture<Boolean> isProtected(int playerY, List<int[]> points);
    }

    private LocationFinder() {}

    public static CompletableFuture<FindReport> find(SearchArea area, SpotRules rules, Options options,
                                                     TerrainLoader loader, ProtectionCheck protection,
                                                     RandomGenerator random) {
        FindReport report = new FindReport();
        // Counts as one attempt rejected with CEILING at the area centre; no terrain is loaded.
        if (options.ceilingWorld()) {
            // Worlds with a ceiling are not searched.
            report.attempt();
            report.reject(area.centerX(), area.centerZ(), Rejection.CEILING);
            return CompletableFuture.completedFuture(report);
        }
        // Every step writes into the same report, which is handed back only once the whole chain
        // has finished.
        return step(0, area, rules, options, loader, protection, random, report)
                .thenApply(v -> report);
    }

    private static CompletableFuture<Void> step(int done, SearchArea area, SpotRules rules, Options options,
                                                TerrainLoader loader, ProtectionCheck protection,
                                                RandomGenerator random, FindReport report) {
        // Draws the area rejects outright are counted inside this loop with no future, so only a
        // draw that needs terrain leaves the loop; the loop condition is re-checked after each
        // tried candidate because `step` resumes from `next`.
        int i = done;
        while (!options.cancelled().getAsBoolean()
                && i < options.attempts()
                && (options.keepSearching() || report.spot().isEmpty())) {
            i++;
            report.attempt();
            SearchArea.Draw draw = area.draw(random);
            if (draw.rejection() != null) {
                report.reject(draw.x(), draw.z(), draw.rejection());
                continue;
            }
            int next = i;
            // The rest of the search is chained after this candidate, so one candidate's terrain
            // and protection work never overlaps another's.
            return tryCandidate(draw.x(), draw.z(), area, rules, loader, protection, report)
                    .thenCompose(v -> step(next, area, rules, options, loader, protection, random, report));
        }
        // Reached when cancelled, out of attempts, or a spot exists and `keepSearching` is off.
        return CompletableFuture.completedFuture(null);
    }

    /** Loads the chunks around a candidate and tries it and nearby centres, then checks protection. */
    static CompletableFuture<Void> tryCandidate(int x, int z, SearchArea area, SpotRules rules,
                                                TerrainLoader loader, ProtectionCheck protection,
                                                FindReport report) {
        int r = rules.zoneRadius();
        int[] window = window(x, z, r);
        CompletableFuture<TerrainView> terrain;
        // A loader that throws instead of returning a failed future is handled the same way,
        // ending as UNLOADED rather than breaking the chain.
        try {
            terrain = loader.load(window[0], window[1], window[2], window[3]);
        } catch (RuntimeException ex) {
            terrain = CompletableFuture.failedFuture(ex);
        }
        // Any load error becomes a null view, so a failed or null load is one case: an UNLOADED
        // rejection for the candidate.
        return terrain.handle((view, err) -> err == null ? view : null)
                .thenCompose(view -> {
                    if (view == null) {
                        report.reject(x, z, Rejection.UNLOADED);
                        return CompletableFuture.completedFuture(null);
                    }
                    TerrainView cached = cached(view);
                    // Try the candidate centre first, then any other centre inside this window
                    // that lies in the search area and qualifies.
                    SpotEvaluator.Verdict first = SpotEvaluator.evaluate(cached, x, z, rules);
                    SpotEvaluator.Verdict verdict = first;
                    int sx = x;
                    int sz = z;
                    // Neighbouring centres are tried only when the drawn one fails, nearest first;
                    // centres outside the ring or refused by `area.check` are skipped, and the
                    // first that qualifies wins.
                    if (!first.ok()) {
                        for (int[] c : centres(x, z, window, r)) {
                            if (!area.inRing(c[0], c[1]) || area.check(c[0], c[1]) != null) {
                                continue;
                            }
                            SpotEvaluator.Verdict v = SpotEvaluator.evaluate(cached, c[0], c[1], rules);
                            if (v.ok()) {
                                verdict = v;
                                sx = c[0];
                                sz = c[1];
                                break;
                            }
                        }
                    }
                    if (!verdict.ok()) {
                        // A failure is recorded at the drawn coordinates with the drawn centre's
                        // own reason, not the reasons of the neighbours tried.
                        report.reject(x, z, first.rejection());
                        return CompletableFuture.completedFuture(null);
                    }
                    int fx = sx;
                    int fz = sz;
                    int feetY = verdict.feetY();
                    List<int[]> points = new ArrayList<>();
                    // The chosen centre goes first, because the protection check places its work,
                    // and `withBuffer` its ring, around the first point.
                    points.add(new int[] {fx, fz});
                    points.addAll(SpotEvaluator.samplePoints(fx, fz, rules));
                    CompletableFuture<Boolean> check;
                    try {
                        check = protection.isProtected(feetY, points);
                    } catch (RuntimeException ex) {
                        check = CompletableFuture.failedFuture(ex);
                    }
                    // An error from the check counts as protected, so a failed check never yields
                    // a spot; a null result counts as unprotected.
                    return check.handle((isProtected, err) -> err != null || Boolean.TRUE.equals(isProtected))
                            .thenAccept(isProtected -> {
                                if (isProtected) {
                                    report.reject(x, z, Rejection.PROTECTED);
                                } else {
                                    report.found(new Spot(fx, feetY, fz));
                                }
                            });
                });
    }

    /** Block-coordinate bounds of the chunks covered by a candidate's zone. */
    static int[] window(int x, int z, int r) {
        // Widens the zone to whole 16-block chunks; e.g. x=100, z=-5, r=8 gives [80, -16, 111,
        // 15], chunks 5..6 by -1..0.
        return new int[] {
                Math.floorDiv(x - r, 16) * 16, Math.floorDiv(z - r, 16) * 16,
                Math.floorDiv(x + r, 16) * 16 + 15, Math.floorDiv(z + r, 16) * 16 + 15
        };
    }

    /** Coarse centres inside the window, nearest the candidate first; the candidate is not repeated. */
    static List<int[]> centres(int x, int z, int[] window, int r) {
        List<int[]> out = new ArrayList<>();
        // Starts at the first coordinate at or after window min + r that keeps x's parity, so the
        // 2-block grid passes through the candidate; e.g. x=100, window[0]=80, r=8 gives
        // startX=88, x=101 gives 89.
        int startX = x - Math.floorDiv(x - window[0] - r, CENTRE_STEP) * CENTRE_STEP;
        int startZ = z - Math.floorDiv(z - window[1] - r, CENTRE_STEP) * CENTRE_STEP;
        // Stops at window max - r so every centre's whole zone lies inside the loaded window; with
        // the example above cx runs 88 to 102.
        for (int cx = startX; cx <= window[2] - r; cx += CENTRE_STEP) {
            for (int cz = startZ; cz <= window[3] - r; cz += CENTRE_STEP) {
                if (cx != x || cz != z) {
                    out.add(new int[] {cx, cz});
                }
            }
        }
        // Sorts by squared distance; the sort is stable, so equal distances keep grid order.
        out.sort(Comparator.comparingInt(c -> (c[0] - x) * (c[0] - x) + (c[1] - z) * (c[1] - z)));
        return out;
    }

    /** Memoises columns, since evaluations of nearby centres re-read the same columns. */
    private static TerrainView cached(TerrainView view) {
        // One cache per loaded window, dropped with it; the key puts cx in the high 32 bits and
        // the masked cz in the low 32, so a negative cz cannot spill into cx.
        Map<Long, Column> seen = new HashMap<>();
        return (cx, cz) -> seen.computeIfAbsent(
                (long) cx << 32 ^ (cz & 0xffff_ffffL), k -> view.column(cx, cz));
    }
}
