// Stand-in for the server's API: the stand-in server's entities.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Mob;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;

final class Entities {
    private Entities() {}

    abstract static class Base implements org.bukkit.entity.Entity {
        final StandInServer server;
        final EntityType type;
        final UUID id;
        volatile Location location;
        volatile Component customName;
        volatile boolean nameVisible, glowing, invulnerable, persistent = true, removed;
        final Data data = new Data();
        private final EntityScheduler scheduler;

        Base(StandInServer server, EntityType type, UUID id, Location at) {
            this.server = server;
            this.type = type;
            this.id = id;
            this.location = at.clone();
            this.scheduler = server.scheduler.of(this);
        }

        WorldImpl world() { return (WorldImpl) location.getWorld(); }

        /** What the entities listing prints after the position. */
        String details() { return ""; }

        @Override public UUID getUniqueId() { return id; }
        @Override public Location getLocation() { return location.clone(); }
        /**
         * Validity only tracks removal here, whereas Paper also reports false for dead entities
         * and for ones in unloaded chunks.
         */
        @Override public boolean isValid() { return !removed; }
        @Override public boolean isDead() { return removed; }
        @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
        @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
        @Override public void customName(Component name) { customName = name; }
        @Override public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
        @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
        @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
        @Override public EntityScheduler getScheduler() { return scheduler; }

        @Override
        public void remove() {
            server.checkMain("removing an entity");
            removed = true;
            world().entities.remove(id);
        }
    }

    static final class Data implements PersistentDataContainer {
        final Map<NamespacedKey, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("value does not match the type");
            // The value is stored as given after an instance check, rather than converted through
            // the type's toPrimitive as Bukkit's container does.
            values.put(key, value);
        }
    }

    abstract static class DisplayBase extends Base implements Display {
        volatile Display.Brightness brightness;
        volatile Display.Billboard billboard = Display.Billboard.FIXED;
        volatile Transformation transformation;
        volatile Color glowColor;
        volatile float viewRange = 1f;
        volatile int interpolationDelay, interpolationDuration;

        DisplayBase(StandInServer s, EntityType t, Location at) { super(s, t, UUID.randomUUID(), at); }

        @Override public void setBrightness(Display.Brightness b) { brightness = b; }
        @Override public void setViewRange(float range) { viewRange = range; }
        @Override public void setInterpolationDelay(int ticks) { interpolationDelay = ticks; }
        @Override public void setInterpolationDuration(int ticks) { interpolationDuration = ticks; }
        @Override public void setTransformation(Transformation t) { transformation = t; }
        @Override public void setBillboard(Display.Billboard b) { billboard = b; }
        @Override public void setGlowColorOverride(Color color) { glowColor = color; }
    }

    static final class BlockDisplayImpl extends DisplayBase implements BlockDisplay {
        volatile BlockData block = Material.AIR.createBlockData();

        BlockDisplayImpl(StandInServer s, Location at) { super(s, EntityType.BLOCK_DISPLAY, at); }

        @Override public void setBlock(BlockData block) { this.block = block; }
        @Override String details() { return " block=" + block.getMaterial(); }
    }

    static final class TextDisplayImpl extends DisplayBase implements TextDisplay {
        volatile Component text = Component.empty();

        TextDisplayImpl(StandInServer s, Location at) { super(s, EntityType.TEXT_DISPLAY, at); }

        @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
        @Override String details() { return " text=\"" + Out.plain(text).replace("\n", "\\n") + "\""; }
    }

    static final class InteractionImpl extends Base implements Interaction {
        volatile float width = 1f, height = 1f;
        volatile boolean responsive;

        InteractionImpl(StandInServer s, Location at) { super(s, EntityType.INTERACTION, UUID.randomUUID(), at); }

        @Override public void setInteractionWidth(float width) { this.width = width; }
        @Override public void setInteractionHeight(float height) { this.height = height; }
        @Override public void setResponsive(boolean responsive) { this.responsive = responsive; }
    }

    /** A mob without AI: it stands where it was spawned until it is killed or removed. */
    static final class MobImpl extends Base implements Mob {
        volatile boolean removeWhenFarAway = true;

        MobImpl(StandInServer s, EntityType t, Location at) { super(s, t, UUID.randomUUID(), at); }

        @Override public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }

        List<ItemStack> drops() {
            List<ItemStack> out = new ArrayList<>();
            // Drops are fixed here: one rotten flesh for husks and zombies and two arrows for any
            // other type. Vanilla loot tables roll random amounts and give most mobs no arrows.
            out.add(type == EntityType.HUSK || type == EntityType.ZOMBIE
                    ? new ItemStack(Material.ROTTEN_FLESH, 1) : new ItemStack(Material.ARROW, 2));
            return out;
        }
    }
}
