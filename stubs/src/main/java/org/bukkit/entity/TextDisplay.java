// Stand-in for the server's API (Bukkit/Paper): a text display.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    void text(Component text);
}
