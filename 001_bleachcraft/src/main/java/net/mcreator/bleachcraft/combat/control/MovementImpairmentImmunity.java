/*
 * Records, per entity UUID, a game tick until which soft crowd control that locks movement is
 * refused. The map is static and concurrent; grant keeps the later of the old and new end ticks,
 * and isImmune removes expired entries as it reads them.
 */
package net.mcreator.bleachcraft.combat.control;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class MovementImpairmentImmunity {
	private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();

	private MovementImpairmentImmunity() {
	}

	public static void grant(LivingEntity entity, long untilTick) {
		if (entity != null) UNTIL.merge(entity.getUUID(), untilTick, Math::max);
	}

	public static void clear(LivingEntity entity) {
		if (entity != null) UNTIL.remove(entity.getUUID());
	}

	public static void clear(UUID id) {
		if (id != null) UNTIL.remove(id);
	}

	public static boolean isImmune(LivingEntity entity) {
		if (entity == null || UNTIL.isEmpty()) return false;
		Long until = UNTIL.get(entity.getUUID());
		if (until == null) return false;
		if (entity.level().getGameTime() >= until) {
			// Two-argument remove deletes the entry only if it still holds this value, so a newer
			// grant made in between is kept.
			UNTIL.remove(entity.getUUID(), until);
			return false;
		}
		return true;
	}

	public static boolean rejects(LivingEntity entity, CombatControlRequest request) {
		return request != null && rejects(request.getType(), request.locksMovement()) && isImmune(entity);
	}

	public static boolean rejects(CombatControlType type, boolean locksMovement) {
		return type == CombatControlType.SOFT_CC && locksMovement;
	}
}
