/*
 * Applies BANKAIZANGETSUEFFECT for 60 ticks at amplifier 1, with particles and icon hidden, on the
 * server side only.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class BankaizangetsuposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		double zPos = 0;
		double x_center = 0;
		double yPos = 0;
		double rad = 0;
		double rad_now = 0;
		double yaw_now = 0;
		double z_center = 0;
		double y_center = 0;
		double xPos = 0;
		double dis = 0;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.BANKAIZANGETSUEFFECT.get(), 60, 1, false, false));
	}
}
