/*
 * Defines a neutral mob effect with colour -1 that routes its hooks to procedures. m_6385_ passes
 * m_9236_, m_20185_, m_20186_, m_20189_ and the entity. m_6742_ passes only the entity. m_6386_
 * runs the superclass first and then passes only the entity. No hook forwards the amplifier, so
 * all levels act alike, and m_6584_ returns true for any duration and amplifier.
 */
package net.mcreator.bleachcraft.potion;

import net.mcreator.bleachcraft.procedures.HollowingehuekutogaYouXiaoShinoteitukuProcedure;
import net.mcreator.bleachcraft.procedures.HollowingposiyonXiaoGuogaQieretaShiProcedure;
import net.mcreator.bleachcraft.procedures.HollowingposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class HollowingMobEffect extends MobEffect {
	public HollowingMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		HollowingposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		HollowingehuekutogaYouXiaoShinoteitukuProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// The superclass's m_6386_ runs before the procedure; removing this call would skip the
		// base behaviour.
		super.m_6386_(entity, attributeMap, amplifier);
		HollowingposiyonXiaoGuogaQieretaShiProcedure.execute(entity);
	}
}
