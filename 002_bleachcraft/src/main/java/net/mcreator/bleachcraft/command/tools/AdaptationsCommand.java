/*
 * Registers an op-level command with a show and a reset branch, each run on a named player or else
 * on the player issuing it. Both branches first check ArrancarArc.arrancar and return an error
 * result for anyone who fails it. Show only asks ArrancarAdaptations to display the window. Reset
 * blanks the stored offer string and the chosen-adaptations string, syncs the player variables,
 * and only then calls ArrancarAdaptations.offer, so the new offer starts from empty fields. The
 * success and error helpers inherited from BleachCommand send the message and supply the command's
 * return value.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptations;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Dev/QA hooks for the Arrancar adaptations: {@code /bcadaptations (show|reset) [player]}.
 *
 * <ul>
 *   <li>{@code show} re-opens the adaptations window for the player.
 *   <li>{@code reset} clears the current offer and chosen adaptations, then offers a fresh set.
 * </ul>
 */
public final class AdaptationsCommand extends BleachCommand {

	private AdaptationsCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// In each branch the bare form uses getPlayerOrException, which throws a command error
		// when the source is not a player, such as the server console. The form with a player
		// argument resolves an entity selector instead.
		dispatcher.register(Commands.literal("bcadaptations").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(Commands.literal("show")
				.executes(ctx -> show(ctx, ctx.getSource().getPlayerOrException()))
				.then(Commands.argument("player", EntityArgument.player()).executes(ctx -> show(ctx, EntityArgument.getPlayer(ctx, "player")))))
				.then(Commands.literal("reset")
						.executes(ctx -> reset(ctx, ctx.getSource().getPlayerOrException()))
						.then(Commands.argument("player", EntityArgument.player()).executes(ctx -> reset(ctx, EntityArgument.getPlayer(ctx, "player"))))));
	}

	/**
	 * Only the target's Arrancar status is checked here. The window itself is left entirely to
	 * ArrancarAdaptations.show.
	 */
	private static int show(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		if (!ArrancarArc.arrancar(player))
			return error(ctx.getSource(), player.getGameProfile().name() + " is not an Arrancar.");
		ArrancarAdaptations.show(player);
		return success(ctx.getSource(), "Adaptations shown to " + player.getGameProfile().name() + ".");
	}

	private static int reset(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		if (!ArrancarArc.arrancar(player))
			return error(ctx.getSource(), player.getGameProfile().name() + " is not an Arrancar.");
		// Clear both the pending offer and the chosen adaptations before offering again.
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		v.ArrancarAdaptationOffer = "";
		v.ArrancarAdaptations = "";
		// Sync runs after both fields are blanked, so the cleared values are pushed before offer
		// is called.
		v.syncPlayerVariables(player);
		ArrancarAdaptations.offer(player);
		return success(ctx.getSource(), "Adaptations reset for " + player.getGameProfile().name() + ": weighed again.");
	}
}
