/*
 * Maps each Scheduling call onto Folia's schedulers. Global work goes to the global region
 * scheduler, location work to the region scheduler, entity and player work to that object's own
 * scheduler, and off-thread work to the async scheduler. Every delay and period passes through
 * Platform.atLeastOneTick first. Each ScheduledTask is exposed only through its cancel method, as
 * a TaskHandle. The inline variants (onGlobal, atLocation, onEntity) run the task at once when the
 * calling thread already owns the target, and queue it otherwise.
 */
package com.gartatro.worldrumblelite.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/** Folia runs in independent regions, each owned by a separate tick thread. Work is routed to the region that
 *  owns the block, the entity, or the player instead of one global thread. */
final class FoliaScheduling implements Scheduling {

    private final Plugin plugin;

    FoliaScheduling(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean folia() {
        return true;
    }

    @Override
    public TaskHandle globalTimer(Runnable task, long delayTicks, long periodTicks) {
        ScheduledTask t = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, st -> task.run(), Platform.atLeastOneTick(delayTicks), Platform.atLeastOneTick(periodTicks));
        // The method reference is bound to this ScheduledTask, so cancelling the handle cancels
        // exactly this timer and nothing else.
        return t::cancel;
    }

    @Override
    public void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override
    public TaskHandle globalLater(Runnable task, long delayTicks) {
        ScheduledTask t = Bukkit.getGlobalRegionScheduler().runDelayed(
                plugin, st -> task.run(), Platform.atLeastOneTick(delayTicks));
        return t::cancel;
    }

    @Override
    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, st -> task.run());
    }

    @Override
    public void onGlobal(Runnable task) {
        // The task runs inline only on the global tick thread; from any other thread, including a
        // region thread, it is queued through global.
        if (Bukkit.isGlobalTickThread()) {
            task.run();
        } else {
            global(task);
        }
    }

    @Override
    public void atLocation(Location location, Runnable task) {
        // A thread that owns the location's region runs the task in the same tick; any other
        // thread queues it on that region.
        if (Bukkit.isOwnedByCurrentRegion(location)) {
            task.run();
        } else {
            Bukkit.getRegionScheduler().execute(plugin, location, task);
        }
    }

    @Override
    public TaskHandle atLocationLater(Location location, Runnable task, long delayTicks) {
        // Unlike atLocation there is no inline path: the task always waits at least one tick in
        // the owning region.
        ScheduledTask t = Bukkit.getRegionScheduler().runDelayed(
                plugin, location, st -> task.run(), Platform.atLeastOneTick(delayTicks));
        return t::cancel;
    }

    @Override
    public TaskHandle locationTimer(Location location, Runnable task, long delayTicks, long periodTicks) {
        ScheduledTask t = Bukkit.getRegionScheduler().runAtFixedRate(
                plugin, location, st -> task.run(),
                Platform.atLeastOneTick(delayTicks), Platform.atLeastOneTick(periodTicks));
        return t::cancel;
    }

    @Override
    public boolean ownsChunk(World world, int chunkX, int chunkZ) {
        // A pure ownership test for the calling thread; it schedules nothing.
        return Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ);
    }

    @Override
    public TaskHandle entityTimer(Entity entity, Runnable task, long delayTicks, long periodTicks) {
        ScheduledTask t = entity.getScheduler().runAtFixedRate(
                plugin, st -> task.run(), null, Platform.atLeastOneTick(delayTicks), Platform.atLeastOneTick(periodTicks));
        // The entity scheduler returns null when it does not accept the task; that becomes
        // TaskHandle.NONE, so callers can cancel without a null check.
        return t == null ? TaskHandle.NONE : t::cancel;
    }

    @Override
    public void entityLater(Entity entity, Runnable task, long delayTicks) {
        // The returned task is not kept, so this delayed run cannot be cancelled through
        // Scheduling.
        entity.getScheduler().runDelayed(plugin, st -> task.run(), null, Platform.atLeastOneTick(delayTicks));
    }

    @Override
    public void onEntity(Entity entity, Runnable task) {
        if (Bukkit.isOwnedByCurrentRegion(entity)) {
            task.run();
        } else {
            entity.getScheduler().run(plugin, st -> task.run(), null);
        }
    }

    @Override
    public void forEachPlayer(Consumer<Player> action) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each player gets a separate task on its own scheduler, so the action always runs
            // later on that player's owning thread, never inline on the caller.
            player.getScheduler().run(plugin, st -> action.accept(player), null);
        }
    }

    @Override
    public void teleport(Player player, Location to) {
        // The player is moved without blocking the caller, and the outcome of the teleport is not
        // awaited.
        player.teleportAsync(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }
}
