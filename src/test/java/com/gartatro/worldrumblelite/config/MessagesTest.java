/*
 * Tests Messages' layered lookup. Each layer is a YamlConfiguration parsed from text, and the
 * order of the list is the order of lookup, so a key in an earlier layer hides the same key in a
 * later one.
 */
package com.gartatro.worldrumblelite.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MessagesTest {

    /** One layer per text, the first consulted first. */
    private static List<YamlConfiguration> layers(String... texts) throws Exception {
        // Filled by index and wrapped by Arrays.asList, so the first text becomes layer 0, the one
        // consulted first.
        YamlConfiguration[] out = new YamlConfiguration[texts.length];
        for (int i = 0; i < texts.length; i++) {
            out[i] = new YamlConfiguration();
            out[i].loadFromString(texts[i]);
        }
        return Arrays.asList(out);
    }

    @Test
    void firstLayerWins() throws Exception {
        Messages m = new Messages(layers("greet: hi", "greet: hello\nbye: later"));
        assertEquals("hi", m.raw("greet"));
        // The first layer has no "bye", so the lookup falls through to the second.
        assertEquals("later", m.raw("bye"));
    }

    @Test
    void missingKeyShowsTheKey() throws Exception {
        // A key found in no layer comes back as the key text itself.
        assertEquals("race.missing", new Messages(layers("greet: hi")).plain("race.missing"));
    }

    @Test
    void rawListPassesOverAStringInAHigherLayer() throws Exception {
        Messages m = new Messages(layers("lines: one", "lines:\n- a\n- b"));
        // The top layer's "lines" is a single text, so rawList goes on to the lower layer that
        // holds a list.
        assertEquals(List.of("a", "b"), m.rawList("lines"));
    }

    @Test
    void withTopConsultsTheNewLayersFirst() throws Exception {
        Messages base = new Messages(layers("greet: base"));
        // withTop puts the new layers above the existing ones, so "race" hides "base".
        assertEquals("race", base.withTop(layers("greet: race")).raw("greet"));
    }

    @Test
    void prefixComesFromATopLayer() throws Exception {
        Messages base = new Messages(layers("prefix: '<gray>WR:</gray>'"));
        // plainOf drops the MiniMessage tags. The second check shows that base keeps its own
        // prefix after withTop.
        assertEquals("Race:", Messages.plainOf(base.withTop(layers("prefix: '<gold>Race:</gold>'")).prefix()));
        assertEquals("WR:", Messages.plainOf(base.prefix()));
    }
}
