/*
 * Keeps a snapshot of every online player: taken on join, refreshed every 10 ticks on each
 * player's own thread, dropped on quit. The last-moved time carries over while the player stays
 * in the same block facing the same way, which is what the AFK rule reads.
 */
package com.gartatro.worldrumblelite.abuse;

import com.gartatro.worldrumblelite.platform.Scheduling;
import com.gartatro.worldrumblelite.platform.TaskHandle;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Online players as thread-safe snapshots. */
public final class PresenceTracker implements Listener {

    private final Scheduling scheduling;
    private final Map<UUID, PlayerSnapshot> players = new ConcurrentHashMap<>();
    private TaskHandle task = TaskHandle.NONE;

    public PresenceTracker(Scheduling scheduling) {
        this.scheduling = scheduling;
    }

    public void start() {
        task = scheduling.globalTimer(() -> scheduling.forEachPlayer(this::refresh), 10L, 10L);
    }

    public void stop() {
        task.cancel();
        players.clear();
    }

    public Collection<PlayerSnapshot> all() {
        return List.copyOf(players.values());
    }

    public Optional<PlayerSnapshot> get(UUID id) {
        return Optional.ofNullable(players.get(id));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        refresh(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        players.remove(e.getPlayer().getUniqueId());
    }

    private void refresh(Player player) {
        if (!player.isOnline()) {
            return;
        }
        Location at = player.getLocation();
        InetSocketAddress address = player.getAddress();
        String ip = address == null || address.getAddress() == null ? "" : address.getAddress().getHostAddress();
        long now = System.currentTimeMillis();
        players.compute(player.getUniqueId(), (id, old) -> new PlayerSnapshot(id, player.getName(), ip,
                at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch(),
                old != null && still(old, at) ? old.lastMoved() : now));
    }

    /** Same world, same block and same facing as the last snapshot. */
    private static boolean still(PlayerSnapshot old, Location at) {
        return old.world().equals(at.getWorld().getName())
                && (int) Math.floor(old.x()) == at.getBlockX()
                && (int) Math.floor(old.y()) == at.getBlockY()
                && (int) Math.floor(old.z()) == at.getBlockZ()
                && old.yaw() == at.getYaw() && old.pitch() == at.getPitch();
    }
}
