/*
 * Registers an admin-only /setsquad command that assigns squad 0 to 13 to the sender or to every
 * player matched by a selector, with 0 clearing the squad. For each player it stores the squad,
 * reconciles race progression, syncs variables and tells that player. It then reports how many
 * players were updated.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.progression.GoteiDivisions;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SetSquadCommand extends BleachCommand {
	private SetSquadCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("setsquad").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.argument("squad", IntegerArgumentType.integer(0, 13))
						.executes(context -> applySquad(context, List.of(context.getSource().getPlayerOrException()),
								IntegerArgumentType.getInteger(context, "squad"))))
				.then(Commands.argument("target", EntityArgument.players())
						.then(Commands.argument("squad", IntegerArgumentType.integer(0, 13))
								.executes(context -> applySquad(context, EntityArgument.getPlayers(context, "target"),
										IntegerArgumentType.getInteger(context, "squad"))))));
	}

	private static int applySquad(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players,
			int squad) {
		int changed = 0;
		for (ServerPlayer player : players) {
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			// Players without variables are skipped and not counted. "@a" with three players, one
			// lacking variables, reports 2 player(s).
			if (variables == null) {
				continue;
			}
			variables.Squad = squad;
			// Reconciling runs after the squad is stored and before the sync, so the synced data
			// includes whatever reconcile changed.
			RaceProgression.reconcile(player);
			variables.syncPlayerVariables(player);
			// Any non-zero squad is named through GoteiDivisions; 0 gets its own message.
			player.sendSystemMessage(Component.literal(squad == 0 ? "You no longer serve in a Division."
					: "You now serve in the " + GoteiDivisions.name(squad) + "."));
			changed++;
		}
		return success(context.getSource(),
				(squad == 0 ? "Cleared the squad" : "Set squad " + squad) + " for "
						+ changed + " player(s).");
	}
}
