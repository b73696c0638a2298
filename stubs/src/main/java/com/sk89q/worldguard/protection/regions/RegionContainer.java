// Stand-in for WorldGuard's API: every region, over all worlds.
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RegionContainer {
    private final List<ProtectedRegion> regions = new CopyOnWriteArrayList<>();

    public RegionQuery createQuery() { return new RegionQuery(regions); }

    public void add(ProtectedRegion region) { regions.add(region); }
}
