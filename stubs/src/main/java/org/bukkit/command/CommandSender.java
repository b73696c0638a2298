// Stand-in for the server's API (Bukkit/Paper): whoever runs a command.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
}
