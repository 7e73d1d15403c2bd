/*
 * Gives a mob that has a living attack target a one-in-a-hundred chance per call to emit a
 * shockwave. It then gains a hidden 60-tick SHOCKWAVE effect plus a 120-tick COOLTIME. While
 * COOLTIME lasts, no further roll is made.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class BadhollowenteiteinotitukuGengXinShiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		double xmob = 0;
		double r = 0;
		double attck = 0;
		double nokku = 0;
		double alpha = 0;
		double beta = 0;
		double ymob = 0;
		double zmob = 0;
		// Entities that are not mobs have no target here, so they never trigger.
		if (!((entity instanceof LivingEntity _livingEntity0 && _livingEntity0.m_21023_(BleachcraftModMobEffects.COOLTIME.get()))) && (((entity instanceof Mob _mobEnt ? _mobEnt.m_5448_() : null) instanceof LivingEntity) && (Math.random() < 0.01))) {
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.SHOCKWAVE.get(), 60, 0, false, false));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 120, 0, false, false));
		}
	}
}
