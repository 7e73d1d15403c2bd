/*
 * Registers the admin-only /bcdimension command and its short alias /bcdim, whose branches move
 * players between the mod's dimensions. Each branch parses its arguments with Brigadier and calls
 * one private handler. Dimension names resolve through BleachDimensions.byId, and the per-player
 * "home" destination resolves through the player's stored race. DimensionTravelHelper does the
 * actual move. Handlers report through the inherited success and error helpers and return their
 * value as the command result. The exception is travel, which sends its own per-player failures
 * and returns 0 when nobody moved.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class DimensionTravelCommand extends BleachCommand {
	/**
	 * These names are shown as tab suggestions and listed in the unknown-dimension error. The word
	 * argument still accepts any input, so the list does not restrict what can be typed.
	 */
	private static final List<String> DESTINATIONS = List.of("home", "overworld", "soul_society", "hueco_mundo",
			"silbern", "inner_world");
	/**
	 * These themes are suggested for the enter branch and used to validate the normalized theme.
	 * "current" is also the default when no theme is typed.
	 */
	private static final List<String> INNER_WORLD_THEMES = List.of("current", "senbonzakura", "sakanade", "zangetsu",
			"nozarashi");

	private DimensionTravelCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Both roots receive the identical tree, so every subcommand works under either name.
		registerRoot(dispatcher, "bcdimension");
		registerRoot(dispatcher, "bcdim");
	}

	private static void registerRoot(CommandDispatcher<CommandSourceStack> dispatcher, String root) {
		// The bare destination argument sits beside the tp, home, enter and leave literals.
		// Brigadier prefers a literal whose name matches the typed word, so "/bcdim home" takes
		// the home branch. The tp branch moves exactly one player and accepts either no
		// coordinates or all three of x, y and z.
		dispatcher.register(Commands.literal(root).requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.literal("tp")
						.then(Commands.argument("player", EntityArgument.player())
								.then(Commands.argument("dimension", StringArgumentType.word())
										.suggests((context, builder) -> SharedSuggestionProvider.suggest(DESTINATIONS,
												builder))
						.executes(context -> teleportDefault(context.getSource(), EntityArgument.getPlayer(context, "player"),
												StringArgumentType.getString(context, "dimension")))
										.then(Commands.argument("x", IntegerArgumentType.integer())
								.then(Commands.argument("y", IntegerArgumentType.integer())
								.then(Commands.argument("z", IntegerArgumentType.integer())
								.executes(context -> teleportCoordinates(context.getSource(),
								EntityArgument.getPlayer(context, "player"),
								StringArgumentType.getString(context, "dimension"),
								IntegerArgumentType.getInteger(context, "x"),
								IntegerArgumentType.getInteger(context, "y"),
								IntegerArgumentType.getInteger(context, "z")))))))))
				.then(Commands.literal("home")
						.executes(context -> travel(context.getSource(), List.of(context.getSource().getPlayerOrException()), "home"))
						.then(Commands.argument("player", EntityArgument.players())
								.executes(context -> travel(context.getSource(), EntityArgument.getPlayers(context, "player"), "home"))))
				.then(Commands.literal("enter").then(Commands.argument("player", EntityArgument.player())
						.executes(context -> enterInnerWorld(context.getSource(),
								EntityArgument.getPlayer(context, "player"), "current"))
						.then(Commands.argument("theme", StringArgumentType.word())
								.suggests((context, builder) -> SharedSuggestionProvider.suggest(INNER_WORLD_THEMES, builder))
								.executes(context -> enterInnerWorld(context.getSource(),
										EntityArgument.getPlayer(context, "player"),
										StringArgumentType.getString(context, "theme"))))))
				.then(Commands.literal("leave").then(Commands.argument("player", EntityArgument.player())
						.executes(context -> leaveInnerWorld(context.getSource(), EntityArgument.getPlayer(context, "player")))))
				.then(Commands.argument("destination", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(DESTINATIONS, builder))
						.executes(context -> travel(context.getSource(), List.of(context.getSource().getPlayerOrException()),
								StringArgumentType.getString(context, "destination")))
						.then(Commands.argument("target", EntityArgument.players())
								.executes(context -> travel(context.getSource(),
										EntityArgument.getPlayers(context, "target"),
										StringArgumentType.getString(context, "destination"))))));
	}

	private static int teleportDefault(CommandSourceStack source, ServerPlayer player, String dimension) {
		// The name goes straight to byId, so the race-based "home" lookup that travel performs is
		// not applied here.
		ResourceKey<Level> target = BleachDimensions.byId(dimension);
		if (target == null) {
			return error(source, "Unknown dimension: " + dimension + ". Use: " + String.join(", ", DESTINATIONS));
		}
		if (!DimensionTravelHelper.teleportTo(player, target)) {
			return error(source, "Failed to teleport " + player.getName().getString() + " to " + dimension + ".");
		}
		return success(source, "Teleported " + player.getName().getString() + " to " + dimension + ".");
	}

	private static int teleportCoordinates(CommandSourceStack source, ServerPlayer player, String dimension, int x,
			int y, int z) {
		ResourceKey<Level> target = BleachDimensions.byId(dimension);
		if (target == null) {
			return error(source, "Unknown dimension: " + dimension + ". Use: " + String.join(", ", DESTINATIONS));
		}
		BlockPos targetPos = new BlockPos(x, y, z);
		if (!DimensionTravelHelper.teleportToExact(player, target, targetPos)) {
			return error(source, "Failed to teleport " + player.getName().getString() + " to " + dimension + " at " + x
					+ " " + y + " " + z + ".");
		}
		return success(source, "Teleported " + player.getName().getString() + " to " + dimension + " at " + x + " " + y
				+ " " + z + ".");
	}

	/**
	 * The theme is only validated and echoed in the reply; the teleport targets the single
	 * INNER_WORLD key whatever theme is given. Input is normalized first, so "SENBONZAKURA"
	 * becomes "senbonzakura" and passes, while " Zan-Getsu " becomes "zan_getsu" and is rejected.
	 */
	private static int enterInnerWorld(CommandSourceStack source, ServerPlayer player, String theme) {
		String normalizedTheme = normalizeTheme(theme);
		if (!"current".equals(normalizedTheme) && !INNER_WORLD_THEMES.contains(normalizedTheme)) {
			return error(source, "Unknown inner-world theme: " + theme + ".");
		}
		if (!DimensionTravelHelper.teleportTo(player, BleachDimensions.INNER_WORLD)) {
			return error(source, "Failed to send " + player.getName().getString() + " to the inner world.");
		}
		if ("current".equals(normalizedTheme)) {
			return success(source, "Sent " + player.getName().getString() + " to their current inner world.");
		}
		return success(source, "Sent " + player.getName().getString() + " to inner world: " + normalizedTheme + ".");
	}

	private static int leaveInnerWorld(CommandSourceStack source, ServerPlayer player) {
		// Only a player currently standing in the inner world is moved; anyone else gets an error
		// and stays put.
		if (!BleachDimensions.INNER_WORLD.equals(player.level().dimension())) {
			return error(source, player.getName().getString() + " is already in their fallback destination.");
		}
		if (!DimensionTravelHelper.teleportToHomeDimension(player)) {
			// A false return is reported as a missing home dimension, with the stored race shown,
			// or blank when none is stored.
			return error(source, player.getName().getString() + " has no home dimension (race: " + race(player) + ").");
		}
		return success(source, "Returned " + player.getName().getString() + " from their inner world.");
	}

	/**
	 * Each player resolves the destination separately, so "home" can send players with different
	 * races to different dimensions. An unresolvable name sends one failure message per player. A
	 * teleport that returns false is skipped silently, and only successful moves are counted.
	 */
	private static int travel(CommandSourceStack source, Collection<ServerPlayer> players, String destination) {
		int moved = 0;
		for (ServerPlayer player : players) {
			ResourceKey<Level> target = resolveDestination(player, destination);
			if (target == null) {
				source.sendFailure(Component.literal("Unknown or unavailable BleachCraft dimension: " + destination));
				continue;
			}
			if (DimensionTravelHelper.teleportTo(player, target)) {
				moved++;
				player.sendSystemMessage(Component.literal("Traveled to " + BleachDimensions.displayName(target) + "."));
			}
		}
		// With zero successes the method returns 0 and sends no summary, so only the per-player
		// failures above, if any, are shown.
		if (moved <= 0) {
			return 0;
		}
		return success(source, "Moved " + moved + " player(s) to " + destination + ".");
	}

	/**
	 * "home" matches case-insensitively and maps the player's Race through getHomeDimension. A
	 * player without stored variables yields null, which travel reports as unknown or unavailable.
	 * Any other name goes to byId exactly as typed.
	 */
	private static ResourceKey<Level> resolveDestination(ServerPlayer player, String destination) {
		if ("home".equalsIgnoreCase(destination)) {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			return vars == null ? null : BleachDimensions.getHomeDimension(vars.Race);
		}
		return BleachDimensions.byId(destination);
	}

	private static String normalizeTheme(String theme) {
		// Null means the default theme. Otherwise whitespace is trimmed, the text is lowercased
		// with Locale.ROOT so the result does not depend on the server locale, and hyphens become
		// underscores.
		return theme == null ? "current" : theme.trim().toLowerCase(Locale.ROOT).replace('-', '_');
	}

	private static String race(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Missing variables and a null race both yield an empty string, so the error text never
		// prints "null".
		return vars == null || vars.Race == null ? "" : vars.Race;
	}
}
