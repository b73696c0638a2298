// Stand-in for WorldGuard's API: the platform.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/**
 * A concrete class holding one region container here, whereas in WorldGuard the platform is an
 * interface.
 */
public final class WorldGuardPlatform {
    private final RegionContainer container = new RegionContainer();

    public RegionContainer getRegionContainer() { return container; }
}
