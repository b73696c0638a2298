/*
 * Collects what one search did: the finder calls `attempt` per candidate, then either `reject`
 * with a reason or `found`. Per-reason counts, a capped list of rejected coordinates and every
 * found spot (in order) are kept, and the public getters expose read-only views of them.
 */
package com.gartatro.worldrumblelite.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The outcome of a search: the spot it settled on, plus proof of what it tried. */
public final class FindReport {
    /** Maximum number of rejected candidates kept as samples. */
    static final int MAX_SAMPLES = 6;

    public record Sample(int x, int z, Rejection rejection) {}

    private final Map<Rejection, Integer> rejections = new EnumMap<>(Rejection.class);
    private final List<Sample> samples = new ArrayList<>();
    private final List<Spot> found = new ArrayList<>();
    private int attempts;

    void attempt() {
        attempts++;
    }

    void reject(int x, int z, Rejection why) {
        // The first rejection for a reason stores 1; later ones add to it.
        rejections.merge(why, 1, Integer::sum);
        // Counts keep growing past the cap; only the coordinate samples stop at six.
        if (samples.size() < MAX_SAMPLES) {
            samples.add(new Sample(x, z, why));
        }
    }

    void found(Spot spot) {
        found.add(spot);
    }

    /** The first spot found, or empty if none. */
    public Optional<Spot> spot() {
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
    }

    /** Every qualifying spot found, in the order found. */
    public List<Spot> spots() {
        // A read-only view of the live list, so it also shows spots added after the call.
        return Collections.unmodifiableList(found);
    }

    public int attempts() {
        return attempts;
    }

    public Map<Rejection, Integer> rejections() {
        return Collections.unmodifiableMap(rejections);
    }

    public int rejected(Rejection why) {
        return rejections.getOrDefault(why, 0);
    }

    public List<Sample> samples() {
        return Collections.unmodifiableList(samples);
    }

    /** The reason rejected most often — what explains a failed search in one line. */
    public Optional<Rejection> mainReason() {
        // Empty when nothing was rejected, e.g. when every attempt found a spot.
        return rejections.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey);
    }
}
