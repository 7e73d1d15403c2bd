/*
 * Registers an admin-only /flyspeed command that takes a multiplier from 0 to 10 and an optional
 * target player, defaulting to the sender. Both branches call apply, which scales the multiplier
 * into the player's flying speed, pushes the updated abilities and reports to the source.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class FlySpeedCommand extends BleachCommand {
	private FlySpeedCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Without a target the sender must be a player. Run from the console, getPlayerOrException
		// fails the command.
		dispatcher.register(Commands.literal("flyspeed").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.argument("speed", FloatArgumentType.floatArg(0.0f, 10.0f))
						.executes(context -> apply(context.getSource(), context.getSource().getPlayerOrException(),
								FloatArgumentType.getFloat(context, "speed")))
						.then(Commands.argument("target", EntityArgument.player())
								.executes(context -> apply(context.getSource(), EntityArgument.getPlayer(context, "target"),
										FloatArgumentType.getFloat(context, "speed"))))));
	}

	private static int apply(CommandSourceStack source, ServerPlayer player, float speed) {
		// 0.05 is the vanilla default flying speed, so 1.0 restores normal flight and 2.0 gives
		// 0.1.
		float internalSpeed = speed * 0.05f;
		player.getAbilities().setFlyingSpeed(internalSpeed);
		// Sends the changed abilities to the client. Without it the client keeps flying at the old
		// speed.
		player.onUpdateAbilities();
		return success(source, String.format("Flight speed set to %.1fx for %s", speed, player.getName().getString()));
	}
}
