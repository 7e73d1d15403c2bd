/*
 * Defines a neutral mob effect with colour -1 that passes m_9236_ and the entity to one procedure
 * from m_6385_ and to another from m_6742_. It does not override m_6386_, so only the superclass
 * behaviour runs there. The amplifier is never forwarded, and m_6584_ returns true
 * unconditionally.
 */
package net.mcreator.bleachcraft.potion;

import net.mcreator.bleachcraft.procedures.GetsugatenshoehuekutogaYouXiaoShinoteitukuProcedure;
import net.mcreator.bleachcraft.procedures.GetsugatenshoposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class GetsugatenshoMobEffect extends MobEffect {
	public GetsugatenshoMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		GetsugatenshoposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		GetsugatenshoehuekutogaYouXiaoShinoteitukuProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
