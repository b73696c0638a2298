// Stand-in for the server's API (Bukkit/Paper): the console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
