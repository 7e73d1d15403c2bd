// Stand-in for the host (net.minecraft.locale): the members the mods call; not the real library.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current language's translations. The stand-in host ships no language files, so it starts
 * empty and a key reads as itself (or its fallback).
 */
public class Language {
    private static final Language INSTANCE = new Language(new ConcurrentHashMap<>());

    private final Map<String, String> translations;

    protected Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }
}
