/*
 * Reads the automatic scheduler's settings from config and normalises them: the interval, the
 * jitter capped at half the interval, a minimum online count and the list of event ids.
 */
package com.gartatro.worldrumblelite.schedule;

import com.gartatro.worldrumblelite.config.ConfigView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * The automatic scheduler's configuration: when events start by themselves.
 */
public record Schedule(
        boolean enabled,
        Duration every,
        Duration jitter,
        int minOnlinePlayers,
        List<String> events
) {

    public static final int DEFAULT_EVERY_MINUTES = 60;
    public static final int DEFAULT_JITTER_MINUTES = 10;

    public Schedule {
        events = List.copyOf(events);
    }

    public static Schedule parse(ConfigView s) {
        // every-minutes is bounded between 5 and one week; the jitter default is the smaller of 10
        // and half of every, so every of 15 gives 7.
        int every = s.integer("every-minutes", DEFAULT_EVERY_MINUTES, 5, 7 * 24 * 60);
        // Never more jitter than half the interval.
        int jitter = s.integer("jitter-minutes",
                Math.min(DEFAULT_JITTER_MINUTES, every / 2), 0, every / 2);
        // Ids are trimmed and lower-cased with Locale.ROOT so matching does not depend on the
        // server locale; blank ids are dropped, and an empty list falls back to any.
        List<String> events = s.strings("events").stream()
                .map(e -> e.trim().toLowerCase(Locale.ROOT))
                .filter(e -> !e.isEmpty())
                .toList();
        return new Schedule(
                s.bool("enabled", true),
                Duration.ofMinutes(every),
                Duration.ofMinutes(jitter),
                s.integer("min-online-players", 2, 0, 10_000),
                events.isEmpty() ? List.of("any") : events);
    }
}
