/*
 * Holds the mod's dimension keys and converts between them and text. byId parses loose names,
 * displayName formats a key, getHomeDimension picks a dimension from a race string, and
 * getDefaultSpawn gives a fixed spawn per dimension. Input strings are trimmed and lower-cased
 * with Locale.ROOT, and for ids, hyphens become underscores before matching.
 */
package net.mcreator.bleachcraft.world;

import java.util.Locale;

import net.mcreator.bleachcraft.worldgen.tutorial.TutorialIslandLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class BleachDimensions {
    private BleachDimensions() {
    }

    public static final ResourceKey<Level> TUTORIAL_ISLAND = dimensionKey("tutorial_island");

    public static final ResourceKey<Level> SOUL_SOCIETY = dimensionKey("soul_society");
    public static final ResourceKey<Level> HUECO_MUNDO = dimensionKey("hueco_mundo");
    public static final ResourceKey<Level> SILBERN = dimensionKey("silbern");
    public static final ResourceKey<Level> DANGAI = dimensionKey("dangai");
    public static final ResourceKey<Level> INNER_WORLD = dimensionKey("inner_world");

    public static final boolean DANGAI_SEALED = true;
    public static final String DANGAI_SEALED_MESSAGE = "The Dangai is sealed.";

    /**
     * Builds a dimension-registry key in the bleachcraft namespace.
     */
    public static ResourceKey<Level> dimensionKey(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("bleachcraft", id));
    }

    public static boolean isSealed(ResourceKey<Level> dimension) {
        // Only the Dangai key counts as sealed, and null gives false.
        return DANGAI.equals(dimension);
    }

    /**
     * Hueco Mundo spawns at y 92, Dangai and Inner World at y 80, and the tutorial island at its
     * layout's spawn block. Every other key, null included, spawns at (0, 64, 0).
     */
    public static BlockPos getDefaultSpawn(ResourceKey<Level> dimension) {
        if (HUECO_MUNDO.equals(dimension)) {
            return new BlockPos(0, 92, 0);
        }
        if (DANGAI.equals(dimension) || INNER_WORLD.equals(dimension)) {
            return new BlockPos(0, 80, 0);
        }
        if (TUTORIAL_ISLAND.equals(dimension))
            return TutorialIslandLayout.get().spawnBlock();
        return new BlockPos(0, 64, 0);
    }

    /**
     * A null, blank or unrecognised race gives null.
     */
    public static ResourceKey<Level> getHomeDimension(String race) {
        return switch (normalizeRace(race)) {
            case "shinigami", "vizard" -> SOUL_SOCIETY;
            case "hollow", "arrancar" -> HUECO_MUNDO;
            case "quincy" -> SILBERN;
            default -> null;
        };
    }

    public static ResourceKey<Level> byId(String raw) {
        // For example, " Hueco-Mundo " becomes "hueco_mundo". Bare and namespaced forms both
        // match, and any other text, such as a different namespace, gives null.
        return switch (normalizeId(raw)) {
            case "overworld", "minecraft:overworld" -> Level.OVERWORLD;
            case "soul_society", "soul society", "seireitei", "bleachcraft:soul_society" -> SOUL_SOCIETY;
            case "hueco_mundo", "hueco mundo", "hueco", "bleachcraft:hueco_mundo" -> HUECO_MUNDO;
            case "silbern", "wandenreich", "bleachcraft:silbern" -> SILBERN;
            case "dangai", "bleachcraft:dangai" -> DANGAI;
            case "inner_world", "inner world", "bleachcraft:inner_world" -> INNER_WORLD;
            case "tutorial_island", "tutorial island", "tutorial", "bleachcraft:tutorial_island" -> TUTORIAL_ISLAND;
            default -> null;
        };
    }

    public static String displayName(ResourceKey<Level> dimension) {
        if (Level.OVERWORLD.equals(dimension)) {
            return "Overworld";
        }
        if (SOUL_SOCIETY.equals(dimension)) {
            return "Soul Society";
        }
        if (HUECO_MUNDO.equals(dimension)) {
            return "Hueco Mundo";
        }
        if (SILBERN.equals(dimension)) {
            return "Silbern";
        }
        if (DANGAI.equals(dimension)) {
            return "Dangai";
        }
        if (INNER_WORLD.equals(dimension)) {
            return "Inner World";
        }
        if (TUTORIAL_ISLAND.equals(dimension))
            return "Tutorial Island";
        // Keys not listed above fall back to their full identifier text, and null gives Unknown.
        return dimension == null ? "Unknown" : dimension.identifier().toString();
    }

    private static String normalizeRace(String race) {
        if (race == null) {
            return "";
        }
        String value = race.trim().toLowerCase(Locale.ROOT);
        // Matches by substring in a fixed order with vizard and arrancar before hollow and
        // shinigami, so "hollow arrancar" resolves to arrancar.
        if (value.contains("vizard")) {
            return "vizard";
        }
        if (value.contains("arrancar")) {
            return "arrancar";
        }
        if (value.contains("hollow")) {
            return "hollow";
        }
        if (value.contains("quincy")) {
            return "quincy";
        }
        if (value.contains("shinigami")) {
            return "shinigami";
        }
        // A string that matches none comes back normalised, and getHomeDimension's default case
        // then maps it to null.
        return value;
    }

    private static String normalizeId(String raw) {
        if (raw == null) {
            return "";
        }
        // Only hyphens are replaced and spaces remain, which is why byId also lists spaced
        // variants.
        return raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
