// Stand-in for the server's API (Bukkit/Paper): a section of a configuration.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isString(String path);
    boolean isList(String path);
    String getString(String path);
    List<String> getStringList(String path);
    ConfigurationSection createSection(String path, Map<?, ?> values);
}
