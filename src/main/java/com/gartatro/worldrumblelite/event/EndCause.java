/*
 * Enumerates the ways an event ends; only a completed or timed-out event asks for standings and
 * hands out prizes, every other cause ends without rewards.
 */
package com.gartatro.worldrumblelite.event;

/** Why an event ended; together with the standings this decides the prizes. */
public enum EndCause {
    /** finish() was called. */
    COMPLETED,
    /** Duration expired. */
    TIMEOUT,
    /** cancel() was called. */
    CANCELLED,
    /** No starting position could be found. */
    NO_LOCATION,
    /** The event failed with an exception. */
    ERROR,
    /** The plugin is shutting down. */
    SHUTDOWN;

    /** Whether this end hands out rewards. */
    public boolean rewards() {
        return this == COMPLETED || this == TIMEOUT;
    }
}
