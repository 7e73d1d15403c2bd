/*
 * Checks on the server thread that one use of the mix brush over a 3×3×3 stone cube turns every
 * block into one of the two hotbar blocks, and that a single undo request puts stone back at all
 * 27 positions. The player joins in creative with the brush in slot 0 and two block stacks in
 * slots 1 and 2. Radius and shape are sent through the same payload path the client menu uses,
 * before the click, so the stroke reads them. The player is removed in finally, even when an
 * assertion fails.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The mix brush repaints a cube of blocks with a mix of the hotbar's blocks, as one undoable stroke. */
class MixBrushItemTest {
	@Test
	void aStrokeRepaintsTheCubeWithTheHotbarsBlocksAndUndoesAsOne() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos centre = new BlockPos(1000, 71, 0);
			// offset(-1,-1,-1) to offset(1,1,1) spans three blocks on each axis, 27 positions,
			// which matches the radius 1 cube set below.
			for (BlockPos at : BlockPos.betweenClosed(centre.offset(-1, -1, -1), centre.offset(1, 1, 1)))
				level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
			// The player stands on the cube's top face, since the top layer is centre.above(1).
			ServerPlayer player = BlocksHost.join("Mixer", Vec3.atBottomCenterOf(centre.above(2)));
			try {
				player.setGameMode(GameType.CREATIVE);
				Inventory hotbar = player.getInventory();
				hotbar.setItem(0, new ItemStack(MixBrushItem.ITEM.get()));
				hotbar.setItem(1, new ItemStack(BlocksHost.block("las_noches_white").asItem(), 4));
				hotbar.setItem(2, new ItemStack(BlocksHost.block("las_noches_pale_panel").asItem(), 4));
				hotbar.setSelectedSlot(0);
				// The brush menu: radius 1, cube.
				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("mix", "radius", 1));
				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("mix", "shape", MixBrushItem.Shape.CUBE.ordinal()));

				// Replacing, the stroke is centred on the clicked block.
				BlocksHost.use(player, centre, Direction.UP, Vec3.atCenterOf(centre).add(0, 0.5, 0));
				// A set keeps only distinct blocks, so equality with exactly the two hotbar blocks
				// shows both were used and no stone was left; it says nothing about their ratio.
				Set<Block> painted = new HashSet<>();
				for (BlockPos at : BlockPos.betweenClosed(centre.offset(-1, -1, -1), centre.offset(1, 1, 1)))
					painted.add(level.getBlockState(at).getBlock());
				assertEquals(Set.of(BlocksHost.block("las_noches_white"), BlocksHost.block("las_noches_pale_panel")), painted);

				// After one undo_last (empty argument, 0) every one of the 27 positions must be
				// stone again, which shows the whole stroke was undone as one step.
				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("undo_last", "", 0));
				for (BlockPos at : BlockPos.betweenClosed(centre.offset(-1, -1, -1), centre.offset(1, 1, 1)))
					assertTrue(level.getBlockState(at).is(Blocks.STONE), at.toString());
			} finally {
				BlocksHost.server().getPlayerList().remove(player);
			}
		});
	}
}
