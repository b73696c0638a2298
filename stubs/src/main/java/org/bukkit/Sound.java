// Stand-in for the server's API (Bukkit/Paper): world sounds.
package org.bukkit;

public enum Sound { ENTITY_GENERIC_EXPLODE, BLOCK_ANVIL_LAND, BLOCK_BARREL_OPEN }
