/*
 * Asks optional protection plugins whether any of a set of block positions lies in a protected
 * area. detect looks up each plugin by name and builds a reflective Guard for each enabled one.
 * Each guard resolves its classes and methods once, so a later query is only one or two reflective
 * invokes; none builds an empty instance. anyProtected runs every point past every guard. The
 * guard list is shared mutable state, because a guard whose query throws is removed for good, so
 * after construction it is read and changed only inside synchronized methods.
 */
package com.gartatro.worldrumblelite.location;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Optional guards against starting an event inside another plugin's protected area: WorldGuard
 * regions and GriefPrevention claims.
 *
 * <p>Both plugins are optional and detected by name: their classes are only touched once a plugin
 * of that name is actually enabled, so this compiles and runs with neither installed. When present,
 * they are driven reflectively rather than linking against either jar.
 *
 * <p>This is a position check: only the given points are asked about, so a protected area lying
 * between them is missed.
 */
public final class RegionGuards {

    /** One detected provider, already down to a single query call. */
    interface Guard {
        /**
         * Fixed label used both in names() and in the warning written when this guard's query
         * fails.
         */
        String name();
        /** {@code true} if the location sits inside a protected area. */
        boolean isProtected(Location at) throws ReflectiveOperationException;
    }

    /**
     * Filled only by detect, WorldGuard first and GriefPrevention second, and shrunk only by
     * anyProtected when a query throws.
     */
    private final List<Guard> guards = new ArrayList<>();
    /**
     * Receives the warnings for providers that cannot be reached or whose queries fail.
     */
    private final Logger logger;

    private RegionGuards(Logger logger) {
        this.logger = logger;
    }

    /**
     * Detects what is installed. A provider that is present but whose API cannot be reached is
     * skipped with a warning.
     *
     * @param allowedRegions WorldGuard region IDs that do not count as protected
     */
    public static RegionGuards detect(PluginManager plugins, Collection<String> allowedRegions, Logger logger) {
        // Built and filled locally before it is returned, so detect itself needs no lock.
        RegionGuards out = new RegionGuards(logger);

        // A plugin that is installed but disabled is treated the same as an absent one.
        Plugin wg = plugins.getPlugin("WorldGuard");
        if (wg != null && wg.isEnabled()) {
            try {
                // Resolved through the plugin's own class loader, since its classes are not linked here.
                out.guards.add(new WorldGuardGuard(wg.getClass().getClassLoader(), Set.copyOf(allowedRegions)));
            } catch (ReflectiveOperationException | LinkageError ex) {
                // LinkageError is caught too, so a class that exists but fails to load or link
                // only costs this guard; the instance is still returned without it.
                logger.warning("WorldGuard found but its API could not be reached (" + ex
                    + "); events may start inside regions.");
            }
        }

        Plugin gp = plugins.getPlugin("GriefPrevention");
        if (gp != null && gp.isEnabled()) {
            try {
                // Independent of the WorldGuard attempt, so one provider failing leaves the other
                // in place.
                out.guards.add(new GriefPreventionGuard(gp.getClass().getClassLoader()));
            } catch (ReflectiveOperationException | LinkageError ex) {
                logger.warning("GriefPrevention found but its API could not be reached (" + ex
                    + "); events may start inside claims.");
            }
        }
        // May hold zero, one or two guards; with zero, anyProtected always answers false.
        return out;
    }

    /** A guard with nothing behind it. */
    public static RegionGuards none(Logger logger) {
        return new RegionGuards(logger);
    }

    /** Names of the detected providers. */
    public synchronized List<String> names() {
        // Reflects the current list, so a guard dropped after a failed query no longer appears.
        return guards.stream().map(Guard::name).toList();
    }

