// Stand-in for WorldGuard's API: finds the regions at a point (the global region always applies).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class RegionQuery {
    private static final ProtectedRegion GLOBAL = new ProtectedRegion("__global__", null, 0, 0, 0, 0);
    private final List<ProtectedRegion> regions;

    RegionQuery(List<ProtectedRegion> regions) { this.regions = regions; }

    public ApplicableRegionSet getApplicableRegions(Location at) {
        Set<ProtectedRegion> out = new LinkedHashSet<>();
        // Height never matters here, unlike WorldGuard, whose cuboid regions also bound y.
        for (ProtectedRegion r : regions) if (r.contains(at)) out.add(r);
        out.add(GLOBAL);
        return new ApplicableRegionSet(out);
    }
}
