// Stand-in for the server's API (Bukkit/Paper): the materials this stand-in knows.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

public enum Material {
    // flags: b = block, s = solid, i = item
    AIR("b"), STONE("bsi"), DIRT("bsi"), GRASS_BLOCK("bsi"), SAND("bsi"), WATER("b"), LAVA("b"), BEDROCK("bsi"),
    OAK_LOG("bsi"), OAK_LEAVES("bsi"), NETHERRACK("bsi"),
    BARREL("bsi"), WHITE_WOOL("bsi"), ORANGE_STAINED_GLASS("bsi"), LIME_STAINED_GLASS("bsi"),
    DIAMOND("i"), EMERALD("i"), GOLD_INGOT("i"), IRON_INGOT("i"), GOLDEN_APPLE("i"), BREAD("i"), COOKED_BEEF("i"),
    ARROW("i"), EXPERIENCE_BOTTLE("i"), ENDER_PEARL("i", 16), IRON_SWORD("i", 1), DIAMOND_CHESTPLATE("i", 1),
    TORCH("bi"), ROTTEN_FLESH("i");

    private final String flags;
    private final int maxStack;

    Material(String flags) { this(flags, 64); }
    Material(String flags, int maxStack) { this.flags = flags; this.maxStack = maxStack; }

    public boolean isAir() { return this == AIR; }
    public boolean isBlock() { return flags.indexOf('b') >= 0; }
    public boolean isSolid() { return flags.indexOf('s') >= 0; }
    public boolean isItem() { return flags.indexOf('i') >= 0; }
    public int getMaxStackSize() { return maxStack; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(name() + " is not a block");
        return () -> this;
    }

    public static Material getMaterial(String name) {
        if (name == null) return null;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        // Punctuation other than whitespace stays, so such names give null, where Bukkit strips
        // non-word characters.
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        return getMaterial(n.startsWith("MINECRAFT:") ? n.substring(10) : n);
    }
}
