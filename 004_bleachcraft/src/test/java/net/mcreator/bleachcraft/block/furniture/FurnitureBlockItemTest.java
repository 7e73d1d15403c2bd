package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FurnitureBlockItemTest {
	@Test
	void aSpiralStairClickedOnTopOfAnotherStacksOnItWithItsFacing() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos pos = new BlockPos(800, 70, 0);
			level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
			ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(pos.north(3)));
			assertEquals(InteractionResult.SUCCESS, BlocksHost.place(player, "stair_spiral", pos));
			// Whatever facing the placement gave from a player standing north.
			Direction facing = level.getBlockState(pos).getValue(FacingFurnitureBlock.FACING);

			// Turned away, the player clicks the top of the spiral's upper cell: the new spiral stands
			// on the whole old one and keeps its facing.
			player.setYRot(facing.getClockWise().toYRot());
			// place clicks the top of pos.above(1), the spiral's upper cell, so the new spiral's
			// base lands at pos.above(2).
			assertEquals(InteractionResult.SUCCESS, BlocksHost.place(player, "stair_spiral", pos.above(2)));
			SpiralStairBlock upper = assertInstanceOf(SpiralStairBlock.class, level.getBlockState(pos.above(2)).getBlock());
			// The block at pos+2 is the new spiral's part 0, and its upper part is at pos+3.
			assertEquals(0, upper.part());
			assertEquals(facing, level.getBlockState(pos.above(3)).getValue(FacingFurnitureBlock.FACING));
		});
	}
}
