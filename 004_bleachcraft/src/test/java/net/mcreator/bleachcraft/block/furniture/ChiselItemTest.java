/*
 * Cuts eight floor tiles to size 2 in the chisel's menu, lays three of them in a row on stone, and
 * checks each tile entity's ox value along the row. Breaking the first tile changes the row, and a
 * check two ticks later reads the new values. The two checks run on the server thread; the wait
 * between them runs on the test thread.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The chisel cuts tiles to a square size; laid side by side they form one floor of such squares. */
class ChiselItemTest {
	/**
	 * Casts without a check, so a position with no TileBlockEntity fails the test with a cast or
	 * null error.
	 */
	private static int ox(ServerLevel level, BlockPos pos) {
		return ((TileBlockEntity) level.getBlockEntity(pos)).ox();
	}

	@Test
	void tilesCutToTwoLayAFloorOfTwoByTwoSquaresThatReanchorsWhenOneIsBroken() {
		// Fetched off the server thread; only the references are kept here, and the work itself
		// runs inside onServer.
		ServerLevel level = BlocksHost.level();
		BlockPos first = new BlockPos(950, 70, 0);
		ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(first.north(2)));
		BlocksHost.onServer(() -> {
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id("chisel"))));
			player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
			ChiselMenu chisel = (ChiselMenu) player.containerMenu;
			chisel.getSlot(0).set(new ItemStack(BlocksHost.block("seireitei_floor_tile").asItem(), 8));
			// Button 2 asks for size 2, and the cut stack stays in slot 0.
			assertTrue(chisel.clickMenuButton(player, 2));
			ItemStack cut = chisel.getSlot(0).getItem();
			assertEquals(2, TileBlock.size(cut));

			for (int x = 0; x < 3; x++) {
				level.setBlock(first.below().east(x), Blocks.STONE.defaultBlockState(), 3);
				// A fresh copy on each pass, so the cut stack itself stays whole for the next
				// placement.
				player.setItemInHand(InteractionHand.MAIN_HAND, cut.copy());
				// Clicks the top of the stone at x, so the tile lands on first's row at x.
				BlocksHost.use(player, first.below().east(x), Direction.UP, Vec3.atCenterOf(first.below().east(x)).add(0, 0.5, 0));
			}
			// Expected along the row: 0, 1, 0 for x 0, 1, 2.
			assertEquals(0, ox(level, first));
			assertEquals(1, ox(level, first.east()));
			assertEquals(0, ox(level, first.east(2)));
			assertTrue(player.gameMode.destroyBlock(first));
		});
		// The server's next tick lays the rest again from its own corner.
		BlocksHost.ticks(2);
		// After the break, x 1 reads 0 and x 2 reads 1: the two remaining tiles now count from the
		// one at x 1.
		BlocksHost.onServer(() -> {
			assertEquals(0, ox(level, first.east()));
			assertEquals(1, ox(level, first.east(2)));
		});
	}
}
