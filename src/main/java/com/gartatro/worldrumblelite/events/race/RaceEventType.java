/*
 * Registers the race under the id "race". It reads RaceSettings from config and builds a RaceEvent
 * for each context it is given.
 */
package com.gartatro.worldrumblelite.events.race;

import com.gartatro.worldrumblelite.config.ConfigView;
import com.gartatro.worldrumblelite.event.EventContext;
import com.gartatro.worldrumblelite.event.EventLogic;
import com.gartatro.worldrumblelite.event.EventType;

/**
 * "the first players to reach this place win".
 *
 * <p>Arrival detection is a distance check against the zone, refreshed every half-second — coarse enough to cost nothing, tighter than anyone can tell.
 *
 * <p>Ties are impossible by construction: arrivals are recorded in the order the checks find them.
 */
public final class RaceEventType implements EventType<RaceSettings> {

    public static final String ID = "race";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RaceSettings parseSettings(ConfigView settings) {
        return RaceSettings.parse(settings);
    }

    @Override
    public EventLogic create(EventContext<RaceSettings> ctx) {
        // Each call returns a new RaceEvent, so arrivals and start times are never shared between
        // runs.
        return new RaceEvent(ctx);
    }
}
