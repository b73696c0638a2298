/*
 * Declares every scheduling operation the plugin uses, with location, entity and player variants
 * beside the global ones. create picks FoliaScheduling or PaperScheduling from Platform.isFolia,
 * and callers then depend only on this interface. Repeating and delayed methods return a
 * TaskHandle for cancelling; fire-and-forget methods return nothing. Methods named on... or at...
 * may run the task inline, while the ...Later and ...Timer methods always defer it.
 */
package com.gartatro.worldrumblelite.platform;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The server's scheduling surface seen through one type, so a feature never branches on the platform each time it
 *  needs a tick; {@link Platform#isFolia()} is read once to pick the implementation. */
public interface Scheduling {

    /** The right implementation for the running server. */
    static Scheduling create(Plugin plugin) {
        // Both implementations keep only the plugin, so each call returns a fresh instance with no
        // shared state.
        return Platform.isFolia() ? new FoliaScheduling(plugin) : new PaperScheduling(plugin);
    }

    /**
     * True only for the FoliaScheduling implementation, so callers can check the platform through
     * the instance they already hold.
     */
    boolean folia();

    /** A repeating global task. The first run and the period are ticks; both are >= 1 on Folia. */
    TaskHandle globalTimer(Runnable task, long delayTicks, long periodTicks);

    /** Runs a task once on the global thread. */
    void global(Runnable task);

    /** Runs a task once on the global thread after the given delay. */
    TaskHandle globalLater(Runnable task, long delayTicks);

    /** Runs a task off the server thread. */
    void async(Runnable task);

    /** Runs a task on the global thread, inline when the caller is already on it. */
    void onGlobal(Runnable task);

    /** Runs a task on the thread that owns {@code location}. */
    void atLocation(Location location, Runnable task);

    /** As {@link #atLocation}, after the given delay. */
    TaskHandle atLocationLater(Location location, Runnable task, long delayTicks);

    /** A repeating task run on the thread that owns {@code location}. */
    TaskHandle locationTimer(Location location, Runnable task, long delayTicks, long periodTicks);

    /** Whether the calling thread owns that chunk's region; on a single-thread server, whether it is the main thread. */
    boolean ownsChunk(World world, int chunkX, int chunkZ);

    /** A repeating task run on the thread that owns {@code entity}. */
    TaskHandle entityTimer(Entity entity, Runnable task, long delayTicks, long periodTicks);

    /** Runs a task on the thread that owns {@code entity}, after the given delay. */
    void entityLater(Entity entity, Runnable task, long delayTicks);

    /** Runs a task on the thread that owns {@code entity}, inline when the caller is already on it. */
    void onEntity(Entity entity, Runnable task);

    /** Runs an action for each player on the thread that owns that player. */
    void forEachPlayer(Consumer<Player> action);

    /** Teleports a player asynchronously. */
    void teleport(Player player, Location to);
}
