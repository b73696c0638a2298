// Stand-in for the server's API (Bukkit/Paper): a world's border.
package org.bukkit;

public interface WorldBorder {
    Location getCenter();
    double getSize();
}
