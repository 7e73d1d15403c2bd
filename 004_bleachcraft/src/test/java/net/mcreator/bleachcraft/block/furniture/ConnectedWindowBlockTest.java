/*
 * Places three paper windows by clicking from a player north of them and checks the join flags
 * each gets from its neighbours. It then sets a fourth window by state alone and checks that it
 * does not join.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ConnectedWindowBlockTest {
	@Test
	void windowsSideBySideAndStackedJoinOnlyWithTheSameFacing() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos a = new BlockPos(650, 70, 0);
			// Stone under all three columns, so place has a top face to click.
			for (int x = 0; x < 3; x++)
				level.setBlock(a.below().east(x), Blocks.STONE.defaultBlockState(), 3);
			// The player stands north, so each window faces north: its left is east.
			ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(a.north(3)));
			BlocksHost.place(player, "seireitei_paper_window", a);
			BlocksHost.place(player, "seireitei_paper_window", a.east());
			// Stacked on the first window, which gives it a neighbour above.
			BlocksHost.place(player, "seireitei_paper_window", a.above());
			BlockState first = level.getBlockState(a);
			assertTrue(first.getValue(ConnectedWindowBlock.LEFT) && first.getValue(ConnectedWindowBlock.UP));
			// The first window has no window to its west or below.
			assertFalse(first.getValue(ConnectedWindowBlock.RIGHT) || first.getValue(ConnectedWindowBlock.DOWN));
			assertTrue(level.getBlockState(a.east()).getValue(ConnectedWindowBlock.RIGHT));
			// A window turned another way next to it does not join.
			level.setBlock(a.east(2), BlocksHost.block("seireitei_paper_window").defaultBlockState(), 3);
			assertFalse(level.getBlockState(a.east()).getValue(ConnectedWindowBlock.LEFT));
		});
	}
}
