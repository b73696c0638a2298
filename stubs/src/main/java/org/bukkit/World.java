// Stand-in for the server's API (Bukkit/Paper): a world.
package org.bukkit;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

/**
 * Declares only a few of the real World's methods, so plug-in code that calls any other World
 * method will not compile against this stub.
 */
public interface World {
    String getName();
    Location getSpawnLocation();
    WorldBorder getWorldBorder();
    int getMinHeight();
    boolean hasCeiling();
    boolean isChunkLoaded(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
    int getHighestBlockYAt(int x, int z);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);
    <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup);
    Entity spawnEntity(Location at, EntityType type);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force);
    void playSound(Location at, Sound sound, float volume, float pitch);
}
