/*
 * Lays a 4×4 smooth-stone floor and opens the tile planner by clicking one corner of it. It then
 * picks the offered pattern with the menu's CHOOSE button and clicks another cell of the same
 * floor to lay the pattern. All 16 floor blocks must become TileBlock instances, which shows the
 * pattern covers the whole floor and not just the clicked cell.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The tile planner: a click on a floor offers patterns for it; the chosen one is laid with the next click inside it. */
class TilePlannerItemTest {
	@Test
	void aChosenPatternIsLaidOverTheWholeFloor() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos corner = new BlockPos(1040, 70, 0);
			// Floor from corner to corner.offset(3, 0, 3): four by four, 16 blocks at one height.
			for (BlockPos at : BlockPos.betweenClosed(corner, corner.offset(3, 0, 3)))
				level.setBlock(at, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
			ServerPlayer player = BlocksHost.join("Tiler", Vec3.atBottomCenterOf(corner.above()));
			try {
				player.setGameMode(GameType.CREATIVE);
				player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id("tile_planner"))));
				BlocksHost.use(player, corner, Direction.UP, Vec3.atCenterOf(corner).add(0, 0.5, 0));
				// The first click must leave a TilePlannerMenu open; assertInstanceOf checks this
				// and also returns the cast menu.
				TilePlannerMenu menu = assertInstanceOf(TilePlannerMenu.class, player.containerMenu);
				// clickMenuButton must return true, meaning CHOOSE was accepted for the pattern
				// the click offered.
				assertTrue(menu.clickMenuButton(player, TilePlannerMenu.CHOOSE));
				player.closeContainer();

				// (2, 0, 2) lies inside the same floor but is not the first corner; this second
				// click lays the chosen pattern.
				BlocksHost.use(player, corner.offset(2, 0, 2), Direction.UP, Vec3.atCenterOf(corner.offset(2, 0, 2)).add(0, 0.5, 0));
				for (BlockPos at : BlockPos.betweenClosed(corner, corner.offset(3, 0, 3)))
					assertInstanceOf(TileBlock.class, level.getBlockState(at).getBlock(), at.toString());
			} finally {
				BlocksHost.server().getPlayerList().remove(player);
			}
		});
	}
}
