/*
 * Runs one event from finding its position to handing out prizes, and serves both as the context
 * its logic calls back into and as the view the boss bar reads. begin takes a forced spot or asks
 * the location service; prepare loads the chunk; announce then fixes center and zone on the event
 * thread, creates the logic, draws the zone and starts a one-second heartbeat. second drives the
 * ANNOUNCING countdown into run and ends the RUNNING phase on timeout. Every way out goes through
 * end, which sets the shared ending flag under lock once and moves standings, rewards, clean-up
 * and announcements onto the event thread. shutdown takes the same flag but only cleans up.
 */
package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.abuse.AbuseRules;
import com.gartatro.worldrumblelite.abuse.PlayerSnapshot;
import com.gartatro.worldrumblelite.config.Messages;
import com.gartatro.worldrumblelite.location.LocationService;
import com.gartatro.worldrumblelite.platform.Scheduling;
import com.gartatro.worldrumblelite.platform.TaskHandle;
import com.gartatro.worldrumblelite.util.Durations;
import com.gartatro.worldrumblelite.visual.BarView;
import com.gartatro.worldrumblelite.visual.ZoneVisual;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.persistence.PersistentDataType;

/**
 * One running event instance and the implementation of {@link EventContext}.
 */
public final class ActiveEvent<S> implements EventContext<S>, BarView {

    private final EventServices svc;

    private final EventDefinition<S> def;

    private final EventManager manager;

    private final String id;

    private final Audience initiator;

    private final AbuseRules abuse;

    private final Announcements announcements;

    /**
     * Moves LOCATING, ANNOUNCING, RUNNING, ENDING, ENDED; volatile because timers, callbacks and
     * bar readers may sit on different threads.
     */
    private volatile EventPhase phase = EventPhase.LOCATING;

    /**
     * Null until announce; end and the scheduling methods use null to know no event thread exists
     * yet.
     */
    private volatile Location center;

    private volatile Zone zone;

    /**
     * Wall-clock deadline of the current phase; secondsLeft derives every remaining time from it.
     */
    private volatile long phaseEndsMillis;

    /**
     * Length in seconds of the current phase, exposed to the bar.
     */
    private volatile int phaseLength;

    /**
     * Last result of logic.status() while RUNNING, or null if that call threw; label prefers it
     * over the countdown text.
     */
    private volatile Component status;

    /**
     * Guards ending and the first write of center and zone, so announce and end cannot interleave.
     */
    private final Object lock = new Object();

    /**
     * Once true it stays true; only end and shutdown set it.
     */
    private boolean ending;

    private EventLogic logic;

    private ZoneVisual visual;

    /**
     * NONE until announce, so cancelling it on an early end does nothing.
     */
    private TaskHandle heartbeat = TaskHandle.NONE;

    /**
     * Seconds counted in the RUNNING phase; incremented before onSecond, so the first call
     * receives 1.
     */
    private int elapsed;

    /**
     * Countdown values already broadcast, so each is said once even if two ticks round to the same
     * second.
     */
    private final Set<Integer> countdownSaid = new HashSet<>();

    /**
     * True while this event holds a plugin chunk ticket; cleanUp releases it and resets this.
     */
    private boolean ticket;

    /**
     * Handles from every(); cleanUp cancels them, iterating under the list's own monitor as a
     * synchronized list requires.
     */
    private final List<TaskHandle> tasks = Collections.synchronizedList(new ArrayList<>());

    private final Set<Entity> tracked = ConcurrentHashMap.newKeySet();

    /**
     * Insertion order is kept, so results see players in first-participation order; the name is
     * the one seen first.
     */
    private final Map<UUID, String> participants = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Holds only non-empty addresses, first one seen per player.
     */
    private final Map<UUID, String> ips = new ConcurrentHashMap<>();

    ActiveEvent(EventServices svc, EventDefinition<S> def, EventManager manager, String id, Audience initiator) {
        this.svc = svc;
        this.def = def;
        this.manager = manager;
        this.id = id;
        this.initiator = initiator;
        // Rules and announcement settings are read once here, so a running event keeps them for
        // its whole life.
        this.abuse = svc.abuse().get();
        this.announcements = svc.announcements().get();
    }

