// Stand-in for WorldGuard's API: the entry point, plus the stand-in plug-in the server enables.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.Server;

public final class WorldGuard {
    private static volatile WorldGuard instance = new WorldGuard();
    private final WorldGuardPlatform platform = new WorldGuardPlatform();

    public static WorldGuard getInstance() { return instance; }

    public WorldGuardPlatform getPlatform() { return platform; }

    /** The stand-in plug-in named WorldGuard; creating it starts with no regions. */
    public static final class StandIn extends standin.StandInPlugin {
        public StandIn(Server server) {
            super("WorldGuard", server);
            instance = new WorldGuard();
        }

        public void addRegion(ProtectedRegion region) {
            instance.platform.getRegionContainer().add(region);
        }
    }
}
