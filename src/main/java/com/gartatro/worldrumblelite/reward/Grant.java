/*
 * One awarded item as plain data: material name, amount, and an optional MiniMessage name and
 * lore. serialize and deserialize give the map form the mailbox stores on disk.
 */
package com.gartatro.worldrumblelite.reward;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An item to hand out: what, how many, and how it is named. */
public record Grant(String material, int amount, String name, List<String> lore) {

    public Grant {
        lore = List.copyOf(lore);
    }

    /** The same item with another amount, e.g. the part that did not fit. */
    public Grant withAmount(int amount) {
        return new Grant(material, amount, name, lore);
    }

    /** {@code item}, {@code amount}, and {@code name}/{@code lore} only when not empty. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("item", material);
        out.put("amount", amount);
        if (!name.isEmpty()) out.put("name", name);
        if (!lore.isEmpty()) out.put("lore", lore);
        return out;
    }

    /** Reads {@link #serialize}'s form back. */
    public static Grant deserialize(Map<?, ?> map) {
        Object item = map.get("item");
        if (item == null || String.valueOf(item).isBlank()) {
            throw new IllegalArgumentException("no item");
        }
        if (!(map.get("amount") instanceof Number n) || n.intValue() < 1 || n.doubleValue() != n.intValue()) {
            throw new IllegalArgumentException("amount must be a positive whole number");
        }
        Object name = map.get("name");
        return new Grant(String.valueOf(item), n.intValue(), name == null ? "" : String.valueOf(name),
                map.get("lore") instanceof List<?> lore ? lore.stream().map(String::valueOf).toList() : List.of());
    }
}