    void begin(Optional<Location> forced) {
        if (forced.isPresent()) {
            Location f = forced.get();
            // Snaps to the block centre and keeps y: block (10, 64, -3) becomes (10.5, 64, -2.5).
            Location at = new Location(f.getWorld(), f.getBlockX() + 0.5, f.getBlockY(), f.getBlockZ() + 0.5);
            prepare(at);
            return;
        }
        // The event's own isEnding is handed to the search along with the location spec and zone
        // radius.
        svc.locations().locate(def.spec().location(), def.spec().zone().radius(), false, this::isEnding)
                .whenComplete((located, err) -> {
                    // A result arriving after the event was ended is dropped; an error and an
                    // empty result both end with NO_LOCATION, only the latter keeping a report for
                    // the reason.
                    if (isEnding()) {
                        return;
                    }
                    if (err != null) {
                        svc.logger().log(Level.WARNING, "Location search for " + id + " failed", err);
                        noLocation(null);
                    } else if (located.location().isEmpty()) {
                        noLocation(located);
                    } else {
                        prepare(located.location().get());
                    }
                });
    }

    /**
     * Loads the chunk at the position before the event is announced there.
     */
    private void prepare(Location at) {
        World world = at.getWorld();
        // Chunk coordinates by arithmetic shift, which floors: block 31 is chunk 1, block -1 is
        // chunk -1.
        int x = at.getBlockX() >> 4;
        int z = at.getBlockZ() >> 4;
        if (world.isChunkLoaded(x, z)) {
            svc.scheduling().atLocation(at, () -> announce(at));
            return;
        }
        // Loads asynchronously with generation allowed; a load slower than 20 seconds arrives as
        // err through the timeout.
        world.getChunkAtAsync(x, z, true).orTimeout(20, TimeUnit.SECONDS).whenComplete((chunk, err) -> {
            if (isEnding()) {
                return;
            }
            if (err != null || chunk == null) {
                // No chunk means no event. There is no event position yet, so this ends on the global thread.
                svc.scheduling().onGlobal(() -> noLocation(null));
                return;
            }
            svc.scheduling().atLocation(at, () -> announce(at));
        });
    }

    private void noLocation(LocationService.Located located) {
        // No result or no report gives "error"; otherwise the main reason's name in lower case, or
        // "none" if there is none.
        String reason = located == null || located.report() == null ? "error"
                : located.report().mainReason()
                .map(r -> r.name().toLowerCase(Locale.ROOT)).orElse("none");
        svc.logger().warning("No position found for " + id + " (" + def.id() + ", main reason: "
                + reason + "). Run /wrl diag " + def.id() + " for details.");
        def.messages().send(initiator, "start.no-location",
                Messages.p("type", def.id()), Messages.p("reason", reason));
        // center is still null here, so end closes on the global thread without announcing
        // anything.
        end(EndCause.NO_LOCATION);
    }

    private void announce(Location at) {
        // center and zone are set under the same lock end reads, so end either sees no center and
        // closes globally, or sees it and finishes on this location's thread.
        synchronized (lock) {
            if (ending) {
                return;
            }
            center = at.clone();
            zone = new Zone(at.getWorld().getName(), at.getX(), at.getY(), at.getZ(),
                    def.spec().zone().radius(), def.spec().zone().below(), def.spec().zone().above());
        }
        try {
            // The ticket is taken before the logic exists; if create fails, fail ends the event
            // and cleanUp still releases the ticket since center is already set.
            ticket = at.getWorld().addPluginChunkTicket(
                    at.getBlockX() >> 4, at.getBlockZ() >> 4, svc.plugin());
            logic = def.type().create(this);
        } catch (RuntimeException | LinkageError ex) {
            fail("create", ex);
            return;
        }
        // The logic receives Bukkit events only once it exists.
        if (logic instanceof Listener listener) {
            Bukkit.getPluginManager().registerEvents(listener, svc.plugin());
        }
        // A zone that cannot be drawn is only logged and the event goes on; later ticks and hide
        // check only that visual is not null.
        try {
            visual = new ZoneVisual(svc.scheduling(), svc.entityTag(), id, at, def.spec().zone());
            visual.show(label());
        } catch (RuntimeException ex) {
            svc.logger().log(Level.WARNING, "Could not draw the zone of " + id, ex);
        }

        // The phase and deadline are set before onAnnounce, so the logic already sees ANNOUNCING
        // and the real seconds left.
        setPhase(EventPhase.ANNOUNCING, def.spec().announceSeconds());
        if (!safe("onAnnounce", logic::onAnnounce)) {
            return;
        }
        broadcast("announce.announced");
        if (announcements.titles()) {
            title("announce.title", "announce.subtitle");
        }
        sound(announcements.sounds().announce());
        def.messages().send(initiator, "start.started", Messages.p("id", id), Messages.c("event", displayName()));

        // First fires after 20 ticks and then every 20 ticks, one heartbeat per second at the
        // normal tick rate.
        heartbeat = svc.scheduling().locationTimer(at, this::second, 20L, 20L);
        // With no announce time the event starts at once instead of waiting for the first
        // heartbeat.
        if (def.spec().announceSeconds() == 0) {
            run();
        }
    }

