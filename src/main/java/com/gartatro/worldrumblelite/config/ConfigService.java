/*
 * Loads the plugin's data folder in one pass: it copies bundled defaults for any missing file,
 * parses config.yml into CoreSettings, builds a layered Messages from the core language files, and
 * then builds one EventDefinition per registered type. Each type's messages put its own language
 * layers above the core ones. Every step writes into locals and one shared problem list, and the
 * volatile fields are assigned only after all files have parsed. A file that fails to parse throws
 * before that point, although read() has already replaced the stored problem list by then.
 */
package com.gartatro.worldrumblelite.config;

import com.gartatro.worldrumblelite.event.EventDefinition;
import com.gartatro.worldrumblelite.event.EventSpec;
import com.gartatro.worldrumblelite.event.EventType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads the data folder: config.yml, the language files and one file per event
 * type. A file that cannot be parsed aborts the load and leaves the previously
 * loaded settings in place; smaller problems are collected, logged and the
 * result is committed anyway.
 */
public final class ConfigService {

    /** The bundled translations. */
    public static final List<String> BUNDLED_LANGUAGES = List.of("en", "es");

    private final JavaPlugin plugin;
    /**
     * Fixed at construction; its order sets the order of the definitions map and of the default
     * files copied.
     */
    private final List<EventType<?>> types;

    /**
     * settings and messages stay null until the first load() succeeds, while definitions starts as
     * an empty map.
     */
    private volatile CoreSettings settings;
    private volatile Messages messages;
    private volatile Map<String, EventDefinition<?>> definitions = Map.of();

    /** What the last load() complained about. Empty means it was clean. */
    private volatile List<String> problems = List.of();

    public ConfigService(JavaPlugin plugin, List<EventType<?>> types) {
        this.plugin = plugin;
        this.types = List.copyOf(types);
    }

    /**
     * Load every file and commit the result.
     *
     * @return the problems found (empty when clean); they are also logged.
     * @throws InvalidConfigurationException when a file cannot be read or
     *         parsed; the previously loaded settings are then kept.
     */
    public List<String> load() throws InvalidConfigurationException {
        List<String> found = new ArrayList<>();

        // Materialize defaults first so the folder is browsable on first run.
        saveDefault("config.yml");
        for (String lang : BUNDLED_LANGUAGES) {
            saveDefault("lang/" + lang + ".yml");
        }
        // Each type gets events/<id>.yml and lang/<id>/<lang>.yml; saveDefault copies only missing
        // files, so files already in the folder are never replaced.
        for (EventType<?> type : types) {
            saveDefault("events/" + type.id() + ".yml");
            for (String lang : BUNDLED_LANGUAGES) {
                saveDefault("lang/" + type.id() + "/" + lang + ".yml");
            }
        }

        // Parse. read() throws InvalidConfigurationException on bad YAML.
        YamlConfiguration config = read(file("config.yml"));
        // Problems from config.yml, such as a bad language code, are appended to found through the
        // view.
        CoreSettings core = CoreSettings.parse(
                ConfigView.root("config.yml", Yamls.toMap(config), found));

        Messages coreMessages = new Messages(layers("lang", core.language(), found));

        // LinkedHashMap keeps the types' order; a second type with the same id replaces the first
        // one's entry.
        Map<String, EventDefinition<?>> defs = new LinkedHashMap<>();
        for (EventType<?> type : types) {
            defs.put(type.id(), definition(type, core, coreMessages, found));
        }

        // Commit.
        this.settings = core;
        // Assigned only after every definition has been built, so a throw in any event file leaves
        // all four fields as they were.
        this.messages = coreMessages;
        this.definitions = Collections.unmodifiableMap(defs);
        this.problems = List.copyOf(found);

        // Logging happens after the commit; the same list is also returned to the caller.
        for (String p : found) {
            plugin.getLogger().warning(p);
        }
        return found;
    }

