/*
 * Builds small sakura trees with tree() and checks through TreeCrumble.isTree when they fall. If
 * the stone under one is dug away, all five tree blocks must be gone within three ticks. A player
 * chopping the lowest log must leave the logs above it and the blossom standing. An explosion at
 * the blossom must clear the whole tree in the same call, with no ticks waited. standing() tests a
 * height above the ground block, so heights 1 to 5 cover the four logs and the blossom.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Trees of the tree tool's blocks: they topple or blow apart whole, but never for the player's own chopping. */
class TreeBlocksTest {
	/** A sakura of four logs and a blossom on a stone at {@code ground}. */
	private static void tree(ServerLevel level, BlockPos ground) {
		level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
		// Logs at heights 1 to 4 with a vertical axis, the blossom at 5.
		for (int y = 1; y <= 4; y++)
			level.setBlock(ground.above(y), BlocksHost.block("seireitei_sakura_log").defaultBlockState()
					.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y), 3);
		level.setBlock(ground.above(5), BlocksHost.block("seireitei_sakura_blossom").defaultBlockState(), 3);
		// Checks that a log counts as a tree block; otherwise the later assertFalse checks would
		// pass without anything falling.
		assertTrue(TreeCrumble.isTree(level.getBlockState(ground.above())));
	}

	private static boolean standing(ServerLevel level, BlockPos ground, int y) {
		return TreeCrumble.isTree(level.getBlockState(ground.above(y)));
	}

	@Test
	void aTreeWhoseGroundIsDugAwayTopplesButChoppingItsOwnLogDoesNot() {
		ServerLevel level = BlocksHost.level();
		BlockPos dug = new BlockPos(750, 70, 0), chopped = new BlockPos(760, 70, 0);
		// A single player stands near the dug tree and breaks blocks at both trees, ten blocks
		// apart.
		ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(dug.north(2)));
		BlocksHost.onServer(() -> {
			tree(level, dug);
			tree(level, chopped);
			// Breaking the ground stone under the first tree; the tree itself is never touched.
			assertTrue(player.gameMode.destroyBlock(dug));
			// Breaking the second tree's own lowest log, at height 1.
			assertTrue(player.gameMode.destroyBlock(chopped.above()));
		});
		// Three ticks give the falling time to play out before the checks.
		BlocksHost.ticks(3);
		BlocksHost.onServer(() -> {
			for (int y = 1; y <= 5; y++)
				assertFalse(standing(level, dug, y), "y " + y);
			// Height 1 was the chopped log itself, so the check starts at 2.
			for (int y = 2; y <= 5; y++)
				assertTrue(standing(level, chopped, y), "y " + y);
		});
	}

	@Test
	void aBlastAtTheCrownBlowsTheWholeTreeApart() {
		ServerLevel level = BlocksHost.level();
		BlockPos ground = new BlockPos(770, 70, 0);
		BlocksHost.onServer(() -> {
			tree(level, ground);
			Vec3 crown = Vec3.atCenterOf(ground.above(5));
			// Power 1.5 at the blossom's centre is set at the top of the tree, yet every log below
			// must go as well.
			level.explode(null, crown.x, crown.y, crown.z, 1.5f, Level.ExplosionInteraction.TNT);
			for (int y = 1; y <= 5; y++)
				assertFalse(standing(level, ground, y), "y " + y);
		});
	}
}
