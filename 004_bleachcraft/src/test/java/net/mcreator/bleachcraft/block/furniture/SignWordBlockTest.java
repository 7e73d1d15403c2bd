/*
 * Places a three-glyph word sign against a five-block stone row and checks its cells and that it
 * breaks as a whole. sign.cell(state, pos, i) gives the position of the i-th glyph, worked out
 * from the placed block's state and position, and each cell must hold glyph value i. A survival
 * player breaking the middle cell must leave all three cells as air.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A word sign: placed on a wall it spreads over a row, one glyph a block, and goes as a whole when one glyph is broken. */
class SignWordBlockTest {
	@Test
	void aWordSignSpreadsItsGlyphsAlongTheWallAndBreaksAsOne() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos wall = new BlockPos(1060, 71, 0);
			// The stone row runs from two blocks west to two blocks east, so there is wall behind
			// the glyphs whichever way the row extends from the middle.
			for (int x = -2; x <= 2; x++)
				level.setBlock(wall.east(x), Blocks.STONE.defaultBlockState(), 3);
			ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(wall.south(3)));
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BlocksHost.block("karakura_sign_word_ramen").asItem()));
			// The click lands on the wall's south face, so the sign goes into the block just south
			// of the wall, which the test treats as the middle cell.
			BlocksHost.use(player, wall, Direction.SOUTH, Vec3.atCenterOf(wall).add(0, 0, 0.5));

			BlockPos middle = wall.south();
			BlockState placed = level.getBlockState(middle);
			SignWordBlock sign = assertInstanceOf(SignWordBlock.class, placed.getBlock());
			// count() is 3 for this sign, so the loop checks cells 0, 1 and 2.
			assertEquals(3, sign.count());
			for (int i = 0; i < 3; i++)
				assertEquals(i, level.getBlockState(sign.cell(placed, middle, i)).getValue(sign.glyph()));

			// A player in survival breaks the middle glyph: the others can't stand alone.
			player.getAbilities().instabuild = false;
			assertTrue(player.gameMode.destroyBlock(middle));
			for (int i = 0; i < 3; i++)
				assertTrue(level.getBlockState(sign.cell(placed, middle, i)).isAir(), "glyph " + i);
		});
	}
}
