/*
 * Places a parry-type target dummy and an AI-less hollow two blocks apart on the server and lets
 * two ticks pass. It then lands the hollow's melee damage and a hard control on the dummy in one
 * server task, and checks that neither takes hold. Both entities are discarded at the end.
 */
package net.mcreator.bleachcraft.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.HollowDemiMindlessEntity;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.Test;

/** A parry dummy's open window against a hollow's melee hit: the hit is parried, and the hollow's control right after it is negated. */
class NpcParryTest {
	/**
	 * Each spawn, hit and check below runs inside host.onServer, which hands back the block's
	 * result to the test.
	 */
	private final ServerHost host = ServerHost.get();

	@Test
	void aParriedMeleeHitNegatesTheAttackersControlThatFollows() {
		ServerLevel level = host.overworld();
		TargetDummyEntity dummy = host.onServer(() -> {
			TargetDummyEntity placed = BleachEntities.TARGET_DUMMY.get().create(level, EntitySpawnReason.COMMAND);
			placed.setPos(280.5, -60.0, 40.5);
			placed.setDummyType(TargetDummyEntity.DummyType.PARRY);
			level.addFreshEntity(placed);
			return placed;
		});
		HollowDemiMindlessEntity hollow = host.onServer(() -> {
			HollowDemiMindlessEntity placed = BleachEntities.HOLLOW_DEMI_MINDLESS.get().create(level, EntitySpawnReason.COMMAND);
			placed.setPos(280.5, -60.0, 42.5);
			// With no AI the hollow neither moves nor swings on its own, so the only hit the dummy
			// sees is the one the test deals.
			placed.setNoAi(true);
			level.addFreshEntity(placed);
			return placed;
		});
		// Both entities have been added and the level has ticked twice before the hit is dealt.
		host.ticks(2);
		boolean[] hurtThenControlled = host.onServer(() -> {
			// Hit and control share one server block, so no tick passes between them; hurtServer
			// returns false when the damage is not applied.
			boolean hurt = dummy.hurtServer(level, level.damageSources().mobAttack(hollow), 4.0F);
			CombatControlService.applyHardCc(hollow, dummy, 20, false, "hollow_slam");
			return new boolean[] { hurt, CombatControlService.isHardCc(dummy) };
		});
		assertFalse(hurtThenControlled[0], "the hit was parried");
		assertFalse(hurtThenControlled[1], "the control right after the parry is negated");
		host.onServer(() -> {
			dummy.discard();
			hollow.discard();
		});
	}
}
