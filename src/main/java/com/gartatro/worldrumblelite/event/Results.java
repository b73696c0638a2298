/*
 * Turns standings into awards, then appends every other participant unranked. Placements are
 * walked first, so earlier ones get lower rank numbers. Ranks count only the placements actually
 * awarded, so a player skipped for a shared address leaves no gap.
 */
package com.gartatro.worldrumblelite.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Turns an event's outcome into an ordered list of rewardable players, optionally allowing
 * only one reward per IP address.
 */
public final class Results {

    /** One rewarded player. */
    public record Award(UUID id, String name, int rank) {}

    private Results() {}

    /**
     * Build the reward order from the event's standings, then add every remaining participant
     * with rank 0.
     *
     * <p>When {@code onePerIp} is set, only the first claimant of each address is rewarded; a
     * null or empty address is never collapsed.
     */
    public static List<Award> compute(Standings standings, Map<UUID, String> participants,
                                      Function<UUID, String> ipOf, boolean onePerIp) {
        List<Award> out = new ArrayList<>();
        Set<UUID> awarded = new HashSet<>();
        Set<String> ips = new HashSet<>();
        int rank = 0;
        for (Standings.Placement placement : standings.placements()) {
            Participant who = placement.who();
            // A participant listed twice in the standings keeps only the first, better placement.
            if (awarded.contains(who.id())) {
                continue;
            }
            if (onePerIp && !claimIp(ipOf.apply(who.id()), ips)) {
                continue;
            }
            rank++;
            awarded.add(who.id());
            out.add(new Award(who.id(), who.name(), rank));
        }
        // Leftover participants come in the map's iteration order, which also decides who claims a
        // shared address among them.
        for (Map.Entry<UUID, String> p : participants.entrySet()) {
            if (awarded.contains(p.getKey())) {
                continue;
            }
            if (onePerIp && !claimIp(ipOf.apply(p.getKey()), ips)) {
                continue;
            }
            awarded.add(p.getKey());
            out.add(new Award(p.getKey(), p.getValue(), 0));
        }
        return out;
    }

    private static boolean claimIp(String ip, Set<String> taken) {
        // Null or empty addresses always pass, and add returns false for an address already taken.
        // For example, with onePerIp set and two placed players on one address, the first gets
        // rank 1 and the second is dropped.
        return ip == null || ip.isEmpty() || taken.add(ip);
    }
}
