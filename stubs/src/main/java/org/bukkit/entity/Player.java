// Stand-in for the server's API (Bukkit/Paper): an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Declares only four of Bukkit's many Player methods.
 */
public interface Player extends HumanEntity, CommandSender {
    InetSocketAddress getAddress();
    boolean isOnline();
    boolean canSee(Player other);
    CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause);
}
