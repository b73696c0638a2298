/*
 * Drives the supply crate's visible objects and its loot inventory. drop() spawns a block display,
 * plus an optional wool canopy, high above the center and lets the client interpolate them down.
 * land() then removes the canopy, snaps the box to the ground and spawns an Interaction hitbox
 * whose UUID identifies this crate. Around that, trail, flare and openEffect only emit particles
 * and sounds at the spot. fill, isEmpty and stacksLeft work on one inventory, tied to this event's
 * id through a CrateHolder.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import com.gartatro.worldrumblelite.event.EventContext;

import java.util.List;
import java.util.UUID;
import java.util.random.RandomGenerator;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Interaction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The crate as physical objects: a display block on the way down, a hitbox once it has landed.
 *
 * <p>Displays animate by themselves on the client — set the target transform with an interpolation duration and the
 * motion is smooth, at zero cost to the server. That matters: a falling block in vanilla is an entity the server
 * simulates every tick; this is a number the client already knows.
 */
final class Crate {

    /** Parachute canopy width, in blocks. */
    private static final float PARACHUTE_WIDTH = 2.6f;

    /**
     * Settings come from the context on every use rather than being copied here.
     */
    private final EventContext<DropSettings> ctx;
    private final Location spot;
    private final CrateHolder holder;
    private final Inventory inventory;

    private BlockDisplay box;
    private BlockDisplay parachute;
    /**
     * Null until land() runs.
     */
    private Interaction hitbox;

    Crate(EventContext<DropSettings> ctx, Component title) {
        this.ctx = ctx;
        this.spot = ctx.center();
        // The holder must exist before the inventory, because Bukkit.createInventory takes it; the
        // inventory is then handed back so getInventory() returns it.
        this.holder = new CrateHolder(ctx.id());
        // Each row has 9 slots, so 3 rows give a 27-slot crate.
        this.inventory = Bukkit.createInventory(holder,
                ctx.settings().rows() * 9, title);
        holder.inventory(inventory);
    }

    Inventory inventory() {
        return inventory;
    }

    Location spot() {
        // A copy, so callers cannot move the crate's spot by changing the Location they receive.
        return spot.clone();
    }

    // ---- descent ----------------------------------------------------------

    /**
     * Spawns the falling display (and its parachute) high above the spot and starts their glide to the ground; the
     * client interpolates the motion over the whole fall.
     */
    void drop(FallPath path) {
        DropSettings s = ctx.settings();
        World world = spot.getWorld();

        // An unknown name, or a material that is not a block, falls back to a barrel.
        Material material = Material.matchMaterial(s.crateBlock());
        BlockData crateData = (material != null && material.isBlock() ? material : Material.BARREL).createBlockData();
        // Drops the first character of the zone color string and reads the rest as hexadecimal
        // RGB.
        Color glow = Color.fromRGB(Integer.parseInt(ctx.spec().zone().color().substring(1), 16));

        box = ctx.track(world.spawn(spot, BlockDisplay.class, d -> {
            prepare(d);
            d.setBlock(crateData);
            d.setGlowing(true);
            d.setGlowColorOverride(glow);
            // The -0.5 offsets center the one-block box over the spot; the box starts
            // path.height() blocks up and is later animated to an offset of 0.
            d.setTransformation(at(-0.5f, path.height(), -0.5f, 1f, 1f, 1f));
        }));

        if (s.parachute()) {
            parachute = ctx.track(world.spawn(spot, BlockDisplay.class, d -> {
                prepare(d);
                d.setBlock(Material.WHITE_WOOL.createBlockData());
                // The canopy sits 2.4 blocks above the box and is centered by shifting it half its
                // 2.6-block width, so it moves in step with the box.
                d.setTransformation(at(-PARACHUTE_WIDTH / 2, path.height() + 2.4f,
                        -PARACHUTE_WIDTH / 2, PARACHUTE_WIDTH, 0.25f, PARACHUTE_WIDTH));
            }));
        }
        // Wait two ticks so the client has the displays before the animation starts.
        ctx.scheduling().atLocationLater(spot, () -> {
            // Two ticks of the fall were spent waiting, so the slide uses the rest; for very short
            // paths animate clamps the duration to at least 1.
            animate(box, at(-0.5f, 0f, -0.5f, 1f, 1f, 1f), path.ticks() - 2);
            if (parachute != null) {
                animate(parachute, at(-PARACHUTE_WIDTH / 2, 2.4f, -PARACHUTE_WIDTH / 2,
                        PARACHUTE_WIDTH, 0.25f, PARACHUTE_WIDTH), path.ticks() - 2);
            }
        }, 2L);
    }

    // ---- landing ----------------------------------------------------------

