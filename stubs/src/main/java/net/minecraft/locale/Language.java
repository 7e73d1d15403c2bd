// Stand-in for the host (net.minecraft.locale): the members the mods call; not the real library.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;

/**
 * The English translations: every assets/NAMESPACE/lang/en_us.json on the class path (the host's
 * own and the mods'). A key with no translation reads as itself (or its fallback).
 */
public class Language {
    private static Language instance;

    private final Map<String, String> translations;

    protected Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            Map<String, String> translations = new HashMap<>();
            // The game's default instance reads only its own en_us.json, and the client later
            // swaps in one built from the selected language.
            for (Resource file : new MultiPackResourceManager(PackType.CLIENT_RESOURCES)
                    .listResources("lang", id -> id.getPath().equals("lang/en_us.json")).values()) {
                try (Reader reader = file.openAsReader()) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        // Values are stored as written; the game's loader also rewrites %d and %f
                        // format codes to %s.
                        translations.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            instance = new Language(translations);
        }
        return instance;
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
