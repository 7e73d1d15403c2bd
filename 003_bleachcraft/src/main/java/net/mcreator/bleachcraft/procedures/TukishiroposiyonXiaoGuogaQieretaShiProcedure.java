/*
 * Gives a living entity the MORSHON_0 effect for 20 ticks at amplifier 1 with both flags false,
 * and ignores null or non-living entities.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class TukishiroposiyonXiaoGuogaQieretaShiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.MORSHON_0.get(), 20, 1, false, false));
	}
}
