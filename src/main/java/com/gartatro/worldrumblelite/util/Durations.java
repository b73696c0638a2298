/*
 * Formats a second count as a compact duration string, treating negative counts as zero.
 */
package com.gartatro.worldrumblelite.util;

public final class Durations {
    private Durations() {}

    /** Compact form like "1h 20m" or "4m 06s". */
    public static String compact(long seconds) {
        long s = Math.max(0, seconds);
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m " + String.format("%02ds", s % 60);
        // Hours keep only whole minutes, so 4000 s gives "1h 06m" and the seconds are dropped.
        return (s / 3600) + "h " + String.format("%02dm", (s % 3600) / 60);
    }
}
