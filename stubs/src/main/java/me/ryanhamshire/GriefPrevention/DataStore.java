// Stand-in for GriefPrevention's API: the claims.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Location;

public final class DataStore {
    private final List<Claim> claims = new CopyOnWriteArrayList<>();

    public Claim getClaimAt(Location at, boolean ignoreHeight, Claim cachedClaim) {
        // Ignores ignoreHeight and cachedClaim, which GriefPrevention's getClaimAt uses.
        for (Claim c : claims) if (c.contains(at)) return c;
        return null;
    }

    public void add(Claim claim) { claims.add(claim); }

    public int size() { return claims.size(); }
}
