// Stand-in for the server's API (Bukkit/Paper): a loaded chunk.
package org.bukkit;

public interface Chunk {
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);
}
