// Stand-in for the server's API (Bukkit/Paper): a namespaced key.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
        // No length check here; Bukkit also rejects a key whose full namespace:key form reaches
        // 256 characters.
        if (!this.key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key: " + key);
    }

    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
