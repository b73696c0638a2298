/*
 * Connects the search to a Bukkit server. `locate` hands back a fixed point when the mode allows
 * one and `diag` is off; otherwise it runs `search` on the global scheduler. `search` builds the
 * area, rules and options from the spec and the live world (spawn, border, height, ceiling). It
 * passes `LocationFinder` a loader that snapshots chunks on the scheduler and, when enabled, a
 * protection check that runs the guards for the first point's location. Results come back as
 * `Located`, carrying the report and whether a fixed point was used.
 */
package com.gartatro.worldrumblelite.location;

import com.gartatro.worldrumblelite.platform.Scheduling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;

/**
 * The platform seam: resolves a {@link LocationSpec} to a spot on a live world, loading chunk
 * snapshots for the terrain search.
 */
public final class LocationService {

    /**
     * Safety bound on the wait for a chunk load, in seconds. A chunk that does not arrive in time
     * is treated as unloaded.
     */
    private static final long CHUNK_TIMEOUT_SECONDS = 20;

    private final Scheduling scheduling;
    /**
     * Read through `get()` on every protection check, so each check uses whatever guards the
     * supplier gives at that moment.
     */
    private final Supplier<RegionGuards> guards;

    /**
     * `fixed` is true only for fixed-point answers; a fixed point that was found comes with a null
     * report.
     */
    public record Located(Optional<Location> location, FindReport report, boolean fixed) {}

    public LocationService(Scheduling scheduling, Supplier<RegionGuards> guards) {
        this.scheduling = scheduling;
        this.guards = guards;
    }

    /** Resolves a spot honouring the spec mode, or searches when there is none to give. */
    public CompletableFuture<Located> locate(LocationSpec spec, int zoneRadius, boolean diag,
                                             BooleanSupplier cancelled) {
        // `diag` always forces a search. FIXED_FIRST falls through to a search when no fixed
        // point's world is loaded, while FIXED returns empty with a NO_AREA report.
        if (!diag && spec.mode() != LocationSpec.Mode.RANDOM) {
            Optional<Location> fixed = pickFixed(spec);
            if (fixed.isPresent() || spec.mode() == LocationSpec.Mode.FIXED) {
                FindReport report = null;
                if (fixed.isEmpty()) {
                    report = new FindReport();
                    report.attempt();
                    report.reject(0, 0, Rejection.NO_AREA);
                }
                return CompletableFuture.completedFuture(new Located(fixed, report, true));
            }
        }
        CompletableFuture<Located> out = new CompletableFuture<>();
        // The search starts on the global scheduler; `out` carries its result, and an exception
        // thrown while starting it completes `out` exceptionally instead of escaping into the
        // scheduler.
        scheduling.onGlobal(() -> {
            try {
                search(spec, zoneRadius, diag, cancelled).whenComplete((located, err) -> {
                    if (err != null) {
                        out.completeExceptionally(err);
                    } else {
                        out.complete(located);
                    }
                });
            } catch (RuntimeException ex) {
                out.completeExceptionally(ex);
            }
        });
        return out;
    }

    /** A uniformly-random fixed point whose world is currently loaded. */
    public Optional<Location> pickFixed(LocationSpec spec) {
        // Points in worlds that are not loaded are skipped, and the random pick is uniform over
        // the rest.
        List<Location> loaded = new ArrayList<>();
        for (LocationSpec.FixedPoint p : spec.fixed()) {
            World w = Bukkit.getWorld(p.world());
            if (w != null) {
                loaded.add(new Location(w, p.x(), p.y(), p.z()));
            }
        }
        return loaded.isEmpty()
                ? Optional.empty()
                : Optional.of(loaded.get(ThreadLocalRandom.current().nextInt(loaded.size())));
    }

    private CompletableFuture<Located> search(LocationSpec spec, int zoneRadius, boolean diag,
                                              BooleanSupplier cancelled) {
        World world = Bukkit.getWorld(spec.world());
        // A missing world ends as one attempt rejected with NO_WORLD, at 0, 0.
        if (world == null) {
            FindReport report = new FindReport();
            report.attempt();
            report.reject(0, 0, Rejection.NO_WORLD);
            return CompletableFuture.completedFuture(new Located(Optional.empty(), report, false));
        }
        Location spawn = world.getSpawnLocation();
        WorldBorder border = world.getWorldBorder();
        // The spec's centre applies only when both coordinates are set; spawn is still passed
        // separately to `SearchArea` in either case.
        int cx = spec.centredOnSpawn() ? spawn.getBlockX() : spec.centerX();
        int cz = spec.centredOnSpawn() ? spawn.getBlockZ() : spec.centerZ();
        // Takes the border's centre and half its side length from the live world border.
        SearchArea area = new SearchArea(cx, cz, spec.minRadius(), spec.maxRadius(),
                spawn.getBlockX(), spawn.getBlockZ(), spec.minSpawnDistance(),
                border.getCenter().getX(), border.getCenter().getZ(), border.getSize() / 2, spec.borderMargin(),
                zoneRadius);
        SpotRules rules = new SpotRules(zoneRadius, spec.maxStep(), spec.allowTrees(),
                world.getMinHeight() + 5, 8);
        // Options keep the world's ceiling flag and the caller's cancel flag; `keepSearching` is
        // on only for diagnostic runs.
        LocationFinder.Options options = new LocationFinder.Options(
                // Diagnostic runs try at least 48 candidates and keep searching after a hit.
                diag ? Math.max(spec.attempts(), 48) : spec.attempts(),
                diag, world.hasCeiling(), cancelled);
        // When cancelled, every spot is reported protected at once, so no guard check is
        // scheduled. Otherwise the points gain a ring at zoneRadius + claim buffer.
        LocationFinder.ProtectionCheck protection = spec.respectProtection()
                ? (y, points) -> cancelled.getAsBoolean()
                        ? CompletableFuture.completedFuture(true)
                        : protectionCheck(world, y, withBuffer(
                                points, zoneRadius + spec.claimBuffer()))
                : LocationFinder.ProtectionCheck.NONE;
        return LocationFinder.find(area, rules, options,
                        (minX, minZ, maxX, maxZ) -> load(world, minX, minZ, maxX, maxZ, spec.generateChunks()),
                        protection, ThreadLocalRandom.current())
                .thenApply(report -> new Located(
                        report.spot().map(s -> new Location(world, s.x() + 0.5, s.y(), s.z() + 0.5)),
                        report, false));
    }

