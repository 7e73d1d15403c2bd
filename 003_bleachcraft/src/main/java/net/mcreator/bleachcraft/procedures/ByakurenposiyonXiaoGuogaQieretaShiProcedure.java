package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gives a living entity the HAKUREN effect with duration 20 and amplifier 1, passing it to m_7292_
 * only when its level's m_5776_ is false.
 */
public class ByakurenposiyonXiaoGuogaQieretaShiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if(entity instanceof LivingEntity _live && !_live.m_9236_().m_5776_())
    		_live.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.HAKUREN.get(), 20, 1, false, false));
	}
}
