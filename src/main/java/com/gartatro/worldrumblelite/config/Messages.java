/*
 * Resolves message keys through an ordered list of YAML layers and renders the text as MiniMessage
 * components. ConfigService builds one instance for the core language files and, through withTop,
 * one layered copy per event type. The prefix is parsed once, at construction, from the same
 * layers, so a copy picks up a prefix that one of its higher layers overrides.
 */
package com.gartatro.worldrumblelite.config;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The lang/ files as ordered layers: the first layer that has the key wins.
 *
 * <p>Templates are MiniMessage. Use {@link #p} to insert plain strings (their
 * text is not parsed as tags) and {@link #c} to insert Components.</p>
 */
public final class Messages {

    /**
     * One shared parser, used by the instance methods and by the static mini().
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** Ordered: index 0 is consulted first. */
    private final List<YamlConfiguration> layers;

    private final Component prefix;

    public Messages(List<YamlConfiguration> layers) {
        // Copied, so later changes to the caller's list do not change the lookup order.
        this.layers = List.copyOf(layers);
        // If no layer defines prefix, raw returns the literal text "prefix", which then becomes
        // the prefix.
        this.prefix = MM.deserialize(raw("prefix"));
    }

    /** A new instance that consults {@code top} before this one's layers. */
    public Messages withTop(List<YamlConfiguration> top) {
        // The top layers come first and the existing ones follow; this instance is left unchanged.
        List<YamlConfiguration> all = new ArrayList<>(top);
        all.addAll(layers);
        return new Messages(all);
    }

    // ---- placeholder helpers: one way to insert data, everywhere ----

    public static TagResolver p(String key, Object value) {
        // String.valueOf turns null into "null", and unparsed keeps text such as "<red>" inside a
        // player name literal.
        return Placeholder.unparsed(key, String.valueOf(value));
    }

    public static TagResolver c(String key, Component value) {
        return Placeholder.component(key, value);
    }

    // ---- lookups ----

    /** True if any layer defines the key as a string or a list. */
    public boolean has(String key) {
        for (YamlConfiguration layer : layers) {
            // Lists count here, but raw() stops at the first layer that gives a string, so has()
            // can be true while get() still shows the key.
            if (layer.isString(key) || layer.isList(key)) return true;
        }
        return false;
    }

    /** The raw MiniMessage template, or the key itself if it was never defined. */
    public String raw(String key) {
        for (YamlConfiguration layer : layers) {
            String v = layer.getString(key);
            // A list or a section is no template: its text would be a dump of the value.
            if (v != null && !layer.isList(key) && layer.getConfigurationSection(key) == null) return v;
        }
        // A missing key shows up on screen as the key itself.
        return key;
    }

    /** The raw template as a list (broadcast lines), or empty. */
    public List<String> rawList(String key) {
        for (YamlConfiguration layer : layers) {
            // Only layers holding a list count, so a string in a higher layer is passed over for a
            // list lower down.
            if (layer.isList(key)) return layer.getStringList(key);
        }
        return List.of();
    }

    public Component get(String key, TagResolver... resolvers) {
        // The resolvers apply only to this one template, and tags left unresolved are handled by
        // MiniMessage's defaults.
        return MM.deserialize(raw(key), resolvers);
    }

    public String plain(String key, TagResolver... resolvers) {
        return plainOf(get(key, resolvers));
    }

    public static String plainOf(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- sending ----

    public Component prefix() {
        return prefix;
    }

    /** Prefix + message: the default way to speak to a player. */
    public void send(Audience to, String key, TagResolver... resolvers) {
        // The prefix parsed at construction is joined to the message, so a prefix changed in the
        // files takes effect only in a new instance.
        to.sendMessage(prefix.append(get(key, resolvers)));
    }

    /** No prefix: broadcasts and mid-line snippets. */
    public void sendLine(Audience to, String key, TagResolver... resolvers) {
        to.sendMessage(get(key, resolvers));
    }

    /** MiniMessage parsing for template fragments defined outside the yml files. */
    public static Component mini(String text) {
        // Parses with no resolvers, so placeholders in the text are not filled in.
        return MM.deserialize(text);
    }
}
