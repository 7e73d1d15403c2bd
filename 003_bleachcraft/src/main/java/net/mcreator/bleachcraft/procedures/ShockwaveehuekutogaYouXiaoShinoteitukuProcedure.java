/*
 * Builds a damaging ring around a centre stored in the caster's persistent data, one ring per
 * call. X1, Y1, Z1 and radius1 must be set by other code beforehand; missing keys read as 0. Each
 * call slows the caster and visits 72 points 5 degrees apart at the current radius. At each point
 * it plays an explosion sound, spawns particles, and hurts and pushes every other entity nearby.
 * radius1 then grows by 1, so repeated calls make the ring widen.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class ShockwaveehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		double xmob = 0;
		double attck = 0;
		double loop = 0;
		double nokku = 0;
		double XRadius2 = 0;
		double ZRadius2 = 0;
		double X = 0;
		double Y = 0;
		double Z = 0;
		double ymob = 0;
		double zmob = 0;
		loop = Math.toRadians(0);
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 9, false, false));
		// Both radii read the same key, so the points lie on a circle, not an ellipse.
		XRadius2 = entity.getPersistentData().m_128459_("radius1");
		ZRadius2 = entity.getPersistentData().m_128459_("radius1");
		// ring of 72 points around X1/Z1, with Y1 stepping up through solid blocks and down through air
		for (int index0 = 0; index0 < (int) (72); index0++) {
			// The block test uses the point from the previous pass (all zeros on the first), so
			// each height change shows up at the next point. Y1 is saved back and moves by 1 per
			// point, so it can drift up to 72 blocks in one call, and the next call starts from
			// there.
			if (world.m_8055_(BlockPos.m_274561_(X, Y, Z)).m_60815_()) {
				entity.getPersistentData().m_128347_("Y1", (entity.getPersistentData().m_128459_("Y1") + 1));
			} else {
				entity.getPersistentData().m_128347_("Y1", (entity.getPersistentData().m_128459_("Y1") - 1));
			}
			X = entity.getPersistentData().m_128459_("X1") + Math.cos(loop) * XRadius2;
			Y = entity.getPersistentData().m_128459_("Y1");
			Z = entity.getPersistentData().m_128459_("Z1") + Math.sin(loop) * ZRadius2;
			// Damage is 23 without Strength and 24 at amplifier 1. It is recomputed each pass,
			// though it cannot change within a call.
			attck = 18 + (5 + (entity instanceof LivingEntity _livEnt ? (_livEnt.m_21023_(MobEffects.f_19600_) ? (_livEnt.m_21124_(MobEffects.f_19600_).m_19564_()) : 0) : 0)) * 1;
			if (world instanceof Level _level) {
				if (!_level.m_5776_()) {
					_level.m_5594_(null, BlockPos.m_274561_(X, Y, Z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")), SoundSource.NEUTRAL, (float) 0.75, 1);
				} else {
					_level.m_7785_(X, Y, Z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")), SoundSource.NEUTRAL, (float) 0.75, 1, false);
				}
			}
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, X, Y, Z, (int) 30, 0.5, 0.2, 0.5, 0.2);
			{
				final Vec3 _center = new Vec3(X, Y, Z);
				// Any entity, living or not, is hit, except the caster. At radius 3, neighbouring
				// points are only about 0.26 blocks apart, so one entity falls in many boxes and
				// is hit repeatedly.
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(1.5), e -> true).stream()
						.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						// knock the target away from the attacker
						xmob = entityiterator.m_20185_() - entity.m_20185_();
						ymob = entityiterator.m_20186_() - entity.m_20186_();
						zmob = entityiterator.m_20189_() - entity.m_20189_();
						// The push is measured from the caster, not the ring centre, and divided
						// by the sum of the absolute offsets. A target 4 east and level with the
						// caster gets velocity (3, 0, 0); the upward part is capped at 1.
						nokku = Math.abs(xmob) + Math.abs(ymob) + Math.abs(zmob);
						if (nokku != 0) {
							xmob = (xmob / nokku) * 3;
							ymob = Math.min(ymob / nokku * 1, 1);
							zmob = (zmob / nokku) * 3;
						} else {
							xmob = 0;
							ymob = 0;
							zmob = 0;
						}
						// Replaces the entity's velocity rather than adding to it.
						entityiterator.m_20256_(new Vec3(xmob, ymob, zmob));
					}
				}
			}
			// 72 steps of 5 degrees close the full 360-degree circle.
			loop = loop + Math.toRadians(5);
		}
		// For example, a radius of 3 this call becomes 4 on the next.
		entity.getPersistentData().m_128347_("radius1", (entity.getPersistentData().m_128459_("radius1") + 1));
	}
}
