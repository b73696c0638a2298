/*
 * A read-only view of one section of one YAML file, as the plain map Yamls gives. Every getter
 * takes a default and files a problem into the load's shared list when the value is unusable,
 * naming the file and the dotted path of the key.
 */
package com.gartatro.worldrumblelite.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/** One section of a config file, with its path, reporting bad values instead of throwing. */
public final class ConfigView {

    private final String file;
    private final String path;
    private final Map<String, Object> map;
    private final List<String> problems;

    private ConfigView(String file, String path, Map<String, Object> map, List<String> problems) {
        this.file = file;
        this.path = path;
        this.map = map;
        this.problems = problems;
    }

    public static ConfigView root(String file, Map<String, Object> map, List<String> problems) {
        return new ConfigView(file, "", map, problems);
    }

    public static ConfigView empty(String file, List<String> problems) {
        return root(file, Map.of(), problems);
    }

    public boolean has(String key) {
        return map.get(key) != null;
    }

    /** The value as loaded: a scalar, a List, a Map, or null. */
    public Object raw(String key) {
        return map.get(key);
    }

    /** The section's keys in file order. */
    public List<String> keys() {
        return List.copyOf(map.keySet());
    }

    public String string(String key, String def) {
        Object v = map.get(key);
        if (v == null) return def;
        if (v instanceof List<?> || v instanceof Map<?, ?>) {
            problem(key, "must be a single value; using '" + def + "'");
            return def;
        }
        return String.valueOf(v);
    }

    public boolean bool(String key, boolean def) {
        Object v = map.get(key);
        if (v == null) return def;
        if (v instanceof Boolean b) return b;
        String s = String.valueOf(v).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return Boolean.parseBoolean(s);
        problem(key, "must be true or false (got '" + v + "'); using " + def);
        return def;
    }

    public int integer(String key, int def, int min, int max) {
        Object v = map.get(key);
        if (v == null) return def;
        long n;
        try {
            if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
                n = ((Number) v).longValue();
            } else if (v instanceof String s) {
                n = Long.parseLong(s.trim());
            } else {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException ex) {
            problem(key, "must be a whole number (got '" + v + "'); using " + def);
            return def;
        }
        if (n < min || n > max) {
            int clamped = (int) Math.max(min, Math.min(max, n));
            problem(key, "must be from " + min + " to " + max + " (got " + n + "); using " + clamped);
            return clamped;
        }
        return (int) n;
    }

    public <E extends Enum<E>> E enumValue(String key, Class<E> type, E def) {
        Object v = map.get(key);
        if (v == null) return def;
        String name = String.valueOf(v).trim().replace('-', '_');
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(name)) return e;
        }
        problem(key, "must be one of " + Arrays.stream(type.getEnumConstants())
                .map(ConfigView::configName).collect(Collectors.joining(", "))
                + " (got '" + v + "'); using " + configName(def));
        return def;
    }

    private static String configName(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The child section; an empty view with that path when missing or not a section. */
    @SuppressWarnings("unchecked")
    public ConfigView section(String key) {
        Object v = map.get(key);
        if (v != null && !(v instanceof Map<?, ?>)) {
            problem(key, "must be a section; ignored");
        }
        return new ConfigView(file, child(key),
                v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of(), problems);
    }

    /** A list of sections; items that are not sections are skipped with a problem. */
    @SuppressWarnings("unchecked")
    public List<ConfigView> sectionList(String key) {
        List<ConfigView> out = new ArrayList<>();
        Object v = map.get(key);
        if (v == null) return out;
        if (!(v instanceof List<?> list)) {
            problem(key, "must be a list of sections; ignored");
            return out;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof Map<?, ?> m) {
                out.add(new ConfigView(file, child(key) + "[" + i + "]", (Map<String, Object>) m, problems));
            } else {
                problem(key + "[" + i + "]", "must be a section; skipped");
            }
        }
        return out;
    }

    /** A list as texts; a single value is a one-item list. */
    public List<String> strings(String key) {
        Object v = map.get(key);
        if (v == null) return List.of();
        if (v instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        if (v instanceof Map<?, ?>) {
            problem(key, "must be a list; ignored");
            return List.of();
        }
        return List.of(String.valueOf(v));
    }

    /** Files "file: path.key message"; key "" names this section itself. */
    public void problem(String key, String message) {
        String where = key.isEmpty() ? path : child(key);
        problems.add(file + ": " + (where.isEmpty() ? "" : where + " ") + message);
    }

    private String child(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }
}
