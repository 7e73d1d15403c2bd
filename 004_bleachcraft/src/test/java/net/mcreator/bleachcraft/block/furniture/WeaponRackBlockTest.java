/*
 * Places a weapon stand rack and uses it twice with the same survival player. The first use, with
 * a blade in hand, moves the blade into the rack's block entity and empties the held stack. The
 * second use, with nothing left in hand, gives the blade back to the inventory and leaves every
 * rack slot empty.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class WeaponRackBlockTest {
	@Test
	void aRackStoresABladeAndHandsItBack() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos pos = new BlockPos(500, 70, 0);
			level.setBlock(pos, BlocksHost.block("seireitei_weapon_stand_rack").defaultBlockState(), 3);
			ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(pos.south(2)));
			// Survival mode, so using the blade takes it out of the hand instead of leaving a copy
			// there.
			player.getAbilities().instabuild = false;
			ItemStack blade = new ItemStack(BlocksHost.block("seireitei_katana_blade").asItem());

			player.setItemInHand(InteractionHand.MAIN_HAND, blade);
			assertEquals(InteractionResult.SUCCESS, BlocksHost.use(player, pos, Direction.SOUTH, Vec3.atCenterOf(pos)));
			WeaponRackBlockEntity stored = (WeaponRackBlockEntity) level.getBlockEntity(pos);
			// blade is the same stack object that was put in the hand, so isEmpty shows the rack
			// used it up.
			assertTrue(blade.isEmpty());
			// Exactly one rack slot is filled after one blade is stored.
			assertEquals(1, stored.items().stream().filter(s -> !s.isEmpty()).count());

			// The same click again, now with an empty hand, takes the blade back out.
			assertEquals(InteractionResult.SUCCESS, BlocksHost.use(player, pos, Direction.SOUTH, Vec3.atCenterOf(pos)));
			assertTrue(stored.items().stream().allMatch(ItemStack::isEmpty));
			assertTrue(player.getInventory().contains(s -> s.is(BlocksHost.block("seireitei_katana_blade").asItem())));
		});
	}
}
