/*
 * Registers /senkaimon with Brigadier. The bare command passes the calling player to
 * PortalTravelService.tryCastDimensionalTravel and maps its boolean to a result of 1 or 0. The
 * admin-gated set exit branch stores the player's block position as a numbered Senkaimon exit for
 * the current dimension in PortalExitSavedData. Both branches need a player source, because
 * getPlayerOrException throws a CommandSyntaxException for a console or command block.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.portal.PortalExitSavedData;
import net.mcreator.bleachcraft.portal.PortalTravelService;
import net.mcreator.bleachcraft.portal.PortalType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /senkaimon} casts dimensional travel for the player. {@code /senkaimon set exit X}
 * records the pathway exit at the player's position in the current dimension.
 */
public final class SenkaimonCommand extends BleachCommand {
	private SenkaimonCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The permission check sits only on the set node, so any player can run the bare travel
		// command while set exit needs admin level. The index argument must be at least 1, so the
		// parser rejects 0 and negative values before setExit runs.
		dispatcher.register(Commands.literal("senkaimon")
				.executes(context -> PortalTravelService.tryCastDimensionalTravel(context.getSource().getPlayerOrException()) ? 1 : 0)
				.then(Commands.literal("set")
						.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
						.then(Commands.literal("exit")
								.then(Commands.argument("index", IntegerArgumentType.integer(1))
										.executes(SenkaimonCommand::setExit)))));
	}

	private static int setExit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		// PortalExitSavedData.get needs a ServerLevel, so on any other level the command stops
		// here and stores nothing.
		if (!(player.level() instanceof ServerLevel level))
			return error(context.getSource(), "Senkaimon exits can only be set in a server level.");
		int index = IntegerArgumentType.getInteger(context, "index");
		// blockPosition floors the player's coordinates, so a player at x 10.7 records 10 and a
		// player at x -0.3 records -1.
		BlockPos pos = player.blockPosition();
		PortalExitSavedData data = PortalExitSavedData.get(level);
		// The exit is keyed by portal type, dimension and index, so the same index can hold a
		// separate position in each dimension.
		data.setExit(PortalType.SENKAIMON, level.dimension(), index, pos);
		return success(context.getSource(), "Set Senkaimon exit " + index + " in "
				+ PortalExitSavedData.formatDimensionName(level.dimension())
				+ " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
	}
}
