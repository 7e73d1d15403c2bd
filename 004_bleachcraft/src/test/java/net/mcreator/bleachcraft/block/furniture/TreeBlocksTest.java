package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;

import org.junit.jupiter.api.Test;

class TreeBlocksTest {
	@Test
	void aTreeThatLosesItsFootingTopples() {
		ServerLevel level = BlocksHost.level();
		BlockPos ground = new BlockPos(750, 70, 0);
		level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
		for (int y = 1; y <= 4; y++)
			level.setBlock(ground.above(y), BlocksHost.block("seireitei_sakura_log").defaultBlockState()
					.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y), 3);
		level.setBlock(ground.above(5), BlocksHost.block("seireitei_sakura_blossom").defaultBlockState(), 3);
		assertTrue(TreeCrumble.isTree(level.getBlockState(ground.above())));

		// Taking the ground away leaves the trunk without footing: it topples on the next tick.
		level.setBlock(ground, Blocks.AIR.defaultBlockState(), 3);
		for (int t = 0; t < 3; t++)
			level.tick(() -> true);
		for (int y = 1; y <= 5; y++)
			assertFalse(TreeCrumble.isTree(level.getBlockState(ground.above(y))), "y " + y);
	}
}
