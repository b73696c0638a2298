/*
 * Defines what the bossbar renderer reads from one event on every refresh: its id, phase and
 * location decide whether a bar appears, and the rest supplies the bar's text, width and colour.
 */
package com.gartatro.worldrumblelite.visual;

import com.gartatro.worldrumblelite.config.Messages;
import com.gartatro.worldrumblelite.event.EventPhase;

import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

/**
 * The pieces of an active event that the per-player {@link EventBars} view needs to draw a
 * personal bossbar.
 */
public interface BarView {
    /**
     * Key of this event's bar in each player's bar map, so it must stay stable and distinct across
     * active events.
     */
    String id();

    /** Current phase — the bar only appears during {@code ANNOUNCING} and {@code RUNNING}. */
    EventPhase phase();

    /** Where the event is — empty when there is nothing to target, so no bar is drawn. */
    Optional<Location> location();

    /** The display name inserted into the bar text. */
    Component displayName();

    /** The live status line, or {@code null} if there is none. */
    Component status();

    /** Seconds left in the current phase (countdown). */
    int secondsLeft();

    /** Length of the current phase, for the shrinking bar width. */
    int phaseLength();

    /**
     * When false, no bar is drawn for this event, even while it is announcing or running.
     */
    boolean bossBarEnabled();

    /** The event colour as a hex string, by which the bossbar colour is chosen. */
    String color();

    /** The plugin's message table. */
    Messages messages();
}
