/*
 * Lets an entity that implements this interface refuse ordinary hitstun and stagger reactions
 * unless the request's source starts with the boss_critical prefix.
 */
package net.mcreator.bleachcraft.combat.control;

import net.minecraft.world.entity.LivingEntity;

public interface BossControlPolicy {
	String CRITICAL_SOURCE = "boss_critical";

	default boolean acceptsBossReaction(CombatControlRequest request) {
		return request.getSource().startsWith(CRITICAL_SOURCE);
	}

	static boolean ordinaryReaction(CombatControlRequest request) {
		return request.getType() == CombatControlType.HITSTUN || request.getType() == CombatControlType.STAGGER;
	}

	static boolean rejects(LivingEntity entity, CombatControlRequest request) {
		// Entities without this interface never reject here, and for bosses other control types
		// such as HARD_CC always pass.
		return entity instanceof BossControlPolicy boss && ordinaryReaction(request) && !boss.acceptsBossReaction(request);
	}
}
