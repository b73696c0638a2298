/*
 * Lets SpotEvaluator read columns from any source, a lambda included.
 */
package com.gartatro.worldrumblelite.location;

/** Read access to the landing area, one column at a time. */
@FunctionalInterface
public interface TerrainView {
    Column column(int x, int z);
}
