/*
 * Sets the architect's tool to wire mode through the mode payload, then clicks two anchors ten
 * blocks apart to string a wire between them. far(link) gives the position at the other end of a
 * link, so reading the first link from b's block entity must give a. Replacing a with air must
 * leave b's block entity with no links.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Street wires: the architect's tool in Wire mode strings a wire between two anchors. */
class WireLinksTest {
	@Test
	void theToolLinksTwoAnchorsAndBreakingOneDropsTheWireAtTheOther() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos a = new BlockPos(450, 70, 0), b = new BlockPos(460, 70, 0);
			level.setBlock(a, BlocksHost.block("karakura_wire_anchor").defaultBlockState(), 3);
			level.setBlock(b, BlocksHost.block("karakura_wire_anchor").defaultBlockState(), 3);
			ServerPlayer player = BlocksHost.join("Wirer", Vec3.atBottomCenterOf(a.south(3)));
			try {
				player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArchitectsToolItem.ITEM.get()));
				// The tool's wheel sends the mode the player picks.
				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("mode", "wire", 0));
				BlocksHost.use(player, a, Direction.SOUTH, Vec3.atCenterOf(a));
				BlocksHost.use(player, b, Direction.SOUTH, Vec3.atCenterOf(b));
				// Both anchor states must now count as wired, not only the one clicked last.
				assertTrue(WireHost.isWired(level.getBlockState(a)) && WireHost.isWired(level.getBlockState(b)));
				WireBlockEntity far = (WireBlockEntity) level.getBlockEntity(b);
				assertEquals(a, far.far(far.links().get(0)));

				// a is replaced with air through setBlock, not broken by a player, so the link is
				// dropped by the block's removal itself.
				level.setBlock(a, Blocks.AIR.defaultBlockState(), 3);
				// far is the same block entity object as before, so its links list must have been
				// emptied in place.
				assertTrue(far.links().isEmpty());
			} finally {
				BlocksHost.server().getPlayerList().remove(player);
			}
		});
	}
}
