/*
 * Performs one pulse of an expanding fire ring around a player or a
 * YamamotogenryusaisigekuniEntity caster. Each pulse slows the caster, then walks 36 angles times
 * 15 radii, starting from the persistent "Radius" value. At each point it may place a block,
 * spawns particles, and damages and throws back marked entities. When the pulse ends, "Radius"
 * grows by 1, so repeated calls push the ring outward. This relies on "Radius" having been set
 * first; RekasouzanposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure sets it to 1.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.entity.YamamotogenryusaisigekuniEntity;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RekasouzanehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		double xmob = 0;
		double Radius = 0;
		double attck = 0;
		double loop = 0;
		double nokku = 0;
		double X = 0;
		double Y = 0;
		double Z = 0;
		double ymob = 0;
		double zmob = 0;
		double attack2 = 0;
		if (entity instanceof Player) {
			// The caster gets a vanilla effect for 20 ticks at amplifier 9 and OFFSET for 5 ticks,
			// and only where its level is not client-side.
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 9, false, false));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.OFFSET.get(), 5, 9, false, false));
			loop = Math.toRadians((entity.m_146908_()));
			Radius = entity.getPersistentData().m_128459_("Radius");
			entity.getPersistentData().m_128347_("attack", (59 + (5 + ((entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_))
					? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
					: 0)) * 1));
			// Damage is 59 + (5 + amplifier), which is 64 without the vanilla effect; the same
			// value is written to "attack".
			attck = (59 + (5 + ((entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_))
					? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
					: 0)) * 1);
			// There are 36 angle steps of 5 degrees and 15 radius steps each, so one pulse checks
			// 540 points, each with its own entity query.
			for (int index0 = 0; index0 < 36; index0++) {
				// The start radius is read again for each angle. The stored value does not change
				// until the pulse ends, so every spoke starts at the same distance.
				Radius = entity.getPersistentData().m_128459_("Radius");
				for (int index1 = 0; index1 < 15; index1++) {
					// Points follow the caster's current position at a fixed height of one block
					// above its feet, not a stored origin.
					X = (entity.m_20185_() + Math.cos(loop) * Radius);
					Y = (entity.m_20186_() + 1);
					Z = (entity.m_20189_() + Math.sin(loop) * Radius);
					// A block is placed at the point, with update flag 3, only while the checked
					// game rule is true.
					if (world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_))
						world.m_7731_(BlockPos.m_274561_(X, Y, Z), Blocks.f_50083_.m_49966_(), 3);
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123744_, (X), (Y), (Z), (int) (5), 0.3, 0.3, 0.3, 0.1);
					{
						final Vec3 _center = new Vec3(X, Y, Z);
						List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(1.5), e -> true).stream()
								.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
						for (Entity entityiterator : _entfound) {
							if ((entityiterator != entity) && (((entityiterator instanceof LivingEntity _livEnt && _livEnt.m_21023_(BleachcraftModMobEffects.TEKI.get()))
									|| (entityiterator.getPersistentData().m_128471_("pvp"))))) {
								entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (attck));
								// knock back away from the caster, scaled by the summed axis distances
								xmob = entityiterator.m_20185_() - entity.m_20185_();
								ymob = entityiterator.m_20186_() - entity.m_20186_();
								zmob = entityiterator.m_20189_() - entity.m_20189_();
								// Knockback divides the offset by the sum of its absolute axis
								// values. For an offset of (3, 0, 4) that sum is 7, giving X =
								// 30/7 ≈ 4.29 and Z = 40/7 ≈ 5.71. The Y part uses a factor of 5
								// and is capped at 5.
								nokku = Math.abs(xmob) + Math.abs(ymob) + Math.abs(zmob);
								// An entity at exactly the caster's position has a sum of 0; it
								// gets zero motion, which avoids a division by zero.
								if (nokku != 0) {
									xmob = xmob / nokku * 10;
									ymob = Math.min(ymob / nokku * 5, 5);
									zmob = zmob / nokku * 10;
								} else {
									xmob = 0;
									ymob = 0;
									zmob = 0;
								}
								// The new motion replaces the target's velocity instead of adding
								// to it.
								entityiterator.m_20256_(new Vec3(xmob, ymob, zmob));
							}
						}
					}
					// Each radius step adds 0.5 blocks, so one spoke covers Radius to Radius + 7;
					// with Radius 1 that is 1 to 8.
					Radius = Radius + 0.5;
				}
				loop = loop + Math.toRadians(5);
			}
			// The stored radius grows by 1 per pulse, so the second pulse covers 2 to 9, the third
			// 3 to 10, and so on.
			entity.getPersistentData().m_128347_("Radius", (entity.getPersistentData().m_128459_("Radius") + 1));
		}
		if (entity instanceof YamamotogenryusaisigekuniEntity) {
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 9, false, false));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.OFFSET.get(), 5, 9, false, false));
			loop = Math.toRadians((entity.m_146908_()));
			Radius = entity.getPersistentData().m_128459_("Radius");
			// "attack" receives 96 + (5 + amplifier), which is 101 without the effect, while the
			// hits below use separate values.
			entity.getPersistentData().m_128347_("attack", (96 + (5 + ((entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_))
					? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
					: 0)) * 1));
			// Players hit by this branch take 60 + (3 + amplifier), which is 63 without the
			// effect.
			attack2 = (60 + (3 + ((entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_))
					? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
					: 0)) * 1);
			// Mobs hit by this branch take 178 + (5 + amplifier), which is 183 without the effect.
			attck = (178 + (5 + ((entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_))
					? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
					: 0)) * 1);
			for (int index2 = 0; index2 < 36; index2++) {
				Radius = entity.getPersistentData().m_128459_("Radius");
				for (int index3 = 0; index3 < 15; index3++) {
					X = (entity.m_20185_() + Math.cos(loop) * Radius);
					Y = (entity.m_20186_() + 1);
					Z = (entity.m_20189_() + Math.sin(loop) * Radius);
					if (world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_))
						world.m_7731_(BlockPos.m_274561_(X, Y, Z), Blocks.f_50083_.m_49966_(), 3);
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123744_, (X), (Y), (Z), (int) (6), 0.3, 0.3, 0.3, 0.1);
					{
						final Vec3 _center = new Vec3(X, Y, Z);
						List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(1.5), e -> true).stream()
								.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
						for (Entity entityiterator : _entfound) {
							// Unlike the player branch, only the TEKI effect selects targets here;
							// the "pvp" flag is ignored. Knockback still applies even if the
							// target is neither a Mob nor a Player.
							if ((entityiterator != entity) && ((entityiterator instanceof LivingEntity _livEnt && _livEnt.m_21023_(BleachcraftModMobEffects.TEKI.get())))) {
								if (entityiterator instanceof Mob) {
									entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (attck));
								}
								if (entityiterator instanceof Player) {
									entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (attack2));
								}
								// knock back away from the caster, scaled by the summed axis distances
								xmob = entityiterator.m_20185_() - entity.m_20185_();
								ymob = entityiterator.m_20186_() - entity.m_20186_();
								zmob = entityiterator.m_20189_() - entity.m_20189_();
								nokku = Math.abs(xmob) + Math.abs(ymob) + Math.abs(zmob);
								if (nokku != 0) {
									xmob = xmob / nokku * 10;
									ymob = Math.min(ymob / nokku * 5, 5);
									zmob = zmob / nokku * 10;
								} else {
									xmob = 0;
									ymob = 0;
									zmob = 0;
								}
								entityiterator.m_20256_(new Vec3(xmob, ymob, zmob));
							}
						}
					}
					Radius = Radius + 0.5;
				}
				loop = loop + Math.toRadians(5);
			}
			// The radius grows by 1 per pulse here too, so both caster kinds share the same
			// expanding-ring progression.
			entity.getPersistentData().m_128347_("Radius", (entity.getPersistentData().m_128459_("Radius") + 1));
		}
	}
}
