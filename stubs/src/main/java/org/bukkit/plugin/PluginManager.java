// Stand-in for the server's API (Bukkit/Paper): the plug-ins and their event handlers.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void disablePlugin(Plugin plugin);
    Plugin getPlugin(String name);
}
