/*
 * Draws one ring of 72 flash particles around the centre stored as X1, Y1 and Z1 in the entity's
 * persistent data, then widens the stored radius1 by 1.5, so repeated calls make an expanding
 * shockwave. The shockwave start procedure below must set those keys first; with radius1 starting
 * at 2, successive rings have radii 2, 3.5, 5 and so on.
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class ShockwaveenmakorogiehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		double xmob = 0;
		double zknockback = 0;
		double unused = 0;
		double attck = 0;
		double yknockback = 0;
		double loop = 0;
		double X = 0;
		double Y = 0;
		double Z = 0;
		double xknockback = 0;
		double dis = 0;
		double nokku = 0;
		double XRadius2 = 0;
		double ZRadius2 = 0;
		double ymob = 0;
		double zmob = 0;
		loop = Math.toRadians(0);
		XRadius2 = entity.getPersistentData().getDouble("radius1");
		ZRadius2 = entity.getPersistentData().getDouble("radius1");
		// 72 steps of 5 degrees cover a full 360-degree circle, and the same radius1 is used for X
		// and Z, so the ring is round.
		for (int index0 = 0; index0 < 72; index0++) {
			// step the ring height up inside solid blocks, down otherwise
			if (world.getBlockState(BlockPos.containing(X, Y, Z)).canOcclude()) {
				// Y1 is written back to persistent data, so the height drift carries over into
				// later calls, not just later points.
				entity.getPersistentData().putDouble("Y1", (entity.getPersistentData().getDouble("Y1") + 1));
			} else {
				entity.getPersistentData().putDouble("Y1", (entity.getPersistentData().getDouble("Y1") - 1));
			}
			X = entity.getPersistentData().getDouble("X1") + Math.cos(loop) * XRadius2;
			Y = entity.getPersistentData().getDouble("Y1");
			Z = entity.getPersistentData().getDouble("Z1") + Math.sin(loop) * ZRadius2;
			attck = 15 + (5 + (entity instanceof LivingEntity _livEnt && _livEnt.hasEffect(MobEffects.DAMAGE_BOOST) ? _livEnt.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() : 0)) * 1;
			if (world instanceof ServerLevel _level)
				_level.sendParticles(ParticleTypes.FLASH, X, Y, Z, 1, 0.5, 0.2, 0.5, 0.2);
			loop = loop + Math.toRadians(5);
		}
		entity.getPersistentData().putDouble("radius1", (entity.getPersistentData().getDouble("radius1") + 1.5));
	}
}
