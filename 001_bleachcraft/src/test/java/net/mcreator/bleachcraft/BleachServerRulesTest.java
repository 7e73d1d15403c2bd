package net.mcreator.bleachcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Respawn protection and PvP scaling, as the running server applies them to Dev's hits. */
class BleachServerRulesTest {
	private final ServerHost host = ServerHost.get();

	@AfterEach
	void unprotect() {
		host.onServer(() -> {
			host.dev().getPersistentData().remove(BleachServerRules.PROTECTED_UNTIL);
			host.dev().heal(1000f);
		});
	}

	@Test
	void protectionStopsOrdinaryHitsButNotThoseThatBypassInvulnerability() {
		host.onServer(() -> {
			ServerPlayer dev = host.dev();
			protect(dev, 100);
			float health = dev.getHealth();
			assertEquals(health, hit(dev, dev.damageSources().generic()));
			assertTrue(hit(dev, dev.damageSources().fellOutOfWorld()) < health, "a hit that bypasses invulnerability lands");
		});
	}

	@Test
	void protectionEndsWhenItsTimeIsUpOrWhenTheProtectedPlayerHitsSomeoneElse() {
		host.onServer(() -> {
			ServerPlayer dev = host.dev();
			protect(dev, 0);
			float health = dev.getHealth();
			assertTrue(hit(dev, dev.damageSources().generic()) < health, "an expired protection lets hits land");
			assertFalse(dev.getPersistentData().contains(BleachServerRules.PROTECTED_UNTIL));

			protect(dev, 100);
			LivingEntity bear = BleachAnimals.BEAR.get().create(host.overworld(), EntitySpawnReason.COMMAND);
			bear.hurtServer(host.overworld(), dev.damageSources().playerAttack(dev), 1f);
			assertFalse(dev.getPersistentData().contains(BleachServerRules.PROTECTED_UNTIL));
		});
	}

	@Test
	void pvpScalingLeavesEmptyHitsAloneAndNeverTurnsNegative() {
		assertEquals(2f, BleachServerRules.pvpScaled(4f, 0.5));
		assertEquals(4f, BleachServerRules.pvpScaled(4f, 1.0));
		assertEquals(0f, BleachServerRules.pvpScaled(4f, -1.0));
		assertEquals(0f, BleachServerRules.pvpScaled(0f, 0.5));
		assertEquals(-1f, BleachServerRules.pvpScaled(-1f, 0.5));
	}

	private void protect(ServerPlayer player, long ticks) {
		player.getPersistentData().putLong(BleachServerRules.PROTECTED_UNTIL, player.level().getGameTime() + ticks);
	}

	private float hit(ServerPlayer player, DamageSource source) {
		player.invulnerableTime = 0;
		player.hurtServer(host.overworld(), source, 3f);
		return player.getHealth();
	}
}
