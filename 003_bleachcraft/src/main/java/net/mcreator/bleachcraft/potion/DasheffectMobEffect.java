/*
 * Defines a neutral mob effect with colour -1 that overrides only m_6742_, passing the entity to
 * its procedure without the amplifier, while m_6584_ returns true for any arguments.
 */
package net.mcreator.bleachcraft.potion;

import net.mcreator.bleachcraft.procedures.DasheffectehuekutogaYouXiaoShinoteitukuProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class DasheffectMobEffect extends MobEffect {
	public DasheffectMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		DasheffectehuekutogaYouXiaoShinoteitukuProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
