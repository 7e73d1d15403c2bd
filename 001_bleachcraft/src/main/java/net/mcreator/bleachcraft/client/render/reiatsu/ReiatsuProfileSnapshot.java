/*
 * Turns appearance data into a flat, immutable set of floats, ints and flags for a reiatsu
 * renderer. The parity paths (parity from appearance variables, parityColor from a packed RGB int)
 * put one colour on all three layers and fill every other field with fixed constants. capture and
 * fromVisualProfile instead copy a ReiatsuVisualProfile, turning 0..255 channels into 0..1 and
 * doubles into floats. The compact constructor runs on every path and replaces a null pattern size
 * with the defaults.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.MotionStyle;
import net.mcreator.bleachcraft.data.reiatsu.PaletteMode;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuStyleIds;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;

/**
 * Immutable, render-friendly view of reiatsu parameters.
 *
 * <p>Parity snapshots use one colour with fixed settings; captured snapshots copy the full visual
 * profile.</p>
 */
public record ReiatsuProfileSnapshot(
        float primaryR,
        float primaryG,
        float primaryB,
        float layer2R,
        float layer2G,
        float layer2B,
        float layer3R,
        float layer3G,
        float layer3B,
        float speed,
        int layerCount,
        int animationStyle,
        float saturation,
        boolean multiColor,
        float vibrancy,
        float contrast,
        int texture1,
        int texture2,
        int texture3,
        float pulseSpeed,
        float pulseIntensity,
        float distortionSpeed,
        float distortionIntensity,
        float edgePulseSpeed,
        float edgePulseIntensity,
        float sparkleIntensity,
        float sparkleDensity,
        float sparkleSpeed,
        float interiorFill,
        float edgeIntensity,
        float edgeWidth,
        float glowIntensity,
        float glowSoftness,
        float glowRadius,
        boolean outerSparkleEnabled,
        float outerSparkleIntensity,
        float outerSparkleDensity,
        float outerSparkleSize,
        float outerSparkleSpeed,
        boolean visualLightEnabled,
        float visualLightIntensity,
        float visualLightRadius,
        ReiatsuVisualProfile.PatternSize patternSize
        ) {

    /** Texture index of the Starry Atlas pattern. */
    public static final int STARRY_ATLAS_INDEX = 4;

    /** Parity colour used when {@code ReiatsuR/G/B} are unset or near black. */
    public static final float DEFAULT_R = 0.0f;

    /**
     * Green and blue parts of the parity fallback colour, already in the 0..1 range every channel
     * here uses.
     */
    public static final float DEFAULT_G = 0.7490196f;

    public static final float DEFAULT_B = 1.0f;

    /**
     * Every constructor path passes through here, including the shorter one, so patternSize is
     * never null after construction.
     */
    public ReiatsuProfileSnapshot {
        patternSize = patternSize == null ? ReiatsuVisualProfile.PatternSize.defaults() : patternSize;
    }

    /** Constructor that uses the default pattern size. */
    public ReiatsuProfileSnapshot(float primaryR, float primaryG, float primaryB, float layer2R,
                                  float layer2G, float layer2B, float layer3R, float layer3G,
                                  float layer3B, float speed, int layerCount, int animationStyle,
                                  float saturation, boolean multiColor, float vibrancy, float contrast,
                                  int texture1, int texture2, int texture3, float pulseSpeed,
                                  float pulseIntensity, float distortionSpeed,
                                  float distortionIntensity, float edgePulseSpeed,
                                  float edgePulseIntensity, float sparkleIntensity,
                                  float sparkleDensity, float sparkleSpeed, float interiorFill,
                                  float edgeIntensity, float edgeWidth, float glowIntensity,
                                  float glowSoftness, float glowRadius, boolean outerSparkleEnabled,
                                  float outerSparkleIntensity, float outerSparkleDensity,
                                  float outerSparkleSize, float outerSparkleSpeed,
                                  boolean visualLightEnabled, float visualLightIntensity,
                                  float visualLightRadius) {
        // Same result as passing null to the canonical constructor, since the compact constructor
        // would substitute these defaults.
        this(primaryR, primaryG, primaryB, layer2R, layer2G, layer2B, layer3R, layer3G, layer3B,
                speed, layerCount, animationStyle, saturation, multiColor, vibrancy, contrast,
                texture1, texture2, texture3, pulseSpeed, pulseIntensity, distortionSpeed,
                distortionIntensity, edgePulseSpeed, edgePulseIntensity, sparkleIntensity,
                sparkleDensity, sparkleSpeed, interiorFill, edgeIntensity, edgeWidth,
                glowIntensity, glowSoftness, glowRadius, outerSparkleEnabled,
                outerSparkleIntensity, outerSparkleDensity, outerSparkleSize, outerSparkleSpeed,
                visualLightEnabled, visualLightIntensity, visualLightRadius,
                ReiatsuVisualProfile.PatternSize.defaults());
    }

    /** Builds the fixed parity snapshot from the appearance colour. */
    public static ReiatsuProfileSnapshot parity(AppearanceVariables variables) {
        // Each channel goes through channel(), which accepts 0..1 or 0..255 input; the fallback
        // defaults are already within 0..1, so they pass through unchanged.
        float red = channel(variables == null ? DEFAULT_R : variables.ReiatsuR);
        float green = channel(variables == null ? DEFAULT_G : variables.ReiatsuG);
        float blue = channel(variables == null ? DEFAULT_B : variables.ReiatsuB);
        // All three channels below 0.0625 count as unset or near black and are swapped for the
        // default. For example, 10 on every channel becomes 10/255 ≈ 0.039 and is replaced, while
        // pure red 1,0,0 is kept because one channel reaches the threshold.
        if (red < 0.0625f && green < 0.0625f && blue < 0.0625f) {
            red = DEFAULT_R;
            green = DEFAULT_G;
            blue = DEFAULT_B;
        }
        return parity(red, green, blue);
    }

    /**
     * Unpacks 0xRRGGBB, masking each byte and dividing by 255, so any alpha byte is ignored:
     * 0x3366FF gives 0.2, 0.4 and 1.0. Unlike parity(AppearanceVariables), near-black input is not
     * replaced here.
     */
    public static ReiatsuProfileSnapshot parityColor(int rgb) {
        return parity(((rgb >>> 16) & 255) / 255.0f, ((rgb >>> 8) & 255) / 255.0f, (rgb & 255) / 255.0f);
    }

    /** Captures the visual profile of the given variables. */
    public static ReiatsuProfileSnapshot capture(AppearanceVariables variables) {
        return fromVisualProfile(variables == null ? ReiatsuVisualProfile.defaults() : variables.getReiatsuVisualProfile());
    }

    /** Converts a visual profile into a snapshot; mono palettes use the primary colour for every layer. */
    public static ReiatsuProfileSnapshot fromVisualProfile(ReiatsuVisualProfile profile) {
        ReiatsuVisualProfile value = profile == null ? ReiatsuVisualProfile.defaults() : profile;
        ReiatsuColor base = value.primaryColor();
        // Any mode other than MONO counts as multi-colour; MONO copies the primary colour into
        // layers 2 and 3.
        boolean multi = value.paletteMode() != PaletteMode.MONO;
        ReiatsuColor secondary = multi ? value.secondaryColor() : base;
        ReiatsuColor highlight = multi ? value.coreColor() : base;
        MotionStyle motion = value.motionStyle();
        float speed = (float) value.motionSpeed();
        // Some fields are fixed rather than read from the profile: saturation 0, edge pulse speed
        // 0.4 with intensity 0, and sparkle intensity 0. Inner sparkle density and speed reuse the
        // outer sparkle values. The motion style is stored as its enum ordinal, so reordering
        // MotionStyle changes the stored number.
        return new ReiatsuProfileSnapshot(
                normalized(base.red()), normalized(base.green()), normalized(base.blue()),
                normalized(secondary.red()), normalized(secondary.green()), normalized(secondary.blue()),
                normalized(highlight.red()), normalized(highlight.green()), normalized(highlight.blue()),
                speed, value.layerCount(), motion.ordinal(), 0.0f, multi,
                (float) value.exposure(), (float) value.contrast(),
                ReiatsuStyleIds.toLegacy(value.layers().style(1)),
                ReiatsuStyleIds.toLegacy(value.layers().style(2)),
                ReiatsuStyleIds.toLegacy(value.layers().style(3)),
                (float) value.pulseSpeed(), (float) value.activePulseIntensity(),
                (float) value.distortionSpeed(), (float) value.activeDistortionIntensity(),
                0.400f, 0.0f, 0.0f, (float) value.outerSparkleDensity(),
                (float) value.outerSparkleSpeed(), (float) value.interiorFill(),
                (float) value.edgeIntensity(), (float) value.edgeWidth(),
                (float) value.glowIntensity(), (float) value.glowSoftness(),
                (float) value.glowRadius(), value.outerSparkleEnabled(),
                (float) value.outerSparkleIntensity(), (float) value.outerSparkleDensity(),
                (float) value.outerSparkleSize(), (float) value.outerSparkleSpeed(),
                value.visualLightEnabled(), (float) value.visualLightIntensity(),
                (float) value.visualLightRadius(), value.patternSize());
    }

    /**
     * Fixed look: speed 0.9, three layers, animation style 0, texture 4 (STARRY_ATLAS_INDEX) on
     * every layer, with outer sparkles and visual light off. The shorter constructor supplies the
     * default pattern size.
     */
    private static ReiatsuProfileSnapshot parity(float red, float green, float blue) {
        return new ReiatsuProfileSnapshot(
                red, green, blue, red, green, blue, red, green, blue, 0.900f, 3, 0,
                0.0f, false, 1.0f, 1.0f, 4, 4, 4, 0.500f, 0.0f, 0.300f, 0.0f,
                0.400f, 0.0f, 0.0f, 15.0f, 1.000f, 0.350f, 1.000f, 0.800f, 1.000f,
                0.500f, 1.200f, false, 0.000f, 15.0f, 1.000f, 1.000f,
                false, 0.000f, 0.000f);
    }

    /**
     * Clamps before dividing, so 300 gives 1.0 and -5 gives 0.0.
     */
    private static float normalized(int channel) {
        return Math.clamp(channel, 0, 255) / 255.0f;
    }

    /**
     * Values above 1.0 are read as 0..255 and divided by 255; anything else is taken as already
     * normalised. The result is clamped to 0..1, and NaN or infinity gives 0. For example, 128
     * gives about 0.502 and 1.0 stays 1.0, but 1.5 becomes 1.5/255 ≈ 0.0059.
     */
    static float channel(double value) {
        if (!Double.isFinite(value)) return 0.0f;
        return (float) Math.clamp(value > 1.0 ? value / 255.0 : value, 0.0, 1.0);
    }
}
