/*
 * Registers the supply drop under the id supplydrop, parses its settings through
 * DropSettings.parse with three name validators, and builds one SupplyDropEvent per context. When
 * the server classes cannot be reached, the validators accept any name, so parsing still works
 * without a running server.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import com.gartatro.worldrumblelite.config.ConfigView;
import com.gartatro.worldrumblelite.event.EventContext;
import com.gartatro.worldrumblelite.event.EventLogic;
import com.gartatro.worldrumblelite.event.EventType;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/**
 * The supply drop event type: parses its settings and creates {@link SupplyDropEvent}s.
 */
public final class SupplyDropEventType implements EventType<DropSettings> {

    public static final String ID = "supplydrop";

    @Override public String id() { return ID; }

    @Override
    public DropSettings parseSettings(final ConfigView settings) {
        return DropSettings.parse(settings, SupplyDropEventType::isItem,
            SupplyDropEventType::isBlock, SupplyDropEventType::isMob);
    }

    @Override
    public EventLogic create(final EventContext<DropSettings> context) {
        return new SupplyDropEvent(context);
    }

    /** Material names used in the settings, checked when they are parsed. */
    static boolean isItem(final String name) {
        try {
            final Material m = Material.getMaterial(name);
            // Unknown names, non-items and air are rejected.
            return m != null && m.isItem() && !m.isAir();
        } catch (final RuntimeException | LinkageError noServer) {
            return true; // no server to check against
        }
    }

    static boolean isBlock(final String name) {
        try {
            final Material m = Material.getMaterial(name);
            return m != null && m.isBlock() && !m.isAir();
        } catch (final RuntimeException | LinkageError noServer) {
            return true;
        }
    }

    static boolean isMob(final String name) {
        try {
            final EntityType type = EntityType.valueOf(name);
            // Only living, spawnable, non-player types pass. An unknown name returns false, unlike
            // the no-server case; that catch must come first, because IllegalArgumentException is
            // itself a RuntimeException.
            return type.isAlive() && type.isSpawnable() && type != EntityType.PLAYER;
        } catch (final IllegalArgumentException unknown) {
            return false;
        } catch (final RuntimeException | LinkageError noServer) {
            return true;
        }
    }
}