    /** Adds a ring of twelve points at the given radius around the first point. */
    private static List<int[]> withBuffer(List<int[]> points, int radius) {
        List<int[]> out = new ArrayList<>(points);
        int[] c = points.get(0);
        // One point every 30 degrees; e.g. radius 10 around (0, 0), i=1 gives round(8.66)=9 and
        // round(5)=5, so (9, 5).
        for (int i = 0; i < 12; i++) {
            double a = 2 * Math.PI * i / 12;
            out.add(new int[] {c[0] + (int) Math.round(Math.cos(a) * radius),
                    c[1] + (int) Math.round(Math.sin(a) * radius)});
        }
        return out;
    }

    /** Runs the guard check on the scheduler for the location of the first point. */
    private CompletableFuture<Boolean> protectionCheck(World world, int y, List<int[]> points) {
        CompletableFuture<Boolean> out = new CompletableFuture<>();
        int[] c = points.get(0);
        // Runs at the first point at the feet height, completing `out` with the guards' answer or
        // their exception.
        scheduling.atLocation(new Location(world, c[0], y, c[1]), () -> {
            try {
                out.complete(guards.get().anyProtected(world, y, points));
            } catch (RuntimeException ex) {
                out.completeExceptionally(ex);
            }
        });
        return out;
    }

    /** Snapshots every chunk in the rectangle; missing chunks read as {@link Column#UNKNOWN}. */
    private CompletableFuture<TerrainView> load(World world, int minX, int minZ, int maxX, int maxZ, boolean generate) {
        Map<Long, CompletableFuture<ChunkSnapshot>> pending = new HashMap<>();
        // Shifting by 4 turns block bounds into chunk indices, both ends included; the rectangle
        // [80, -16, 111, 15] becomes chunks x 5..6, z -1..0, four snapshots.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                pending.put(key(chunkX, chunkZ), snapshot(world, chunkX, chunkZ, generate));
            }
        }
        int minY = world.getMinHeight();
        // `allOf` cannot fail here, since every snapshot future completes normally, with null on
        // error or timeout; chunks that came back null are left out of the map and read as
        // UNKNOWN.
        return CompletableFuture.allOf(pending.values().toArray(CompletableFuture[]::new))
                .thenApply(v -> {
                    Map<Long, ChunkSnapshot> chunks = new HashMap<>();
                    pending.forEach((k, f) -> {
                        ChunkSnapshot snap = f.getNow(null);
                        if (snap != null) {
                            chunks.put(k, snap);
                        }
                    });
                    // Each call scans the column afresh; the finder's cache is what stops repeated
                    // scans.
                    return (x, z) -> column(chunks.get(key(x >> 4, z >> 4)), x, z, minY);
                });
    }

    /**
     * One chunk snapshot, taken on the scheduler for the chunk's location. Completes with null
     * on failure or timeout.
     */
    private CompletableFuture<ChunkSnapshot> snapshot(World world, int chunkX, int chunkZ, boolean generate) {
        CompletableFuture<ChunkSnapshot> out = new CompletableFuture<>();
        // With `generate` off, chunks that were never generated may come back missing and then
        // read as UNKNOWN.
        CompletableFuture<Chunk> loaded = world.getChunkAtAsync(chunkX, chunkZ, generate);
        loaded.whenComplete((chunk, err) -> {
            if (err != null || chunk == null) {
                out.complete(null);
                return;
            }
            // Takes the snapshot on the scheduler for the chunk's middle block, once the chunk has
            // loaded.
            scheduling.atLocation(new Location(world, (chunkX << 4) + 8, 64, (chunkZ << 4) + 8), () -> {
                try {
                    // Requests height data, which `column` reads through `getHighestBlockYAt`, and
                    // no biome data.
                    out.complete(chunk.getChunkSnapshot(true, false, false));
                } catch (RuntimeException ex) {
                    out.complete(null);
                }
            });
        });
        // If nothing arrives within the timeout, completes with null; a later snapshot is then
        // ignored.
        return out.completeOnTimeout(null, CHUNK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private static Column column(ChunkSnapshot snap, int x, int z, int minY) {
        if (snap == null) {
            return Column.UNKNOWN;
        }
        // Masking gives the in-chunk index for negative coordinates too; x = -1 is index 15 of
        // chunk -1.
        int lx = x & 0xF;
        int lz = z & 0xF;
        // The scan starts at the snapshot's highest block in this column and goes down to the
        // world's minimum height.
        int top = snap.getHighestBlockYAt(lx, lz);
        return BlockClass.scan(top, minY, y -> {
            Material m = snap.getBlockType(lx, y, lz);
            return BlockClass.of(m.name(), m.isSolid());
        });
    }

    private static long key(int chunkX, int chunkZ) {
        // Same packing as the finder's column cache: chunkX high, masked chunkZ low.
        return (long) chunkX << 32 ^ (chunkZ & 0xffff_ffffL);
    }
}
