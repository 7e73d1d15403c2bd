package net.mcreator.bleachcraft.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Draws one ring of particles per call and then widens it. The ring is centred on the stored X1,
 * Y1 and Z1 with radius radius1, which ByakurenposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure
 * sets to 2. Each call also applies MobEffects.f_19597_ with duration 20 and amplifier 9, and adds
 * 0.2 to radius1, so repeated calls spread the ring outward.
 */
public class ByakurenehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		
			double loop = 0;
			
			double XRadius2 = 0;
			
			double ZRadius2 = 0;
			
			double X = 0;
			
			double Y = 0;
			
			double Z = 0;
		if(entity instanceof LivingEntity _live && !_live.m_9236_().m_5776_())
    		_live.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 9, false, false));
		loop = (double) 0;
		// Both radii read the same key, so the ring is a circle: 2.0 on the first call, 2.2 on the
		// second.
		XRadius2 = (double) entity.getPersistentData().m_128459_("radius1");
		ZRadius2 = (double) entity.getPersistentData().m_128459_("radius1");
		for(int index0 = 0; index0 < (int) (72); index0++) {
			X = (double) (entity.getPersistentData().m_128459_("X1") + Math.cos(loop) * XRadius2);
			Y = (double) (entity.getPersistentData().m_128459_("Y1") + 0);
			Z = (double) (entity.getPersistentData().m_128459_("Z1") + Math.sin(loop) * ZRadius2);
			// Each of the 72 points spawns 30 particles spread 0.5 in x and z, only when the world
			// is a ServerLevel.
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, X, Y, Z, (int) 30, 0.5, 0, 0.5, 0);
			loop = (double) (loop + Math.toRadians(5));
		}
		{
			Entity _ent = entity;
			// The radius is written after drawing, so this call used the old value.
			_ent.getPersistentData().m_128347_("radius1", ((entity.getPersistentData().m_128459_("radius1")) + 0.2));
		}
	}
}
