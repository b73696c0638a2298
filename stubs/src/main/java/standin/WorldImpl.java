// Stand-in for the server's API: a world of the stand-in server, its terrain computed from a formula.
package standin;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;

final class WorldImpl implements World {
    static final int SEA = 62;
    private static final int TREE_CELL = 12;

    final StandInServer server;
    final String name;
    final boolean nether;
    final int minY, maxY;
    final Map<UUID, Entities.Base> entities = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<Particle, Integer> particles = Collections.synchronizedMap(new EnumMap<>(Particle.class));
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    private final Map<Plugin, Set<Long>> tickets = new HashMap<>();

    WorldImpl(StandInServer server, String name, boolean nether) {
        this.server = server;
        this.name = name;
        this.nether = nether;
        this.minY = nether ? 0 : -64;
        this.maxY = nether ? 256 : 320;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) generated.add(key(x, z));
    }

    private static long key(int x, int z) { return (long) x << 32 ^ (z & 0xffffffffL); }

    // ---- terrain

    int ground(int x, int z) {
        if (nether) return 40 + (int) Math.floor(3 * Math.sin(x / 17.0) * Math.cos(z / 19.0));
        return (int) Math.floor(68 + 8 * Math.sin(x / 60.0) * Math.cos(z / 70.0) + 3 * Math.sin((x - z) / 37.0));
    }

    /** The tree of the cell holding (x, z) as {trunkX, trunkZ, groundY}, or null; crowns stay inside their cell. */
    private int[] tree(int x, int z) {
        long cx = Math.floorDiv(x, TREE_CELL), cz = Math.floorDiv(z, TREE_CELL);
        long h = cx * 0x9E3779B97F4A7C15L ^ cz * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        if ((h & 0xff) >= 90) return null;
        int tx = (int) (cx * TREE_CELL + 2 + (h >>> 8) % 8), tz = (int) (cz * TREE_CELL + 2 + (h >>> 16) % 8);
        int g = ground(tx, tz);
        if (Math.abs(tx) < 8 && Math.abs(tz) < 8 || g <= SEA + 1) return null;
        return new int[] {tx, tz, g};
    }

    Material blockAt(int x, int y, int z) {
        if (y < minY || y >= maxY) return Material.AIR;
        int g = ground(x, z);
        if (nether) {
            if (y == 0 || y == 127) return Material.BEDROCK;
            return y <= g || y > 110 && y < 127 ? Material.NETHERRACK : Material.AIR;
        }
        if (y == minY) return Material.BEDROCK;
        if (y <= g) {
            boolean shore = g <= SEA + 1;
            if (y == g) return shore ? Material.SAND : Material.GRASS_BLOCK;
            if (y >= g - 3) return shore ? Material.SAND : Material.DIRT;
            return Material.STONE;
        }
        if (y <= SEA) return Material.WATER;
        int[] t = tree(x, z);
        if (t != null) {
            int dx = Math.abs(x - t[0]), dz = Math.abs(z - t[1]), dy = y - t[2];
            if (dx == 0 && dz == 0 && dy >= 1 && dy <= 5) return Material.OAK_LOG;
            if (dy >= 3 && dy <= 4 && dx <= 2 && dz <= 2 || dy >= 5 && dy <= 6 && dx <= 1 && dz <= 1) return Material.OAK_LEAVES;
        }
        return Material.AIR;
    }

    int highest(int x, int z) {
        for (int y = nether ? 127 : Math.max(ground(x, z), SEA) + 10; y > minY; y--) {
            if (blockAt(x, y, z) != Material.AIR) return y;
        }
        return minY;
    }

    private void generate(int cx, int cz) { generated.add(key(cx, cz)); }

    // ---- World

    @Override public String getName() { return name; }
    @Override public int getMinHeight() { return minY; }
    @Override public boolean hasCeiling() { return nether; }
    /**
     * Chunks are only ever added to the set, so once generated a chunk counts as loaded for the
     * life of the world; nothing here unloads chunks as a real server does.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return generated.contains(key(x, z)); }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, ground(0, 0) + 1, 0.5);
    }

    @Override
    public WorldBorder getWorldBorder() {
        // A fixed border, 20000 blocks wide around 0, 0, that no call can move or resize; a
        // vanilla world's border defaults to 59,999,968 blocks and can be changed.
        return new WorldBorder() {
            @Override public Location getCenter() { return new Location(WorldImpl.this, 0, 0, 0); }
            @Override public double getSize() { return 20000; }
        };
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        CompletableFuture<Chunk> out = new CompletableFuture<>();
        server.scheduler.add(null, t -> {
            if (generate) generate(x, z);
            out.complete(isChunkLoaded(x, z) ? new ChunkImpl(x, z) : null);
        }, null, null, 0, 0);
        return out;
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        server.checkMain("reading blocks");
        generate(x >> 4, z >> 4);
        return highest(x, z);
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        server.checkMain("adding a chunk ticket");
        generate(x, z);
        synchronized (tickets) {
            return tickets.computeIfAbsent(plugin, p -> new HashSet<>()).add(key(x, z));
        }
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        synchronized (tickets) {
            Set<Long> mine = tickets.get(plugin);
            return mine != null && mine.remove(key(x, z));
        }
    }

    void removeTickets(Plugin plugin) {
        synchronized (tickets) {
            tickets.remove(plugin);
        }
    }

    @Override
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        Entities.Base e;
        if (type == BlockDisplay.class) e = new Entities.BlockDisplayImpl(server, here(at));
        else if (type == TextDisplay.class) e = new Entities.TextDisplayImpl(server, here(at));
        else if (type == Interaction.class) e = new Entities.InteractionImpl(server, here(at));
        else throw new IllegalArgumentException("This stand-in cannot spawn " + type.getSimpleName());
        T t = type.cast(e);
        if (setup != null) setup.accept(t);
        add(e);
        return t;
    }

    @Override
    public Entity spawnEntity(Location at, EntityType type) {
        if (!type.isSpawnable() || !type.isAlive()) throw new IllegalArgumentException("This stand-in spawns only mobs by type, not " + type);
        Entities.Base e = new Entities.MobImpl(server, type, here(at));
        add(e);
        return e;
    }

    private Location here(Location at) {
        server.checkMain("spawning an entity");
        if (at.getWorld() != this) throw new IllegalArgumentException("The location is in another world");
        return at;
    }

    private void add(Entities.Base e) {
        generate(e.location.getBlockX() >> 4, e.location.getBlockZ() >> 4);
        entities.put(e.id, e);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data, false);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force) {
        Class<?> needs = particle.getDataType();
        if (needs == Void.class ? data != null : !needs.isInstance(data)) {
            throw new IllegalArgumentException(particle + " needs data of type " + needs.getSimpleName());
        }
        // Only counts calls per particle type; position, count, offsets, extra and force are
        // ignored, and nothing is shown to any player.
        particles.merge(particle, 1, Integer::sum);
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // Prints a line to the output instead of playing the sound; volume and pitch are ignored.
        server.out.accept("[" + name + "] sound " + sound + " at " + Out.num(at.getX()) + " " + Out.num(at.getY()) + " " + Out.num(at.getZ()));
    }

    /** A loaded chunk; the terrain never changes, so the chunk is its own snapshot. */
    final class ChunkImpl implements Chunk, ChunkSnapshot {
        private final int cx, cz;

        ChunkImpl(int cx, int cz) { this.cx = cx; this.cz = cz; }

        /**
         * All three flags are ignored and the chunk itself comes back rather than a copy taken at
         * that moment, as a real snapshot would be.
         */
        @Override
        public ChunkSnapshot getChunkSnapshot(boolean maxY, boolean biome, boolean biomeTempRain) {
            server.checkMain("taking a chunk snapshot");
            return this;
        }

        @Override public int getHighestBlockYAt(int x, int z) { return highest(cx * 16 + local(x), cz * 16 + local(z)); }
        @Override public Material getBlockType(int x, int y, int z) { return blockAt(cx * 16 + local(x), y, cz * 16 + local(z)); }

        private int local(int v) {
            if (v < 0 || v > 15) throw new IllegalArgumentException("chunk-local coordinate out of range: " + v);
            return v;
        }
    }
}
