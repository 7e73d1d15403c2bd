/*
 * Sets the tree tool's species through the settings payload, grows a tree by clicking a stone
 * block, and takes it back with the undo payload. Everything runs on the server thread with a
 * creative player, who is removed in finally. TreeToolItem.settings reads the choice back from the
 * held stack, so the payload must reach the stack in the main hand.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The tree tool: its settings set from the client's screen, a tree grown with a click, and the client's undo key. */
class TreeToolItemTest {
	@Test
	void theToolGrowsTheChosenSpeciesAndTheUndoKeyTakesTheTreeBack() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos ground = new BlockPos(850, 70, 0);
			level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
			ServerPlayer planter = BlocksHost.join("Planter", Vec3.atBottomCenterOf(ground.north(4)));
			try {
				planter.setGameMode(GameType.CREATIVE);
				planter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TreeToolItem.ITEM.get()));
				// The settings screen sends its choice: maple.
				NetworkRegistry.receiveFromClient(planter, new ArchitectPayload("tree", "species", 3));
				// Species number 3 from the screen reads back as MAPLE.
				assertEquals(TreeShapes.Species.MAPLE, TreeToolItem.settings(planter.getMainHandItem()).speciesOf());

				// The click is on the stone's top face, and SUCCESS shows the tool acted.
				assertEquals(InteractionResult.SUCCESS, BlocksHost.use(planter, ground, Direction.UP, Vec3.atCenterOf(ground).add(0, 0.5, 0)));
				// The trunk starts on the block above the clicked ground and uses the maple log.
				assertEquals(BlocksHost.block("karakura_maple_log"), level.getBlockState(ground.above()).getBlock());

				// The undo key takes the whole tree back.
				NetworkRegistry.receiveFromClient(planter, new ArchitectPayload("undo_last", "", 0));
				// Scans a 25×25 area from 1 to 30 blocks above the ground; after the undo no tree
				// block may be left anywhere in it.
				for (BlockPos at : BlockPos.betweenClosed(ground.offset(-12, 1, -12), ground.offset(12, 30, 12)))
					assertFalse(TreeCrumble.isTree(level.getBlockState(at)), at.toString());
			} finally {
				BlocksHost.server().getPlayerList().remove(planter);
			}
		});
	}
}
