/*
 * Turns a loaded YAML section into plain nested maps and lists, the form ConfigView and Mailbox
 * read, so nothing past the loading step touches the server's configuration classes.
 */
package com.gartatro.worldrumblelite.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** YAML sections as plain maps. */
public final class Yamls {

    private Yamls() {}

    /** The section as nested maps in key order; null gives an empty map. */
    public static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                out.put(key, plain(section.get(key)));
            }
        }
        return out;
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection s) {
            return toMap(s);
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), plain(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(v -> out.add(plain(v)));
            return out;
        }
        return value;
    }
}
