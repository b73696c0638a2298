/*
 * Defines everything an event's per-run logic may touch: its identity and typed settings, the
 * resolved arena, online players filtered through the abuse rules, localised messaging, scheduling
 * on the event's thread, and ending the run. A logic receives one context from its type's create
 * call and reaches players and the world only through it. Eligibility goes through check, so
 * eligible is a thin shortcut over the same verdict. The generic track signature returns the type
 * it is given, so a spawn call can be wrapped inline.
 */
package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.abuse.AbuseRules;
import com.gartatro.worldrumblelite.abuse.PlayerSnapshot;
import com.gartatro.worldrumblelite.config.Messages;
import com.gartatro.worldrumblelite.platform.Scheduling;
import com.gartatro.worldrumblelite.platform.TaskHandle;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Everything an event is allowed to do. Handed to its {@link EventLogic}. */
public interface EventContext<S> {

    // -- identities ---------------------------------------------------------

    /** This instance's id (unique per run). */
    String id();

    /** The event type id this instance runs. */
    String typeId();

    /** The typed settings the logic is configured with. */
    S settings();

    /** The configuration-derived spec: zone, timing, reward plan. */
    EventSpec spec();

    /**
     * Display name as an Adventure component, ready to drop into messages and titles.
     */
    Component displayName();

    /**
     * The run's current lifecycle stage, one of the EventPhase values.
     */
    EventPhase phase();

    // -- world --------------------------------------------------------------

    /** The resolved arena centre. */
    Location center();

    /** The resolved arena zone. */
    Zone zone();

    /** Seconds remaining until the event closes. */
    int secondsLeft();

    // -- players ------------------------------------------------------------

    /** Every online player as a snapshot. */
    Collection<PlayerSnapshot> players();

    /** @return a player's snapshot, if online. */
    Optional<PlayerSnapshot> player(UUID id);

    /** Players currently inside the zone. */
    List<PlayerSnapshot> playersInZone();

    /** Checks this player against the shared abuse rules. */
    AbuseRules.Verdict check(PlayerSnapshot player);

    /** @return whether the player passes every abuse guard. */
    default boolean eligible(PlayerSnapshot player) {
        // Only the verdict's ok flag is kept, so the reason a player failed is discarded here;
        // call check directly when the reason matters.
        return check(player).ok();
    }

    /** Record a participation for this player. */
    void participate(PlayerSnapshot player);

    /** @return whether the player may take a place, given the players already placed. */
    boolean canPlace(UUID playerId, Collection<UUID> placed);

    /** @return the current participants of the event. */
    Collection<UUID> participants();

    // -- communication ------------------------------------------------------

    /** Run an action for a player if they are online. */
    void withPlayer(UUID id, Consumer<Player> action);

    /**
     * The message bundle for this event, for text beyond what the broadcast, title and sound
     * helpers cover.
     */
    Messages messages();

    /** Broadcast a localised message. */
    void broadcast(String key, TagResolver... resolvers);

    /** Send a localised title. */
    void title(String titleKey, String subtitleKey, TagResolver... resolvers);

    /** Play a configured sound. */
    void sound(String key);

    // -- action -------------------------------------------------------------

    Scheduling scheduling();

    /** Run sync work on the event's thread. */
    void onEventThread(Runnable task);

    /** Run repeating sync work on the event's thread. */
    TaskHandle every(long initialDelayTicks, long periodTicks, Runnable task);

    /** Track an event-owned entity. */
    <T extends Entity> T track(T entity);

    /** Finish the event normally. */
    void finish();

    /** Stop the event early. */
    void cancel();

    /**
     * Logger for the logic's own diagnostics.
     */
    Logger logger();
}
