/*
 * Builds and removes the display entities and particle ring that mark one event's area around a
 * fixed centre. show samples ground heights around the circle, spawns ring pieces positioned by
 * segment plus an optional beam and label, and records the particle positions. tick refreshes the
 * label text and emits particles at those positions. hide removes every spawned entity and clears
 * the recorded state. The entity list, label reference and particle list are shared across these
 * calls, so show runs once before tick and hide, and again only after hide.
 */
package com.gartatro.worldrumblelite.visual;

import com.gartatro.worldrumblelite.event.ZoneSpec;
import com.gartatro.worldrumblelite.platform.Scheduling;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The in-world visual for a declared event: a range ring of glowing blocks hugging the terrain
 * along the radius, a beam marking the centre, an optional floating name tag and an optional
 * particle ring.
 *
 * <p>The ring, beam and label are {@link Display} entities ({@link BlockDisplay}/{@link TextDisplay})
 * with persistence disabled, tagged with the event id.
 *
 * <p>Every ring piece is placed at the terrain height sampled beneath it, clamped to the spec's
 * limits. Regions not owned by the current thread, and unloaded chunks, contribute no height.
 *
 * <p>{@link #show} and {@link #tick} are meant to run on the thread that owns the event centre;
 * {@link #hide} requires that ownership too.
 */
public final class ZoneVisual {

    /** Thickness of the ring segments. */
    private static final float RING_THICKNESS = 0.12f;
    /**
     * Side length of the beam's square cross-section; the beam is offset by half of it so that it
     * stands centred.
     */
    private static final float BEAM_WIDTH = 0.3f;

    private final Scheduling scheduling;
    /**
     * Key under which each spawned display stores the event id.
     */
    private final NamespacedKey tag;
    private final String eventId;
    /**
     * Cloned, so later changes to the caller's Location don't move the visual.
     */
    private final Location center;
    private final ZoneSpec spec;

    /**
     * Everything spawned, the label included, so that hide can remove all of it.
     */
    private final List<Entity> entities = new ArrayList<>();
    /** Ring particle points (x,y,z) for the styles with {@link ZoneSpec.Style#particles()}. */
    private final List<double[]> particlePoints = new ArrayList<>();

    /**
     * Kept separately so tick can update its text; null when no label was spawned, and again after
     * hide.
     */
    private TextDisplay label;

    public ZoneVisual(Scheduling scheduling, NamespacedKey tag, String eventId,
                      Location center, ZoneSpec spec) {
        this.scheduling = scheduling;
        this.tag = tag;
        this.eventId = eventId;
        this.center = center.clone();
        this.spec = spec;
    }

    /**
     * Spawns the visual. Call on the thread that owns {@code center}.
     *
     * @param labelText the label text (ignored when there is no tag)
     */
    public void show(Component labelText) {
        World world = center.getWorld();
        int radius = spec.radius();
        // Roughly one piece per 1.5 blocks of circumference, clamped to 12..48: radius 10 gives
        // round(41.9) = 42 pieces, while radius 2 gives 8, which is raised to 12.
        int pieces = Math.max(12, Math.min(48, (int) Math.round(2 * Math.PI * radius / 1.5)));

        // One height sample per vertex, shared by two neighbouring pieces: the ring follows the
        // ground contiguously instead of stepping once per side.
        double[] height = new double[pieces];
        for (int i = 0; i < pieces; i++) {
            double angle = 2 * Math.PI * i / pieces;
            double px = center.getX() + Math.cos(angle) * radius;
            double pz = center.getZ() + Math.sin(angle) * radius;
            // Entry i is the ground offset at vertex i, which is both the start of piece i and the
            // end of piece i-1.
            height[i] = groundOffset(world, px, pz);
        }

        if (spec.style().displays()) {
            Material material = Material.matchMaterial(spec.block());
            // A non-block material can't provide BlockData for a BlockDisplay, so it takes the
            // same fallback as an unknown name.
            if (material == null || !material.isBlock()) {
                material = Material.ORANGE_STAINED_GLASS; // fallback for unknown or non-block materials
            }
            BlockData data = material.createBlockData();
            // Reads the spec colour after its first character as hex RGB; tick parses it the same
            // way for the particle dust.
            Color glow = Color.fromRGB(Integer.parseInt(spec.color().substring(1), 16));

            for (int i = 0; i < pieces; i++) {
                double angle = 2 * Math.PI * (i + 0.5) / pieces; // piece centre
                // Average of the piece's two end vertices: ends at offsets 1.0 and 3.0 put it at
                // 2.0, and the last piece wraps to vertex 0 through the modulo.
                double groundY = (height[i] + height[(i + 1) % pieces]) / 2.0;
                Segment seg = segment(angle, radius, pieces, groundY);
                // Every piece is spawned at the centre, and its translation moves it out onto the
                // ring.
                entities.add(world.spawn(center, BlockDisplay.class, d -> {
                    prepare(d);
                    d.setBlock(data);
                    // The left rotation turns the box to lie along the tangent; the right rotation
                    // stays identity.
                    d.setTransformation(new Transformation(seg.translation(), seg.rotation(),
                            seg.scale(), new Quaternionf()));
                    d.setGlowing(true);
                    d.setGlowColorOverride(glow);
                }));
            }

            // A non-positive beamHeight skips the beam entirely.
            if (spec.beamHeight() > 0) {
                entities.add(world.spawn(center, BlockDisplay.class, d -> {
                    prepare(d);
                    d.setBlock(data);
                    d.setTransformation(new Transformation(
                            new Vector3f(-BEAM_WIDTH / 2, 0, -BEAM_WIDTH / 2),
                            new Quaternionf(),
                            new Vector3f(BEAM_WIDTH, spec.beamHeight(), BEAM_WIDTH),
                            new Quaternionf()));
                    d.setGlowing(true);
                    d.setGlowColorOverride(glow);
                    // Runs after prepare, so it replaces the view range set there.
                    d.setViewRange(8f);
                }));
            }
        }

        // The label also needs a style other than NONE, even though it does not depend on
        // displays().
        if (spec.label() && spec.style() != ZoneSpec.Style.NONE) {
            // The tag floats 3.2 blocks above the centre.
            label = world.spawn(center.clone().add(0, 3.2, 0), TextDisplay.class, t -> {
                prepare(t);
                t.setBillboard(Display.Billboard.CENTER);
                t.text(labelText);
                t.setViewRange(1.5f);
            });
            // Added to entities as well, so hide removes it with the rest.
            entities.add(label);
        }

        if (spec.style().particles()) {
            // Six points per block of radius, clamped to 16..64: radius 5 gives 30, while radius
            // 20 gives 120, which is capped at 64.
            int points = Math.max(16, Math.min(64, radius * 6));
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * i / points;
                double px = center.getX() + Math.cos(angle) * radius;
                double pz = center.getZ() + Math.sin(angle) * radius;
                // Stored as absolute coordinates 0.2 above the sampled ground; heights are taken
                // only here, so tick never samples terrain.
                particlePoints.add(new double[]{px, center.getY() + groundOffset(world, px, pz) + 0.2, pz});
            }
        }
    }

    /**
     * A ring piece: a box of the given thickness, stretched along its axis so consecutive pieces
     * meet at their corners ({@code 2·radius·sin(π/pieces)}) plus a small overlap that hides the
     * gap between two neighbours at different heights.
     */
    public record Segment(Vector3f translation, Quaternionf rotation, Vector3f scale) {}

    /**
     * The piece lying at {@code angle} around the centre, at terrain height {@code groundY}.
     * Its long axis is tangent to the ring.
     */
    public static Segment segment(double angle, int radius, int pieces, double groundY) {
        // Chord between two adjacent vertices plus a 0.05 overlap: radius 10 with 42 pieces gives
        // 2·10·sin(π/42) ≈ 1.495, so the width is about 1.545.
        float width = (float) (2 * radius * Math.sin(Math.PI / pieces)) + 0.05f;
        Vector3f scale = new Vector3f(width, RING_THICKNESS, RING_THICKNESS);
        // Rotating about y by -(angle + π/2) turns the box's local x axis to (-sin angle, 0, cos
        // angle), which is the ring's tangent at that angle.
        Quaternionf rotation = new Quaternionf().rotateY((float) -(angle + Math.PI / 2));
        // Thickness grows upward only (bottom flush with the ground, no skirt into hills):
        // the offset moves by half of it.
        float offset = RING_THICKNESS / 2;
        // Rotated vector from the box's origin corner to its centre; subtracting it from middle
        // puts the centre on the ring, and because rotation about y leaves the height unchanged,
        // the bottom lands at groundY + 0.05.
        Vector3f half = rotation.transform(new Vector3f(width / 2, offset, RING_THICKNESS / 2));
        Vector3f middle = new Vector3f(
                (float) (Math.cos(angle) * radius),
                (float) groundY + 0.05f + offset,
                (float) (Math.sin(angle) * radius));
        return new Segment(middle.sub(half), rotation, scale);
    }

    /**
     * Updates the label and, where the style has it, the particle ring. Call on the thread that
     * owns the centre.
     */
    public void tick(Component labelText) {
        // Skipped when no label was spawned, or when it is no longer valid.
        if (label != null && label.isValid()) label.text(labelText);
        // With no particle points, either the style has none or hide has run, so only the label is
        // refreshed.
        if (particlePoints.isEmpty()) return;

        World world = center.getWorld();
        Particle.DustOptions dust = new Particle.DustOptions(
                Color.fromRGB(Integer.parseInt(spec.color().substring(1), 16)), 1.6f);
        for (double[] p : particlePoints) {
            // Spawn only in chunks owned by the current thread.
            if (scheduling.ownsChunk(world, (int) Math.floor(p[0]) >> 4, (int) Math.floor(p[2]) >> 4)) {
                world.spawnParticle(Particle.DUST, p[0], p[1], p[2], 2, 0.1, 0.05, 0.1, 0, dust);
            }
        }
    }

    /** Removes all pieces. Requires ownership of the centre. */
    public void hide() {
        // One entity that fails to remove does not stop the removal of the rest.
        for (Entity e : entities) {
            try {
                if (e.isValid()) e.remove();
            } catch (RuntimeException ignored) {
                // entity no longer removable — it is non-persistent anyway
            }
        }
        // Once cleared, tick finds no label and no points and does nothing until show runs again.
        entities.clear();
        particlePoints.clear();
        label = null;
    }

    /** The shared traits: non-persistent, tagged with the event id, full brightness. */
    private void prepare(Display d) {
        // Not saved with the chunk, so the pieces disappear on unload or restart instead of
        // outliving the event.
        d.setPersistent(false);
        // Marks each entity with the id of the event that spawned it, under the shared key.
        d.getPersistentDataContainer().set(tag, PersistentDataType.STRING, eventId);
        d.setBrightness(new Display.Brightness(15, 15)); // readable day or night
        // Default view range; the beam and the label override it after this call.
        d.setViewRange(4f);
    }

    /**
     * The offset of the terrain surface relative to the centre at (x,z), clamped to
     * [-{@code below}, +{@code above}]. Unloaded or foreign regions degrade to 0, the flat fallback.
     */
    private double groundOffset(World world, double x, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Floored block coordinates shifted right by 4 give chunk coordinates: x = -0.5 floors to
        // block -1, which is chunk -1, where truncation would have given chunk 0.
        if (!scheduling.ownsChunk(world, bx >> 4, bz >> 4)
                || !world.isChunkLoaded(bx >> 4, bz >> 4)) {
            // Zero puts the ring at the centre's height wherever the ground can't be read.
            return 0;
        }
        // One above the highest block, relative to the centre: a surface at 70 with the centre at
        // y 64 gives 70 + 1 - 64 = 7.
        double dy = world.getHighestBlockYAt(bx, bz) + 1 - center.getY();
        // With above = 5, that 7 becomes 5; with below = 3, an offset of -10 becomes -3.
        return Math.max(-spec.below(), Math.min(spec.above(), dy));
    }
}