    private void run() {
        // Replaces the announce deadline with the event duration; if onStart throws, fail ends the
        // event and no start message goes out.
        setPhase(EventPhase.RUNNING, def.spec().durationSeconds());
        if (!safe("onStart", logic::onStart)) {
            return;
        }
        broadcast("announce.start");
        if (announcements.titles()) {
            title("announce.start-title", "announce.start-subtitle");
        }
        sound(announcements.sounds().start());
    }

    private void second() {
        // Heartbeats that fire after end has been requested do nothing.
        synchronized (lock) {
            if (ending) {
                return;
            }
        }
        // Computed once, before any phase change below, so a switch to RUNNING does not count as a
        // timeout.
        int left = secondsLeft();
        if (phase == EventPhase.ANNOUNCING) {
            if (left <= 0) {
                run();
            } else if (announcements.countdown().contains(left) && countdownSaid.add(left)) {
                broadcast("announce.countdown");
                sound(announcements.sounds().countdown());
            }
        } else if (phase == EventPhase.RUNNING) {
            elapsed++;
            if (!safe("onSecond", () -> logic.onSecond(elapsed))) {
                return;
            }
            // A logic may call finish() inside onSecond; the time calculated above belongs to a
            // phase that no longer exists.
            if (isEnding()) {
                return;
            }
            // The timeout is checked after onSecond, so the logic gets its last second before the
            // event ends.
            if (left <= 0) {
                end(EndCause.TIMEOUT);
                return;
            }
        }
        // Also true right after run() above, so the status is refreshed in the same tick the event
        // starts.
        if (logic != null && phase == EventPhase.RUNNING) {
            try {
                status = logic.status();
            } catch (RuntimeException ex) {
                status = null;
            }
        }
        if (visual != null) {
            try {
                visual.tick(label());
            } catch (RuntimeException ex) {
                svc.logger().log(Level.FINE, "zone tick failed", ex);
            }
        }
    }

    // -- ending -------------------------------------------------------------------------------

    public void end(EndCause cause) {
        Location at;
        synchronized (lock) {
            if (ending) {
                return;
            }
            ending = true;
            at = center;
        }
        // Without a position there is no logic, ticket or zone yet, so only close runs.
        if (at == null) {
            svc.scheduling().onGlobal(this::close);
            return;
        }
        // Standings, rewards and clean-up all run on the event thread.
        svc.scheduling().atLocation(at, () -> finishOnEventThread(cause));
    }

    boolean isEnding() {
        synchronized (lock) {
            return ending;
        }
    }

    private void finishOnEventThread(EndCause requested) {
        EndCause cause = requested;
        // The phase is set before anything else so the logic and the bar see ENDING during
        // standings and onEnd.
        phase = EventPhase.ENDING;
        heartbeat.cancel();

        Standings standings = Standings.NONE;
        // Standings are asked only when the cause hands out rewards; a failure turns the cause
        // into ERROR, dropping rewards and announcing a cancellation.
        if (cause.rewards() && logic != null) {
            try {
                standings = logic.standings();
            } catch (RuntimeException | LinkageError ex) {
                svc.logger().log(Level.SEVERE, "Event " + id + " failed in standings(); no rewards", ex);
                cause = EndCause.ERROR;
            }
        }
        List<Results.Award> awards = List.of();
        if (cause.rewards()) {
            Map<UUID, String> who;
            // Copied under the map's monitor, as iterating a synchronized map requires.
            synchronized (participants) {
                who = new LinkedHashMap<>(participants);
            }
            // Awards are computed before cleanUp, so they use the standings as they were before
            // onEnd runs.
            awards = Results.compute(standings, who, ips::get, abuse.onePerIp());
        }

        // Clean-up runs before rewards and messages, so repeating tasks and listeners are gone
        // before prizes go out.
        cleanUp(cause);
        if (cause.rewards()) {
            hand(awards);
        }
        announceEnd(cause, awards);
        close();
    }

