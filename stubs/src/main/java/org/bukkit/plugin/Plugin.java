// Stand-in for the server's API (Bukkit/Paper): a plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
}
