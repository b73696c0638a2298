/*
 * Holds at most one running event and decides whether a start request may proceed. start reads
 * definitions fresh, refuses unknown, disabled (unless forced) or busy requests, then builds an
 * ActiveEvent, claims the slot and begins it. A finished run frees the slot through remove. Slot
 * access is guarded by the manager's monitor, while ending or shutting down a run happens outside
 * it.
 */
package com.gartatro.worldrumblelite.event;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Location;

/**
 * Owns the active event and starts new ones. One event runs at a time. The manager reads
 * definitions fresh on every call.
 */
public final class EventManager {

    private final EventServices services;
    /**
     * Re-queried on every lookup, so reloaded definitions take effect on the next start without
     * rebuilding the manager.
     */
    private final Supplier<Map<String, EventDefinition<?>>> definitions;

    /** A feedback-friendly reason a start request was refused. */
    public enum Refusal {
        UNKNOWN_TYPE, DISABLED, BUSY
    }

    /** Either the started run, or why it could not start. */
    public record StartResult(Optional<ActiveEvent<?>> event, Optional<Refusal> refusal) {

        static StartResult ok(ActiveEvent<?> e) {
            return new StartResult(Optional.of(e), Optional.empty());
        }

        static StartResult refused(Refusal r) {
            return new StartResult(Optional.empty(), Optional.of(r));
        }
    }

    /**
     * One counter is shared across all types, so the first start of type drop gets drop-1 and the
     * next start of any type gets suffix 2.
     */
    private final AtomicInteger counter = new AtomicInteger();
    private ActiveEvent<?> current;

    public EventManager(EventServices services, Supplier<Map<String, EventDefinition<?>>> definitions) {
        this.services = services;
        this.definitions = definitions;
    }

    public Map<String, EventDefinition<?>> definitions() {
        return definitions.get();
    }

    /**
     * Start an event of a configured type. A per-event disable-switch is honoured unless
     * {@code force} is set; the single-event slot is never bypassed.
     */
    public synchronized StartResult start(String typeId, Optional<Location> forced, boolean force, Audience initiator) {
        EventDefinition<?> def = definitions.get().get(typeId);
        if (def == null) {
            return StartResult.refused(Refusal.UNKNOWN_TYPE);
        }
        // Checks run in this order, so an unknown id reports UNKNOWN_TYPE even while busy, and a
        // disabled type reports DISABLED rather than BUSY.
        if (!def.spec().enabled() && !force) {
            return StartResult.refused(Refusal.DISABLED);
        }
        if (current != null) {
            return StartResult.refused(Refusal.BUSY);
        }
        ActiveEvent<?> run = create(def, initiator);
        // The slot is claimed before begin, so a nested start made from inside begin sees BUSY.
        current = run;
        run.begin(forced);
        return StartResult.ok(run);
    }

    private <S> ActiveEvent<S> create(EventDefinition<S> def, Audience initiator) {
        return new ActiveEvent<>(services, def, this, def.id() + "-" + counter.incrementAndGet(), initiator);
    }

    public synchronized Optional<ActiveEvent<?>> current() {
        return Optional.ofNullable(current);
    }

    /** The single active event, as a list (empty when idle). */
    public List<ActiveEvent<?>> active() {
        return current().<List<ActiveEvent<?>>>map(List::of).orElse(List.of());
    }

    /** Cancel the active event, if any. */
    public boolean stop() {
        Optional<ActiveEvent<?>> e = current();
        // A run that is already ending is not ended twice; the caller gets false, just as when
        // idle.
        if (e.isEmpty() || e.get().isEnding()) {
            return false;
        }
        e.get().end(EndCause.CANCELLED);
        return true;
    }

    /** Called by a run when it finishes, so the slot frees up. */
    synchronized void remove(ActiveEvent<?> e) {
        // The identity check stops a stale run's late removal from clearing a newer run's slot.
        if (current == e) {
            current = null;
        }
    }

    /** Shut down the active event, if any, and clear the slot. */
    public void shutdown() {
        // The slot is cleared directly after shutdown rather than waiting for the run to call
        // remove.
        current().ifPresent(ActiveEvent::shutdown);
        synchronized (this) {
            current = null;
        }
    }
}
