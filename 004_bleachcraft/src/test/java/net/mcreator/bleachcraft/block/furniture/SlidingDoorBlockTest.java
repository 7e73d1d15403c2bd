/*
 * Places a two-section sliding door, opens it by clicking its upper section, and after 20 ticks
 * checks that both sections are open and at OPEN_STAGE; then it breaks the lower section. The work
 * is split into two onServer blocks around BlocksHost.ticks(20) because the slide advances over
 * ticks. The level, position and player are fetched outside the blocks so both of them share the
 * same objects.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SlidingDoorBlockTest {
	@Test
	void aSlidingDoorStandsItsSectionsAndSlidesOpenAsOneOverTicks() {
		ServerLevel level = BlocksHost.level();
		BlockPos pos = new BlockPos(600, 70, 0);
		ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(pos.north(2)));
		BlocksHost.onServer(() -> {
			// Stone under pos gives the door something to stand on when it is placed.
			level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
			assertEquals(InteractionResult.SUCCESS, BlocksHost.place(player, "seireitei_sliding_door", pos));
			SlidingDoorBlock door = (SlidingDoorBlock) level.getBlockState(pos).getBlock();
			// Section 1 in the block above shows that one placement stood a second section on top.
			assertEquals(1, level.getBlockState(pos.above()).getValue(door.section()));

			// The player opens it by its upper section, empty-handed.
			player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			// The hand is emptied first, so the click opens the door and no item is used.
			BlocksHost.use(player, pos.above(), Direction.NORTH, Vec3.atCenterOf(pos.above()));
		});
		BlocksHost.ticks(20);
		BlocksHost.onServer(() -> {
			for (BlockPos at : new BlockPos[] {pos, pos.above()}) {
				BlockState s = level.getBlockState(at);
				assertTrue(s.getValue(SlidingDoorBlock.OPEN));
				// Both sections must reach OPEN_STAGE, which shows they slide together and not
				// only the one that was clicked.
				assertEquals(SlidingDoorBlock.OPEN_STAGE, s.getValue(SlidingDoorBlock.STAGE));
			}
			// Breaking the lower section takes the upper one with it.
			assertTrue(player.gameMode.destroyBlock(pos));
			assertTrue(level.getBlockState(pos.above()).isAir());
		});
	}
}
