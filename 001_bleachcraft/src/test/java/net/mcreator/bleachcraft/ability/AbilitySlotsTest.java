package net.mcreator.bleachcraft.ability;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.network.AwakenTogglePayload;
import net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload;
import net.mcreator.bleachcraft.network.BattleModeTogglePayload;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.mcreator.bleachcraft.network.LoadoutAssignPayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/**
 * Each race's abilities as its player's client uses them: a battle hotbar slot or staged move key
 * sent as its payload, and what the move does to a training dummy three blocks ahead. Each fighter
 * is a player of his own, on a spot of his own, so Dev is left as he was.
 */
class AbilitySlotsTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void aKidoAssignedToASlotCastsShoAtTheDummyAhead() {
		ServerPlayer caster = fighter("Kidoka", "Shinigami", 40);
		NetworkRegistry.receiveFromClient(caster, new LoadoutAssignPayload("sho", 1));
		assertHurts(caster, new BattleHotbarUseSlotPayload(1));
	}

	@Test
	void theReleasedZangetsuShikaisStagedMoveCutsTheDummyAhead() {
		ServerPlayer shinigami = fighter("Ichigo", "Shinigami", 80);
		NetworkRegistry.receiveFromClient(shinigami, new AwakenTogglePayload(false));
		host.ticks(100);
		assertHurts(shinigami, new BattleStagedMovePayload(2));
	}

	@Test
	void aQuincysSchriftMoveHitsTheDummyAhead() {
		assertHurts(fighter("Uryu", "Quincy", 120), new BattleStagedMovePayload(3));
	}

	@Test
	void aNewDemiHollowsFirstSlotRoarsAtTheDummyAhead() {
		assertHurts(fighter("Roarer", "Hollow", 160), new BattleHotbarUseSlotPayload(1));
	}

	@Test
	void anArrancarsCeroAssignedToASlotHitsTheDummyAhead() {
		ServerPlayer arrancar = fighter("Grimm", "Hollow", 200);
		NetworkRegistry.receiveFromClient(arrancar, new LoadoutAssignPayload("cero", 1));
		assertHurts(arrancar, new BattleHotbarUseSlotPayload(1));
	}

	/**
	 * A player of that race, logged in once, on his own spot facing south, in battle mode; but for
	 * the new Demi-Hollow, an admin has unlocked his first transformation (/unlockshikai).
	 */
	private ServerPlayer fighter(String name, String race, int x) {
		if (host.player(name) == null) {
			host.join(name, race);
			if (!name.equals("Roarer"))
				host.type("/unlockshikai " + name);
			NetworkRegistry.receiveFromClient(host.player(name), new BattleModeTogglePayload());
			host.awaitTicks(() -> BleachcraftModVariables.get(host.player(name)).BattleMode, name + " is not in battle mode");
		}
		ServerPlayer player = host.player(name);
		host.onServer(() -> {
			player.setPos(x + 0.5, player.getY(), 0.5);
			player.setYRot(0);
			player.setXRot(0);
		});
		host.ticks(20);
		return player;
	}

	private void assertHurts(ServerPlayer player, CustomPacketPayload input) {
		TargetDummyEntity dummy = host.onServer(() -> {
			TargetDummyEntity placed = BleachEntities.TARGET_DUMMY.get().create(player.level(), EntitySpawnReason.COMMAND);
			placed.setPos(player.getX(), player.getY(), player.getZ() + 3);
			placed.setNoAi(true);
			player.level().addFreshEntity(placed);
			return placed;
		});
		int from = host.printedLength();
		NetworkRegistry.receiveFromClient(player, input);
		host.ticks(40);
		assertTrue(host.onServer(() -> dummy.getHealth() < dummy.getMaxHealth()), input + " did not hurt the dummy: "
				+ host.printedSince(from).lines().filter(line -> line.startsWith("[overlay]")).toList());
		host.onServer(dummy::discard);
	}
}
