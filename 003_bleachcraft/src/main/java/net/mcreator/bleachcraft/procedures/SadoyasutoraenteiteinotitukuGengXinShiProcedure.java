/*
 * Runs a mob's special attacks while it has no COOLTIME effect and has a living target. Each call
 * makes two independent 10% rolls. The first sends 20 hit points along the mob's facing, hurting
 * and pushing other living entities near each point, then either swings a hand or plays a kick
 * animation. The second starts a combo animation and applies COOLTIME and CONTINUOUSATTACK. The
 * cooldown test runs once, at the start, so both rolls can succeed in the same call.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.entity.SadoyasutoraEntity;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class SadoyasutoraenteiteinotitukuGengXinShiProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		double xmob = 0;
		double R = 0;
		double attck = 0;
		double nokku = 0;
		double α = 0;
		double roka = 0;
		double β = 0;
		double ymob = 0;
		double zmob = 0;
		// COOLTIME is the gate: while the entity has it, nothing below runs, so the 40- or 80-tick
		// durations set later are what space the attacks apart.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(BleachcraftModMobEffects.COOLTIME.get()) : false) == false) {
			// Only a Mob can have a target here; any other entity yields null, fails the
			// instanceof test and never attacks.
			if ((entity instanceof Mob _mobTarget ? _mobTarget.m_5448_() : null) instanceof LivingEntity
					&& Math.random() < 0.1) {
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 40, 1, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.OFFSET.get(), 5, 1, false, false));
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
								ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.shoot")), SoundSource.NEUTRAL, (float) 1, (float) 1);
					} else {
						_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.shoot")), SoundSource.NEUTRAL, (float) 1, (float) 1, false);
					}
				}
				// R is the distance along the look direction: it starts at 1.0 and grows by 0.4
				// per step, so the 20 points run from 1.0 to 8.6 blocks.
				R = 0.2 * 5;
				α = entity.m_146908_();
				// Damage is 10 + (5 + Strength amplifier): 15 with no Strength, 16 at amplifier 1.
				// The same value is stored under "attack" in persistent data and kept in attck for
				// the loop.
				entity.getPersistentData().m_128347_("attack", 10 + (5 + (entity instanceof LivingEntity _livEnt5 && _livEnt5.m_21023_(MobEffects.f_19600_) ? (_livEnt5.m_21124_(MobEffects.f_19600_).m_19564_()) : 0)) * 1);
				β = entity.m_146909_();
				attck = 10 + (5 + (entity instanceof LivingEntity _livEnt7 && _livEnt7.m_21023_(MobEffects.f_19600_) ? (_livEnt7.m_21124_(MobEffects.f_19600_).m_19564_()) : 0)) * 1;
				// step along the entity's line of sight, hitting everything near each point
				for (int index0 = 0; index0 < (int) (20); index0++) {
					// Yaw α and pitch β give the look vector (-cosβ·sinα, -sinβ, cosβ·cosα),
					// starting one block above y.
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123797_, x - R * Math.cos(Math.toRadians(β)) * Math.sin(Math.toRadians(α)), y + 1 - R * Math.sin(Math.toRadians(β)),
								z + R * Math.cos(Math.toRadians(β)) * Math.cos(Math.toRadians(α)), 1, 0, 0, 0, 0);
					{
						final Vec3 _center = new Vec3(x - R * Math.cos(Math.toRadians(β)) * Math.sin(Math.toRadians(α)), y + 1 - R * Math.sin(Math.toRadians(β)),
								z + R * Math.cos(Math.toRadians(β)) * Math.cos(Math.toRadians(α)));
						// Each point searches a box reaching 1.5 blocks each way. The points are
						// only 0.4 apart, so the boxes overlap, and one target is usually found at
						// several points and hurt and pushed each time.
						List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(1.5), e -> true).stream()
								.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
						for (Entity entityiterator : _entfound) {
							if (entityiterator instanceof LivingEntity && !(entityiterator == entity)) {
								if (world instanceof Level _level) {
									if (!_level.m_5776_()) {
										_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
												ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:karui2")), SoundSource.NEUTRAL, (float) 1, (float) 1);
									} else {
										_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:karui2")), SoundSource.NEUTRAL, (float) 1, (float) 1, false);
									}
								}
								// Damage uses the generic damage type from the level's registry.
								// The hit sound above plays at the caster, once for each target
								// found.
								entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
								// knock the target away from the attacker
								xmob = entityiterator.m_20185_() - entity.m_20185_();
								ymob = entityiterator.m_20186_() - entity.m_20186_();
								zmob = entityiterator.m_20189_() - entity.m_20189_();
								// The push is scaled by the sum of the absolute offsets, not the
								// straight-line distance. A target 3 east and 1 up gives nokku 4
								// and a velocity of (1.5, 0.5, 0). The upward part is capped at 2,
								// and a target exactly at the caster's position gets no push.
								nokku = Math.abs(xmob) + Math.abs(ymob) + Math.abs(zmob);
								if (nokku != 0) {
									xmob = (xmob / nokku) * 2;
									ymob = Math.min(ymob / nokku * 2, 2);
									zmob = (zmob / nokku) * 2;
								} else {
									xmob = 0;
									ymob = 0;
									zmob = 0;
								}
								entityiterator.m_20256_(new Vec3(xmob, ymob, zmob));
							}
						}
					}
					R = R + 0.4;
				}
				// The bounds are inclusive, so 1 and 2 are equally likely. 1 swings the main hand;
				// 2 plays the kick animation, which only a SadoyasutoraEntity receives.
				roka = Mth.m_216271_(RandomSource.m_216327_(), 1, 2);
				if (roka == 1) {
					if (entity instanceof LivingEntity _entity)
						_entity.m_21011_(InteractionHand.MAIN_HAND, true);
				}
				if (roka == 2) {
					if (entity instanceof SadoyasutoraEntity _datEntSetS)
						_datEntSetS.setAnimation("animation.shouenengou.kikku");
				}
			}
			// This second roll is not stopped by the COOLTIME just added above, so both branches
			// fire in about 1% of calls that have a target.
			if ((entity instanceof Mob _mobTarget ? _mobTarget.m_5448_() : null) instanceof LivingEntity
					&& Math.random() < 0.1) {
				if (entity instanceof SadoyasutoraEntity _datEntSetS)
					_datEntSetS.setAnimation("animation.animationmob.renzokuattack");
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 80, 1, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.CONTINUOUSATTACK.get(), 20, 1, false, false));
			}
		}
	}
}
