/*
 * Defines a neutral mob effect with colour -1 that routes each hook to a procedure. m_6385_ passes
 * m_20185_, m_20186_, m_20189_ and the entity. m_6742_ passes m_9236_ and the entity. m_6386_ runs
 * the superclass and then passes only the entity. The amplifier is ignored throughout, and m_6584_
 * returns true whatever it receives.
 */
package net.mcreator.bleachcraft.potion;

import net.mcreator.bleachcraft.procedures.ByakurenehuekutogaYouXiaoShinoteitukuProcedure;
import net.mcreator.bleachcraft.procedures.ByakurenposiyonXiaoGuogaQieretaShiProcedure;
import net.mcreator.bleachcraft.procedures.ByakurenposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class ByakurenMobEffect extends MobEffect {
	public ByakurenMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		ByakurenposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure.execute(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		ByakurenehuekutogaYouXiaoShinoteitukuProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// This keeps the base m_6386_ behaviour, which runs before the procedure. Omitting it
		// would drop that behaviour.
		super.m_6386_(entity, attributeMap, amplifier);
		ByakurenposiyonXiaoGuogaQieretaShiProcedure.execute(entity);
	}
}
