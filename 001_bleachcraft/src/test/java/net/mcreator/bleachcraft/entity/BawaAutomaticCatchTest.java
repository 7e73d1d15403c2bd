/*
 * Runs a full mount round trip on the shared server. A Bawa Bawa is spawned five blocks from a
 * player and tamed by a command he types. His mount key stores it, move packets make him fall, and
 * a second press summons it to catch him. Each client packet goes through the server's own
 * handlers and is followed by one tick, so every assertion sees what those packets left. The
 * finally block stores the mount again if needed and clears the saved owner record and the entity.
 */
package net.mcreator.bleachcraft.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountSavedData;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.network.BawaMountStatePayload;
import net.mcreator.bleachcraft.network.BawaMountTogglePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The Bawa Bawa's automatic catch of its owner, whose client reports his fall to the running server. */
class BawaAutomaticCatchTest {
	private final ServerHost host = ServerHost.get();
	/**
	 * Counts toggle requests: each press sends the next value, so every request carries a larger
	 * number than the one before it.
	 */
	private int sequence;

	@Test
	void aBondedOwnerWhoseClientReportsAFallIsSlowedAndCaughtByTheBawaBawaHeSummons() {
		ServerPlayer faller = host.player("Faller") != null ? host.player("Faller") : host.join("Faller", "Shinigami");
		BawaBawaEntity tamed = host.onServer(() -> {
			BawaBawaEntity spawned = BleachEntities.BAWA_BAWA.get().create(faller.level(), EntitySpawnReason.COMMAND);
			spawned.setPos(faller.getX() + 5, faller.getY(), faller.getZ());
			faller.level().addFreshEntity(spawned);
			return spawned;
		});
		host.typeAs(faller, "/tame bawa_bawa");
		try {
			toggle(faller);
			assertEquals(BawaMountService.Phase.STORED, host.onServer(() -> BawaMountService.snapshot(faller).phase()));
			// The fall starts 100 blocks above his feet. Four half-block reports bring him to 98
			// above before the second press, so the server has already seen him falling when it is
			// asked to summon.
			Vec3 feet = faller.position().add(0, 100, 0);
			for (int tick = 0; tick < 4; tick++)
				move(faller, feet = feet.add(0, -0.5, 0));
			toggle(faller);
			assertEquals(BawaMountService.Phase.ARRIVING, host.onServer(() -> BawaMountService.snapshot(faller).phase()));
			assertTrue(host.onServer(() -> faller.hasEffect(MobEffects.SLOW_FALLING)), "the falling owner got no slow falling");
			// Up to 60 more half-block reports, 30 blocks at most, give the Bawa Bawa time to
			// reach and carry him. The loop stops as soon as he rides anything.
			for (int tick = 0; tick < 60 && !host.onServer(faller::isPassenger); tick++)
				move(faller, feet = feet.add(0, -0.5, 0));
			assertTrue(host.onServer(() -> faller.getVehicle() instanceof BawaBawaEntity), "the falling owner was not caught");
		} finally {
			if (host.onServer(() -> BawaMountService.snapshot(faller).phase()) != BawaMountService.Phase.STORED)
				toggle(faller);
			host.onServer(() -> {
				BawaMountService.activeOwner(faller).ifPresent(BawaMountSavedData.get(faller.level())::remove);
				tamed.discard();
			});
		}
	}

	/** His client reports a move to these feet, not on the ground, and ends its tick. */
	private void move(ServerPlayer player, Vec3 feet) {
		host.onServer(() -> {
			player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(feet, false, false));
			player.connection.handleClientTickEnd(ServerboundClientTickEndPacket.INSTANCE);
		});
		host.ticks(1);
	}

	/** His client presses the mount key: the toggle request from the mount state it was last sent. */
	private void toggle(ServerPlayer player) {
		host.onServer(() -> {
			// The request echoes the nonce, character id and revision from the latest mount state
			// the server sent, as a client would after the last update it received.
			BawaMountService.MountView view = NetworkRegistry.lastSent(player, BawaMountStatePayload.TYPE).view();
			NetworkRegistry.receiveFromClient(player, new BawaMountTogglePayload(view.sessionNonce(), ++sequence,
					view.characterId(), view.revision()));
		});
		host.ticks(1);
	}
}
