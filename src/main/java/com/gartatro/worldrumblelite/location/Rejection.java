/*
 * Reasons a candidate block is refused; where one is returned, null means it was accepted.
 */
package com.gartatro.worldrumblelite.location;

/** Why a candidate was thrown away. */
public enum Rejection {
    NEAR_SPAWN, OUTSIDE_BORDER, UNLOADED,
    WATER, LAVA, TREE, HAZARD, VOID, CEILING, STEEP,
    PROTECTED,
    NO_WORLD,
    NO_AREA;
}