    private void cleanUp(EndCause cause) {
        synchronized (tasks) {
            // Tasks are cancelled first so no repeating task runs during or after onEnd.
            tasks.forEach(TaskHandle::cancel);
            tasks.clear();
        }
        if (logic != null) {
            try {
                logic.onEnd(cause);
            } catch (RuntimeException | LinkageError ex) {
                svc.logger().log(Level.WARNING, "Event " + id + " failed in onEnd()", ex);
            }
            if (logic instanceof Listener listener) {
                HandlerList.unregisterAll(listener);
            }
        }
        // Removal happens on each entity's own thread, which is not necessarily this one.
        for (Entity e : tracked) {
            try {
                // Each removal is scheduled on the entity's own thread and checks validity there,
                // since the entity can vanish in between.
                svc.scheduling().onEntity(e, () -> {
                    if (e.isValid()) {
                        e.remove();
                    }
                });
            } catch (RuntimeException ignored) {
                // The entity is already gone.
            }
        }
        tracked.clear();
        if (visual != null) {
            visual.hide();
        }
        Location at = center;
        if (ticket && at != null) {
            try {
                at.getWorld().removePluginChunkTicket(at.getBlockX() >> 4, at.getBlockZ() >> 4, svc.plugin());
            } catch (RuntimeException ignored) {
                // The world can have been unloaded in the meantime.
            }
            ticket = false;
        }
    }

    private void hand(List<Results.Award> awards) {
        String plainName = Messages.plainOf(displayName());
        for (Results.Award award : awards) {
            // Each award rolls its prizes separately by rank with its own random draw; the display
            // name is passed as plain text.
            svc.rewards().deliver(award.id(), def.spec().rewards().roll(award.rank(),
                    ThreadLocalRandom.current()), plainName);
        }
    }

    private void announceEnd(EndCause cause, List<Results.Award> awards) {
        switch (cause) {
            case COMPLETED, TIMEOUT -> {
                // Only awards with a positive rank count as placed; the first is named winner and
                // at most three lines follow.
                List<Results.Award> placed = awards.stream().filter(a -> a.rank() > 0).toList();
                if (placed.isEmpty()) {
                    broadcast("announce.end-nobody");
                } else {
                    broadcast("announce.end-winner", Messages.p("winner", placed.get(0).name()));
                    placed.stream().limit(3).forEach(a -> broadcastLine("announce.end-line",
                            Messages.p("rank", a.rank()), Messages.p("player", a.name())));
                }
                if (announcements.titles()) {
                    title("announce.end-title",
                            placed.isEmpty() ? "announce.end-subtitle-nobody" : "announce.end-subtitle",
                            Messages.p("winner", placed.isEmpty() ? "" : placed.get(0).name()));
                }
                sound(announcements.sounds().end());
            }
            case CANCELLED, ERROR -> broadcast("announce.cancelled");
            case NO_LOCATION, SHUTDOWN -> {
                // nothing to announce
            }
        }
    }

    private void close() {
        phase = EventPhase.ENDED;
        // The manager forgets this event only after everything else has been done.
        manager.remove(this);
    }

    /**
     * Called when the plugin is shutting down; cleans up without announcing or rewarding.
     */
    void shutdown() {
        // Runs on the caller's thread and does not call close, so the manager is not told here.
        synchronized (lock) {
            if (ending) {
                return;
            }
            ending = true;
        }
        heartbeat.cancel();
        phase = EventPhase.ENDING;
        try {
            cleanUp(EndCause.SHUTDOWN);
        } catch (RuntimeException ex) {
            svc.logger().log(Level.FINE, "shutdown clean-up of " + id, ex);
        }
        phase = EventPhase.ENDED;
    }

    /** An implementation exception cancels the event instead of stopping the plugin. */
    private void fail(String where, Throwable ex) {
        svc.logger().log(Level.SEVERE, "Event " + id + " (" + def.id() + ") failed in "
                + where + "(); it is cancelled", ex);
        end(EndCause.ERROR);
    }

    /**
     * Only RuntimeException and LinkageError are caught; on failure the event is ended with ERROR
     * and false tells the caller to stop.
     */
    private boolean safe(String where, Runnable code) {
        try {
            code.run();
            return true;
        } catch (RuntimeException | LinkageError ex) {
            fail(where, ex);
            return false;
        }
    }