    /**
     * {@code true} if any of {@code points}, taken at height {@code y}, sits inside a protected
     * area. Stops at the first positive. A provider whose query throws is dropped with a warning
     * and the remaining providers are still asked.
     */
    public synchronized boolean anyProtected(World world, int y, List<int[]> points) {
        // Walks a copy because the catch below removes the failing guard from guards; removing
        // from the list being iterated would make the iterator throw
        // ConcurrentModificationException.
        for (Guard guard : List.copyOf(guards)) {
            try {
                for (int[] p : points) {
                    // Each point is {x, z}, and adding 0.5 asks about the middle of the block:
                    // point {10, -3} at y 64 becomes (10.5, 64, -2.5).
                    if (guard.isProtected(new Location(world, p[0] + 0.5, y, p[1] + 0.5))) {
                        return true;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                // Removed rather than left to retry, so the failure is logged only once.
                guards.remove(guard);
                // Points this guard already answered were all negative; the points after the
                // failing one are not asked of it, but later guards still see every point.
                logger.warning(guard.name() + " check failed (" + ex + "); ignoring " + guard.name()
                    + " until the next reload.");
            }
        }
        // Also the answer when there are no guards or points is empty.
        return false;
    }

    // --- WorldGuard --------------------------------------------------------------------------

    /**
     * The reflective form of:
     *
     * <pre>
     * WorldGuard.getInstance()
     *     .getPlatform().getRegionContainer()
     *     .createQuery()
     *     .getApplicableRegions(BukkitAdapter.adapt(location))
     * </pre>
     */
    private static final class WorldGuardGuard implements Guard {

        /**
         * Created once in the constructor and reused for every isProtected call.
         */
        private final Object query;
        /**
         * Static converter from a Bukkit Location, which is why it is invoked with a null
         * receiver.
         */
        private final Method adapt;
        private final Method applicable;
        private final Method regions;
        private final Method id;
        /** Region IDs that do not count as protected. */
        private final Set<String> allowed;

        /**
         * Any missing class or method throws here and detect catches it, so a partly built guard
         * is never added.
         */
        WorldGuardGuard(ClassLoader cl, Set<String> allowed) throws ReflectiveOperationException {
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard", true, cl);
            Object wg = wgClass.getMethod("getInstance").invoke(null);
            Object platform = wgClass.getMethod("getPlatform").invoke(wg);
            Class<?> platformClass = Class.forName("com.sk89q.worldguard.internal.platform.WorldGuardPlatform", true, cl);
            Object container = platformClass.getMethod("getRegionContainer").invoke(platform);
            Class<?> containerClass = Class.forName("com.sk89q.worldguard.protection.regions.RegionContainer", true, cl);
            this.query = containerClass.getMethod("createQuery").invoke(container);

            // getApplicableRegions is looked up by its parameter type, so that location class has
            // to be loaded first.
            Class<?> weLocation = Class.forName("com.sk89q.worldedit.util.Location", true, cl);
            this.adapt = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", true, cl)
                .getMethod("adapt", Location.class);
            this.applicable = Class.forName("com.sk89q.worldguard.protection.regions.RegionQuery", true, cl)
                .getMethod("getApplicableRegions", weLocation);
            this.regions = Class.forName("com.sk89q.worldguard.protection.ApplicableRegionSet", true, cl)
                .getMethod("getRegions");
            this.id = Class.forName("com.sk89q.worldguard.protection.regions.ProtectedRegion", true, cl)
                .getMethod("getId");
            this.allowed = allowed;
        }

        @Override
        public String name() {
            return "WorldGuard";
        }

        @Override
        public boolean isProtected(Location at) throws ReflectiveOperationException {
            // Converts the Bukkit location, then asks the shared query for every region covering
            // it.
            Object set = applicable.invoke(query, adapt.invoke(null, at));
            for (Object region : (Collection<?>) regions.invoke(set)) {
                // The global region and allowed regions do not count.
                String regionId = String.valueOf(id.invoke(region));
                // The global region is matched ignoring case, but allowed IDs are matched exactly,
                // so an allowed entry only applies when its case matches the region ID.
                if (regionId.equalsIgnoreCase("__global__") || allowed.contains(regionId)) {
                    continue;
                }
                // One region that is neither global nor allowed is enough; the rest of the set is
                // not looked at.
                return true;
            }
            // Reached when the set is empty or holds only ignored regions.
            return false;
        }
    }

    // --- GriefPrevention ---------------------------------------------------------------------

    /**
     * Reached through {@code GriefPrevention.instance.dataStore} and a {@code DataStore.getClaimAt}
     * overload taking a {@link Location} first; any claim found there counts as protected.
     */
    private static final class GriefPreventionGuard implements Guard {

        private final Object dataStore;
        private final Method claimAt;

        GriefPreventionGuard(ClassLoader cl) throws ReflectiveOperationException {
            Class<?> gpClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention", true, cl);
            // instance is a static field, hence the null receiver; dataStore is then read from
            // that instance.
            Object gp = gpClass.getField("instance").get(null);
            this.dataStore = gpClass.getField("dataStore").get(gp);

            Class<?> dsClass = Class.forName("me.ryanhamshire.GriefPrevention.DataStore", true, cl);
            // Picks the getClaimAt overload with the fewest parameters (at least two) that takes a
            // Location first.
            Method best = null;
            for (Method m : dsClass.getMethods()) {
                if (!m.getName().equals("getClaimAt") || m.getParameterCount() < 2
                    || m.getParameterTypes()[0] != Location.class) {
                    continue;
                }
                // Only a strictly smaller count replaces best, so among equally short overloads
                // the first one getMethods returns wins, and that order is not specified.
                if (best == null || m.getParameterCount() < best.getParameterCount()) {
                    best = m;
                }
            }
            if (best == null) {
                // Thrown as a ReflectiveOperationException, so detect skips this provider with its
                // usual warning.
                throw new NoSuchMethodException("DataStore.getClaimAt(Location, ...)");
            }
            this.claimAt = best;
        }

        @Override
        public String name() {
            return "GriefPrevention";
        }

        @Override
        public boolean isProtected(Location at) throws ReflectiveOperationException {
            // The location goes first; boolean parameters get true, everything else null.
            Class<?>[] types = claimAt.getParameterTypes();
            Object[] args = new Object[types.length];
            args[0] = at;
            for (int i = 1; i < types.length; i++) {
                // For a hypothetical getClaimAt(Location, boolean, Claim) the call becomes (at,
                // true, null); a primitive parameter other than boolean would get null, which
                // invoke rejects with IllegalArgumentException, and anyProtected then drops this
                // guard.
                args[i] = types[i] == boolean.class ? Boolean.TRUE : null;
            }
            // Any non-null claim counts, whoever owns it.
            return claimAt.invoke(dataStore, args) != null;
        }
    }
}
