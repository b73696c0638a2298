// Stand-in for the server's API (Bukkit/Paper): a display entity.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

/**
 * Bukkit's Display declares getters for each of these setters; this stub declares only the
 * setters.
 */
public interface Display extends Entity {
    void setBrightness(Brightness brightness);
    void setViewRange(float range);
    void setInterpolationDelay(int ticks);
    void setInterpolationDuration(int ticks);
    void setTransformation(Transformation transformation);
    void setBillboard(Billboard billboard);
    void setGlowColorOverride(Color color);

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /**
     * Unlike Bukkit's Brightness, this one has no getters, so its levels cannot be read back.
     */
    final class Brightness {
        private final int blockLight, skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("light levels are 0 to 15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }
    }
}
