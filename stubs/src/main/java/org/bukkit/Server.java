// Stand-in for the server's API (Bukkit/Paper): the server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    boolean isPrimaryThread();
    Collection<? extends Player> getOnlinePlayers();
    World getWorld(String name);
    List<World> getWorlds();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    ConsoleCommandSender getConsoleSender();
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    boolean isGlobalTickThread();
    boolean isOwnedByCurrentRegion(Location at);
    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);
    boolean isOwnedByCurrentRegion(Entity entity);
}
