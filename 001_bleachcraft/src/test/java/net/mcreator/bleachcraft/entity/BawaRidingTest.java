package net.mcreator.bleachcraft.entity;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountSavedData;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.network.BawaRiderInputPayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Dev's Bawa Bawa mount on the running server, steered by the rider input his client sends each tick. */
class BawaRidingTest {
	private final ServerHost host = ServerHost.get();
	private int sequence;

	@Test
	void theRiddenBawaBawaClimbsWhileJumpIsHeldAndComesDownOnSneak() {
		ServerPlayer dev = host.dev();
		Vec3 start = host.onServer(() -> dev.position());
		BawaBawaEntity bawa = host.onServer(() -> {
			BawaBawaEntity placed = BleachEntities.BAWA_BAWA.get().create(dev.level(), EntitySpawnReason.SPAWN_ITEM_USE);
			// Behind Dev: the arrival bonfire burns ahead of him, and the Bawa Bawa is twelve blocks wide.
			placed.setPos(dev.position().add(Vec3.directionFromRotation(0.0F, dev.getYRot()).scale(-12.0)));
			dev.level().addFreshEntity(placed);
			return placed;
		});
		try {
			host.type("/tame bawa_bawa");
			host.awaitTicks(() -> !bawa.animationClip().equals("spawn"), "the Bawa Bawa is still appearing");
			host.onServer(() -> dev.interactOn(bawa, InteractionHand.MAIN_HAND, bawa.position()));
			assertSame(bawa, host.onServer(() -> dev.getVehicle()));
			double ground = host.onServer(() -> bawa.getY());
			hold(dev, bawa, true, false, 10);
			double top = host.onServer(() -> bawa.getY());
			assertTrue(top > ground + 1.0, "the Bawa Bawa stayed at " + top + " from " + ground);
			hold(dev, bawa, false, true, 10);
			double low = host.onServer(() -> bawa.getY());
			assertTrue(low < top - 1.0, "the Bawa Bawa stayed at " + low + " from " + top);
		} finally {
			host.onServer(() -> {
				dev.stopRiding();
				dev.teleportTo(start.x, start.y, start.z);
				BawaMountService.activeOwner(dev).ifPresent(BawaMountSavedData.get(dev.level())::remove);
				bawa.discard();
			});
		}
	}

	/** Dev's client sends his rider input each tick for that many ticks: jump (up) or sneak (down) held. */
	private void hold(ServerPlayer dev, BawaBawaEntity bawa, boolean up, boolean down, int ticks) {
		for (int tick = 0; tick < ticks; tick++) {
			host.onServer(() -> NetworkRegistry.receiveFromClient(dev, new BawaRiderInputPayload(bawa.getId(),
					bawa.riderControlSession(), ++sequence, 0.0F, 0.0F, up, down, false, dev.getYRot(), dev.getXRot(), false)));
			host.ticks(1);
		}
	}
}
