package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class WireLinksTest {
	@Test
	void twoWireAnchorsLinkAndBreakingOneDropsTheWireAtTheOther() {
		ServerLevel level = BlocksHost.level();
		BlockPos a = new BlockPos(450, 70, 0), b = new BlockPos(460, 70, 0);
		level.setBlock(a, BlocksHost.block("karakura_wire_anchor").defaultBlockState(), 3);
		level.setBlock(b, BlocksHost.block("karakura_wire_anchor").defaultBlockState(), 3);
		assertEquals(WireLinks.Result.OK, WireLinks.link(level, a, "tip", b, "tip"));
		assertEquals(WireLinks.Result.EXISTS, WireLinks.check(level, a, "tip", b, "tip"));
		assertTrue(WireHost.isWired(level.getBlockState(a)) && WireHost.isWired(level.getBlockState(b)));
		WireBlockEntity far = (WireBlockEntity) level.getBlockEntity(b);
		assertEquals(a, far.far(far.links().get(0)));

		level.setBlock(a, Blocks.AIR.defaultBlockState(), 3);
		assertTrue(far.links().isEmpty());
	}
}
