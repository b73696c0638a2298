/*
 * Checks CaptureTracker's per-second capture rules. A lone claimant gains one point per call until
 * the needed count. A second claimant freezes progress, an empty zone drains it, and a different
 * sole claimant restarts it. Once DONE, the state stays put. heldFor gives each test a known
 * starting progress.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.events.supplydrop.CaptureTracker.Claimant;
import com.gartatro.worldrumblelite.events.supplydrop.CaptureTracker.State;
import com.gartatro.worldrumblelite.events.supplydrop.CaptureTracker.Step;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class CaptureTrackerTest {

    private static final Claimant A = new Claimant(UUID.randomUUID(), "A");
    private static final Claimant B = new Claimant(UUID.randomUUID(), "B");

    /**
     * Calls second once per requested second with only A in the zone. For example, seconds 2
     * leaves progress at 2 of the needed count.
     */
    private static CaptureTracker heldFor(int seconds, int needed) {
        CaptureTracker t = new CaptureTracker(needed, 1);
        for (int i = 0; i < seconds; i++) t.second(List.of(A));
        return t;
    }

    @Test
    void soloCaptureCompletesAfterNeededSeconds() {
        CaptureTracker t = heldFor(2, 3);
        // The two held seconds plus this one reach the needed 3, so the step reports DONE with
        // progress 3.
        assertEquals(new Step(State.DONE, A, 3), t.second(List.of(A)));
    }

    @Test
    void contestFreezesProgress() {
        CaptureTracker t = heldFor(2, 10);
        // Progress holds at 2 while A and B share the zone, then resumes at 3 once A is alone, so
        // the contest costs nothing.
        assertEquals(new Step(State.CONTESTED, A, 2), t.second(List.of(A, B)));
        assertEquals(new Step(State.CAPTURING, A, 3), t.second(List.of(A)));
    }

    @Test
    void emptyZoneDecaysAndForgetsTheHolderAtZero() {
        CaptureTracker t = heldFor(2, 10);
        // Each empty second takes one point, 2 then 1, and reaching 0 also clears the holder to
        // null.
        assertEquals(new Step(State.IDLE, A, 1), t.second(List.of()));
        assertEquals(new Step(State.IDLE, null, 0), t.second(List.of()));
    }

    @Test
    void anotherClaimantStartsOver() {
        CaptureTracker t = heldFor(2, 10);
        // B does not continue A's progress of 2; it starts again at 1.
        assertEquals(new Step(State.CAPTURING, B, 1), t.second(List.of(B)));
    }

    @Test
    void doneSticks() {
        CaptureTracker t = heldFor(1, 1);
        // heldFor(1, 1) already completes the capture, so later empty or rival seconds return the
        // same DONE step.
        assertEquals(new Step(State.DONE, A, 1), t.second(List.of()));
        assertEquals(new Step(State.DONE, A, 1), t.second(List.of(B)));
    }
}
