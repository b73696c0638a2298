// Stand-in for the server's API (Bukkit/Paper): an in-memory configuration section with dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        if (deep) throw new UnsupportedOperationException("This stand-in lists only a section's own keys");
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1)) : null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public String getString(String path) {
        Object v = get(path);
        // Sections and lists give null here; Bukkit's getString returns their toString instead.
        return v == null || v instanceof ConfigurationSection || v instanceof List ? null : String.valueOf(v);
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Characters are skipped here, which Bukkit's getStringList keeps as primitive
            // wrappers.
            for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection s = values.get(head) instanceof MemorySection m ? m : new MemorySection();
            values.put(head, s);
            return s.createSection(path.substring(dot + 1), map);
        }
        MemorySection s = new MemorySection();
        s.fill(map);
        values.put(path, s);
        return s;
    }

    /** Copies a loaded map in: nested maps become sections, lists stay lists. */
    protected void fill(Map<?, ?> map) {
        map.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) createSection(String.valueOf(k), m);
            else values.put(String.valueOf(k), v);
        });
    }

    /** The section as plain nested maps, for saving. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toPlain() : v));
        return out;
    }
}
