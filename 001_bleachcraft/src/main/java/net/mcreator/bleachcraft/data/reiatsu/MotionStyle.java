/*
 * Motion styles read from loose text and written back lowercase.
 */
package net.mcreator.bleachcraft.data.reiatsu;

import java.util.Locale;

public enum MotionStyle {
    STEADY,
    PULSE,
    FLOW,
    DISTORT;

    public static MotionStyle parse(String value) {
        if (value == null) {
            return STEADY;
        }
        try {
            // Trimming and upper-casing make " Pulse " yield PULSE; null or unknown names give
            // STEADY.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return STEADY;
        }
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
