/*
 * Checks how CoreSettings reads language: a code is trimmed and lower-cased, and a value that is
 * not a plain code gives en with one problem.
 */
package com.gartatro.worldrumblelite.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CoreSettingsTest {

    private final List<String> problems = new ArrayList<>();

    private String language(String value) {
        return CoreSettings.parse(ConfigView.root("config.yml", Map.of("language", value), problems)).language();
    }

    @Test
    void languageCodeIsNormalised() {
        assertEquals("es", language(" ES "));
        assertTrue(problems.isEmpty(), problems.toString());
    }

    @Test
    void badLanguageCodeFallsBackToEnglish() {
        // A path-like value is refused as a language code, so en is used and exactly one problem
        // is filed.
        assertEquals("en", language("../x"));
        assertEquals(List.of("config.yml: language is not a language code like en or es; using en"), problems);
    }
}
