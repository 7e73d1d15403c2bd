/*
 * Starts the hollowing state. It applies f_19600_ at amplifier 2 and f_19605_ at amplifier 1, each
 * lasting Integer.MAX_VALUE with both flags false, and then sends a particle burst below the given
 * position.
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class HollowingposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Effects are added only when the entity's own level fails m_5776_.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 2, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, Integer.MAX_VALUE, 1, false, false));
		// There are 100 calls of 3 particles each, 300 in all, centred at y - 2 with spread 0.5 on
		// every axis and speed 0.5. Worlds that are not a ServerLevel get none.
		for (int index0 = 0; index0 < 100; index0++) {
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, x, (y - 2), z, 3, 0.5, 0.5, 0.5, 0.5);
		}
	}
}
