// Stand-in for the server's API (Bukkit/Paper): the registered event handlers.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() {}

    public static void unregisterAll(Listener listener) {
        ((standin.Plugins) Bukkit.getPluginManager()).unregister(listener);
    }
}
