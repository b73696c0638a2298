/*
 * Keeps one bossbar per player per event and refreshes them on a repeating timer. Each pass reads
 * the event collection once, then for each player creates, updates or hides that player's bars,
 * which are held in a nested map keyed by player and event id. A separate set records players who
 * switched their bars off. Bars appear only after start; stop cancels the timer and hides what it
 * can, and forget drops the entries of a departing player.
 */
package com.gartatro.worldrumblelite.visual;

import com.gartatro.worldrumblelite.config.Messages;
import com.gartatro.worldrumblelite.event.EventPhase;
import com.gartatro.worldrumblelite.platform.Scheduling;
import com.gartatro.worldrumblelite.platform.TaskHandle;
import com.gartatro.worldrumblelite.util.Durations;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
* Draws a personal bossbar for every announcing or running event that has a location; the
* direction arrow and distance update live (or the event's world is named when the player is
* elsewhere) and the bar shrinks with the remaining time. Players can hide their bars via
* {@link #toggle}.
 *
* <p>Rendering happens on a 10-tick timer, batched <em>per player</em> via
* {@link Scheduling#forEachPlayer}. The timer skips the work when there are neither active events
* nor shown bars. {@link #forget} drops a player's state so the maps cannot leak.
*/
public final class EventBars {

    /** Permission required to see event bossbars. */
    public static final String PERM_SEE = "worldrumblelite.notify";

    private final Scheduling scheduling;
    /**
     * Queried once per timer pass; the pass calls isEmpty on the result, so it must never return
     * null.
     */
    private final Supplier<Collection<? extends BarView>> events;

    /** player UUID → (event id → that player's own bossbar). */
    private final Map<UUID, Map<String, BossBar>> bars = new ConcurrentHashMap<>();
    /**
     * Players who switched their bars off; neither forget nor stop clears this set, so the choice
     * outlasts both.
     */
    private final Set<UUID> hiddenBy = ConcurrentHashMap.newKeySet();

    /**
     * Holds TaskHandle.NONE until start stores the timer handle that stop cancels.
     */
    private TaskHandle task = TaskHandle.NONE;

    public EventBars(Scheduling scheduling, Supplier<Collection<? extends BarView>> events) {
        this.scheduling = scheduling;
        this.events = events;
    }

    public void start() {
        // Fetch the shared event snapshot once, then update each player separately.
        task = scheduling.globalTimer(() -> {
            Collection<? extends BarView> active = events.get();
            // Skip the per-player pass only when there is nothing to show and nothing left to
            // hide; a non-empty bars map still needs passes to remove stale bars.
            if (active.isEmpty() && bars.isEmpty()) return;
            scheduling.forEachPlayer(player -> update(player, active));
        }, 10L, 10L);
    }

    public void stop() {
        task.cancel();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The entry is removed before hiding, so a failing hide still leaves nothing behind.
            Map<String, BossBar> mine = bars.remove(player.getUniqueId());
            if (mine != null) {
                try {
                    mine.values().forEach(player::hideBossBar);
                } catch (RuntimeException ignored) {
                    // player mid-disconnect — nothing to close
                }
            }
        }
        // Also drops entries of players who are no longer online, whose bars were not hidden.
        bars.clear();
    }

    /** Flips this player's bossbar visibility, returns whether it is now hidden. */
    public boolean toggle(UUID player) {
        // remove returns true only if the player was hidden, so this single call both tests the
        // flag and clears it.
        if (hiddenBy.remove(player)) return false;
        hiddenBy.add(player);
        return true;
    }

    /** Drops all bar state for a player without hiding the bars. */
    public void forget(UUID player) {
        // An entry for a player the pass no longer visits would never empty, which would keep the
        // timer from skipping its idle passes.
        bars.remove(player);
    }

    private void update(Player player, Collection<? extends BarView> active) {
        // The map is created up front so the loop can add bars directly; if it ends up empty it is
        // removed again below.
        Map<String, BossBar> mine = bars.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        // Event ids drawn this pass; any bar whose id is missing from this set is hidden
        // afterwards.
        Set<String> keep = new HashSet<>();
        // When false, nothing is added to keep, so the cleanup hides every existing bar for this
        // player.
        boolean wants = !hiddenBy.contains(player.getUniqueId())
                && player.hasPermission(PERM_SEE);

        for (BarView e : active) {
            EventPhase phase = e.phase();
            Optional<Location> where = e.location();
            // Every condition must hold; if any one fails, the id stays out of keep and an
            // existing bar for it is hidden.
            if (wants && e.bossBarEnabled() && !where.isEmpty()
                    && (phase == EventPhase.ANNOUNCING || phase == EventPhase.RUNNING)) {
                keep.add(e.id());
                Component text = text(player, e, where.get(), phase);
                // Fraction of the phase still left, clamped to 0..1: 30 s left of 120 gives 0.25.
                // A zero or negative length yields a full bar instead of dividing by it.
                float progress = e.phaseLength() <= 0 ? 1f
                        : Math.max(0f, Math.min(1f, e.secondsLeft() / (float) e.phaseLength()));
                BossBar bar = mine.get(e.id());
                // The first sight of an event creates and shows the bar; later passes only change
                // the name and progress of the same instance, so its colour stays as it was at
                // creation.
                if (bar == null) {
                    bar = BossBar.bossBar(text, progress,
                            color(e.color()), BossBar.Overlay.PROGRESS);
                    mine.put(e.id(), bar);
                    player.showBossBar(bar);
                } else {
                    bar.name(text);
                    bar.progress(progress);
                }
            }
        }

        // Hide the bars of events that are no longer shown to this player.
        mine.entrySet().removeIf(entry -> {
            if (keep.contains(entry.getKey())) return false;
            player.hideBossBar(entry.getValue());
            return true;
        });
        if (mine.isEmpty()) {
            // The two-argument remove deletes only if the entry is still this same map, so a map
            // replaced meanwhile is left alone.
            bars.remove(player.getUniqueId(), mine);
        }
    }

    /** <direction arrow> <event> <distance> <time>[ <status>], all themable. */
    private static Component text(Player player, BarView e, Location target, EventPhase phase) {
        Messages m = e.messages();
        Location here = player.getLocation();

        Component direction;
        // In the same world, show an arrow and the horizontal distance; otherwise show only the
        // target world's name, because coordinates from different worlds cannot be compared.
        if (here.getWorld().equals(target.getWorld())) {
            double dx = target.getX() - here.getX(), dz = target.getZ() - here.getZ();
            // Height is ignored: from (0,0) to (30,40) the distance is 50 blocks, whatever the y
            // difference.
            long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
            direction = m.get("bossbar.direction",
                    Messages.p("arrow", Compass.arrow(here.getYaw(),
                            here.getX(), here.getZ(), target.getX(), target.getZ())),
                    Messages.p("distance", distance));
        } else {
            direction = m.get("bossbar.other-world", Messages.p("world", target.getWorld().getName()));
        }

        Component status = e.status();
        // Announcing always uses its own key; while running, the status variant is chosen only
        // when a status exists.
        String key = phase == EventPhase.ANNOUNCING ? "bossbar.announcing"
                : status == null ? "bossbar.running" : "bossbar.running-status";
        return m.get(key,
                Messages.c("event", e.displayName()),
                Messages.c("direction", direction),
                Messages.p("time", Durations.compact(e.secondsLeft())),
                Messages.c("status", status == null ? Component.empty() : status));
    }

    /** Maps the event's hex colour to the nearest of the seven client BossBar colors. */
    static BossBar.Color color(String hex) {
        // Anything other than '#' followed by six hex digits, null included, falls back to a fixed
        // default colour.
        int rgb = hex != null && hex.matches("#[0-9a-fA-F]{6}")
                ? Integer.parseInt(hex.substring(1), 16) : 0xFFB000;
        // Split into 0-255 channels: #3366CC gives r=51, g=102, b=204.
        int r = (rgb >> 16) & 0xff, g = (rgb >>  8) & 0xff, b = rgb & 0xff;
        BossBar.Color best = BossBar.Color.YELLOW;
        double bestDist = Double.MAX_VALUE;
        // Reference RGB for each client colour, matched by index with the colors array below; the
        // two arrays must keep the same length and order.
        int[][] palette = {{236,0,184},{0,183,236},{236,46,0},{29,236,0},{233,236,0},{123,0,236},{236,236,236}};
        BossBar.Color[] colors = {BossBar.Color.PINK, BossBar.Color.BLUE, BossBar.Color.RED,
                BossBar.Color.GREEN, BossBar.Color.YELLOW, BossBar.Color.PURPLE, BossBar.Color.WHITE};
        for (int i = 0; i < palette.length; i++) {
            // Squared RGB distance; the square root is skipped because it doesn't change which
            // entry is smallest.
            double d = Math.pow(r - palette[i][0], 2) + Math.pow(g - palette[i][1], 2) + Math.pow(b - palette[i][2], 2);
            // The strict comparison keeps the earlier palette entry on a tie.
            if (d < bestDist) { bestDist = d; best = colors[i]; }
        }
        return best;
    }
}
