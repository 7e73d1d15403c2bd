/*
 * Performs a sweeping slash around the caster. Unless a short cooldown effect is active, a player
 * or an IchigoEntity gets cooldown effects, plays a sweep sound and traces a half-circle of 36
 * points at radius 3 around the given position. Each point spawns two particle bursts and damages
 * nearby entities that are marked as targets, while the arc's height drifts randomly from step to
 * step. The two caster branches match except for the base damage, and each stores that damage
 * under "attack" in persistent data before its loop starts.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.entity.IchigoEntity;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class ZangetsuenteiteigaaitemuwoZhentutaShiProcedure {
	/**
	 * x, y and z give the arc's centre; the caster entity supplies the yaw that sets the starting
	 * angle and is left out of its own hits.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		double attck = 0;
		double loop = 0;
		double XRadius2 = 0;
		double ZRadius2 = 0;
		double X = 0;
		double rokarurandamu = 0;
		double Y = 0;
		double Z = 0;
		double Y_pos = 0;
		double xmob = 0;
		double r = 0;
		double nokku = 0;
		double alpha = 0;
		double beta = 0;
		double ymob = 0;
		double zmob = 0;
		double rad = 0;
		double rad_now = 0;
		double degree = 0;
		double x_pos = 0;
		double z_pos = 0;
		double dis = 0;
		// WEAKATTACKCOOLTIME acts as the gate: the effect added below lasts 3 ticks, so a second
		// call within that window does nothing at all.
		if (entity instanceof LivingEntity _entity && _entity.m_21023_(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get())) {
		} else {
			if (entity instanceof Player) {
				if (entity instanceof LivingEntity _entGetArmor && !_entGetArmor.m_9236_().m_5776_())
					_entGetArmor.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 3, 0, false, false));
				if (entity instanceof LivingEntity _entGetArmor && !_entGetArmor.m_9236_().m_5776_())
					_entGetArmor.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.OFFSET.get(), 5, 0, false, false));
				// The arc starts at the caster's yaw in radians and turns 5 degrees per step, so
				// 36 steps cover 180 degrees.
				loop = Math.toRadians(entity.m_146908_());
				XRadius2 = 3;
				ZRadius2 = 3;
				Y_pos = y + 1;
				// Damage is 4 + 1 + the amplifier of a vanilla effect when the caster has it: 5
				// without the effect and 6 at amplifier 1. The same value goes into persistent
				// data and into attck.
				entity.getPersistentData().m_128347_("attack", 4 + (1 + ((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)) ? (_livEnt.m_21124_(MobEffects.f_19600_).m_19564_()) : 0)) * 1);
				attck = 4 + (1 + ((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)) ? (_livEnt.m_21124_(MobEffects.f_19600_).m_19564_()) : 0)) * 1;
				// On the server the sound is played with no source player at the block position;
				// on a client it is only played locally.
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.attack.sweep")), SoundSource.NEUTRAL, 1, 1);
					} else {
						_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.attack.sweep")), SoundSource.NEUTRAL, 1, 1, false);
					}
				}
				// Each step places a point on a circle of radius 3 around x and z at the current
				// height Y_pos; with that radius, neighbouring points are about 0.26 blocks apart.
				for (int index0 = 0; index0 < (int) (36); index0++) {
					X = x + Math.cos(loop) * XRadius2;
					Y = Y_pos;
					Z = z + Math.sin(loop) * ZRadius2;
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123745_, X, Y, Z, 3, 0.1, 0.1, 0.1, 0);
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123796_, X, Y, Z, 3, 0.1, 0.1, 0.1, 0);
					{
						final Vec3 _center = new Vec3(X, Y, Z);
						// Collects entities in a 3 by 3 by 3 box around the point, nearest first.
						// Because neighbouring boxes overlap heavily, one entity is usually found
						// in many steps and gets a damage call each time.
						List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(1.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
								.toList();
						for (Entity entityiterator : _entfound) {
							if (entityiterator != entity) {
								// Only entities carrying the TEKI effect or a true "pvp" flag in
								// persistent data are damaged; the caster is skipped even if it is
								// marked.
								if ((entityiterator instanceof LivingEntity _entity && _entity.m_21023_(BleachcraftModMobEffects.TEKI.get()))
										|| entityiterator.getPersistentData().m_128471_("pvp")) {
									entityiterator
											.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
								}
							}
						}
					}
					loop = loop + Math.toRadians(5);
					// A random value from 1 to 5 picks the next height change: none, up or down by
					// about 0.056, or a full block down or up. Over 36 steps the arc can therefore
					// climb or sink several blocks.
					rokarurandamu = Mth.m_216271_(RandomSource.m_216327_(), 1, 5);
					if (rokarurandamu == 1) {
						Y_pos = Y_pos + 0 * 0;
					}
					if (rokarurandamu == 2) {
						Y_pos = Y_pos + 0.0555555555555556 * 1;
					}
					if (rokarurandamu == 3) {
						Y_pos = Y_pos + 0.0555555555555556 * -1;
					}
					if (rokarurandamu == 4) {
						Y_pos = Y_pos + 1 * -1;
					}
					if (rokarurandamu == 5) {
						Y_pos = Y_pos + 1 * 1;
					}
				}
			}
			// Same slash for IchigoEntity, with a base of 12 + 2 + amplifier, so 14 without the
			// effect. This branch is checked separately from the Player branch.
			if (entity instanceof IchigoEntity) {
				if (entity instanceof LivingEntity _entGetArmor && !_entGetArmor.m_9236_().m_5776_())
					_entGetArmor.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 3, 0, false, false));
				if (entity instanceof LivingEntity _entGetArmor && !_entGetArmor.m_9236_().m_5776_())
					_entGetArmor.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.OFFSET.get(), 5, 0, false, false));
				loop = Math.toRadians(entity.m_146908_());
				XRadius2 = 3;
				ZRadius2 = 3;
				Y_pos = y + 1;
				entity.getPersistentData().m_128347_("attack", 12 + (2 + ((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)) ? (_livEnt.m_21124_(MobEffects.f_19600_).m_19564_()) : 0)) * 1);
				attck = 12 + (2 + ((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)) ? (_livEnt.m_21124_(MobEffects.f_19600_).m_19564_()) : 0)) * 1;
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.attack.sweep")), SoundSource.NEUTRAL, 1, 1);
					} else {
						_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.attack.sweep")), SoundSource.NEUTRAL, 1, 1, false);
					}
				}
				for (int index1 = 0; index1 < (int) (36); index1++) {
					X = x + Math.cos(loop) * XRadius2;
					Y = Y_pos;
					Z = z + Math.sin(loop) * ZRadius2;
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123745_, X, Y, Z, 3, 0.1, 0.1, 0.1, 0);
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123796_, X, Y, Z, 3, 0.1, 0.1, 0.1, 0);
					{
						final Vec3 _center = new Vec3(X, Y, Z);
						List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(1.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
								.toList();
						for (Entity entityiterator : _entfound) {
							if (entityiterator != entity) {
								if ((entityiterator instanceof LivingEntity _entity && _entity.m_21023_(BleachcraftModMobEffects.TEKI.get()))
										|| entityiterator.getPersistentData().m_128471_("pvp")) {
									entityiterator
											.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
								}
							}
						}
					}
					loop = loop + Math.toRadians(5);
					rokarurandamu = Mth.m_216271_(RandomSource.m_216327_(), 1, 5);
					if (rokarurandamu == 1) {
						Y_pos = Y_pos + 0 * 0;
					}
					if (rokarurandamu == 2) {
						Y_pos = Y_pos + 0.0555555555555556 * 1;
					}
					if (rokarurandamu == 3) {
						Y_pos = Y_pos + 0.0555555555555556 * -1;
					}
					if (rokarurandamu == 4) {
						Y_pos = Y_pos + 1 * -1;
					}
					if (rokarurandamu == 5) {
						Y_pos = Y_pos + 1 * 1;
					}
				}
			}
		}
	}
}
