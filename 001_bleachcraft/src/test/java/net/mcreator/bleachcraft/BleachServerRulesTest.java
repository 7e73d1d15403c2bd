/*
 * Drives the running server through ServerHost to check how hits are treated by BleachServerRules
 * and by Reikaku gates. Each test changes a player's state inside host.onServer, so the change
 * happens on the server thread, and then compares health before and after hurtServer.
 * PROTECTED_UNTIL is a game time kept in persistent data. The AfterEach step removes it and heals
 * Dev, so the tests do not depend on their order. The pvpScaled cases are pure arithmetic and make
 * no server call.
 */
package net.mcreator.bleachcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Respawn protection, Reikaku protection and PvP scaling, as the running server applies them to hits. */
class BleachServerRulesTest {
	private final ServerHost host = ServerHost.get();

	@AfterEach
	void unprotect() {
		host.onServer(() -> {
			// Clears protection left behind by a test that failed before finishing, which would
			// otherwise block every later hit on Dev.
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
			// hit resets invulnerableTime each time, so the second hit is judged on its own and is
			// not stopped by the first hit's hurt ticks.
			assertEquals(health, hit(dev, dev.damageSources().generic()));
			assertTrue(hit(dev, dev.damageSources().fellOutOfWorld()) < health, "a hit that bypasses invulnerability lands");
		});
	}

	@Test
	void protectionEndsWhenItsTimeIsUpOrWhenTheProtectedPlayerHitsSomeoneElse() {
		host.onServer(() -> {
			ServerPlayer dev = host.dev();
			// Zero ticks stores the current game time, which already counts as expired: the hit
			// lands and the key is removed.
			protect(dev, 0);
			float health = dev.getHealth();
			assertTrue(hit(dev, dev.damageSources().generic()) < health, "an expired protection lets hits land");
			assertFalse(dev.getPersistentData().contains(BleachServerRules.PROTECTED_UNTIL));

			protect(dev, 100);
			LivingEntity bear = BleachAnimals.BEAR.get().create(host.overworld(), EntitySpawnReason.COMMAND);
			// The bear is created but not added to the level; hurting it directly still makes the
			// protected attacker lose protection.
			bear.hurtServer(host.overworld(), dev.damageSources().playerAttack(dev), 1f);
			assertFalse(dev.getPersistentData().contains(BleachServerRules.PROTECTED_UNTIL));
		});
	}

	@Test
	void pvpScalingLeavesEmptyHitsAloneAndNeverTurnsNegative() {
		// 0.5 halves 4 to 2 and 1.0 keeps it; a negative factor gives 0 rather than -4, and damage
		// at or below zero comes back unchanged, as -1 does.
		assertEquals(2f, BleachServerRules.pvpScaled(4f, 0.5));
		assertEquals(4f, BleachServerRules.pvpScaled(4f, 1.0));
		assertEquals(0f, BleachServerRules.pvpScaled(4f, -1.0));
		assertEquals(0f, BleachServerRules.pvpScaled(0f, 0.5));
		assertEquals(-1f, BleachServerRules.pvpScaled(-1f, 0.5));
	}

	@Test
	void reikakuProtectionKeepsANewcomerAndAVeteranApartUntilTheNewcomerTurnsItOff() {
		ServerPlayer novice = player("Newcomer");
		ServerPlayer veteran = player("Veteran");
		host.onServer(() -> {
			// The veteran sits exactly at the protection threshold and the newcomer at zero, with
			// protection left on.
			BleachcraftModVariables.get(veteran).Reikaku = BleachStatService.REIKAKU_PLAYER_PROTECTION_THRESHOLD;
			BleachcraftModVariables.get(novice).Reikaku = 0;
			BleachcraftModVariables.get(novice).NoobProtectionDisabled = false;
		});
		assertFalse(hits(veteran, novice), "a veteran's hit on a protected newcomer");
		assertFalse(hits(novice, veteran), "a protected newcomer's hit on a veteran");
		// The toggle is run as the newcomer; afterwards hits land in both directions.
		host.typeAs(novice, "/noobprotection");
		assertTrue(hits(veteran, novice), "a veteran's hit once protection is off");
		assertTrue(hits(novice, veteran), "the newcomer's hit once protection is off");
	}

	@Test
	void aHollowAboveAPlayersReikakuGateCannotHurtHimUntilHisReikakuReachesIt() {
		ServerPlayer novice = player("Newcomer");
		// away from the bonfire by the spawn, where no wild hollow hurts a player
		host.onServer(() -> novice.setPos(500.5, novice.getY(), 0.5));
		LivingEntity adjuchas = host.onServer(() -> BleachEntities.HOLLOW_ADJUCHA_HORNED.get().create(host.overworld(), EntitySpawnReason.COMMAND));
		// One below the gate blocks the hit and the gate value itself lets it land; Reikaku goes
		// back to 0 because the Newcomer player stays online for later tests.
		host.onServer(() -> BleachcraftModVariables.get(novice).Reikaku = BleachStatService.REIKAKU_ADJUCHA_GATE - 1);
		assertFalse(hits(adjuchas, novice));
		host.onServer(() -> BleachcraftModVariables.get(novice).Reikaku = BleachStatService.REIKAKU_ADJUCHA_GATE);
		assertTrue(hits(adjuchas, novice));
		host.onServer(() -> BleachcraftModVariables.get(novice).Reikaku = 0);
	}

	private ServerPlayer player(String name) {
		// Reuses the player from an earlier test when he is still online; join derives the UUID
		// from the name, so the name always maps to the same player.
		return host.player(name) != null ? host.player(name) : host.join(name, "Shinigami");
	}

	/** Whether the attacker's hit takes health from the target (who is healed, and out of his 8-tick hitstun, after). */
	private boolean hits(LivingEntity attacker, ServerPlayer target) {
		boolean landed = host.onServer(() -> {
			// Clearing invulnerableTime lets this hit count even if another hit landed just before
			// it.
			target.invulnerableTime = 0;
			float health = target.getHealth();
			DamageSource source = attacker instanceof Player player ? target.damageSources().playerAttack(player)
					: target.damageSources().mobAttack(attacker);
			target.hurtServer(host.overworld(), source, 2f);
			boolean hurt = target.getHealth() < health;
			target.heal(100f);
			return hurt;
		});
		// Ten ticks outlast the hitstun, so the next call starts clean.
		host.ticks(10);
		return landed;
	}

	private void protect(ServerPlayer player, long ticks) {
		// The key holds an absolute game time, so protection lasts the given number of ticks from
		// now.
		player.getPersistentData().putLong(BleachServerRules.PROTECTED_UNTIL, player.level().getGameTime() + ticks);
	}

	private float hit(ServerPlayer player, DamageSource source) {
		// Touches player state directly, so callers run it inside onServer.
		player.invulnerableTime = 0;
		player.hurtServer(host.overworld(), source, 3f);
		return player.getHealth();
	}
}
