/*
 * Holds a 24-bit RGB colour, converting it to and from hex text and older per-channel values, and
 * lightening very dark colours toward white for glow rendering via glowWhite and glowRgb.
 */
package net.mcreator.bleachcraft.data.reiatsu;

import java.util.Locale;
import java.util.Optional;

public record ReiatsuColor(int rgb) {
    public static final ReiatsuColor DEFAULT = new ReiatsuColor(0x00BFFF);
    public static final ReiatsuColor WHITE = new ReiatsuColor(0xFFFFFF);

    public static final float GLOW_DARK_FROM = 0.04F;
    public static final float GLOW_DARK_TO = 0.18F;

    /**
     * Dropping the top byte discards any alpha bits, so equal RGB values compare equal and hex
     * always prints six digits.
     */
    public ReiatsuColor {
        rgb = rgb & 0x00FFFFFF;
    }

    // Amount of white to blend in: 1 for very dark colours, fading to 0 via smoothstep as brightness rises.
    public static float glowWhite(float red, float green, float blue) {
        float brightest = Math.max(red, Math.max(green, blue));
        // A brightest channel of 0.11 gives u = 0.5 and a white weight of 0.5; at 0.04 or below
        // the weight is 1, at 0.18 or above it is 0.
        float u = Math.clamp((brightest - GLOW_DARK_FROM) / (GLOW_DARK_TO - GLOW_DARK_FROM), 0.0F, 1.0F);
        return 1.0F - u * u * (3.0F - 2.0F * u);
    }

    public static int glowRgb(int rgb) {
        int r = (rgb >>> 16) & 0xFF;
        int g = (rgb >>> 8) & 0xFF;
        int b = rgb & 0xFF;
        float w = glowWhite(r / 255.0F, g / 255.0F, b / 255.0F);
        // Bright enough colours come back unchanged; pure black gets w = 1 and becomes 0xFFFFFF.
        if (w <= 0.0F) {
            return rgb & 0x00FFFFFF;
        }
        r = Math.round(r + (255 - r) * w);
        g = Math.round(g + (255 - g) * w);
        b = Math.round(b + (255 - b) * w);
        return (r << 16) | (g << 8) | b;
    }

    public int red() {
        return (rgb >>> 16) & 0xFF;
    }

    public int green() {
        return (rgb >>> 8) & 0xFF;
    }

    public int blue() {
        return rgb & 0xFF;
    }

    public String hex() {
        return String.format(Locale.ROOT, "#%06X", rgb);
    }

    public static Optional<ReiatsuColor> parseHex(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String value = raw.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        } else if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }
        // Three-digit shorthand doubles each digit, so "#abc" becomes "aabbcc".
        if (value.length() == 3) {
            value = new String(new char[]{
                    value.charAt(0), value.charAt(0),
                    value.charAt(1), value.charAt(1),
                    value.charAt(2), value.charAt(2)
            });
        }
        if (value.length() != 6 || !value.matches("[0-9a-fA-F]{6}")) {
            return Optional.empty();
        }
        return Optional.of(new ReiatsuColor(Integer.parseInt(value, 16)));
    }

    public static ReiatsuColor fromLegacyChannels(double red, double green, double blue) {
        return new ReiatsuColor((channel(red) << 16) | (channel(green) << 8) | channel(blue));
    }

    private static int channel(double value) {
        if (!Double.isFinite(value)) {
            return 0;
        }
        // Values up to 1.0 count as fractions and larger ones as 0-255 levels: 0.5 gives 128, 1.0
        // gives 255, 200 gives 200; negatives clamp to 0.
        double normalized = value <= 1.0 ? value * 255.0 : value;
        return (int) Math.round(Math.clamp(normalized, 0.0, 255.0));
    }
}
