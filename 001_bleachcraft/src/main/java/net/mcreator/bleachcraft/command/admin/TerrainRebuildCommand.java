/*
 * Provides the admin command /terrainrebuild for the terrain-destruction rebuild queue. status
 * reports the number of destroyed blocks pending in the source's level, and now asks
 * TerrainRebuildService to rebuild everything in that level at once. test casts a ray from the
 * player's eye up to 48 blocks and fires the named MoveDestruction shape at the first block hit,
 * using fixed parameters. It then reports the result's status, or an error when no block is hit or
 * the name is unknown.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * /terrainrebuild — admin surface for the destruction-rebuild system. Tests
 * fire terrain shapes at the block the player is looking at so the rebuild can
 * be checked in-game.
 */
public final class TerrainRebuildCommand extends BleachCommand {
	private TerrainRebuildCommand() {
	}

	/**
	 * This array only feeds tab suggestions; the switch in test decides what actually runs, so a
	 * new shape needs an entry in both places.
	 */
	private static final String[] SHAPES = {"crater", "slam", "gouge", "fissure", "claws", "blast", "beam", "cut", "impact", "beamhold"};

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("terrainrebuild").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.literal("status").executes(TerrainRebuildCommand::status))
				.then(Commands.literal("now").executes(TerrainRebuildCommand::now))
				.then(Commands.literal("test").then(Commands.argument("shape", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(SHAPES, b)).executes(TerrainRebuildCommand::test))));
	}

	private static int status(CommandContext<CommandSourceStack> context) {
		ServerLevel level = context.getSource().getLevel();
		// The count comes from TerrainRebuildService.pending for this one level only.
		return success(context.getSource(), TerrainRebuildService.pending(level) + " destroyed blocks waiting to rebuild here.");
	}

	private static int now(CommandContext<CommandSourceStack> context) {
		TerrainRebuildService.rushAll(context.getSource().getLevel());
		return success(context.getSource(), "Rebuilding all destroyed terrain now.");
	}

	private static int test(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		ServerLevel level = player.level();
		String shape = StringArgumentType.getString(context, "shape");
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		// A null hit means the ray found no block within 48 blocks, and the command stops before
		// anything is destroyed.
		Vec3 hit = MoveDestruction.firstBlock(level, player, eye, look, 48.0);
		if (hit == null)
			return error(context.getSource(), "Look at a block within 48 blocks.");
		// The current game tick serves as the sequence value passed to whichever shape runs.
		long seq = level.getGameTime();
		// Horizontal component of the look so cuts/gouges run flat whatever the pitch.
		Vec3 flat = new Vec3(look.x, 0, look.z);
		CombatTerrainDestructionService.Result result = switch (shape) {
			case "crater" -> MoveDestruction.crater(level, player, "test_crater", seq, hit, 4.0, 3);
			case "slam" -> MoveDestruction.slam(level, player, "test_slam", seq, hit, 3.5, 2, 5, 6.0);
			// The gouge runs from the hit point to a point 14 blocks further along the horizontal
			// look direction; cut at 155 uses the same end point.
			case "gouge" -> MoveDestruction.gouge(level, player, "test_gouge", seq, hit, hit.add(flat.normalize().scale(14.0)), 3.0, 2);
			case "fissure" -> MoveDestruction.fissure(level, player, "test_fissure", seq, hit, flat, 12.0, 2.5, 3, 3);
			case "claws" -> MoveDestruction.claws(level, player, "test_claws", seq, hit, flat, 3, 8.0, 1.6, 2);
			case "blast" -> MoveDestruction.blast(level, player, "test_blast", seq, hit, 3.5, 0.8);
			// The beam is given the eye position and look vector rather than the hit point, so it
			// traces its own 48-block ray.
			case "beam" -> MoveDestruction.beamImpact(level, player, "test_beam", seq, eye, look, 48.0, 1.5, 8.0, 2.5);
			case "cut" -> MoveDestruction.cut(level, player, "test_cut", seq, hit, hit.add(flat.normalize().scale(14.0)), 1.5, 2);
			case "impact" -> MoveDestruction.impact(level, player, "test_impact", seq, hit, 3.0, 2);
			case "beamhold" -> {
				// Run all six beam-hold steps at once.
				CombatTerrainDestructionService.Result last = null;
				// Steps 0 to 5 are each passed with a total of 6 in one call, and only the final
				// step's result is kept for the report.
				for (int step = 0; step < 6; step++)
					last = MoveDestruction.beamHold(level, player, "test_beamhold", seq, step, 6, eye, look, 48.0, 1.2, 3.5, 4.0);
				yield last;
			}
			// An unrecognised name yields null, which becomes the "Unknown shape" error below.
			default -> null;
		};
		if (result == null)
			return error(context.getSource(), "Unknown shape: " + shape);
		return success(context.getSource(), "Test " + shape + ": " + result.status());
	}
}
