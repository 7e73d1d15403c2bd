/*
 * Registers the admin command /unlockall. It targets the source player when no selector is given,
 * or every player the selector matches. Each player goes through UnlockEverything.apply, and the
 * command reports how many succeeded.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.List;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.progression.UnlockEverything;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /unlockall [player] — unlocks everything for each target through
 * UnlockEverything; players without a race yet are reported and skipped.
 */
public final class UnlockAllCommand extends BleachCommand {
	private UnlockAllCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("unlockall").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.executes(context -> apply(context.getSource(), List.of(context.getSource().getPlayerOrException())))
				.then(Commands.argument("target", EntityArgument.players())
						.executes(context -> apply(context.getSource(), EntityArgument.getPlayers(context, "target")))));
	}

	/**
	 * Only players for whom apply returns true are counted; the total is still reported as success
	 * when it is zero.
	 */
	private static int apply(CommandSourceStack source, Collection<ServerPlayer> players) {
		int changed = 0;
		for (ServerPlayer player : players) {
			if (!UnlockEverything.apply(player)) {
				source.sendFailure(Component.literal(player.getName().getString() + " has no race yet: finish character creation first."));
				continue;
			}
			// The true flag shows the confirmation to the target as an overlay above the hotbar
			// instead of in chat.
			player.sendSystemMessage(Component.literal("Your race's ranks, powers, skills and stats are unlocked."), true);
			changed++;
		}
		return success(source, "Unlocked everything for " + changed + " player(s).");
	}
}
