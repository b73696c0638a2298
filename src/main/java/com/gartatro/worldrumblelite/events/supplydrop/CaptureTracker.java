/*
 * Holds the pure capture rule for contested crates. The caller feeds second() the list of
 * claimants in the zone once per second, and gets back a Step with the resulting state, the holder
 * and the progress. Holder, progress and done persist between calls, so each call depends on all
 * the earlier ones. Once DONE is reached, every later call returns DONE unchanged.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import java.util.List;
import java.util.UUID;

/**
 * The crate-opening rule, separated from everything Bukkit.
 *
 * <p>Contested ground is deliberately contested: two or more people in the zone and the bar neither fills nor empties — it just waits for someone to win.
 *
 * <p>Leaving the zone doesn't reset you. It drains you, slowly. Otherwise "step outside and step back in" is a free undo button, and a capture bar that can be undone isn't a threat to anyone.
 */
final class CaptureTracker {

    /** Who is standing where. */
    record Claimant(UUID id, String name) { }

    /** What happened this second. */
    enum State { IDLE, CAPTURING, CONTESTED, DONE }

    record Step(State state, Claimant holder, int progress) { }

    /**
     * Clamped to at least 1, so a capture always takes at least one second; decay is clamped to at
     * least 0 so an empty zone never adds progress.
     */
    private final int needed;
    private final int decay;

    private Claimant holder;
    private int progress;
    private boolean done;

    CaptureTracker(int needed, int decay) {
        this.needed = Math.max(1, needed);
        this.decay = Math.max(0, decay);
    }

    int needed() {
        return needed;
    }

    /** One second's worth of play. {@code inZone} is everyone standing in the zone. */
    Step second(List<Claimant> inZone) {
        if (done) {
            return new Step(State.DONE, holder, progress);
        }
        if (inZone.isEmpty()) {
            // With decay 1, a holder at 4 drops to 3, 2, 1 and then 0 over four empty seconds;
            // only at 0 is the holder forgotten.
            progress = Math.max(0, progress - decay);
            if (progress == 0) {
                holder = null;
            }
            return new Step(State.IDLE, holder, progress);
        }
        if (inZone.size() > 1) {
            // Two or more claimants freeze holder and progress exactly as they are.
            return new Step(State.CONTESTED, holder, progress);
        }

        Claimant only = inZone.get(0);
        // A different lone claimant starts from 0. The same holder returning keeps whatever
        // progress survived the decay.
        if (holder == null || !holder.id().equals(only.id())) {
            progress = 0;
        }
        holder = only;
        progress++;
        if (progress >= needed) {
            done = true;
            return new Step(State.DONE, holder, progress);
        }
        return new Step(State.CAPTURING, holder, progress);
    }
}
