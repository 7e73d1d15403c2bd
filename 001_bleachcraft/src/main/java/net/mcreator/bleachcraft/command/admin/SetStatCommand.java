/*
 * Registers an admin-only /setstat command taking a stat word, an optional target player and a
 * number, with the player placed between stat and number. The stat service looks up the word,
 * stores the value and formats it. Feedback goes both to the source and to the affected player.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SetStatCommand extends BleachCommand {
	/**
	 * Stat ids in enum declaration order. Used for tab completion and for the list in the
	 * unknown-stat error.
	 */
	private static final List<String> STAT_WORDS = Arrays.stream(BleachStatService.Stat.values())
			.map(BleachStatService.Stat::id).toList();

	private SetStatCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("setstat")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.argument("stat", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(STAT_WORDS, builder))
						.then(Commands.argument("number", DoubleArgumentType.doubleArg()).executes(context -> applyStat(
								context, StringArgumentType.getString(context, "stat"),
								context.getSource().getPlayerOrException(),
								DoubleArgumentType.getDouble(context, "number"))))
						.then(Commands.argument("player", EntityArgument.player())
								.then(Commands.argument("number", DoubleArgumentType.doubleArg()).executes(context -> applyStat(
										context, StringArgumentType.getString(context, "stat"),
										EntityArgument.getPlayer(context, "player"),
										DoubleArgumentType.getDouble(context, "number"))))));

		dispatcher.register(root);
	}

	private static int applyStat(CommandContext<CommandSourceStack> context, String statRaw, ServerPlayer player, double value) {
		BleachStatService.Stat stat = BleachStatService.Stat.from(statRaw);
		// The word argument accepts any token, so an unknown stat is only caught here, after
		// parsing succeeds.
		if (stat == null) {
			return error(context.getSource(), "Unknown stat '" + statRaw + "'. Use: " + String.join(", ", STAT_WORDS));
		}

		BleachStatService.setStat(player, stat, value);
		String formatted = BleachStatService.format(value);
		success(context.getSource(), "Set " + stat.displayName() + " for " + player.getScoreboardName() + " to "
				+ formatted);
		// Tells the player who made the change, naming the source by its text name.
		player.sendSystemMessage(Component.literal(
				stat.displayName() + " set to " + formatted + " by " + context.getSource().getTextName()));
		return 1;
	}
}
