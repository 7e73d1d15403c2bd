/*
 * Tests the builder's hammer on a slate roof tile. One test picks the lift tool through the
 * hammer's menu and clicks the tile's top. The other paints a tile's underside and then sends an
 * undo request as a client would. Both run wholly on the server thread, and each uses its own x,
 * so their tiles never meet.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The builder's hammer: its panel picks the tool, and the tool then works on a roof tile. */
class BuilderHammerItemTest {
	@Test
	void thePanelArmsTheLiftToolWhichRaisesTheClickedTile() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos pos = new BlockPos(900, 70, 0);
			// Flag 3 updates neighbours and notifies clients, as a normal placement does.
			level.setBlock(pos, BlocksHost.block("roof_tile_slate").defaultBlockState(), 3);
			// An unconnected creative player two blocks north of the tile.
			ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(pos.north(2)));
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id("builder_hammer"))));

			// Used in the air, the hammer opens its panel; the panel's row buttons pick the tool.
			player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
			HammerMenu panel = (HammerMenu) player.containerMenu;
			// The button id passed is the tool's index in TOOLS plus one; true means the menu took
			// the click.
			assertTrue(panel.clickMenuButton(player, BuilderHammerItem.TOOLS.indexOf("lift") + 1));
			assertEquals("lift", BuilderHammerItem.tool(player.getMainHandItem()));

			// Clicks the middle of the tile's top face with the hammer, now set to lift.
			assertEquals(InteractionResult.SUCCESS, BlocksHost.use(player, pos, Direction.UP, Vec3.atCenterOf(pos).add(0, 0.5, 0)));
			assertTrue(level.getBlockState(pos).getValue(RoofTileBlock.LIFT));
		});
	}

	@Test
	void undoingAPaintClickThatLaidNothingGivesNoTileBack() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos pos = new BlockPos(910, 70, 0);
			level.setBlock(pos, BlocksHost.block("roof_tile_slate").defaultBlockState(), 3);
			// A joined player, removed in finally whatever the outcome, so later tests find only
			// Dev online.
			ServerPlayer player = BlocksHost.join("Painter", Vec3.atBottomCenterOf(pos.north(2)));
			try {
				player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id("builder_hammer"))));
				// Two tiles in the offhand: the count the check below expects to find unchanged.
				player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(BlocksHost.block("roof_tile_slate").asItem(), 2));
				// Paint on a tile's underside toggles its soffit and takes no tile from the offhand.
				BlocksHost.use(player, pos, Direction.DOWN, Vec3.atCenterOf(pos).add(0, -0.5, 0));
				// Feeds the payload to the network registry as if the client had sent it, so the
				// mod's own handler runs the undo.
				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("undo_last", "", 0));
				// Passes only when no slate stack holds a count other than 2; a tile given back
				// would make 3, or a separate stack of 1.
				assertFalse(player.getInventory().contains(s -> s.is(BlocksHost.block("roof_tile_slate").asItem()) && s.getCount() != 2));
			} finally {
				BlocksHost.server().getPlayerList().remove(player);
			}
		});
	}
}