    private <S> EventDefinition<S> definition(
            EventType<S> type, CoreSettings core, Messages coreMessages, List<String> found)
            throws InvalidConfigurationException {

        // For a type with id "foo" this reads events/foo.yml, and problems are reported under that
        // name.
        String name = "events/" + type.id() + ".yml";
        YamlConfiguration yaml = read(file(name));
        ConfigView root = ConfigView.root(name, Yamls.toMap(yaml), found);

        // The two material checks are handed in as validators, so item and block names in the spec
        // are tested against real materials.
        EventSpec spec = EventSpec.parse(type.id(), root, core.locationDefaults(),
                ConfigService::isItem, ConfigService::isBlock);

        S settings;
        // Only RuntimeException is caught; the fallback parses an empty view with a throwaway
        // list, so its own problems are not reported, and a throw from the fallback aborts the
        // load.
        try {
            settings = type.parseSettings(root.section("settings"));
        } catch (RuntimeException ex) {
            // A settings section that cannot be parsed falls back to the type's defaults.
            found.add(name + ": settings could not be read (" + ex + "); using the defaults");
            settings = type.parseSettings(ConfigView.empty(name, new ArrayList<>()));
        }

        // The lookup order for language es and type foo becomes lang/foo/es.yml, bundled
        // lang/foo/en.yml, lang/es.yml, bundled lang/en.yml, so event files override core keys.
        Messages eventMessages = coreMessages.withTop(
                layers("lang/" + type.id(), core.language(), found));

        return new EventDefinition<>(type, spec, settings, eventMessages);
    }

    /**
     * The ordered layers for one language directory: the operator's file for
     * the chosen language; if that is missing and the language is not English,
     * a warning and the operator's English file instead (when present); and
     * last the plugin's bundled English copy, so a key missing from the
     * operator's files still resolves.
     */
    private List<YamlConfiguration> layers(String dir, String language, List<String> found)
            throws InvalidConfigurationException {
        List<YamlConfiguration> out = new ArrayList<>();
        File chosen = file(dir + "/" + language + ".yml");
        // With language "de" and no lang/de.yml, a problem is recorded and the operator's en.yml
        // is used if it exists; with "en" missing, an empty layer is used instead.
        if (chosen.isFile()) {
            out.add(read(chosen));
        } else if (!language.equals("en")) {
            found.add("language '" + language + "' has no file at " + dir + "/" + language
                    + ".yml; using English there");
            File en = file(dir + "/en.yml");
            if (en.isFile()) out.add(read(en));
        } else {
            out.add(new YamlConfiguration());
        }
        // Always last, so every lookup ends at the bundled English text.
        out.add(bundled(dir + "/en.yml"));
        return out;
    }

    /**
     * Parse a YAML file. A read or syntax error is recorded as the only problem
     * and rethrown as an InvalidConfigurationException.
     */
    private YamlConfiguration read(File file) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return yaml;
        } catch (IOException | InvalidConfigurationException ex) {
            String problem = "Cannot read " + file + ": " + ex.getMessage();
            // Replaces the stored problems immediately, so problems() reports the failure while
            // the older settings stay committed.
            this.problems = List.of(problem);
            throw new InvalidConfigurationException(problem, ex);
        }
    }

    /** A bundled resource that is absent or unreadable reads as empty. */
    private YamlConfiguration bundled(String path) {
        // getResource gives null when the path is not packaged in the plugin jar.
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) return new YamlConfiguration();
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            return new YamlConfiguration();
        }
    }

    private void saveDefault(String path) {
        // Passing false keeps an existing file; the exists() check skips the call entirely for
        // files already present.
        if (!file(path).exists()) plugin.saveResource(path, false);
    }

    private File file(String path) {
        return new File(plugin.getDataFolder(), path);
    }

    /** A material that exists, is an item and is not air. */
    static boolean isItem(String name) {
        // getMaterial needs the exact enum constant name, so "DIAMOND" resolves and anything else
        // spelled differently gives null.
        Material m = Material.getMaterial(name);
        return m != null && m.isItem() && !m.isAir();
    }

    /** A material that exists, is a block and is not air. */
    static boolean isBlock(String name) {
        Material m = Material.getMaterial(name);
        return m != null && m.isBlock() && !m.isAir();
    }

    // ---- accessors ----

    public CoreSettings settings() { return settings; }
    /**
     * Like settings(), this returns null until the first load() succeeds.
     */
    public Messages messages() { return messages; }
    public Map<String, EventDefinition<?>> definitions() { return definitions; }
    /** The problems found by the most recent load(); empty when it was clean. */
    public List<String> problems() { return problems; }
}
