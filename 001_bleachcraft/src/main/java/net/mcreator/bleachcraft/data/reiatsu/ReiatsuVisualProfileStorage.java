/*
 * Converts a reiatsu visual profile to and from three stored forms: ValueInput/ValueOutput fields,
 * a flat key-to-value map, and an NBT CompoundTag. Writing goes through toSerializedMap, so write
 * and toTag emit the same prefixed keys and value types, and toTag just copies that map into a
 * tag. Reading runs the other way: read pulls each key from ValueInput with a fallback, while
 * fromTag builds a map and hands it to fromSerializedMap. Both read paths end in create and then
 * migrateDefaults. A missing or non-positive version key means no stored profile, and create
 * stamps every rebuilt profile as version 6 before migration.
 */
package net.mcreator.bleachcraft.data.reiatsu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ReiatsuVisualProfileStorage {
    /**
     * Not built through key(), but it already starts with the shared prefix. Its value decides
     * whether a stored profile exists at all and which default migrations run.
     */
    public static final String VERSION_KEY = "ReiatsuVisualProfileVersion";

    /**
     * key() puts this in front of every field name, so "Primary" is stored as
     * "ReiatsuVisualPrimary".
     */
    private static final String PREFIX = "ReiatsuVisual";
    /**
     * migrateDefaults replaces a stored sparkle density equal to exactly this value with the
     * current default, but only when the stored version is below 4.
     */
    private static final double VERSION_THREE_DEFAULT_SPARKLE_DENSITY = 15.0;
    /**
     * The same swap, but only for stored version 4. read and fromSerializedMap also use 64.0 as
     * the fallback for a missing density, so a version-4 record with no density also ends up at
     * the current default.
     */
    private static final double VERSION_FOUR_DEFAULT_SPARKLE_DENSITY = 64.0;

    private ReiatsuVisualProfileStorage() {
    }

    /**
     * Returns empty when the version key is absent (read as 0) or not positive. Otherwise each
     * missing field takes the fallback listed here, create parses the strings, and migrateDefaults
     * corrects old defaults. These fallbacks must stay in step with those in fromSerializedMap so
     * both read paths agree.
     */
    public static Optional<ReiatsuVisualProfile> read(ValueInput input) {
        int version = input.getIntOr(VERSION_KEY, 0);
        if (version <= 0) {
            return Optional.empty();
        }

        // Argument order must match create's parameter list exactly. Most parameters are doubles,
        // so swapping two of them still compiles and silently stores values in the wrong fields.
        return Optional.of(migrateDefaults(version, create(input.getStringOr(key("Primary"), ReiatsuColor.DEFAULT.hex()),
                input.getStringOr(key("Secondary"), ReiatsuColor.DEFAULT.hex()),
                input.getStringOr(key("Core"), ReiatsuColor.WHITE.hex()),
                input.getStringOr(key("Palette"), PaletteMode.MONO.serializedName()),
                input.getStringOr(key("Style1"), ReiatsuStyleIds.STARRY.toString()),
                input.getStringOr(key("Style2"), ReiatsuStyleIds.STARRY.toString()),
                input.getStringOr(key("Style3"), ReiatsuStyleIds.STARRY.toString()),
                input.getIntOr(key("Layers"), 3),
                input.getStringOr(key("Motion"), MotionStyle.STEADY.serializedName()),
                input.getDoubleOr(key("MotionSpeed"), 0.9),
                input.getDoubleOr(key("PulseSpeed"), 0.5),
                input.getDoubleOr(key("PulseIntensity"), 0.0),
                input.getDoubleOr(key("DistortionSpeed"), 0.3),
                input.getDoubleOr(key("DistortionIntensity"), 0.0),
                input.getDoubleOr(key("Exposure"), 1.0),
                input.getDoubleOr(key("Contrast"), 1.0),
                input.getDoubleOr(key("InteriorFill"), 0.35),
                input.getDoubleOr(key("EdgeIntensity"), 1.0),
                input.getDoubleOr(key("EdgeWidth"), 3.0),
                input.getDoubleOr(key("GlowIntensity"), 0.7),
                input.getDoubleOr(key("GlowSoftness"), 0.5),
                input.getDoubleOr(key("GlowRadius"), 1.2),
                input.getBooleanOr(key("SparkleEnabled"), true),
                input.getDoubleOr(key("SparkleIntensity"), 0.3),
                input.getDoubleOr(key("SparkleDensity"), 64.0),
                input.getDoubleOr(key("SparkleSize"), 1.0),
                input.getDoubleOr(key("SparkleSpeed"), 1.0),
                input.getBooleanOr(key("LightEnabled"), true),
                input.getDoubleOr(key("LightIntensity"), 0.3),
                input.getDoubleOr(key("LightRadius"), 2.0),
                input.getDoubleOr(key("PatternStarsMin"), 0.3),
                input.getDoubleOr(key("PatternStarsMax"), 1.0),
                input.getDoubleOr(key("PatternEnergyMin"), 1.0),
                input.getDoubleOr(key("PatternEnergyMax"), 1.0),
                input.getDoubleOr(key("PatternRipplesMin"), 1.0),
                input.getDoubleOr(key("PatternRipplesMax"), 1.0))));
    }

    /**
     * A null profile is written as the defaults. Values come from toSerializedMap and are cast
     * back to their boxed types, so each cast here must match the type that method stores under
     * the same key, or a ClassCastException is thrown.
     */
    public static void write(ValueOutput output, ReiatsuVisualProfile profile) {
        ReiatsuVisualProfile value = profile == null ? ReiatsuVisualProfile.defaults() : profile;
        Map<String, Object> values = toSerializedMap(value);
        // The version comes from the profile itself, so a profile reporting version 6 is read back
        // without any migration.
        output.putInt(VERSION_KEY, value.version());
        output.putString(key("Primary"), (String) values.get(key("Primary")));
        output.putString(key("Secondary"), (String) values.get(key("Secondary")));
        output.putString(key("Core"), (String) values.get(key("Core")));
        output.putString(key("Palette"), (String) values.get(key("Palette")));
        output.putString(key("Style1"), (String) values.get(key("Style1")));
        output.putString(key("Style2"), (String) values.get(key("Style2")));
        output.putString(key("Style3"), (String) values.get(key("Style3")));
        output.putInt(key("Layers"), (Integer) values.get(key("Layers")));
        output.putString(key("Motion"), (String) values.get(key("Motion")));
        output.putDouble(key("MotionSpeed"), (Double) values.get(key("MotionSpeed")));
        output.putDouble(key("PulseSpeed"), (Double) values.get(key("PulseSpeed")));
        output.putDouble(key("PulseIntensity"), (Double) values.get(key("PulseIntensity")));
        output.putDouble(key("DistortionSpeed"), (Double) values.get(key("DistortionSpeed")));
        output.putDouble(key("DistortionIntensity"), (Double) values.get(key("DistortionIntensity")));
        output.putDouble(key("Exposure"), (Double) values.get(key("Exposure")));
        output.putDouble(key("Contrast"), (Double) values.get(key("Contrast")));
        output.putDouble(key("InteriorFill"), (Double) values.get(key("InteriorFill")));
        output.putDouble(key("EdgeIntensity"), (Double) values.get(key("EdgeIntensity")));
        output.putDouble(key("EdgeWidth"), (Double) values.get(key("EdgeWidth")));
        output.putDouble(key("GlowIntensity"), (Double) values.get(key("GlowIntensity")));
        output.putDouble(key("GlowSoftness"), (Double) values.get(key("GlowSoftness")));
        output.putDouble(key("GlowRadius"), (Double) values.get(key("GlowRadius")));
        output.putBoolean(key("SparkleEnabled"), (Boolean) values.get(key("SparkleEnabled")));
        output.putDouble(key("SparkleIntensity"), (Double) values.get(key("SparkleIntensity")));
        output.putDouble(key("SparkleDensity"), (Double) values.get(key("SparkleDensity")));
        output.putDouble(key("SparkleSize"), (Double) values.get(key("SparkleSize")));
        output.putDouble(key("SparkleSpeed"), (Double) values.get(key("SparkleSpeed")));
        output.putBoolean(key("LightEnabled"), (Boolean) values.get(key("LightEnabled")));
        output.putDouble(key("LightIntensity"), (Double) values.get(key("LightIntensity")));
        output.putDouble(key("LightRadius"), (Double) values.get(key("LightRadius")));
        output.putDouble(key("PatternStarsMin"), (Double) values.get(key("PatternStarsMin")));
        output.putDouble(key("PatternStarsMax"), (Double) values.get(key("PatternStarsMax")));
        output.putDouble(key("PatternEnergyMin"), (Double) values.get(key("PatternEnergyMin")));
        output.putDouble(key("PatternEnergyMax"), (Double) values.get(key("PatternEnergyMax")));
        output.putDouble(key("PatternRipplesMin"), (Double) values.get(key("PatternRipplesMin")));
        output.putDouble(key("PatternRipplesMax"), (Double) values.get(key("PatternRipplesMax")));
    }

    /**
     * Flattens the profile into prefixed keys mapped to String, Integer, Double or Boolean values.
     * The type under each key is the contract that write's casts and fromTag's type probing depend
     * on. All three style slots are stored no matter what the layer count is, and the layer count
     * is stored separately.
     */
    public static Map<String, Object> toSerializedMap(ReiatsuVisualProfile profile) {
        ReiatsuVisualProfile value = profile == null ? ReiatsuVisualProfile.defaults() : profile;
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(VERSION_KEY, value.version());
        values.put(key("Primary"), value.primaryColor().hex());
        values.put(key("Secondary"), value.secondaryColor().hex());
        values.put(key("Core"), value.coreColor().hex());
        values.put(key("Palette"), value.paletteMode().serializedName());
        values.put(key("Style1"), value.layers().style(1).toString());
        values.put(key("Style2"), value.layers().style(2).toString());
        values.put(key("Style3"), value.layers().style(3).toString());
        values.put(key("Layers"), value.layerCount());
        values.put(key("Motion"), value.motionStyle().serializedName());
        values.put(key("MotionSpeed"), value.motionSpeed());
        values.put(key("PulseSpeed"), value.pulseSpeed());
        values.put(key("PulseIntensity"), value.pulseIntensity());
        values.put(key("DistortionSpeed"), value.distortionSpeed());
        values.put(key("DistortionIntensity"), value.distortionIntensity());
        values.put(key("Exposure"), value.material().exposure());
        values.put(key("Contrast"), value.material().contrast());
        values.put(key("InteriorFill"), value.material().interiorFill());
        values.put(key("EdgeIntensity"), value.material().edgeIntensity());
        values.put(key("EdgeWidth"), value.material().edgeWidth());
        values.put(key("GlowIntensity"), value.material().glowIntensity());
        values.put(key("GlowSoftness"), value.material().glowSoftness());
        values.put(key("GlowRadius"), value.material().glowRadius());
        values.put(key("SparkleEnabled"), value.sparkle().enabled());
        values.put(key("SparkleIntensity"), value.sparkle().intensity());
        values.put(key("SparkleDensity"), value.sparkle().density());
        values.put(key("SparkleSize"), value.sparkle().size());
        values.put(key("SparkleSpeed"), value.sparkle().speed());
        values.put(key("LightEnabled"), value.light().enabled());
        values.put(key("LightIntensity"), value.light().intensity());
        values.put(key("LightRadius"), value.light().radius());
        values.put(key("PatternStarsMin"), value.patternSize().starsMin());
        values.put(key("PatternStarsMax"), value.patternSize().starsMax());
        values.put(key("PatternEnergyMin"), value.patternSize().energyMin());
        values.put(key("PatternEnergyMax"), value.patternSize().energyMax());
        values.put(key("PatternRipplesMin"), value.patternSize().ripplesMin());
        values.put(key("PatternRipplesMax"), value.patternSize().ripplesMax());
        // Map.copyOf returns an unmodifiable map that does not keep the LinkedHashMap's insertion
        // order, so toTag and fromTag iterate the keys in no fixed order.
        return Map.copyOf(values);
    }

    /**
     * Copies each map entry, including the version key, into the tag using the put method that
     * matches the value's runtime type. A value of any other type would be skipped without notice.
     */
    public static CompoundTag toTag(ReiatsuVisualProfile profile) {
        CompoundTag output = new CompoundTag();
        for (Map.Entry<String, Object> entry : toSerializedMap(profile).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String text) {
                output.putString(entry.getKey(), text);
            } else if (value instanceof Integer integer) {
                output.putInt(entry.getKey(), integer);
            } else if (value instanceof Double number) {
                output.putDouble(entry.getKey(), number);
            } else if (value instanceof Boolean flag) {
                output.putBoolean(entry.getKey(), flag);
            }
        }
        return output;
    }

    /**
     * A null or empty tag yields empty. The serialized map of the default profile acts as a
     * schema: each of its keys is looked up with the getter for the type stored under it, and only
     * values the getter returns are collected. Missing entries then fall back in
     * fromSerializedMap.
     */
    public static Optional<ReiatsuVisualProfile> fromTag(CompoundTag input) {
        if (input == null || input.isEmpty()) {
            return Optional.empty();
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : toSerializedMap(ReiatsuVisualProfile.defaults()).entrySet()) {
            String key = entry.getKey();
            Object expectedType = entry.getValue();
            if (expectedType instanceof String) {
                input.getString(key).ifPresent(value -> values.put(key, value));
            } else if (expectedType instanceof Integer) {
                input.getInt(key).ifPresent(value -> values.put(key, value));
            } else if (expectedType instanceof Double) {
                input.getDouble(key).ifPresent(value -> values.put(key, value));
            } else if (expectedType instanceof Boolean) {
                input.getBoolean(key).ifPresent(value -> values.put(key, value));
            }
        }
        return fromSerializedMap(values);
    }

    /**
     * Same contract as read, but over a plain map. A version that is missing, not a Number, or not
     * positive gives empty, and each field is used only if its value is of the expected kind;
     * otherwise the fallback applies.
     */
    public static Optional<ReiatsuVisualProfile> fromSerializedMap(Map<String, ?> values) {
        int version = intValue(values, VERSION_KEY, 0);
        if (version <= 0) {
            return Optional.empty();
        }
        // Numeric fields accept any Number, so an Integer stored for a double field widens, and a
        // Double stored for Layers is truncated (3.7 becomes 3).
        return Optional.of(migrateDefaults(version, create(stringValue(values, key("Primary"), ReiatsuColor.DEFAULT.hex()),
                stringValue(values, key("Secondary"), ReiatsuColor.DEFAULT.hex()),
                stringValue(values, key("Core"), ReiatsuColor.WHITE.hex()),
                stringValue(values, key("Palette"), PaletteMode.MONO.serializedName()),
                stringValue(values, key("Style1"), ReiatsuStyleIds.STARRY.toString()),
                stringValue(values, key("Style2"), ReiatsuStyleIds.STARRY.toString()),
                stringValue(values, key("Style3"), ReiatsuStyleIds.STARRY.toString()),
                intValue(values, key("Layers"), 3),
                stringValue(values, key("Motion"), MotionStyle.STEADY.serializedName()),
                doubleValue(values, key("MotionSpeed"), 0.9),
                doubleValue(values, key("PulseSpeed"), 0.5),
                doubleValue(values, key("PulseIntensity"), 0.0),
                doubleValue(values, key("DistortionSpeed"), 0.3),
                doubleValue(values, key("DistortionIntensity"), 0.0),
                doubleValue(values, key("Exposure"), 1.0),
                doubleValue(values, key("Contrast"), 1.0),
                doubleValue(values, key("InteriorFill"), 0.35),
                doubleValue(values, key("EdgeIntensity"), 1.0),
                doubleValue(values, key("EdgeWidth"), 3.0),
                doubleValue(values, key("GlowIntensity"), 0.7),
                doubleValue(values, key("GlowSoftness"), 0.5),
                doubleValue(values, key("GlowRadius"), 1.2),
                booleanValue(values, key("SparkleEnabled"), true),
                doubleValue(values, key("SparkleIntensity"), 0.3),
                doubleValue(values, key("SparkleDensity"), 64.0),
                doubleValue(values, key("SparkleSize"), 1.0),
                doubleValue(values, key("SparkleSpeed"), 1.0),
                booleanValue(values, key("LightEnabled"), true),
                doubleValue(values, key("LightIntensity"), 0.3),
                doubleValue(values, key("LightRadius"), 2.0),
                doubleValue(values, key("PatternStarsMin"), 0.3),
                doubleValue(values, key("PatternStarsMax"), 1.0),
                doubleValue(values, key("PatternEnergyMin"), 1.0),
                doubleValue(values, key("PatternEnergyMax"), 1.0),
                doubleValue(values, key("PatternRipplesMin"), 1.0),
                doubleValue(values, key("PatternRipplesMax"), 1.0))));
    }

    /**
     * Parses the string fields and assembles the nested records. Colours that fail to parse get
     * the same defaults as missing ones, and style, palette and motion strings go through their
     * own parse methods. The version is always set to 6 here, so callers must pass the stored
     * version to migrateDefaults separately.
     */
    private static ReiatsuVisualProfile create(String primary, String secondary, String core, String palette,
            String style1, String style2, String style3, int layers, String motion, double motionSpeed, double pulseSpeed,
            double pulseIntensity, double distortionSpeed, double distortionIntensity, double exposure, double contrast,
            double interiorFill, double edgeIntensity, double edgeWidth, double glowIntensity, double glowSoftness,
            double glowRadius, boolean sparkleEnabled, double sparkleIntensity, double sparkleDensity, double sparkleSize,
            double sparkleSpeed, boolean lightEnabled, double lightIntensity, double lightRadius, double starsMin,
            double starsMax, double energyMin, double energyMax, double ripplesMin, double ripplesMax) {
        List<Identifier> styles = List.of(ReiatsuStyleIds.parse(style1), ReiatsuStyleIds.parse(style2),
                ReiatsuStyleIds.parse(style3));
        return new ReiatsuVisualProfile(6,
                new ReiatsuVisualProfile.Palette(
                        ReiatsuColor.parseHex(primary).orElse(ReiatsuColor.DEFAULT),
                        ReiatsuColor.parseHex(secondary).orElse(ReiatsuColor.DEFAULT),
                        ReiatsuColor.parseHex(core).orElse(ReiatsuColor.WHITE),
                        PaletteMode.parse(palette)),
                new ReiatsuVisualProfile.Layers(styles, layers),
                new ReiatsuVisualProfile.Motion(MotionStyle.parse(motion), motionSpeed,
                        pulseSpeed, pulseIntensity, distortionSpeed, distortionIntensity),
                new ReiatsuVisualProfile.Material(exposure, contrast, interiorFill, edgeIntensity, edgeWidth, glowIntensity,
                        glowSoftness, glowRadius),
                new ReiatsuVisualProfile.Sparkle(sparkleEnabled, sparkleIntensity, sparkleDensity, sparkleSize, sparkleSpeed),
                new ReiatsuVisualProfile.VisualLight(lightEnabled, lightIntensity, lightRadius),
                new ReiatsuVisualProfile.PatternSize(starsMin, starsMax, energyMin, energyMax, ripplesMin, ripplesMax));
    }

    /**
     * Corrects records written before version 6 step by step and returns the profile unchanged
     * from version 6 on. Each check compares against an exact old value with ==, so a field is
     * replaced only while it still holds that value; a chosen value that differs even slightly is
     * kept. The checks add up, so a version-2 record goes through the below-3 block and then the
     * below-4 block. A version-5 record only passes through toBuilder and build.
     */
    private static ReiatsuVisualProfile migrateDefaults(int storedVersion, ReiatsuVisualProfile profile) {
        if (storedVersion >= 6) {
            return profile;
        }

        ReiatsuVisualProfile.Builder builder = profile.toBuilder();
        if (storedVersion < 3) {
            // Example: a stored version-2 record with edge width 0.8 gets the current default edge
            // width through the builder's outlineWidth.
            if (profile.edgeWidth() == 0.8) {
                builder.outlineWidth(ReiatsuVisualProfile.defaults().edgeWidth());
            }
            if (profile.glowIntensity() == 1.0) {
                builder.glowIntensity(ReiatsuVisualProfile.defaults().glowIntensity());
            }
            // The light block is replaced as a whole only when all three old values match
            // together: disabled, intensity 1.0 and radius 6.0.
            if (!profile.visualLightEnabled() && profile.visualLightIntensity() == 1.0 && profile.visualLightRadius() == 6.0) {
                builder.light(ReiatsuVisualProfile.defaults().light());
            }
        }
        // Below version 4 the density is compared with 15.0, and at exactly version 4 with 64.0.
        // So a version-4 record holding 64.0 moves to the current default, while a version-3
        // record holding 64.0 keeps it.
        if (storedVersion < 4) {
            if (profile.outerSparkleDensity() == VERSION_THREE_DEFAULT_SPARKLE_DENSITY) {
                builder.sparkleDensity(ReiatsuVisualProfile.defaults().outerSparkleDensity());
            }
        } else if (storedVersion == 4 && profile.outerSparkleDensity() == VERSION_FOUR_DEFAULT_SPARKLE_DENSITY) {
            builder.sparkleDensity(ReiatsuVisualProfile.defaults().outerSparkleDensity());
        }
        return builder.build();
    }

    private static String key(String suffix) {
        return PREFIX + suffix;
    }

    /**
     * The value helpers accept a null map and return the fallback when the key is missing or holds
     * a different kind of value.
     */
    private static String stringValue(Map<String, ?> values, String key, String fallback) {
        Object value = values == null ? null : values.get(key);
        return value instanceof String text ? text : fallback;
    }

    /**
     * Accepts any Number and truncates it, so 3.9 gives 3.
     */
    private static int intValue(Map<String, ?> values, String key, int fallback) {
        Object value = values == null ? null : values.get(key);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static double doubleValue(Map<String, ?> values, String key, double fallback) {
        Object value = values == null ? null : values.get(key);
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    /**
     * Only a real Boolean counts; a string such as "true" falls back.
     */
    private static boolean booleanValue(Map<String, ?> values, String key, boolean fallback) {
        Object value = values == null ? null : values.get(key);
        return value instanceof Boolean flag ? flag : fallback;
    }
}
