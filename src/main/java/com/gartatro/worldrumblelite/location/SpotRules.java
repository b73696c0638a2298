/*
 * The compact constructor raises zoneRadius to at least 1, maxStep to at least 0 and
 * samplesPerRing to at least 4.
 */
package com.gartatro.worldrumblelite.location;

/**
 * What makes a place acceptable: the zone radius sampled, the largest height spread allowed,
 * whether trees around the centre are tolerated, the lowest ground height and the samples per ring.
 */
public record SpotRules(int zoneRadius, int maxStep, boolean allowTrees, int minGroundY, int samplesPerRing) {

    public SpotRules {
        zoneRadius = Math.max(1, zoneRadius);
        maxStep = Math.max(0, maxStep);
        samplesPerRing = Math.max(4, samplesPerRing);
    }
}
