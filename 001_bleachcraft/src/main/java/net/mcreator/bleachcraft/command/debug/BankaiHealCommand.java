/*
 * Adds the admin command /bankaiheal, which targets the executing player or one named player. Both
 * forms delegate to BankaiHealService.apply and pick a message from its boolean result. The meter
 * numbers in the messages are fixed text, and the amounts actually applied are decided by the
 * service.
 */
package net.mcreator.bleachcraft.command.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.combat.mode.BankaiHealService;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class BankaiHealCommand extends BleachCommand {

	private BankaiHealCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("bankaiheal")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.executes(BankaiHealCommand::healSelf)
				.then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> healTarget(ctx, EntityArgument.getPlayer(ctx, "player"))));
		dispatcher.register(command);
	}

	/**
	 * getPlayerOrException throws when the source is not a player, for example the server console.
	 */
	private static int healSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		boolean healedVizard = BankaiHealService.apply(player);
		return success(ctx.getSource(), healedVizard
				? "Set your Mode meter to 500 and Vizard meter to 200"
				: "Set your Mode meter to 500");
	}

	/**
	 * The target comes from a single-player selector that the argument has already resolved.
	 */
	private static int healTarget(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		boolean healedVizard = BankaiHealService.apply(player);
		return success(ctx.getSource(), "Set " + player.getName().getString()
				+ (healedVizard
						? "'s Mode meter to 500 and Vizard meter to 200"
						: "'s Mode meter to 500"));
	}
}