    /** @return the hitbox's uuid, so clicks on this crate only and no other. */
    UUID land() {
        if (parachute != null && parachute.isValid()) {
            parachute.remove();
        }
        // Cleared even if the entity was already gone, so later code never touches a removed
        // canopy.
        parachute = null;

        // Snap the box flat rather than negotiate its last half-tick: gravity has already won.
        if (box != null && box.isValid()) {
            box.setInterpolationDuration(0);
            box.setTransformation(at(-0.5f, 0f, -0.5f, 1f, 1f, 1f));
        }

        // A 1.2-block square hitbox, slightly larger than the one-block box, so clicks near its
        // edge still land.
        hitbox = ctx.track(spot.getWorld().spawn(spot, Interaction.class, i -> {
            i.setInteractionWidth(1.2f);
            i.setInteractionHeight(1.2f);
            i.setResponsive(true);
            i.setInvulnerable(true);
        }));

        World world = spot.getWorld();
        world.spawnParticle(Particle.EXPLOSION, spot.getX(), spot.getY() + 0.5, spot.getZ(),
                3, 0.6, 0.3, 0.6, 0, null, true);
        world.spawnParticle(Particle.CLOUD, spot.getX(), spot.getY() + 0.2, spot.getZ(),
                40, 1.2, 0.1, 1.2, 0.05, null, true);
        world.playSound(spot, Sound.ENTITY_GENERIC_EXPLODE, 2f, 0.7f);
        world.playSound(spot, Sound.BLOCK_ANVIL_LAND, 1.5f, 0.6f);
        // hitbox is set just above, so this never reads a null field.
        return hitbox.getUniqueId();
    }

    /** Falling-trail smoke at the given height above the spot. */
    void trail(double height) {
        // Drawn 0.5 above the given height so the smoke starts from the box's middle rather than
        // its base.
        spot.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                spot.getX(), spot.getY() + height + 0.5, spot.getZ(), 2, 0.15, 0.1, 0.15, 0.01, null, true);
    }

    /** The colored beam, once. This is the shot from across the map that brings people running. */
    void flare(int height) {
        World world = spot.getWorld();
        Particle.DustOptions dust = new Particle.DustOptions(
                Color.fromRGB(Integer.parseInt(ctx.spec().zone().color().substring(1), 16)), 2.2f);
        // A particle every second block: a flare height of 64 gives 32 dust particles at y = 1, 3,
        // ..., 63.
        for (int y = 1; y <= height; y += 2) {
            world.spawnParticle(Particle.DUST, spot.getX(), spot.getY() + y, spot.getZ(),
                    1, 0.05, 0.4, 0.05, 0, dust, true);
        }
        world.spawnParticle(Particle.END_ROD, spot.getX(), spot.getY() + 1.4, spot.getZ(),
                2, 0.2, 0.2, 0.2, 0.02, null, true);
    }

    /** Opening: a clack and a sparkle, so the contents arrive with a little ceremony. */
    void openEffect() {
        spot.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, spot.getX(), spot.getY() + 1.1, spot.getZ(),
                20, 0.5, 0.4, 0.5, 0, null, true);
        spot.getWorld().playSound(spot, Sound.BLOCK_BARREL_OPEN, 1.2f, 0.9f);
    }

    // ---- inventory --------------------------------------------------------

    /** Scatters {@code stacks} over the crate. */
    void fill(List<ItemStack> stacks, RandomGenerator random) {
        // Slot i receives stack i, and the loop runs over the slots returned by CrateSlots.pick.
        int[] slots = CrateSlots.pick(stacks.size(), inventory.getSize(), random);
        for (int i = 0; i < slots.length; i++) {
            inventory.setItem(slots[i], stacks.get(i));
        }
    }

    boolean isEmpty() {
        return inventory.isEmpty();
    }

    /** Number of non-empty slots still in the crate. */
    int stacksLeft() {
        int n = 0;
        for (ItemStack it : inventory.getContents()) {
            // Null and air entries are both empty slots and are not counted.
            if (it != null && !it.getType().isAir()) {
                n++;
            }
        }
        return n;
    }

    // ---- helpers ----------------------------------------------------------

    /** True when the crate is on {@code world} within {@code reach} of the given point. */
    boolean near(String world, double x, double y, double z, double reach) {
        // Worlds are compared by name, so a player in another world is never near, whatever the
        // coordinates.
        if (!spot.getWorld().getName().equals(world)) {
            return false;
        }
        double dx = x - spot.getX(), dy = y - spot.getY(), dz = z - spot.getZ();
        // Squared distances are compared, avoiding a square root: a point at (3, 4, 0) from the
        // spot is within reach 5, since 25 <= 25.
        return dx * dx + dy * dy + dz * dz <= reach * reach;
    }

    /** Display defaults: full-bright, a short view range, and no interpolation until animated. */
    private static void prepare(Display d) {
        d.setBrightness(new Display.Brightness(15, 15));
        d.setViewRange(6.0f);
        d.setInterpolationDelay(0);
        // Starting with zero interpolation makes the first transformation apply instantly, so the
        // display appears at its start height instead of sliding there.
        d.setInterpolationDuration(0);
    }

    /** Smoothly slides {@code d} to {@code to} over {@code ticks} — the whole animation engine. */
    private static void animate(BlockDisplay d, Transformation to, int ticks) {
        if (d == null || !d.isValid()) {
            return;
        }
        d.setInterpolationDelay(0);
        // At least one tick; setting the delay to 0 first makes the slide begin on the client's
        // next update.
        d.setInterpolationDuration(Math.max(1, ticks));
        d.setTransformation(to);
    }

    /**
     * Builds a transform with a translation and a scale and no rotation on either side.
     */
    private static Transformation at(float x, float y, float z, float sx, float sy, float sz) {
        return new Transformation(new Vector3f(x, y, z), new Quaternionf(),
                new Vector3f(sx, sy, sz), new Quaternionf());
    }
}
