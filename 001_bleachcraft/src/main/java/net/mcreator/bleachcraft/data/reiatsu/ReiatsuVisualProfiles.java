/*
 * Builds named variations of a reiatsu visual profile and derives companion colours from a primary
 * colour. Both presets and resets start from ReiatsuVisualProfile.defaults() and change only
 * chosen parts through its builder, and the two name lists hold the names the switches match.
 * deriveSecondary converts the colour to HSV, shifts it and converts back through fromHsv and
 * toChannel, while deriveCore blends each channel toward white.
 */
package net.mcreator.bleachcraft.data.reiatsu;

import java.util.List;
import java.util.Locale;

public final class ReiatsuVisualProfiles {
    /**
     * Names that preset matches. Any other input yields the defaults.
     */
    public static final List<String> PRESET_NAMES = List.of("default", "subtle", "vivid", "fierce");
    /**
     * Groups that reset matches. "all" has no case of its own, so it reaches the default branch
     * and returns the full defaults.
     */
    public static final List<String> RESET_NAMES = List.of("all", "color", "material", "pattern", "sparkle", "glow", "light");

    private ReiatsuVisualProfiles() {
    }

    /**
     * The name is trimmed and lower-cased, so " Vivid " selects vivid. Null, empty or unknown
     * names return the defaults unchanged.
     */
    public static ReiatsuVisualProfile preset(String raw) {
        String name = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (name) {
            case "subtle" -> ReiatsuVisualProfile.defaults().toBuilder()
                    .glow(0.45, 0.75)
                    .outline(0.5, 0.6)
                    .sparkle(false, 0.0, 5.0, 0.6, 0.5)
                    .build();
            case "vivid" -> ReiatsuVisualProfile.defaults().toBuilder()
                    .paletteMode(PaletteMode.ANALOGOUS)
                    .secondaryColor(new ReiatsuColor(0x705CFF))
                    .motion(MotionStyle.FLOW, 1.35)
                    .glow(1.6, 0.6)
                    .build();
            case "fierce" -> ReiatsuVisualProfile.defaults().toBuilder()
                    .motion(MotionStyle.PULSE, 2.0)
                    .pulse(2.0, 0.15)
                    .glow(2.2, 0.35)
                    .outline(2.0, 1.1)
                    .sparkle(true, 1.25, 32.0, 1.2, 2.0)
                    .light(true, 2.0, 8.0)
                    .build();
            default -> ReiatsuVisualProfile.defaults();
        };
    }

    /**
     * Copies only the named group from the defaults into the current profile; the glow group
     * resets the three glow values and leaves the rest of the material as it is. A null profile
     * starts from the defaults, and a null, "all" or unknown group returns the full defaults,
     * discarding every change.
     */
    public static ReiatsuVisualProfile reset(ReiatsuVisualProfile profile, String rawGroup) {
        ReiatsuVisualProfile current = profile == null ? ReiatsuVisualProfile.defaults() : profile;
        ReiatsuVisualProfile defaults = ReiatsuVisualProfile.defaults();
        String group = rawGroup == null ? "all" : rawGroup.trim().toLowerCase(Locale.ROOT);
        return switch (group) {
            case "color" -> current.toBuilder().palette(defaults.palette()).build();
            case "material" -> current.toBuilder().material(defaults.material()).build();
            case "pattern" -> current.toBuilder().patternSize(defaults.patternSize()).build();
            case "sparkle" -> current.toBuilder().sparkle(defaults.sparkle()).build();
            case "glow" -> current.toBuilder().glow(defaults.glowIntensity(), defaults.glowSoftness(), defaults.glowRadius()).build();
            case "light" -> current.toBuilder().light(defaults.light()).build();
            default -> defaults;
        };
    }

    /**
     * Rotates the hue forward by 1/15 of a turn, keeps the saturation and raises the value by 8
     * percent, capped at 1. Example: 0xFF0000 has hue 0, which becomes 0.0667. fromHsv then gives
     * sector 0 and fraction 0.4, so green is round(0.4 * 255) = 102 and the result is 0xFF6600.
     */
    public static ReiatsuColor deriveSecondary(ReiatsuColor primary) {
        ReiatsuColor source = primary == null ? ReiatsuColor.DEFAULT : primary;
        double red = source.red() / 255.0;
        double green = source.green() / 255.0;
        double blue = source.blue() / 255.0;
        double max = Math.max(red, Math.max(green, blue));
        double min = Math.min(red, Math.min(green, blue));
        double delta = max - min;

        double hue;
        // A grey input has no hue, so 0 is used. Saturation is then 0 as well, and the hue shift
        // has no visible effect.
        if (delta == 0.0) {
            hue = 0.0;
        } else if (max == red) {
            hue = ((green - blue) / delta) / 6.0;
        } else if (max == green) {
            hue = (((blue - red) / delta) + 2.0) / 6.0;
        } else {
            hue = (((red - green) / delta) + 4.0) / 6.0;
        }

        // The red branch can give a negative hue, down to -1/6, so 1.0 is added before the modulo
        // to keep the result between 0 and 1.
        hue = (hue + 1.0 + 1.0 / 15.0) % 1.0;
        double saturation = max == 0.0 ? 0.0 : delta / max;
        double value = Math.min(1.0, max * 1.08);
        return fromHsv(hue, saturation, value);
    }

    /**
     * Moves each channel 72 percent of the way to 255. For example, 0xFF0000 becomes 255,
     * round(183.6) = 184 and 184, which is 0xFFB8B8.
     */
    public static ReiatsuColor deriveCore(ReiatsuColor primary) {
        ReiatsuColor source = primary == null ? ReiatsuColor.DEFAULT : primary;
        return new ReiatsuColor((mixTowardWhite(source.red()) << 16)
                | (mixTowardWhite(source.green()) << 8)
                | mixTowardWhite(source.blue()));
    }

    /**
     * Six-sector HSV to RGB conversion: p, q and t are the low, falling and rising channel values
     * within the current sector. floorMod folds sector 6 back to 0 if the hue reaches 1.0.
     */
    private static ReiatsuColor fromHsv(double hue, double saturation, double value) {
        double scaled = hue * 6.0;
        int sector = (int) Math.floor(scaled);
        double fraction = scaled - sector;
        double p = value * (1.0 - saturation);
        double q = value * (1.0 - fraction * saturation);
        double t = value * (1.0 - (1.0 - fraction) * saturation);

        double red;
        double green;
        double blue;
        switch (Math.floorMod(sector, 6)) {
            case 0 -> {
                red = value;
                green = t;
                blue = p;
            }
            case 1 -> {
                red = q;
                green = value;
                blue = p;
            }
            case 2 -> {
                red = p;
                green = value;
                blue = t;
            }
            case 3 -> {
                red = p;
                green = q;
                blue = value;
            }
            case 4 -> {
                red = t;
                green = p;
                blue = value;
            }
            default -> {
                red = value;
                green = p;
                blue = q;
            }
        }

        return new ReiatsuColor((toChannel(red) << 16) | (toChannel(green) << 8) | toChannel(blue));
    }

    /**
     * Clamps to the range 0 to 1 before scaling, so the channel always ends up between 0 and 255.
     */
    private static int toChannel(double value) {
        return (int) Math.round(Math.clamp(value, 0.0, 1.0) * 255.0);
    }

    private static int mixTowardWhite(int channel) {
        return (int) Math.round(channel + (255 - channel) * 0.72);
    }
}
