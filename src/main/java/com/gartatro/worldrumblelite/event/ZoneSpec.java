/*
 * Parses an event's zone section into radius, vertical extent, drawing style and marker look,
 * falling back to DEFAULTS field by field. A bad colour or block is replaced after a reported
 * config problem, and numbers are range-bounded by ConfigView.
 */
package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.config.ConfigView;

import java.util.Locale;
import java.util.function.Predicate;

/**
 * The zone block of an event config: how big the playable cylinder is and how it is marked.
 */
public record ZoneSpec(
        int radius,
        int below,
        int above,
        Style style,
        /** Hex colour, {@code #RRGGBB}. */
        String color,
        /** Block material for the zone marker (falls back to a default when unknown). */
        String block,
        /** How tall the beam is, in blocks. */
        int beamHeight,
        /** Show a zone label. */
        boolean label) {

    /** How the zone is drawn. */
    public enum Style {
        BOTH, DISPLAYS, PARTICLES, NONE;

        /**
         * BOTH turns on both displays and particles; NONE turns on neither.
         */
        public boolean displays() {
            return this == BOTH || this == DISPLAYS;
        }

        public boolean particles() {
            return this == BOTH || this == PARTICLES;
        }
    }

    public static final ZoneSpec DEFAULTS = new ZoneSpec(6, 3, 6, Style.BOTH,
            "#FFB000", "ORANGE_STAINED_GLASS", 40, true);

    public static ZoneSpec parse(ConfigView s, Predicate<String> blockExists) {
        String color = s.string("color", DEFAULTS.color()).trim();
        if (!color.matches("#[0-9a-fA-F]{6}")) {
            s.problem("color", "must be a hex colour like #FFB000 (got '" + color + "'); using "
                    + DEFAULTS.color());
            color = DEFAULTS.color();
        }
        // The block name is upper-cased before the existence check, so orange_stained_glass in
        // config matches ORANGE_STAINED_GLASS.
        String block = s.string("block", DEFAULTS.block()).trim().toUpperCase(Locale.ROOT);
        if (!blockExists.test(block)) {
            s.problem("block", "is not a block ('" + block + "'); using " + DEFAULTS.block());
            block = DEFAULTS.block();
        }
        // The ranges bound the cylinder, such as radius 2 to 48 and above at least 1, so a zone
        // always reaches some height over its centre.
        return new ZoneSpec(
                s.integer("radius", DEFAULTS.radius(), 2, 48),
                s.integer("below", DEFAULTS.below(), 0, 64),
                s.integer("above", DEFAULTS.above(), 1, 320),
                s.enumValue("visual", Style.class, DEFAULTS.style()),
                color,
                block,
                s.integer("beam-height", DEFAULTS.beamHeight(), 0, 256),
                s.bool("label", DEFAULTS.label()));
    }
}
