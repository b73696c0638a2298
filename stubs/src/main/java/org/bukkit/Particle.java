// Stand-in for the server's API (Bukkit/Paper): particle types.
package org.bukkit;

public enum Particle {
    DUST(DustOptions.class), EXPLOSION, CLOUD, CAMPFIRE_COSY_SMOKE, END_ROD, HAPPY_VILLAGER;

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }

    /**
     * DustOptions here has no getters, unlike Bukkit's getColor and getSize.
     */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
    }
}
