/*
 * Applies BANKAIZANGETSUEFFECT for 60 ticks at amplifier 1, only to a living entity whose level is
 * not client-side; null or non-living entities are ignored.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class SodenoshirayukishikaieffectposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
		_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.BANKAIZANGETSUEFFECT.get(), 60, 1, false, false));
	}
}
