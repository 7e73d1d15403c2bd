/*
 * Defines a neutral mob effect with colour -1 that delegates three hooks to procedures. m_6385_
 * and m_6742_ pass only the entity, while m_6386_ calls the superclass first and then passes
 * m_9236_ and the entity. The amplifier is never forwarded, so all levels behave the same here.
 * m_6584_ returns true unconditionally.
 */
package net.mcreator.bleachcraft.potion;

import net.mcreator.bleachcraft.procedures.BankaizangetsuehuekutogaYouXiaoShinoteitukuProcedure;
import net.mcreator.bleachcraft.procedures.BankaizangetsuposiyonXiaoGuogaQieretaShiProcedure;
import net.mcreator.bleachcraft.procedures.BankaizangetsuposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class BankaizangetsuMobEffect extends MobEffect {
	public BankaizangetsuMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		BankaizangetsuposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure.execute(entity);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		BankaizangetsuehuekutogaYouXiaoShinoteitukuProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// Running super first keeps the base m_6386_ behaviour ahead of the procedure. Dropping
		// this line would skip that behaviour.
		super.m_6386_(entity, attributeMap, amplifier);
		BankaizangetsuposiyonXiaoGuogaQieretaShiProcedure.execute(entity.m_9236_(), entity);
	}
}
