/*
 * Holds one column's scan result: the Y reached and the kind of surface found there.
 */
package com.gartatro.worldrumblelite.location;

/** What {@link BlockClass#scan} found in one column — the top standable block, or the hazard met first. */
public record Column(int groundY, Surface surface) {
    /**
     * Neither a real height nor standable; used for columns whose chunk could not be read.
     */
    public static final Column UNKNOWN = new Column(Integer.MIN_VALUE, Surface.UNKNOWN);

    /** Whether a player could plausibly be dropped onto this column. */
    public boolean standable() {
        return surface == Surface.SOLID || surface == Surface.TREE;
    }
}
