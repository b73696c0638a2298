/*
 * Builds the shared settings from the root view of config.yml by handing each named section to its
 * own parser and checking the language code itself. Any problem found is recorded through the view
 * into the load's shared problem list.
 */
package com.gartatro.worldrumblelite.config;

import com.gartatro.worldrumblelite.abuse.AbuseRules;
import com.gartatro.worldrumblelite.event.Announcements;
import com.gartatro.worldrumblelite.location.LocationSpec;
import com.gartatro.worldrumblelite.schedule.Schedule;

import java.util.List;
import java.util.Locale;

/**
 * The shared settings read from config.yml.
 */
public record CoreSettings(
        String language,
        Schedule schedule,
        AbuseRules abuse,
        Announcements announcements,
        LocationSpec locationDefaults,
        List<String> allowedRegions) {

    public static CoreSettings parse(ConfigView root) {
        // Defaults to "en", then trims and lower-cases the value, so " ES " becomes "es".
        String language = root.string("language", "en").trim().toLowerCase(Locale.ROOT);
        // Accepts two or three letters with an optional suffix: "pt_br" and "zh-hant" pass, while
        // "english" or "../x" fall back to en.
        if (!language.matches("[a-z]{2,3}([_-][a-z0-9]{2,8})?")) {
            // The language becomes part of a file name, so only a language code is accepted.
            root.problem("language", "is not a language code like en or es; using en");
            language = "en";
        }
        // Location defaults are parsed on top of LocationSpec.DEFAULTS, and the region list comes
        // from the protection section.
        return new CoreSettings(
                language,
                Schedule.parse(root.section("schedule")),
                AbuseRules.parse(root.section("anti-abuse")),
                Announcements.parse(root.section("announcements")),
                LocationSpec.parse(root.section("location-defaults"), LocationSpec.DEFAULTS),
                root.section("protection").strings("worldguard-allowed-regions"));
    }
}
