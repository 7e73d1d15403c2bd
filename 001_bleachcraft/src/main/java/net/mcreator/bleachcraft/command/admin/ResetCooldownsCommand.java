/*
 * Registers /resetcooldowns and its alias /rcd, both admin-only and both routed to one handler.
 * The handler resets the sender's ability state through the reset service and reports success.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class ResetCooldownsCommand extends BleachCommand {

	private ResetCooldownsCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("resetcooldowns").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.executes(ResetCooldownsCommand::execute));

		// The alias is a separate root literal, not a redirect, so a change to the requirement or
		// handler must be made in both registrations.
		dispatcher.register(Commands.literal("rcd").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.executes(ResetCooldownsCommand::execute));
	}

	private static int execute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		// There is no target argument. From the console this throws, and nothing is reset.
		ServerPlayer player = context.getSource().getPlayerOrException();
		AbilityStateResetService.resetAll(player, true);
		return success(context.getSource(), "All ability cooldowns have been reset.");
	}
}
