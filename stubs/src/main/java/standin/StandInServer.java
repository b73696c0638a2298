// Stand-in for the server's API: the in-memory server behind it (worlds, players, plug-ins, schedulers, console).
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    final Path runDir;
    final boolean folia;
    final Consumer<String> out;
    final Scheduler scheduler;
    final Plugins plugins;
    final Console console;
    final Map<String, WorldImpl> worlds = new LinkedHashMap<>();
    final Map<UUID, PlayerImpl> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean started, stopped;

    public StandInServer(Path runDir, boolean folia, Consumer<String> out) {
        this.runDir = runDir;
        this.folia = folia;
        this.out = out;
        this.scheduler = new Scheduler(this);
        this.plugins = new Plugins(this);
        this.console = new Console(this);
        worlds.put("world", new WorldImpl(this, "world", false));
        worlds.put("world_nether", new WorldImpl(this, "world_nether", true));
    }

    /** Loads a plug-in jar or classes directory by its plugin.yml; its data folder is runDir/plugins/name. */
    public void loadPlugin(Path jarOrClassesDir) throws Exception {
        if (started) throw new IllegalStateException("load plug-ins before start()");
        plugins.load(jarOrClassesDir);
    }

    public void start() {
        if (started) throw new IllegalStateException("already started");
        started = true;
        Bukkit.setServer(this);
        scheduler.start();
        out.accept("[server] started (" + (folia ? "folia" : "paper") + ")");
        onMain(plugins::enableAll);
    }

    /** Runs one console line on the main thread and returns once it has run; "wait" sleeps the caller instead. */
    public void run(String line) {
        if (!started || stopped) throw new IllegalStateException("the server is not running");
        console.run(line);
    }

    public void stop() {
        if (!started || stopped) return;
        stopped = true;
        try {
            onMain(() -> {
                plugins.disableAll();
                players.values().forEach(p -> p.online = false);
                players.clear();
            });
        } finally {
            try {
                scheduler.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            plugins.close();
            out.accept("[server] stopped");
        }
    }

    void onMain(Runnable task) {
        if (scheduler.isMain()) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.add(null, t -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        }, null, null, 0, 0);
        try {
            done.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("the main thread did not run the task within 60 seconds");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    void checkMain(String what) {
        if (!scheduler.isMain()) {
            throw new IllegalStateException(what + " is only allowed on the main thread, not on " + Thread.currentThread().getName());
        }
    }

    /** A live entity or online player of any world, or null. */
    Entities.Base entity(UUID id) {
        for (WorldImpl w : worlds.values()) {
            Entities.Base e = w.entities.get(id);
            if (e != null) return e;
        }
        return players.get(id);
    }

    // ---- Server

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public boolean isPrimaryThread() { return scheduler.isMain(); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    @Override public Player getPlayer(UUID id) { return players.get(id); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }
    @Override public boolean isGlobalTickThread() { return scheduler.isMain(); }
    /**
     * Any location, chunk or entity counts as owned whenever the caller is on the main thread,
     * because this server has one thread for all regions; Folia answers per region.
     */
    @Override public boolean isOwnedByCurrentRegion(Location at) { return scheduler.isMain(); }
    @Override public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) { return scheduler.isMain(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return scheduler.isMain(); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // Returns a snapshot that later joins and quits do not change, whereas CraftBukkit
            // returns a live, unmodifiable view of the online players.
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be 9 to 54, a multiple of 9: " + size);
        return new Inventories.Inv(owner, size, title);
    }
}
