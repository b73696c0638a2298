/*
 * An immutable copy of one online player's identity and position, taken on the player's own
 * thread, so event logic on any thread can read it without touching the Player.
 */
package com.gartatro.worldrumblelite.abuse;

import java.util.UUID;

/**
 * One online player at one moment.
 *
 * @param ip        the address text, empty when unknown
 * @param lastMoved when (ms) the player last changed block or facing
 */
public record PlayerSnapshot(UUID id, String name, String ip, String world, double x, double y, double z,
                             float yaw, float pitch, long lastMoved) {
}
