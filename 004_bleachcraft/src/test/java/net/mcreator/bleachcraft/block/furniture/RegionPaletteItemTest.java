/*
 * Checks on the server that picking a region palette through the screen's payload rewrites the
 * hotbar. The palette item in the selected slot 0 and the sword in slot 1 stay, while the
 * palette's stacks go in order into slots 2 onward and any remaining slots are emptied. Apart from
 * its size of four, the expected contents are read from RegionPalettes itself, so the check
 * follows that table. The joined player is removed in finally.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The region palette: the palette the player picks on its screen fills the hotbar's block slots. */
class RegionPaletteItemTest {
	@Test
	void aPickedPaletteFillsTheHotbarButKeepsThePaletteAndTools() {
		BlocksHost.onServer(() -> {
			ServerPlayer player = BlocksHost.join("Painter", new Vec3(980, 70, 0));
			try {
				player.setGameMode(GameType.CREATIVE);
				Inventory hotbar = player.getInventory();
				hotbar.setItem(0, new ItemStack(RegionPaletteItem.ITEM.get()));
				hotbar.setItem(1, new ItemStack(Items.IRON_SWORD));
				hotbar.setItem(2, new ItemStack(Blocks.STONE));
				hotbar.setSelectedSlot(0);
				// The choice arrives as the string "2" with number 0, and the check below reads
				// RegionPalettes.get(2, 0), so these two calls must stay in step.
				NetworkRegistry.receiveFromClient(player, new ArchitectPayload("palette", "2", 0));

				// Las Noches' white halls: four of the mod's own blocks.
				List<ItemStack> palette = RegionPalettes.get(2, 0).stacks();
				assertEquals(4, palette.size());
				assertTrue(hotbar.getItem(0).getItem() instanceof RegionPaletteItem);
				// The sword is not a block, so it keeps slot 1, but the stone in slot 2 is
				// overwritten. With four palette stacks, slots 2 to 5 get them and slots 6 to 8
				// must be empty.
				assertTrue(hotbar.getItem(1).is(Items.IRON_SWORD));
				// The palette's blocks go in order into the other slots; what is left of them stays empty.
				for (int slot = 2; slot < 9; slot++)
					assertTrue(slot - 2 < palette.size() ? ItemStack.isSameItemSameComponents(palette.get(slot - 2), hotbar.getItem(slot))
							: hotbar.getItem(slot).isEmpty(), "slot " + slot);
			} finally {
				BlocksHost.server().getPlayerList().remove(player);
			}
		});
	}
}
