/*
 * Builds the announcement settings from a config section, falling back to DEFAULTS per entry.
 * Countdown keeps only positive whole numbers; a missing key gives the defaults, while an empty
 * list gives no countdown. Sound keys are trimmed and lower-cased, and a malformed one is reported
 * and becomes silence.
 */
package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.config.ConfigView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** Settings for announcing an event: countdown, titles, coordinates and sounds. */
public record Announcements(Set<Integer> countdown, boolean titles, boolean coordinates, Announcements.Sounds sounds) {

    /** Sound keys; an empty string is silence. */
    public record Sounds(String announce, String countdown, String start, String end) {
    }

    /** This plugin's own defaults, always complete. */
    public static final Announcements DEFAULTS = new Announcements(
            Set.of(60, 30, 10, 5, 4, 3, 2, 1), true, true,
            new Sounds("minecraft:event.raid.horn",
                    "minecraft:block.note_block.hat",
                    "minecraft:entity.ender_dragon.growl",
                    "minecraft:ui.toast.challenge_complete"));

    public static Announcements parse(ConfigView s) {
        Set<Integer> countdown = new TreeSet<>();
        if (s.has("countdown")) {
            for (String v : s.strings("countdown")) {
                try {
                    int n = Integer.parseInt(v.trim());
                    if (n > 0) {
                        countdown.add(n);
                    }
                } catch (NumberFormatException ex) {
                    s.problem("countdown", "has a value that is not a whole number ('" + v + "'); ignored");
                }
            }
        } else {
            // Only when the key is absent.
            countdown.addAll(DEFAULTS.countdown());
        }
        ConfigView snd = s.section("sounds");
        Sounds d = DEFAULTS.sounds();
        List<String> keys = new ArrayList<>();
        // The order matches the Sounds constructor positions used below.
        for (String k : List.of("announce", "countdown", "start", "end")) {
            String v = snd.string(k, switch (k) {
                case "announce" -> d.announce();
                case "countdown" -> d.countdown();
                case "start" -> d.start();
                default -> d.end();
            }).trim().toLowerCase(Locale.ROOT);
            // An optional namespace, then a path: "Minecraft:Block.Bell.Use" passes after
            // lower-casing, "block bell" fails on the space.
            if (!v.isEmpty() && !v.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
                snd.problem(k, "is not a sound key like minecraft:block.bell.use; silent");
                v = "";
            }
            keys.add(v);
        }
        // titles and show-coordinates default to true.
        return new Announcements(Set.copyOf(countdown), s.bool("titles", true),
                s.bool("show-coordinates", true),
                new Sounds(keys.get(0), keys.get(1), keys.get(2), keys.get(3)));
    }
}
