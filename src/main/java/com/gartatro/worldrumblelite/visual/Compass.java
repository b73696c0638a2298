/*
 * Turns the direction from a player to a target into one of eight arrows, relative to where the
 * player is facing, for the bossbar.
 */
package com.gartatro.worldrumblelite.visual;

/** The bossbar's direction arrow. */
public final class Compass {

    /** Clockwise from straight ahead, in steps of 45 degrees. */
    private static final String[] ARROWS = {"⬆", "⬈", "➡", "⬊", "⬇", "⬋", "⬅", "⬉"};

    private Compass() {}

    /**
     * The arrow pointing at the target as seen by a player facing {@code yaw} (Minecraft yaw: 0
     * faces +Z, 90 faces -X, so a growing yaw turns right).
     */
    public static String arrow(float yaw, double fromX, double fromZ, double toX, double toZ) {
        double target = Math.toDegrees(Math.atan2(-(toX - fromX), toZ - fromZ));
        double relative = ((target - yaw) % 360 + 360) % 360;
        return ARROWS[(int) Math.round(relative / 45) % 8];
    }
}
