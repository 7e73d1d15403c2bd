/*
 * Palette modes read from loose text and written back lowercase, so serializedName output parses
 * again.
 */
package net.mcreator.bleachcraft.data.reiatsu;

import java.util.Locale;

public enum PaletteMode {
    MONO,
    ANALOGOUS,
    CUSTOM;

    public static PaletteMode parse(String value) {
        if (value == null) {
            return MONO;
        }
        try {
            // "custom " yields CUSTOM; null or unknown names give MONO.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return MONO;
        }
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
