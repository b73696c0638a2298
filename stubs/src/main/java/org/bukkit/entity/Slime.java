// Stand-in for the server's API (Bukkit/Paper): a slime.
package org.bukkit.entity;

public interface Slime extends Mob {
}
