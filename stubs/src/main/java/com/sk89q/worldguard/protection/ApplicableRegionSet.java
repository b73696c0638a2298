// Stand-in for WorldGuard's API: the regions that apply at a point.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Set;

public final class ApplicableRegionSet {
    private final Set<ProtectedRegion> regions;

    public ApplicableRegionSet(Set<ProtectedRegion> regions) { this.regions = Set.copyOf(regions); }

    public Set<ProtectedRegion> getRegions() { return regions; }
}
