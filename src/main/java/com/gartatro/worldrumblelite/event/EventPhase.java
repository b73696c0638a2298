/*
 * Lifecycle stages of one event run, from locating its arena to ended.
 */
package com.gartatro.worldrumblelite.event;

/** Where an event run is in its lifecycle. */
public enum EventPhase {
    LOCATING,
    ANNOUNCING,
    RUNNING,
    ENDING,
    ENDED
}
