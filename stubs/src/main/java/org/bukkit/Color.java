// Stand-in for the server's API (Bukkit/Paper): an RGB colour.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("Not an RGB value: " + rgb);
        return new Color(rgb);
    }

    @Override public String toString() { return String.format("#%06X", rgb); }
}
