/*
 * Lists the event types bundled with the plugin; each call builds new RaceEventType and
 * SupplyDropEventType instances in an immutable list.
 */
package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.events.race.RaceEventType;
import com.gartatro.worldrumblelite.events.supplydrop.SupplyDropEventType;

import java.util.List;

/**
 * The event types that ship with the plugin.
 */
public final class BuiltInEvents {

    private BuiltInEvents() {
    }

    public static List<EventType<?>> all() {
        return List.of(
                new RaceEventType(),
                new SupplyDropEventType());
    }
}
