/*
 * Defines a neutral mob effect with colour -1 that hands each hook to a procedure. m_6385_ passes
 * the widest argument set: m_9236_, m_20185_, m_20186_, m_20189_ and the entity. m_6742_ passes
 * only the entity, and m_6386_ runs the superclass before passing m_9236_ and the entity. The
 * amplifier reaches none of the procedures, and m_6584_ always returns true.
 */
package net.mcreator.bleachcraft.potion;

import net.mcreator.bleachcraft.procedures.BankaizankanotachiehuekutogaYouXiaoShinoteitukuProcedure;
import net.mcreator.bleachcraft.procedures.BankaizankanotachiposiyonXiaoGuogaQieretaShiProcedure;
import net.mcreator.bleachcraft.procedures.BankaizankanotachiposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class BankaizankanotachiMobEffect extends MobEffect {
	public BankaizankanotachiMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		BankaizankanotachiposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		BankaizankanotachiehuekutogaYouXiaoShinoteitukuProcedure.execute(entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// The superclass's m_6386_ must run before the procedure; without this call the base logic
		// would not happen.
		super.m_6386_(entity, attributeMap, amplifier);
		BankaizankanotachiposiyonXiaoGuogaQieretaShiProcedure.execute(entity.m_9236_(), entity);
	}
}
