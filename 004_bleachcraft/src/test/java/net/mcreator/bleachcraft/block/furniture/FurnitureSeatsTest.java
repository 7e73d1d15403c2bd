/*
 * Places the two-block chair and seats one player by clicking its back part. A second sitter is
 * refused, and breaking the seat block takes the back with it. The seat entity is returned out of
 * the server work, so that after two ticks the test can check it has removed itself.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FurnitureSeatsTest {
	@Test
	void aPlayerSitsOnAPlacedChairUntilTheChairIsBroken() {
		ServerLevel level = BlocksHost.level();
		BlockPos pos = new BlockPos(400, 70, 0);
		// The supplier form of onServer hands the seat entity back to the test thread.
		FurnitureSeat seat = BlocksHost.onServer(() -> {
			level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
			ServerPlayer builder = BlocksHost.player(Vec3.atBottomCenterOf(pos.north(3)));
			assertEquals(InteractionResult.SUCCESS, BlocksHost.place(builder, "las_noches_v3_council_chair", pos));
			// The chair is two blocks high: its back part stands on the seat.
			assertInstanceOf(TurnChairBlock.class, level.getBlockState(pos.above()).getBlock());

			// Clicking the back still seats on the chair's one seat, 9 pixels up.
			ServerPlayer sitter = BlocksHost.player(Vec3.atBottomCenterOf(pos.north()));
			// The click is on pos.above(), but the seat goes to the chair at pos.
			assertTrue(FurnitureSeats.seat(sitter, level, pos.above(), null));
			FurnitureSeat sat = assertInstanceOf(FurnitureSeat.class, sitter.getVehicle());
			// 9/16 above the block's base: 70 + 0.5625 = 70.5625.
			assertEquals(pos.getY() + 9 / 16.0, sat.getY(), 1e-6);
			// A second player gets false, because the chair's one seat is taken.
			assertFalse(FurnitureSeats.seat(BlocksHost.player(Vec3.atBottomCenterOf(pos.north())), level, pos, null));
			// Breaking the seat takes the chair's back with it.
			assertTrue(builder.gameMode.destroyBlock(pos));
			assertTrue(level.getBlockState(pos.above()).isAir());
			return sat;
		});
		// The seat sees on its next tick that the chair is gone.
		BlocksHost.ticks(2);
		// isRemoved is read on the server thread, where the entity lives.
		assertTrue(BlocksHost.onServer(seat::isRemoved));
	}
}
