/*
 * Race rules read from one config view: each integer key is read with its own fallback and limits,
 * and end-when-full falls back to true.
 */
package com.gartatro.worldrumblelite.events.race;

import com.gartatro.worldrumblelite.config.ConfigView;

/**
 * Race rules.
 *
 * @param places               how many runners are placed.
 * @param endWhenFull          end the moment the last place is taken.
 * @param participationRadius  blocks around the zone that count as racing.
 */
public record RaceSettings(int places, boolean endWhenFull, int participationRadius) {

    public static RaceSettings parse(ConfigView s) {
        // Keys use dashed config names, which map to the record's camel-case components.
        return new RaceSettings(
                s.integer("places", 3, 1, 50),
                s.bool("end-when-full", true),
                s.integer("participation-radius", 48, 0, 512));
    }
}
