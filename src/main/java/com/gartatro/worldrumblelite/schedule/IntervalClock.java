/*
 * Computes when a recurring action is next due: each target is the base instant plus every plus a
 * random whole-second offset within plus or minus jitter. Callers poll due and must call advance
 * after handling a firing, or due stays true on every later poll.
 */
package com.gartatro.worldrumblelite.schedule;

import java.time.Duration;
import java.time.Instant;
import java.util.random.RandomGenerator;

/**
 * The scheduler's heart: a jittered timer that fires at roughly
 * {@code every} intervals, within {@code every ± jitter}.
 *
 * <p>Pure maths, no Bukkit — driven by {@link Instant}s.
 */
public final class IntervalClock {

    private final boolean enabled;
    private final Duration every;
    private final Duration jitter;
    /**
     * The only mutable state; set at construction and replaced on each advance.
     */
    private Instant next;

    public IntervalClock(Schedule schedule, Instant now, RandomGenerator random) {
        this(schedule.enabled(), schedule.every(), schedule.jitter(), now, random);
    }

    IntervalClock(boolean enabled, Duration every, Duration jitter,
                  Instant now, RandomGenerator random) {
        this.enabled = enabled;
        this.every = every;
        this.jitter = jitter;
        this.next = after(now, random);
    }

    /** Whether this clock was built for exactly this schedule config. */
    public boolean matches(Schedule s) {
        return enabled == s.enabled()
                && every.equals(s.every())
                && jitter.equals(s.jitter());
    }

    public Instant next() {
        return next;
    }

    /** True when the moment has come — and {@link #advance} must be called. */
    public boolean due(Instant now) {
        // A disabled clock never reports due, though next is still computed.
        return enabled && !now.isBefore(next);
    }

    /** Moves the clock past {@code now}. Call once a tick has been handled. */
    public void advance(Instant now, RandomGenerator random) {
        next = after(now, random);
    }

    private Instant after(Instant now, RandomGenerator random) {
        long j = jitter.toSeconds();
        // The upper bound of nextLong is exclusive, so the offset spans -j to j inclusive; every
        // of one hour with ten minutes of jitter lands 50 to 70 minutes after now. Sub-second
        // jitter is dropped by toSeconds.
        long offset = j == 0 ? 0 : random.nextLong(-j, j + 1);
        return now.plus(every).plus(Duration.ofSeconds(offset));
    }
}
