/*
 * Wraps a single server hurt call so that a repeated hit lands during the target's invulnerability
 * window, reaching the stored previous damage through a mixin accessor.
 */
package net.mcreator.bleachcraft.combat.control;

import net.mcreator.bleachcraft.mixin.LivingDamageMemoryAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class NativeRepeatedDamage {
	private NativeRepeatedDamage() {
	}

	// Deals damage while ignoring the hurt cooldown, then restores the cooldown and the remembered damage
	public static boolean hurt(ServerLevel level, LivingEntity target, DamageSource source, float amount) {
		int cooldown = target.invulnerableTime;
		LivingDamageMemoryAccessor memory = (LivingDamageMemoryAccessor) target;
		float previousDamage = memory.bleachcraft$previousDamage();
		try {
			target.invulnerableTime = 0;
			return target.hurtServer(level, source, amount);
		} finally {
			target.invulnerableTime = cooldown;
			memory.bleachcraft$previousDamage(previousDamage);
		}
	}
}
