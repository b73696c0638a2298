package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.config.ConfigView;

/**
 * A concrete kind of event, identified by {@link #id()}. The type owns its settings schema
 * and builds its per-run {@link EventLogic}.
 */
public interface EventType<S> {

    /** Stable id of this type. */
    String id();

    /** Parse this type's own settings from the event's config. */
    S parseSettings(ConfigView config);

    /** Build a fresh per-run logic for one start. */
    EventLogic create(EventContext<S> ctx);
}