    private void setPhase(EventPhase next, int seconds) {
        this.phaseLength = seconds;
        // Multiplying by 1000L keeps the product in long; phase is written last, so a reader that
        // sees the new phase also sees its deadline and length.
        this.phaseEndsMillis = System.currentTimeMillis() + seconds * 1000L;
        this.phase = next;
    }

    private Component label() {
        Component s = status;
        if (s != null) {
            return displayName().append(Component.newline()).append(s);
        }
        // Without a status the label shows the phase text and remaining time.
        String key = phase == EventPhase.RUNNING ? "label.running" : "label.announcing";
        return def.messages().get(key, Messages.c("event", displayName()),
                Messages.p("time", Durations.compact(secondsLeft())));
    }

    // -- EventContext -------------------------------------------------------------------------

    @Override
    public String id() {
        return id;
    }

    @Override
    public String typeId() {
        return def.id();
    }

    @Override
    public S settings() {
        return def.settings();
    }

    @Override
    public EventSpec spec() {
        return def.spec();
    }

    @Override
    public Component displayName() {
        return Messages.mini(def.spec().displayName());
    }

    @Override
    public EventPhase phase() {
        return phase;
    }

    @Override
    public Location center() {
        Location at = center;
        return at == null ? null : at.clone();
    }

    @Override
    public Zone zone() {
        return zone;
    }

    @Override
    public int secondsLeft() {
        long left = phaseEndsMillis - System.currentTimeMillis();
        // Rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives 1; it only reaches 0
        // once the deadline has passed.
        return left <= 0 ? 0 : (int) ((left + 999L) / 1000L);
    }

    @Override
    public Collection<PlayerSnapshot> players() {
        return svc.presence().all();
    }

    @Override
    public Optional<PlayerSnapshot> player(UUID player) {
        return svc.presence().get(player);
    }

