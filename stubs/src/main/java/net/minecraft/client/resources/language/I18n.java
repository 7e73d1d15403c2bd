// Stand-in for the host (net.minecraft.client.resources.language): the members the mods call; not the real library.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

/** Translates keys with the client's language, formatting the arguments in. */
public final class I18n {
    private I18n() { }

    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    public static boolean exists(String key) { return Language.getInstance().has(key); }
}
