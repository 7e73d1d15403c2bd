/*
 * Registers /reroll at admin permission. The clan and element branches call RerollService for the
 * issuing player or a named target and hand the Result to feedback. Odds prints a RarityReport
 * built from the server's rarity profile and its unique clan registry. Unique release frees a clan
 * name held in that registry, and last prints RerollService.describeLast for a player. The success
 * and error helpers from BleachCommand send the text and produce the return value.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.reroll.RarityConfig;
import net.mcreator.bleachcraft.reroll.RarityReport;
import net.mcreator.bleachcraft.reroll.RerollService;
import net.mcreator.bleachcraft.reroll.UniqueClanRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reroll commands, op only: {@code /reroll (clan|element) [player]} rerolls the player through
 * {@link RerollService}, {@code /reroll last [player]} describes the last reroll, {@code /reroll odds}
 * prints the live rarity profile, and {@code /reroll unique release <clan>} frees a unique clan.
 */
public final class RerollCommand extends BleachCommand {
	private RerollCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("reroll")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.literal("clan")
						.executes(ctx -> feedback(ctx.getSource(), RerollService.rerollClan(ctx.getSource().getPlayerOrException()), ctx.getSource().getPlayerOrException()))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> {
									ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
									return feedback(ctx.getSource(), RerollService.rerollClan(target), target);
								})))
				.then(Commands.literal("element")
						.executes(ctx -> feedback(ctx.getSource(), RerollService.rerollElement(ctx.getSource().getPlayerOrException()), ctx.getSource().getPlayerOrException()))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> {
									ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
									return feedback(ctx.getSource(), RerollService.rerollElement(target), target);
								})))
				.then(Commands.literal("odds")
						.executes(ctx -> success(ctx.getSource(), RarityReport.describe(RarityConfig.profile(ctx.getSource().getServer()), UniqueClanRegistry.get(ctx.getSource().getServer())))))
				.then(Commands.literal("unique")
						.then(Commands.literal("release")
								.then(Commands.argument("clan", StringArgumentType.greedyString())
										.executes(ctx -> {
											String clan = StringArgumentType.getString(ctx, "clan");
											UniqueClanRegistry registry = UniqueClanRegistry.get(ctx.getSource().getServer());
											// A missing registry and a release that returns false
											// both end in the same "Nobody holds" error.
											return registry != null && registry.release(clan)
													? success(ctx.getSource(), clan + " is free again.")
													: error(ctx.getSource(), "Nobody holds " + clan + ".");
										}))))
				.then(Commands.literal("last")
						.executes(ctx -> success(ctx.getSource(), RerollService.describeLast(ctx.getSource().getPlayerOrException())))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> success(ctx.getSource(), RerollService.describeLast(EntityArgument.getPlayer(ctx, "player")))))));
	}

	/**
	 * A successful result is prefixed with the player's name, so for example "Alex: " goes before
	 * the message. A failure message is sent without a prefix, and a null player also drops the
	 * prefix.
	 */
	private static int feedback(CommandSourceStack source, RerollService.Result result, ServerPlayer player) {
		if (result.ok()) {
			String prefix = player == null ? "" : player.getName().getString() + ": ";
			return success(source, prefix + result.message());
		}
		return error(source, result.message());
	}
}
