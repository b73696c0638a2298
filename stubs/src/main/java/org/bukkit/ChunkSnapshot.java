// Stand-in for the server's API (Bukkit/Paper): a read-only copy of a chunk's blocks.
package org.bukkit;

public interface ChunkSnapshot {
    int getHighestBlockYAt(int x, int z);
    Material getBlockType(int x, int y, int z);
}
