package net.mcreator.bleachcraft.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelEntry;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelListPayload;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Reishi bonfire travel as Dev plays it: he finds bonfires by using them, gets the menu at one and warps to another. */
class BonfireTravelTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void sneakUseListsTheFoundBonfiresAndTravelLandsBesideTheChosenOne() {
		BlockPos near = bonfire(1000, 1000);
		BlockPos far = bonfire(1060, 1000);
		use(far);
		use(near);
		BonfireTravelListPayload menu = host.onServer(() -> NetworkRegistry.lastSent(host.dev(), BonfireTravelListPayload.TYPE));
		assertEquals(near.getX(), menu.ox());
		assertEquals(2, menu.entries().stream().filter(BonfireTravelEntry::found).count());

		NetworkRegistry.receiveFromClient(host.dev(), new BonfireTravelPayload(BonfireTravelPayload.Action.TRAVEL, near, far));
		host.awaitTicks(() -> host.dev().blockPosition().closerThan(far, 3.0), "Dev did not land beside the far bonfire");
	}

	@Test
	void travelToABonfireNeverUsedIsRefused() {
		BlockPos here = bonfire(1000, 1100);
		BlockPos unknown = bonfire(1060, 1100);
		use(here);
		NetworkRegistry.receiveFromClient(host.dev(), new BonfireTravelPayload(BonfireTravelPayload.Action.TRAVEL, here, unknown));
		host.ticks(30);
		assertTrue(host.dev().blockPosition().closerThan(here, 4.0), host.dev().blockPosition() + " from " + here + " / " + unknown);
	}

	/** Builds an arrival bonfire on the overworld's ground at x, z, as a journey's arrival does. */
	private BlockPos bonfire(int x, int z) {
		return host.onServer(() -> {
			ServerLevel level = host.overworld();
			BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
			ArrivalBonfire.placeExact(level, pos, pos.north());
			return pos;
		});
	}

	/** Dev walks up to the bonfire and sneak-right-clicks it (a plain click sits him down to rest), as his client's click reaches the server. */
	private void use(BlockPos pos) {
		host.onServer(() -> {
			ServerPlayer dev = host.dev();
			ServerLevel level = host.overworld();
			dev.teleportTo(level, pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5, Set.of(), 90.0F, 0.0F, false);
			dev.setShiftKeyDown(true);
			dev.gameMode.useItemOn(dev, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false));
			dev.setShiftKeyDown(false);
		});
	}
}
