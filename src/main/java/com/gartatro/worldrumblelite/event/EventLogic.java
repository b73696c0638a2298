/*
 * Base class for one run's event behaviour: the runner calls these hooks in lifecycle order. Only
 * onStart and standings must be implemented; the other hooks default to doing nothing.
 */
package com.gartatro.worldrumblelite.event;

import net.kyori.adventure.text.Component;

/**
 * The per-run logic of one event. The runner owns the lifecycle (announce, start, countdown,
 * end); the logic reacts to the hook calls.
 */
public abstract class EventLogic {

    /** Warning phase: before the doors open. */
    public void onAnnounce() {}

    /** The event opens. */
    public abstract void onStart();

    /** Called once per second while running. {@code elapsed} is seconds since start. */
    public void onSecond(int elapsed) {}

    /** Current standings, best first. */
    public abstract Standings standings();

    /** Release everything you created. */
    public void onEnd(EndCause cause) {}

    /** The live status line; {@code null} when the logic provides none. */
    public Component status() {
        // Returning null tells callers there is no status line to show.
        return null;
    }
}
