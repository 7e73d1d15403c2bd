/*
 * Drives one melee swing through the same payloads a client would send: the battle-mode toggle,
 * then the attack input pressed and later released. Swordsman is reused if already logged in, then
 * placed on his own spot facing a still target dummy two blocks ahead. The test passes once the
 * dummy has lost any health, and the dummy is discarded at the end so later tests find no stray
 * entity.
 */
package net.mcreator.bleachcraft.combat.melee;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.network.BattleModeTogglePayload;
import net.mcreator.bleachcraft.network.MeleeCombatInputPayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** A melee swing as the player's client asks for it: battle mode on, the attack input held, a dummy ahead. */
class MeleeSwingTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void anAttackWithTheDrawnZanpakutoSwingsAndHitsTheDummyAhead() {
		ServerPlayer swordsman = host.player("Swordsman") != null ? host.player("Swordsman") : host.join("Swordsman", "Shinigami");
		NetworkRegistry.receiveFromClient(swordsman, new BattleModeTogglePayload());
		// awaitTicks waits until the flag is set, so the attack input is never sent before the
		// toggle has taken effect.
		host.awaitTicks(() -> BleachcraftModVariables.get(swordsman).BattleMode, "Swordsman did not enter battle mode");
		// on a spot of his own, facing south, away from Dev at the spawn
		host.onServer(() -> {
			swordsman.setPos(240.5, swordsman.getY(), 0.5);
			// With yaw 0 and pitch 0 the player looks level toward positive Z, which is where the
			// dummy is placed, at Z plus 2.
			swordsman.setYRot(0);
			swordsman.setXRot(0);
		});
		host.ticks(20);
		TargetDummyEntity dummy = host.onServer(() -> {
			TargetDummyEntity placed = BleachEntities.TARGET_DUMMY.get().create(swordsman.level(), EntitySpawnReason.COMMAND);
			placed.setPos(swordsman.getX(), swordsman.getY(), swordsman.getZ() + 2);
			// Without AI the dummy does not wander out of the two-block gap before the swing
			// lands.
			placed.setNoAi(true);
			swordsman.level().addFreshEntity(placed);
			return placed;
		});
		NetworkRegistry.receiveFromClient(swordsman, new MeleeCombatInputPayload(true));
		// Twenty ticks of held input between press and release give the swing time to play and
		// hit.
		host.ticks(20);
		NetworkRegistry.receiveFromClient(swordsman, new MeleeCombatInputPayload(false));
		assertTrue(host.onServer(() -> dummy.getHealth() < dummy.getMaxHealth()), "the swing hit the dummy");
		host.onServer(dummy::discard);
	}
}
