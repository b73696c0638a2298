/*
 * Runs automatic event starts from a once-per-second global timer. Each tick reads the current
 * Schedule and rebuilds the IntervalClock if its settings changed. When the clock is due, it
 * gathers each event definition's enabled flag and minimum players, asks StartDecision for a type,
 * and either starts it or logs why it skipped. The clock advances whether or not anything started;
 * start, tick and nextStart synchronize on the service because they share the clock.
 */
package com.gartatro.worldrumblelite.schedule;

import com.gartatro.worldrumblelite.event.EventDefinition;
import com.gartatro.worldrumblelite.event.EventManager;
import com.gartatro.worldrumblelite.platform.Scheduling;
import com.gartatro.worldrumblelite.platform.TaskHandle;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Starts events by themselves: one global timer, a jittered clock and a pick
 * among the eligible types, with a floor of players before anything opens.
 */
public final class SchedulerService {

    private final Scheduling scheduling;
    private final Supplier<Schedule> schedule;
    private final EventManager events;
    private final Logger logger;
    /**
     * Null until start runs; nextStart checks for that.
     */
    private IntervalClock clock;
    private TaskHandle task = TaskHandle.NONE;

    public SchedulerService(Scheduling scheduling, Supplier<Schedule> schedule,
                            EventManager events, Logger logger) {
        this.scheduling = scheduling;
        this.schedule = schedule;
        this.events = events;
        this.logger = logger;
    }

    /** Starts the timer, once per second; it follows schedule config changes. */
    public synchronized void start() {
        clock = new IntervalClock(schedule.get(), Instant.now(),
                ThreadLocalRandom.current());
        // A delay and period of 20 ticks give one tick per second at the normal rate.
        task = scheduling.globalTimer(this::tick, 20L, 20L);
    }

    public void stop() {
        task.cancel();
    }

    private synchronized void tick() {
        Instant now = Instant.now();
        Schedule s = schedule.get();
        // Rebuilding restarts the wait from now, so a changed interval counts from the change, not
        // from the last firing.
        if (!clock.matches(s)) {
            // The schedule config changed: rebuild the clock.
            clock = new IntervalClock(s, now, ThreadLocalRandom.current());
        }
        if (!clock.due(now)) {
            return;
        }
        // advance also runs after a skipped attempt, so a skip waits a full interval instead of
        // retrying every second.
        attempt(s);
        clock.advance(now, ThreadLocalRandom.current());
    }

    private void attempt(Schedule s) {
        // The LinkedHashMap keeps the definitions' iteration order, which fixes the candidate
        // order that StartDecision draws from.
        Map<String, StartDecision.TypeState> types = new LinkedHashMap<>();
        for (EventDefinition<?> d : events.definitions().values()) {
            types.put(d.id(), new StartDecision.TypeState(
                    d.spec().enabled(), d.spec().minPlayers()));
        }
        int online = Bukkit.getOnlinePlayers().size();
        StartDecision decision = StartDecision.decide(
                s.events(), types, online,
                events.current().isPresent(), s.minOnlinePlayers(),
                ThreadLocalRandom.current());
        decision.type().ifPresentOrElse(
                type -> {
                    logger.info("Starting " + type + " (automatic)");
                    events.start(type, Optional.empty(), false,
                            Bukkit.getConsoleSender());
                },
                () -> logger.info("Skipped an automatic event: "
                        + decision.skip().map(Enum::name).orElse("?")
                        + " (online " + online + ")"));
    }

    /** When the next automatic start fires, if the scheduler runs. */
    public synchronized Optional<Instant> nextStart() {
        // A disabled schedule reports no next start, even though the clock still holds a time.
        return schedule.get().enabled() && clock != null
                ? Optional.of(clock.next())
                : Optional.empty();
    }
}
