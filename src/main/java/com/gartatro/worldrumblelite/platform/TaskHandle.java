/*
 * A single cancel method, so a scheduler's cancel can be returned as a method reference.
 */
package com.gartatro.worldrumblelite.platform;

/** A cancellable scheduled task. */
@FunctionalInterface
public interface TaskHandle {

    /** A task that is already finished or never started; cancelling it does nothing. */
    TaskHandle NONE = () -> {
    };

    void cancel();
}
