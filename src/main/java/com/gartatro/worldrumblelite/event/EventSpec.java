/*
 * Parses the framework-owned settings of one event from its config section into an immutable
 * record. Location, zone and reward parsing are delegated to their own parsers.
 */
package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.config.ConfigView;
import com.gartatro.worldrumblelite.location.LocationSpec;
import com.gartatro.worldrumblelite.reward.RewardPlan;

import java.util.function.Predicate;

/**
 * The framework-owned part of an event's configuration: where and when it runs, who can join,
 * how it looks, what it pays. {@link EventType}-specific tuning lives in the type's own
 * settings object.
 */
public record EventSpec(
        String type,
        boolean enabled,
        String displayName,
        int announceSeconds,
        int durationSeconds,
        int minPlayers,
        LocationSpec location,
        ZoneSpec zone,
        boolean bossBar,
        RewardPlan rewards,
        /** The event's colour, as {@code #RRGGBB}. */
        String color) {

    public static EventSpec parse(String type, ConfigView root, LocationSpec locationDefaults,
                                  Predicate<String> itemExists,
                                  Predicate<String> blockExists) {
        // A malformed colour is reported as a config problem and replaced by the default instead
        // of failing the parse; for example, FFB000 without the hash and #FFF both fall back.
        String color = root.string("color", "#FFB000").trim();
        if (!color.matches("#[0-9a-fA-F]{6}")) {
            root.problem("color", "must be a hex colour like #FFB000; using #FFB000");
            color = "#FFB000";
        }
        // Integers are read with a default and an allowed range; for example, duration-seconds
        // defaults to 600 and must lie between 10 and 21600. How an out-of-range value is handled
        // is left to ConfigView.
        return new EventSpec(
                type,
                root.bool("enabled", true),
                root.string("display-name", type),
                root.integer("announce-seconds", 60, 0, 3600),
                root.integer("duration-seconds", 600, 10, 21_600),
                root.integer("min-players", 1, 0, 10_000),
                LocationSpec.parse(root.section("location"), locationDefaults),
                ZoneSpec.parse(root.section("zone"), blockExists),
                root.bool("boss-bar", true),
                RewardPlan.parse(root.section("rewards"), itemExists),
                color);
    }
}
