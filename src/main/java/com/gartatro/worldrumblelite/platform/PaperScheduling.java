/*
 * Implements Scheduling for a single-threaded server by sending every task to the Bukkit
 * scheduler's main thread. Location, chunk and entity arguments are ignored: each such call
 * forwards to its global counterpart, so atLocation behaves as onGlobal and entityTimer as
 * globalTimer. The inline checks use isPrimaryThread where the threaded version checks region
 * ownership.
 */
package com.gartatro.worldrumblelite.platform;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A single-threaded server: every scheduler entry point maps to the one Bukkit scheduler. */
final class PaperScheduling implements Scheduling {

    private final Plugin plugin;

    PaperScheduling(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean folia() {
        return false;
    }

    @Override
    public TaskHandle globalTimer(Runnable task, long delayTicks, long periodTicks) {
        BukkitTask t = plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return t::cancel;
    }

    @Override
    public void global(Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    @Override
    public TaskHandle globalLater(Runnable task, long delayTicks) {
        // The delay is clamped to one tick, so a delay of 0 or below becomes 1.
        BukkitTask t = plugin.getServer().getScheduler().runTaskLater(plugin, task, Platform.atLeastOneTick(delayTicks));
        return t::cancel;
    }

    @Override
    public void async(Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void onGlobal(Runnable task) {
        // The main thread runs the task inline; any other thread hands it to the next tick through
        // global.
        if (plugin.getServer().isPrimaryThread()) {
            task.run();
        } else {
            global(task);
        }
    }

    @Override
    public void atLocation(Location location, Runnable task) {
        onGlobal(task);
    }

    @Override
    public TaskHandle atLocationLater(Location location, Runnable task, long delayTicks) {
        return globalLater(task, delayTicks);
    }

    @Override
    public TaskHandle locationTimer(Location location, Runnable task, long delayTicks, long periodTicks) {
        return globalTimer(task, delayTicks, periodTicks);
    }

    @Override
    public boolean ownsChunk(World world, int chunkX, int chunkZ) {
        // One main thread owns every chunk, so the answer depends only on whether the caller is
        // that thread; the world and coordinates play no part.
        return plugin.getServer().isPrimaryThread();
    }

    @Override
    public TaskHandle entityTimer(Entity entity, Runnable task, long delayTicks, long periodTicks) {
        return globalTimer(task, delayTicks, periodTicks);
    }

    @Override
    public void entityLater(Entity entity, Runnable task, long delayTicks) {
        // The handle from globalLater is dropped, to match the void signature this method shares
        // with the threaded version.
        globalLater(task, delayTicks);
    }

    @Override
    public void onEntity(Entity entity, Runnable task) {
        onGlobal(task);
    }

    @Override
    public void forEachPlayer(Consumer<Player> action) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // The action runs synchronously on the calling thread in iteration order, rather than
            // as one task per player.
            action.accept(player);
        }
    }

    @Override
    public void teleport(Player player, Location to) {
        player.teleportAsync(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }
}
