// Stand-in for the server's API (Bukkit/Paper): a block state.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
