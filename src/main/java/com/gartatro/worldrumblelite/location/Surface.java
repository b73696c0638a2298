/*
 * Column classification that SpotEvaluator maps to Rejection reasons; only SOLID always passes.
 */
package com.gartatro.worldrumblelite.location;

/** What sits on top of a ground column. */
public enum Surface {
    SOLID,
    TREE,
    WATER,
    LAVA,
    /** Anything else that hurts. */
    HAZARD,
    VOID,
    /** Nothing could be read. */
    UNKNOWN
}
