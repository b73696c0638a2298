package com.gartatro.worldrumblelite.location;

/** A block position. */
public record Spot(int x, int y, int z) {}
