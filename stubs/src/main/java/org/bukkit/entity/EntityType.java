// Stand-in for the server's API (Bukkit/Paper): entity types.
package org.bukkit.entity;

/**
 * Only eight of Bukkit's entity types exist here.
 */
public enum EntityType {
    PLAYER(true, false), HUSK(true, true), PILLAGER(true, true), ZOMBIE(true, true), SKELETON(true, true),
    BLOCK_DISPLAY(false, true), TEXT_DISPLAY(false, true), INTERACTION(false, true);

    private final boolean alive, spawnable;

    EntityType(boolean alive, boolean spawnable) { this.alive = alive; this.spawnable = spawnable; }

    public boolean isAlive() { return alive; }
    public boolean isSpawnable() { return spawnable; }
}
