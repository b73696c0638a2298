/*
 * Detects Folia once, when the class initializes. Also provides the one-tick minimum that both
 * scheduling implementations apply to delays and periods.
 */
package com.gartatro.worldrumblelite.platform;

import java.util.function.Predicate;

/** Runtime detection of the threaded server, Folia, by a class only it ships. Checked once; the scheduling
 *  implementation is then picked from the result. */
public final class Platform {

    /** Present only on a Folia server, never on plain Paper. */
    static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    /**
     * Fixed during class initialization, so the result never changes while the server runs.
     */
    private static final boolean FOLIA = detectFolia(Platform::classExists);

    private Platform() {}

    public static boolean isFolia() {
        return FOLIA;
    }

    /** The detection rule, split out so tests can feed it a fake class probe. */
    static boolean detectFolia(Predicate<String> classExists) {
        return classExists.test(FOLIA_MARKER);
    }

    private static boolean classExists(String name) {
        try {
            // Passing false loads the class without running its static initializers.
            Class.forName(name, false, Platform.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    /** Folia rejects delayed and repeating tasks with a delay or period below one tick. */
    public static long atLeastOneTick(long ticks) {
        // For example, 0 and -5 both become 1, while 20 stays 20.
        return Math.max(1L, ticks);
    }
}
