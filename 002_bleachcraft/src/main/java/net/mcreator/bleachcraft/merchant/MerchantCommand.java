/*
 * Registers the operator-only /bcmerchant command tree with four branches. The day branch passes
 * an integer shift to MerchantService.setDayShift. The wander, roll and urahara branches each get
 * back an entity, or null, and hand it to report. report turns that into the command's result: a
 * failure message and 0 for null, or the entity's name and position and 1.
 */
package net.mcreator.bleachcraft.merchant;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** {@code /bcmerchant <day <n> | wander | roll | urahara>} — operator controls and spawns. */
public final class MerchantCommand {
	private MerchantCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("bcmerchant")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.literal("day")
						.then(Commands.argument("shift", IntegerArgumentType.integer(-3650, 3650)).executes(c -> {
							int shift = IntegerArgumentType.getInteger(c, "shift");
							MerchantService.setDayShift(shift);
							// Passing true also echoes the success line to other operators.
							c.getSource().sendSuccess(() -> Component.literal("Merchant stock day shifted by " + shift), true);
							return 1;
						})))
				.then(Commands.literal("wander").executes(c -> {
					// getPlayerOrException throws a command error when the source is not a player,
					// such as the server console, so wander and urahara need a player.
					ServerPlayer player = c.getSource().getPlayerOrException();
					return report(c.getSource(), WanderingMerchantSpawner.spawnNear(player), "No free spot for a wandering merchant");
				}))
				.then(Commands.literal("roll").executes(c -> {
					// Forces the wandering merchant roll so an operator can test the spawn chance.
					ServerLevel level = c.getSource().getLevel();
					Entity e = WanderingMerchantSpawner.forceRoll(level);
					// The chance is read after forceRoll, so the message shows the value after
					// this roll. For example, 0.25 prints as "25%" through %.0f.
					double chance = WanderingMerchantSpawner.chance(level);
					return report(c.getSource(), e, String.format(Locale.ROOT,
							"No wandering merchant (miss, wrong dimension, no spot or one is out); chance now %.0f%%",
							chance * 100.0));
				}))
				.then(Commands.literal("urahara").executes(c -> {
					// Place one at the operator, facing them.
					ServerPlayer player = c.getSource().getPlayerOrException();
					// Adding 180 to the operator's yaw turns the placed entity back toward them.
					// For example, yaw 90 becomes 270.
					Vec3 at = player.position();
					return report(c.getSource(),
							UraharaShopkeepers.placeShopkeeper(player.level(), at, player.getYRot() + 180f),
							"Could not place Urahara");
				})));
	}

	private static int report(CommandSourceStack source, Entity e, String failure) {
		// Returning 0 makes the command count as failed, and 1 as succeeded.
		if (e == null) {
			source.sendFailure(Component.literal(failure));
			return 0;
		}
		source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
				"%s at %.1f %.1f %.1f", e.getName().getString(), e.getX(), e.getY(), e.getZ())), true);
		return 1;
	}
}
