// Stand-in for the server's API (Bukkit/Paper): an interaction hitbox.
package org.bukkit.entity;

public interface Interaction extends Entity {
    void setInteractionWidth(float width);
    void setInteractionHeight(float height);
    void setResponsive(boolean responsive);
}
