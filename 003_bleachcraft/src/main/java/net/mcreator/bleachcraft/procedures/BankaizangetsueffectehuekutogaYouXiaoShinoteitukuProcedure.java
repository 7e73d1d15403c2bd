/*
 * Each call sends a particle burst for an entity whose main-hand item is in one of three item
 * pairs. It then grows the spread stored as "hankei" by 1 and slows the entity. The pair held
 * picks the particle type. The start procedure resets "hankei" to 0, so successive calls use
 * spreads 0, 1, 2 and so on.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModItems;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class BankaizangetsueffectehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A non-living entity is compared as an empty stack, so no branch matches and only the
		// counter grows.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.ZANGETSU.get()
				|| (entity instanceof LivingEntity _livEnt1 ? _livEnt1.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.TENSAZANGETSU.get()) {
			// 100 batches of 50 particles give 5000 per call, spread by "hankei" on each axis with
			// speed 0.1. Sending particles needs a ServerLevel, so nothing is sent on the client
			// side.
			for (int index0 = 0; index0 < (int) (100); index0++) {
				if (world instanceof ServerLevel _level) {
					_level.m_8767_(ParticleTypes.f_123765_, x, y, z, 50, (entity.getPersistentData().m_128459_("hankei")), (entity.getPersistentData().m_128459_("hankei")), (entity.getPersistentData().m_128459_("hankei")), 0.1);
				}
			}
		}
		if ((entity instanceof LivingEntity _livEnt2 ? _livEnt2.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.SODENOSHIRAYUKI.get()
				|| (entity instanceof LivingEntity _livEnt3 ? _livEnt3.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.SODENOSHIRAYUKISHIKAI.get()) {
			for (int index1 = 0; index1 < (int) (100); index1++) {
				if (world instanceof ServerLevel _level) {
					_level.m_8767_(ParticleTypes.f_175821_, x, y, z, 50, (entity.getPersistentData().m_128459_("hankei")), (entity.getPersistentData().m_128459_("hankei")), (entity.getPersistentData().m_128459_("hankei")), 0.1);
				}
			}
		}
		if ((entity instanceof LivingEntity _livEnt4 ? _livEnt4.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.RYUJINCHAKASHIKAI.get()
				|| (entity instanceof LivingEntity _livEnt5 ? _livEnt5.m_21205_() : ItemStack.f_41583_).m_41720_() == BleachcraftModItems.ZANKANOTACHI.get()) {
			for (int index2 = 0; index2 < (int) (100); index2++) {
				if (world instanceof ServerLevel _level) {
					_level.m_8767_(ParticleTypes.f_123744_, x, y, z, 50, (entity.getPersistentData().m_128459_("hankei")), (entity.getPersistentData().m_128459_("hankei")), (entity.getPersistentData().m_128459_("hankei")), 0.1);
				}
			}
		}
		// Updated after the particles, so the first call after a reset draws with spread 0.
		entity.getPersistentData().m_128347_("hankei", (entity.getPersistentData().m_128459_("hankei") + 1));
		// Vanilla effect at amplifier 9 for 5 ticks, hidden, reapplied on each call.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 9, false, false));
	}
}
