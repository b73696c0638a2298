/*
 * Pairs an event type with its parsed spec, typed settings and messages, and takes its id from the
 * type.
 */
package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.config.Messages;

/** A configured, runnable event: a type plus its config-derived spec and typed settings. */
public record EventDefinition<S>(EventType<S> type, EventSpec spec, S settings, Messages messages) {

    public String id() {
        return type.id();
    }
}
