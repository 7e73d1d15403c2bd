/*
 * Registers an admin-only /bcairwalkheight command that reads, sets and resets the per-dimension
 * Air Walk height held by AirWalkDimensionHeightData. Each branch resolves a dimension key, either
 * the caller's current level or a typed name run through parseDimension. It then hands that key,
 * with the caller's ServerLevel, to get, set or reset, which report in chat and return the height
 * as the command result.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.movement.AirWalkDimensionHeightData;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class AirWalkHeightCommand extends BleachCommand {
    /**
     * Feeds tab completion only; parseDimension accepts further aliases and builds a key for any
     * other name, so a dimension outside this list still resolves.
     */
    private static final List<String> DIMENSION_SUGGESTIONS = List.of(
            "overworld", "nether", "end", "soul_society", "hueco_mundo", "silbern", "dangai", "inner_world");

    private AirWalkHeightCommand() {
    }

    /**
     * Without a dimension argument, get and reset act on the dimension the command source is in,
     * and set always does; setdim is the variant that names a dimension. Brigadier rejects heights
     * outside 16 to 320 before set runs, so set never sees such a value.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("bcairwalkheight")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.literal("get")
                        .executes(context -> get(context.getSource(), context.getSource().getLevel().dimension()))
                        .then(Commands.argument("dimension", StringArgumentType.word())
                                .suggests((context, suggestions) -> SharedSuggestionProvider.suggest(DIMENSION_SUGGESTIONS, suggestions))
                                .executes(context -> get(context.getSource(),
                                        parseDimension(StringArgumentType.getString(context, "dimension"))))))
                .then(Commands.literal("set")
                        .then(Commands.argument("height", IntegerArgumentType.integer(16, 320))
                                .executes(context -> set(context.getSource(), context.getSource().getLevel().dimension(),
                                        IntegerArgumentType.getInteger(context, "height")))))
                .then(Commands.literal("setdim")
                        .then(Commands.argument("dimension", StringArgumentType.word())
                                .suggests((context, suggestions) -> SharedSuggestionProvider.suggest(DIMENSION_SUGGESTIONS, suggestions))
                                .then(Commands.argument("height", IntegerArgumentType.integer(16, 320))
                                        .executes(context -> set(context.getSource(),
                                                parseDimension(StringArgumentType.getString(context, "dimension")),
                                                IntegerArgumentType.getInteger(context, "height"))))))
                .then(Commands.literal("reset")
                        .executes(context -> reset(context.getSource(), context.getSource().getLevel().dimension()))
                        .then(Commands.argument("dimension", StringArgumentType.word())
                                .suggests((context, suggestions) -> SharedSuggestionProvider.suggest(DIMENSION_SUGGESTIONS, suggestions))
                                .executes(context -> reset(context.getSource(),
                                        parseDimension(StringArgumentType.getString(context, "dimension")))))));
    }

    /**
     * The source's own level is passed as the storage context even when the key names another
     * dimension; returning the height makes it the command's numeric result, usable by execute
     * store.
     */
    private static int get(CommandSourceStack source, ResourceKey<Level> dimension) {
        ServerLevel level = source.getLevel();
        int height = AirWalkDimensionHeightData.get(level, dimension);
        // Passing true lets the feedback also be broadcast to other operators, as vanilla admin
        // commands do.
        source.sendSuccess(() -> Component.literal("Air Walk height for "
                + AirWalkDimensionHeightData.formatDimensionName(dimension) + " is " + height), true);
        return height;
    }

    private static int set(CommandSourceStack source, ResourceKey<Level> dimension, int height) {
        ServerLevel level = source.getLevel();
        AirWalkDimensionHeightData.set(level, dimension, height);
        source.sendSuccess(() -> Component.literal("Set Air Walk height for "
                + AirWalkDimensionHeightData.formatDimensionName(dimension) + " to " + height), true);
        return height;
    }

    private static int reset(CommandSourceStack source, ResourceKey<Level> dimension) {
        ServerLevel level = source.getLevel();
        // The height is read back after the reset, so the message and return value show whatever
        // value the data class falls back to rather than a figure assumed here.
        AirWalkDimensionHeightData.reset(level, dimension);
        int height = AirWalkDimensionHeightData.get(level, dimension);
        source.sendSuccess(() -> Component.literal("Reset Air Walk height for "
                + AirWalkDimensionHeightData.formatDimensionName(dimension) + " to " + height), true);
        return height;
    }

    /**
     * Aliases are matched after normalize, so "Soul-Society" becomes "soul_society" and maps to
     * BleachDimensions.SOUL_SOCIETY; an unmatched name such as "sky" becomes a key in the
     * dimension registry via identifierFor, whether or not such a dimension exists.
     */
    private static ResourceKey<Level> parseDimension(String value) {
        String key = normalize(value);
        return switch (key) {
            case "overworld", "minecraft:overworld" -> Level.OVERWORLD;
            case "nether", "the_nether", "minecraft:the_nether" -> Level.NETHER;
            case "end", "the_end", "minecraft:the_end" -> Level.END;
            case "soul_society", "soul society", "seireitei", "bleachcraft:soul_society"
                    -> BleachDimensions.SOUL_SOCIETY;
            case "hueco_mundo", "hueco mundo", "hueco", "bleachcraft:hueco_mundo"
                    -> BleachDimensions.HUECO_MUNDO;
            case "silbern", "wandenreich", "bleachcraft:silbern"
                    -> BleachDimensions.SILBERN;
            case "dangai", "bleachcraft:dangai"
                    -> BleachDimensions.DANGAI;
            case "inner_world", "inner world", "bleachcraft:inner_world"
                    -> BleachDimensions.INNER_WORLD;
            default -> ResourceKey.create(Registries.DIMENSION, identifierFor(key));
        };
    }

    /**
     * A colon splits namespace and path only when it is neither the first nor the last character:
     * "mymod:sky" gives namespace mymod and path sky, while "sky" or ":sky" is used whole as a
     * path under the bleachcraft namespace.
     */
    private static Identifier identifierFor(String key) {
        int split = key.indexOf(':');
        if (split > 0 && split < key.length() - 1) {
            return Identifier.fromNamespaceAndPath(key.substring(0, split), key.substring(split + 1));
        }
        return Identifier.fromNamespaceAndPath("bleachcraft", key);
    }

    private static String normalize(String value) {
        // Null is treated as an empty string; Locale.ROOT keeps lower-casing independent of the
        // server's default locale, and hyphens become underscores so "hueco-mundo" matches the
        // hueco_mundo alias.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
