/*
 * Registers an admin-only /setimagination command that sets a player's VisionaryImagination,
 * either to the maximum of 25 or to a given amount. It then syncs the variables and reports the
 * new value to both the command source and the target player.
 */
package net.mcreator.bleachcraft.command.race;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SetImaginationCommand extends BleachCommand {
	private SetImaginationCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Accepted forms are max (the executor), max <player>, <player> (which also means max),
		// <player> max and <player> <amount>, where the argument type bounds amount to 0..25.
		dispatcher.register(Commands.literal("setimagination").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.literal("max").executes(ctx -> setMax(ctx, ctx.getSource().getPlayerOrException()))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> setMax(ctx, EntityArgument.getPlayer(ctx, "player")))))
				.then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> setMax(ctx, EntityArgument.getPlayer(ctx, "player")))
						.then(Commands.literal("max").executes(ctx -> setMax(ctx, EntityArgument.getPlayer(ctx, "player"))))
						.then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0, 25.0))
								.executes(ctx -> setAmount(ctx, EntityArgument.getPlayer(ctx, "player"),
										DoubleArgumentType.getDouble(ctx, "amount"))))));
	}

	private static int setMax(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
		return setAmount(ctx, target, 25.0);
	}

	private static int setAmount(CommandContext<CommandSourceStack> ctx, ServerPlayer target, double amount) {
		PlayerVariables vars = BleachcraftModVariables.get(target);
		if (vars == null) {
			return error(ctx.getSource(), "Failed: player variables not present.");
		}
		// Clamped again here so that every path writes a value within 0..25; for example, 30 would
		// become 25.0.
		double clamped = Math.max(0.0, Math.min(25.0, amount));
		vars.VisionaryImagination = clamped;
		vars.syncPlayerVariables(target);
		// Locale.ROOT keeps a dot as the decimal separator whatever the server locale is; 12.345
		// prints as 12.3.
		String formatted = String.format(Locale.ROOT, "%.1f", clamped);
		success(ctx.getSource(), "Set " + target.getName().getString() + "'s Imagination to " + formatted + " / 25");
		target.sendSystemMessage(Component.literal("Imagination set to " + formatted));
		// Returns 1 whatever success returns, after both the source and the target have been
		// messaged.
		return 1;
	}
}