    @Override
    public List<PlayerSnapshot> playersInZone() {
        // Read once so the whole scan uses one zone; before announce the list is empty.
        Zone z = zone;
        if (z == null) {
            return List.of();
        }
        List<PlayerSnapshot> out = new ArrayList<>();
        for (PlayerSnapshot p : svc.presence().all()) {
            if (z.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public AbuseRules.Verdict check(PlayerSnapshot player) {
        return abuse.check(player, System.currentTimeMillis());
    }

    @Override
    public void participate(PlayerSnapshot player) {
        // Repeat calls keep the first name and address; an empty address is never stored, which
        // leaves the player unrestricted in canPlace.
        participants.putIfAbsent(player.id(), player.name());
        if (!player.ip().isEmpty()) {
            ips.putIfAbsent(player.id(), player.ip());
        }
    }

    @Override
    public boolean canPlace(UUID player, Collection<UUID> placed) {
        String ip = ips.get(player);
        // With one-per-IP on, a player whose address equals that of any already placed player is
        // refused; a player without a stored address always passes.
        return !abuse.onePerIp() || ip == null
                || placed.stream().noneMatch(id -> ip.equals(ips.get(id)));
    }

    /**
     * Whether coordinates may be shown, from the {@code show-coordinates} setting.
     */
    public boolean showCoordinates() {
        return announcements.coordinates();
    }

    @Override
    public Collection<UUID> participants() {
        synchronized (participants) {
            // Returns an immutable copy in participation order.
            return List.copyOf(participants.keySet());
        }
    }

    @Override
    public void withPlayer(UUID player, Consumer<Player> action) {
        // Nothing happens for an offline player; the action runs on the player's thread and only
        // if still online then.
        Player p = Bukkit.getPlayer(player);
        if (p != null) {
            svc.scheduling().onEntity(p, () -> {
                if (p.isOnline()) {
                    action.accept(p);
                }
            });
        }
    }

    @Override
    public Messages messages() {
        return def.messages();
    }

    // -- messages -----------------------------------------------------------------------------

    private TagResolver[] tags(TagResolver... extra) {
        Location at = center;
        boolean coords = announcements.coordinates();
        List<TagResolver> all = new ArrayList<>();
        all.add(Messages.c("event", displayName()));
        all.add(Messages.p("id", id));
        // The world name shows once the position is known; coordinates show only if also allowed
        // by show-coordinates, otherwise "?".
        all.add(Messages.p("world", at == null ? "?" : at.getWorld().getName()));
        all.add(Messages.p("x", at == null || !coords ? "?" : String.valueOf(at.getBlockX())));
        all.add(Messages.p("y", at == null || !coords ? "?" : String.valueOf(at.getBlockY())));
        all.add(Messages.p("z", at == null || !coords ? "?" : String.valueOf(at.getBlockZ())));
        all.add(Messages.p("time", Durations.compact(secondsLeft())));
        all.add(Messages.p("duration", Durations.compact(def.spec().durationSeconds())));
        // Caller tags are added after the standard ones.
        Collections.addAll(all, extra);
        return all.toArray(TagResolver[]::new);
    }

    @Override
    public void broadcast(String key, TagResolver... extra) {
        // Broadcasts carry the prefix; broadcastLine sends the same text without it.
        Component msg = def.messages().prefix().append(def.messages().get(key, tags(extra)));
        sendToWatchers(msg);
    }

    private void broadcastLine(String key, TagResolver... extra) {
        sendToWatchers(def.messages().get(key, tags(extra)));
    }

    private void sendToWatchers(Component msg) {
        // The console always receives it; players only with worldrumblelite.notify.
        Bukkit.getConsoleSender().sendMessage(msg);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("worldrumblelite.notify")) {
                p.sendMessage(msg);
            }
        }
    }

    @Override
    public void title(String titleKey, String subtitleKey, TagResolver... extra) {
        TagResolver[] tags = tags(extra);
        Title title = Title.title(
                titleKey == null ? Component.empty() : def.messages().get(titleKey, tags),
                subtitleKey == null ? Component.empty() : def.messages().get(subtitleKey, tags));
        svc.scheduling().forEachPlayer(p -> {
            if (p.hasPermission("worldrumblelite.notify")) {
                p.showTitle(title);
            }
        });
    }

    @Override
    public void sound(String key) {
        // An empty or null key means silence.
        if (key == null || key.isEmpty()) {
            return;
        }
        Sound sound;
        try {
            // A key that cannot be parsed is dropped silently; the sound plays at full volume and
            // normal pitch on each player.
            sound = Sound.sound(Key.key(key), Sound.Source.MASTER, 1.0f, 1.0f);
        } catch (RuntimeException ex) {
            return;
        }
        svc.scheduling().forEachPlayer(p -> {
            if (p.hasPermission("worldrumblelite.notify")) {
                p.playSound(sound, Sound.Emitter.self());
            }
        });
    }

    // -- scheduling ---------------------------------------------------------------------------

    @Override
    public Scheduling scheduling() {
        return svc.scheduling();
    }

    @Override
    public void onEventThread(Runnable task) {
        Location at = center;
        if (at == null) {
            // Needs the event's position, so calling before announce throws.
            throw new IllegalStateException("no event thread before the position is known");
        }
        svc.scheduling().atLocation(at, task);
    }

    @Override
    public TaskHandle every(long delayTicks, long periodTicks, Runnable task) {
        Location at = center;
        if (at == null) {
            throw new IllegalStateException("no event thread before the position is known");
        }
        TaskHandle handle = svc.scheduling().locationTimer(at, () -> {
            // The timer can still fire after end; the check skips it, and a throwing task ends the
            // event through safe.
            if (!isEnding()) { // runs after cancel() might have just been issued
                safe("a repeating task", task);
            }
        }, delayTicks, periodTicks);
        // Recorded so cleanUp cancels it when the event ends.
        tasks.add(handle);
        return handle;
    }

    @Override
    public <T extends Entity> T track(T entity) {
        // Not saved with its chunk, and tagged with this event's id under the plugin's entity key.
        entity.setPersistent(false);
        entity.getPersistentDataContainer().set(svc.entityTag(), PersistentDataType.STRING, id);
        tracked.add(entity);
        return entity;
    }

    // -- control ------------------------------------------------------------------------------

    @Override
    public void finish() {
        end(EndCause.COMPLETED);
    }

    @Override
    public void cancel() {
        end(EndCause.CANCELLED);
    }

    @Override
    public Logger logger() {
        return svc.logger();
    }

    // -- BarView ------------------------------------------------------------------------------

    @Override
    public Optional<Location> location() {
        // Empty until the position is known; otherwise a copy.
        return Optional.ofNullable(center());
    }

    @Override
    public Component status() {
        return status;
    }

    @Override
    public int phaseLength() {
        return phaseLength;
    }

    @Override
    public boolean bossBarEnabled() {
        return def.spec().bossBar();
    }

    @Override
    public String color() {
        return def.spec().color();
    }

    EventDefinition<S> definition() {
        return def;
    }
}
