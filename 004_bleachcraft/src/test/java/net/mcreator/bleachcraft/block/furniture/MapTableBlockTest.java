/*
 * Places a map table and a leaves block standing above the ground nearby, opens the table as a
 * joined player, and reads the map that the menu names. The middle pixel's colour shows that the
 * server painted the area around the table. Closing and opening again must give the same map id.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The map table: a click opens the map of the area around it, painted on the server, the same map each time. */
class MapTableBlockTest {
	@Test
	void usingTheTableOpensItsPaintedMapAndKeepsItForTheNextOpen() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos pos = new BlockPos(1020, 70, 0);
			level.setBlock(pos, BlocksHost.block("seireitei_map_table").defaultBlockState(), 3);
			// The map's middle pixel samples the column 4 blocks east and south of the table (8 blocks a pixel).
			level.setBlock(pos.offset(4, 5, 4), BlocksHost.block("maple_leaves").defaultBlockState(), 3);
			ServerPlayer player = BlocksHost.join("Reader", Vec3.atBottomCenterOf(pos.south(2)));
			try {
				// Empty hand, so the click uses the block and not an item.
				player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
				BlocksHost.use(player, pos, Direction.SOUTH, Vec3.atCenterOf(pos));
				// The menu names the map by its id, which is then looked up in the level's map
				// data.
				int map = ((MapTableMenu) player.containerMenu).mapId();
				MapItemSavedData data = level.getMapData(new MapId(map));
				// Higher than the ground north of it, the leaves are shaded light.
				assertEquals(MapColor.COLOR_ORANGE.getPackedId(MapColor.Brightness.HIGH), data.colors[64 * 128 + 64]);
				player.closeContainer();
				BlocksHost.use(player, pos, Direction.SOUTH, Vec3.atCenterOf(pos));
				// The same id on the second open means the table kept its map rather than making a
				// new one.
				assertEquals(map, ((MapTableMenu) player.containerMenu).mapId());
			} finally {
				// Removed whatever the outcome, so later tests find only Dev online.
				BlocksHost.server().getPlayerList().remove(player);
			}
		});
	}
}
