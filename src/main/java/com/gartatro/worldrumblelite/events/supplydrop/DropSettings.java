/*
 * Holds the supply-drop rules and reads them from one config section. Reading checks the crate
 * block and each guard type with the given predicates, reports bad values through problem() and
 * falls back to a barrel or skips the value. The fall, unlock and guards values come from
 * sub-sections, and the loot tiers are built by LootTable.parse. Integer keys are read with their
 * own fallbacks and limits.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import com.gartatro.worldrumblelite.config.ConfigView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Supply-drop rules.
 *
 * @param fallHeight         blocks the crate falls from.
 * @param fallSeconds        how long the descent takes.
 * @param crateBlock         block shown while falling/landed.
 * @param parachute          glide down under a display canopy (falls straight otherwise).
 * @param flare              beam of light up while the crate is on the ground.
 * @param flareHeight        beam height.
 * @param unlockSeconds      how long the landing crate is sealed (0 = open immediately).
 * @param unlockMode         first-come or contested lock.
 * @param captureSeconds     seconds a solo claimant must stand in the zone to open it (contested mode).
 * @param captureDecay       bar lost per second while nobody is in the zone.
 * @param exclusiveSeconds   exclusive-access seconds.
 * @param lingerSeconds      linger time.
 * @param participationRadius blocks around the zone that count as collecting.
 * @param guards             guard spawn.
 * @param rows               crate rows.
 * @param loot               tiered contents.
 */
record DropSettings(
        int fallHeight,
        int fallSeconds,
        String crateBlock,
        boolean parachute,
        boolean flare,
        int flareHeight,
        int unlockSeconds,
        UnlockMode unlockMode,
        int captureSeconds,
        int captureDecay,
        int exclusiveSeconds,
        int lingerSeconds,
        int participationRadius,
        Guards guards,
        int rows,
        LootTable loot) {

    /** How the first right-click is earned. */
    enum UnlockMode { FIRST_COME, CONTESTED }

    /**
     * Mobs guarding the crate.
     */
    record Guards(int count, List<String> types, int radius, boolean mustKill, boolean drops) {
        Guards {
            // A copy of the list, so the guard types cannot change through the list passed in.
            types = List.copyOf(types);
        }
    }

    /** Reads the supply-drop settings from its config section. */
    static DropSettings parse(ConfigView s,
                              Predicate<String> itemExists,
                              Predicate<String> blockExists,
                              Predicate<String> entityExists) {
        ConfigView fall = s.section("fall");
        // Trimmed and uppercased before the block check, so "barrel" and " Barrel " both match
        // BARREL.
        String crate = s.string("crate-block", "BARREL").trim().toUpperCase(Locale.ROOT);
        if (!blockExists.test(crate)) {
            s.problem("crate-block", "is not a block ('" + crate + "'); using BARREL");
            crate = "BARREL";
        }
        ConfigView unlock = s.section("unlock");
        ConfigView g = s.section("guards");
        List<String> types = new ArrayList<>();
        // The husk and pillager defaults apply only when the key is absent; a present but empty
        // list gives no types.
        for (String t : g.has("types") ? g.strings("types") : List.of("HUSK", "PILLAGER")) {
            String type = t.trim().toUpperCase(Locale.ROOT);
            // The namespace prefix is removed after uppercasing, so "minecraft:husk" becomes HUSK
            // before the check.
            if (type.startsWith("MINECRAFT:")) {
                type = type.substring("MINECRAFT:".length());
            }
            if (entityExists.test(type)) {
                types.add(type);
            } else {
                g.problem("types", "'" + t + "' is not a mob that can be spawned; skipped");
            }
        }
        int count = g.integer("count", 2, 0, 16);
        // A positive count with no valid types is reported and set to 0, so guard spawning never
        // has to pick from an empty type list.
        if (count > 0 && types.isEmpty()) {
            g.problem("types", "is empty; no guards");
            count = 0;
        }
        // The arguments follow the record's component order exactly; adding a setting means
        // changing both lists together.
        return new DropSettings(
                fall.integer("height", 90, 10, 300),
                fall.integer("seconds", 15, 2, 120),
                crate,
                fall.bool("parachute", true),
                s.bool("flare", true),
                s.integer("flare-height", 64, 8, 256),
                unlock.integer("seconds", 20, 0, 600),
                unlock.enumValue("mode", UnlockMode.class, UnlockMode.FIRST_COME),
                unlock.integer("capture-seconds", 10, 1, 300),
                unlock.integer("capture-decay", 1, 0, 100),
                unlock.integer("exclusive-seconds", 15, 0, 600),
                s.integer("linger-seconds", 120, 5, 3600),
                s.integer("participation-radius", 48, 0, 512),
                new Guards(count, types,
                        g.integer("radius", 5, 2, 16),
                        g.bool("must-kill", false),
                        g.bool("drops", false)),
                s.integer("rows", 3, 1, 6),
                LootTable.parse(s.section("loot"), itemExists));
    }
}
