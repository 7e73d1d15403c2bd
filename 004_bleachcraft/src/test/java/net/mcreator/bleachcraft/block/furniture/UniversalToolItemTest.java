/*
 * Uses the "universal" payload to turn the universal tool in hand into the tree tool, then into
 * the mix brush, then back. Each turn swaps the item of the held stack, yet
 * UniversalToolItem.picked and is still recognise it. The tree tool's species, set while it was
 * the tree tool, must survive the trip through the mix brush.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The universal tool: the tool picked on its dial takes its place in the hand, and turns back with its settings. */
class UniversalToolItemTest {
	@Test
	void theDialTurnsItIntoThePickedToolWhichKeepsItsSettingsAcrossTurns() {
		BlocksHost.onServer(() -> {
			ServerPlayer player = BlocksHost.join("Turner", new Vec3(990, 70, 0));
			try {
				player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(UniversalToolItem.ITEM.get()));
				// Picking "tree_tool" on the dial puts a TreeToolItem in the main hand, and picked
				// reports that name.
				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("universal", "tree_tool", 0));
				assertInstanceOf(TreeToolItem.class, player.getMainHandItem().getItem());
				assertEquals("tree_tool", UniversalToolItem.picked(player.getMainHandItem()));
				// As the tree tool it takes the tree tool's settings.
				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("tree", "species", 1));

				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("universal", "mix_brush", 0));
				assertInstanceOf(MixBrushItem.class, player.getMainHandItem().getItem());
				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("universal", "tree_tool", 0));
				// After the turn back, the stack is still recognised as the universal tool.
				assertTrue(UniversalToolItem.is(player.getMainHandItem()));
				// Species 1, sent while the stack was the tree tool, reads back as MATSU after
				// passing through the mix brush.
				assertEquals(TreeShapes.Species.MATSU, TreeToolItem.settings(player.getMainHandItem()).speciesOf());
			} finally {
				BlocksHost.server().getPlayerList().remove(player);
			}
		});
	}
}
