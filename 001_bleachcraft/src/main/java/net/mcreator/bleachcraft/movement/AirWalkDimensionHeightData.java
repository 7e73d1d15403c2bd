/*
 * Persists a per-dimension air-walk height, keyed by the dimension identifier string, in saved
 * data kept on the overworld's data storage so dimensions share one map. Fresh and decoded
 * instances both get defaults seeded for the overworld, nether, end and three mod dimensions
 * without overwriting stored values. Every height read or written is clamped to 16..320. The
 * static helpers resolve the shared instance through data and change it via setHeight or
 * resetHeight, which mark it dirty so it gets saved.
 */
package net.mcreator.bleachcraft.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class AirWalkDimensionHeightData extends SavedData {
    /**
     * Also the path of the saved data identifier under the bleachcraft namespace.
     */
    public static final String DATA_NAME = "bleachcraft_air_walk_heights";
    public static final int MIN_HEIGHT = 16;
    public static final int MAX_HEIGHT = 320;
    public static final int OVERWORLD_DEFAULT_HEIGHT = 85;
    public static final int SOUL_SOCIETY_DEFAULT_HEIGHT = 85;
    public static final int HUECO_MUNDO_DEFAULT_HEIGHT = 70;
    public static final int SILBERN_DEFAULT_HEIGHT = 90;
    public static final int NETHER_DEFAULT_HEIGHT = 70;
    public static final int END_DEFAULT_HEIGHT = 80;

    public static final Codec<AirWalkDimensionHeightData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            HeightEntry.CODEC.listOf().optionalFieldOf("Heights", List.of()).forGetter(AirWalkDimensionHeightData::toEntries)
    ).apply(instance, AirWalkDimensionHeightData::new));

    public static final SavedDataType<AirWalkDimensionHeightData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
            AirWalkDimensionHeightData::new,
            CODEC
    );

    private final Map<String, Integer> heights = new HashMap<>();

    public AirWalkDimensionHeightData() {
        seedDefaults();
    }

    /**
     * Decoding path: entries with a blank dimension are skipped, later duplicates overwrite
     * earlier ones, and heights are clamped before defaults fill any gaps.
     */
    private AirWalkDimensionHeightData(List<HeightEntry> entries) {
        if (entries != null) {
            for (HeightEntry entry : entries) {
                String dimension = normalizeKey(entry.dimension);
                if (dimension.isEmpty()) continue;
                heights.put(dimension, clamp(entry.height));
            }
        }
        seedDefaults();
    }

    public int getHeight(ResourceKey<Level> dimension) {
        // Unknown dimensions fall back to their default, which is the overworld's 85 when none is
        // defined. A null key looks up the "unknown" entry and otherwise also yields 85.
        return clamp(heights.getOrDefault(formatDimensionName(dimension), defaultFor(dimension)));
    }

    public void setHeight(ResourceKey<Level> dimension, int height) {
        if (dimension == null) return;
        heights.put(formatDimensionName(dimension), clamp(height));
        setDirty();
    }

    public void resetHeight(ResourceKey<Level> dimension) {
        if (dimension == null) return;
        // Stores the default explicitly rather than removing the key, so the entry is still
        // written on save.
        heights.put(formatDimensionName(dimension), defaultFor(dimension));
        setDirty();
    }

    public static int get(ServerLevel level) {
        // A null level returns the overworld default without touching storage.
        return level == null ? OVERWORLD_DEFAULT_HEIGHT : get(level, level.dimension());
    }

    public static int get(ServerLevel level, ResourceKey<Level> dimension) {
        return data(level).getHeight(dimension);
    }

    public static void set(ServerLevel level, ResourceKey<Level> dimension, int height) {
        data(level).setHeight(dimension, height);
    }

    public static void reset(ServerLevel level, ResourceKey<Level> dimension) {
        data(level).resetHeight(dimension);
    }

    /**
     * Uses the overworld's storage whenever the server and overworld are available, and falls back
     * to the given level's own storage otherwise.
     */
    public static AirWalkDimensionHeightData data(ServerLevel level) {
        ServerLevel overworld = level == null || level.getServer() == null
                ? level
                : level.getServer().getLevel(Level.OVERWORLD);
        ServerLevel storageLevel = overworld == null ? level : overworld;
        return storageLevel.getDataStorage().computeIfAbsent(TYPE);
    }

    public static String formatDimensionName(ResourceKey<Level> key) {
        return key == null ? "unknown" : key.identifier().toString();
    }

    private void seedDefaults() {
        heights.putIfAbsent(formatDimensionName(Level.OVERWORLD), OVERWORLD_DEFAULT_HEIGHT);
        heights.putIfAbsent(formatDimensionName(BleachDimensions.SOUL_SOCIETY), SOUL_SOCIETY_DEFAULT_HEIGHT);
        heights.putIfAbsent(formatDimensionName(BleachDimensions.HUECO_MUNDO), HUECO_MUNDO_DEFAULT_HEIGHT);
        heights.putIfAbsent(formatDimensionName(BleachDimensions.SILBERN), SILBERN_DEFAULT_HEIGHT);
        heights.putIfAbsent(formatDimensionName(Level.NETHER), NETHER_DEFAULT_HEIGHT);
        heights.putIfAbsent(formatDimensionName(Level.END), END_DEFAULT_HEIGHT);
    }

    private List<HeightEntry> toEntries() {
        List<HeightEntry> entries = new ArrayList<>();
        // Copies into a TreeMap so entries are saved in key order, giving the same output for the
        // same heights.
        for (Map.Entry<String, Integer> entry : new TreeMap<>(heights).entrySet()) {
            entries.add(new HeightEntry(entry.getKey(), clamp(entry.getValue())));
        }
        return entries;
    }

    private static int defaultFor(ResourceKey<Level> dimension) {
        if (Level.OVERWORLD.equals(dimension)) return OVERWORLD_DEFAULT_HEIGHT;
        if (BleachDimensions.SOUL_SOCIETY.equals(dimension)) return SOUL_SOCIETY_DEFAULT_HEIGHT;
        if (BleachDimensions.HUECO_MUNDO.equals(dimension)) return HUECO_MUNDO_DEFAULT_HEIGHT;
        if (BleachDimensions.SILBERN.equals(dimension)) return SILBERN_DEFAULT_HEIGHT;
        if (Level.NETHER.equals(dimension)) return NETHER_DEFAULT_HEIGHT;
        if (Level.END.equals(dimension)) return END_DEFAULT_HEIGHT;
        return OVERWORLD_DEFAULT_HEIGHT;
    }

    private static int clamp(int height) {
        // Example: 400 becomes 320 and 5 becomes 16; values already in range pass through.
        return Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, height));
    }

    private static String normalizeKey(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Codec record for one saved entry. A missing Dimension decodes to an empty name, which the
     * loading constructor skips, and a missing Height decodes to 85.
     */
    private static final class HeightEntry {
        private static final Codec<HeightEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("Dimension", "").forGetter(entry -> entry.dimension),
                Codec.INT.optionalFieldOf("Height", OVERWORLD_DEFAULT_HEIGHT).forGetter(entry -> entry.height)
        ).apply(instance, HeightEntry::new));

        private final String dimension;
        private final int height;

        private HeightEntry(String dimension, int height) {
            this.dimension = normalizeKey(dimension);
            this.height = clamp(height);
        }
    }
}
