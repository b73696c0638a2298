/*
 * Runs one race: onStart records the start time and registers check with the context as a
 * repeating task. Each check walks the context's players, marks those near the zone as
 * participants, and gives the next free place to any eligible player standing inside it. Arrivals
 * are kept with their elapsed seconds in the order they happened, so standings() lists them first
 * to last and status() reports how many places are filled. When end-when-full is set, the context
 * is asked to finish once every place is taken.
 */
package com.gartatro.worldrumblelite.events.race;

import com.gartatro.worldrumblelite.abuse.PlayerSnapshot;
import com.gartatro.worldrumblelite.config.Messages;
import com.gartatro.worldrumblelite.event.EventContext;
import com.gartatro.worldrumblelite.event.EventLogic;
import com.gartatro.worldrumblelite.event.Participant;
import com.gartatro.worldrumblelite.event.Standings;
import com.gartatro.worldrumblelite.event.Zone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * The first {@code places} players to reach the zone are placed, and when the last of them does the event may end.
 * Arrivals are timed, so the standings read as a real result sheet.
 *
 * <p>The timer starts when the event starts.
 */
final class RaceEvent extends EventLogic {

    /** A runner's result. */
    private record Arrival(String name, double seconds) { }

    private final EventContext<RaceSettings> ctx;
    /**
     * Insertion order is the finishing order: both the place number broadcast on arrival and the
     * order of standings() come from it.
     */
    private final Map<UUID, Arrival> arrivals = new LinkedHashMap<>();
    private long startedAt;

    RaceEvent(EventContext<RaceSettings> ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onStart() {
        // Arrival times are measured from here, so they count from the event's start rather than
        // from the first check.
        startedAt = System.currentTimeMillis();
        ctx.every(10, 10, this::check);
    }

    private void check() {
        RaceSettings settings = ctx.settings();
        Zone zone = ctx.zone();

        for (PlayerSnapshot player : ctx.players()) {
            if (!ctx.eligible(player)) {
                continue;
            }
            double distance = zone.distance(player);
            // Players with a negative distance, or beyond the zone radius plus participationRadius
            // (58 blocks for a 10-block radius with the default 48), are skipped entirely.
            if (distance < 0 || distance > zone.radius() + settings.participationRadius()) {
                continue;
            }
            // Participation is recorded before the place checks, so players in range still count
            // after all places are taken or after they have placed themselves.
            ctx.participate(player);

            // A player already in arrivals is never placed twice, and nobody is placed once the
            // places are full.
            if (arrivals.size() >= settings.places() || arrivals.containsKey(player.id())) {
                continue;
            }
            if (!zone.contains(player) || !ctx.canPlace(player.id(), arrivals.keySet())) {
                continue;
            }

            // Elapsed milliseconds become seconds: 12345 ms gives 12.345, which the broadcast
            // rounds to one decimal as 12.3.
            double seconds = (System.currentTimeMillis() - startedAt) / 1000.0;
            arrivals.put(player.id(), new Arrival(player.name(), seconds));
            ctx.broadcast("race.arrived", Messages.p("player", player.name()),
                    Messages.p("place", arrivals.size()),
                    Messages.p("seconds", String.format(Locale.ROOT, "%.1f", seconds)));
        }

        // This runs after the loop, so several players can be placed in one check before finish is
        // requested.
        if (settings.endWhenFull() && arrivals.size() >= settings.places()) {
            ctx.finish();
        }
    }

    @Override
    public Standings standings() {
        List<Standings.Placement> out = new ArrayList<>();
        arrivals.forEach((id, a) ->
                out.add(new Standings.Placement(new Participant(id, a.name()), a.seconds())));
        return Standings.of(out);
    }

    @Override
    public Component status() {
        return ctx.messages().get("race.status",
                Messages.p("arrived", arrivals.size()), Messages.p("places", ctx.settings().places()));
    }
}
