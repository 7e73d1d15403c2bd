/*
 * Defines a neutral mob effect with colour -1 whose hooks each hand off to a separate procedure.
 * m_6385_ passes m_20185_, m_20186_, m_20189_ and the entity; m_6742_ passes m_9236_ and the
 * entity; m_6386_ runs the superclass first and then its procedure with m_9236_ and the entity.
 * None of the hooks forwards the amplifier, so every level runs the same procedures. m_6584_
 * returns true for any duration and amplifier.
 */
package net.mcreator.bleachcraft.potion;

import net.mcreator.bleachcraft.procedures.BankaienmakorogiehuekutogaYouXiaoShinoteitukuProcedure;
import net.mcreator.bleachcraft.procedures.BankaienmakorogiposiyonXiaoGuogaQieretaShiProcedure;
import net.mcreator.bleachcraft.procedures.BankaienmakorogiposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class BankaienmakorogiMobEffect extends MobEffect {
	public BankaienmakorogiMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		BankaienmakorogiposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure.execute(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		BankaienmakorogiehuekutogaYouXiaoShinoteitukuProcedure.execute(entity.m_9236_(), entity);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
		// The superclass call comes first, so the base m_6386_ work is done before the procedure
		// runs. Removing the call would skip that work.
		super.m_6386_(entity, attributeMap, amplifier);
		BankaienmakorogiposiyonXiaoGuogaQieretaShiProcedure.execute(entity.m_9236_(), entity);
	}
}
