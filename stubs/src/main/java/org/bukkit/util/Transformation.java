// Stand-in for the server's API (Bukkit/Paper): a display entity's transformation.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Has no getters, so stored parts cannot be read back.
 */
public final class Transformation {
    private final Vector3f translation, scale;
    private final Quaternionf leftRotation, rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }
}
