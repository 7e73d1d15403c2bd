/*
 * Sweeps a curved slash of hit points around the caster, damaging and flinging marked entities.
 * Every caster gets short WEAKATTACKCOOLTIME and OFFSET effects. A Player or a RukiaEntity then
 * runs the same sweep with a different base damage. The sweep reads random angles back from "yaw"
 * and "yaw2" in persistent data and walks 7 arcs of 70 points. At each point it hits nearby
 * entities that carry TEKI or the "pvp" flag.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.entity.RukiaEntity;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TukishiroehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		double xmob = 0;
		double attck = 0;
		double rad = 0;
		double rad_now = 0;
		double nokku = 0;
		double degree = 0;
		double x_pos = 0;
		double y_pos = 0;
		double z_pos = 0;
		double dis = 0;
		double ymob = 0;
		double zmob = 0;
		double attack2 = 0;
		// Both effects last 5 ticks at amplifier 1 and are applied only on the server.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance((MobEffect) BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 5, 1, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance((MobEffect) BleachcraftModMobEffects.OFFSET.get(), 5, 1, false, false));
		if (entity instanceof Player) {
			// Math.random() * 360 adds up to 360 to each angle, and cos and sin below use the
			// stored angles as radians.
			entity.getPersistentData().m_128347_("yaw", Math.toRadians(entity.m_146908_()) + Math.random() * 360);
			entity.getPersistentData().m_128347_("yaw2", Math.random() * 360);
			dis = 1;
			// Damage is 32 + 5, plus the amplifier of the checked vanilla effect when that effect
			// is present: 37 without it, 38 at amplifier 1. The same value goes both to the
			// "attack" key and to attck, which the hits below use.
			entity.getPersistentData().m_128347_("attack",
					(32 + (5 + ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(MobEffects.f_19600_) : false) ? (entity instanceof LivingEntity _livEnt1 ? _livEnt1.m_21124_(MobEffects.f_19600_).m_19564_() : -1) : 0)) * 1));
			attck = (32 + (5 + ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(MobEffects.f_19600_) : false) ? (entity instanceof LivingEntity _livEnt1 ? _livEnt1.m_21124_(MobEffects.f_19600_).m_19564_() : -1) : 0)) * 1);
			// Each of the 7 arcs restarts from the stored angles and is scaled by dis. Dis grows
			// by 0.05 per arc, so the radius 1.75 * dis goes from 1.75 to 2.275.
			for (int index0 = 0; index0 < 7; index0++) {
				degree = entity.getPersistentData().m_128459_("yaw");
				rad = 1.75;
				rad_now = entity.getPersistentData().m_128459_("yaw2");
				for (int index1 = 0; index1 < 70; index1++) {
					// Both angles step 2.5 degrees per point, so 70 points cover 175 degrees. Each
					// point sits on a sphere of that radius centred one block above y, with
					// rad_now as elevation and degree as heading.
					x_pos = x + Math.cos(rad_now) * Math.cos(degree) * rad * dis;
					y_pos = y + 1 + Math.sin(rad_now) * rad * dis;
					z_pos = z + Math.cos(rad_now) * Math.sin(degree) * rad * dis;
					{
						final Vec3 _center = new Vec3(x_pos, y_pos, z_pos);
						// Gathers entities within 2 blocks of the point on each axis, nearest
						// first. An entity near several points is hit once for each of them.
						List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
						for (Entity entityiterator : _entfound) {
							// Skips the caster; a target needs the TEKI effect or a true "pvp"
							// persistent flag.
							if (!(entityiterator == entity) && ((entityiterator instanceof LivingEntity _livEnt ? _livEnt.m_21023_((MobEffect) BleachcraftModMobEffects.TEKI.get()) == (true) : false) || (entityiterator.getPersistentData().m_128471_("pvp")))) {
								entityiterator.m_6469_(new DamageSource(
										world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
								xmob = entityiterator.m_20185_() - entity.m_20185_();
								ymob = entityiterator.m_20186_() - entity.m_20186_();
								zmob = entityiterator.m_20189_() - entity.m_20189_();
								// Knockback divides the offset from the caster by the sum of its
								// absolute parts, then multiplies the height by 5. An offset of
								// (3, 1, 0) gives (0.75, 1.25, 0). An entity exactly at the
								// caster's position gets zero velocity, which avoids dividing by
								// zero.
								nokku = Math.abs(xmob) + Math.abs(ymob) + Math.abs(zmob);
								if (nokku != 0) {
									xmob = (xmob / nokku) * (double) 1;
									ymob = (ymob / nokku) * (double) 5;
									ymob = Math.min(ymob, 5);
									zmob = (zmob / nokku) * (double) 1;
								} else {
									xmob = 0;
									ymob = 0;
									zmob = 0;
								}
								// Replaces the target's velocity rather than adding to it, so its
								// earlier motion is discarded.
								entityiterator.m_20256_(new Vec3(xmob, ymob, zmob));
							}
						}
					}
					degree += Math.toRadians(2.5);
					rad_now += Math.toRadians(2.5);
				}
				dis += (double) 0.05;
			}
		}
		// Matches the player sweep except that the base is 27, giving 32 without the effect. This
		// check and the Player check run independently of each other.
		if (entity instanceof RukiaEntity) {
			entity.getPersistentData().m_128347_("yaw", Math.toRadians(entity.m_146908_()) + Math.random() * 360);
			entity.getPersistentData().m_128347_("attack",
					(27 + (5 + ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(MobEffects.f_19600_) : false) ? (entity instanceof LivingEntity _livEnt1 ? _livEnt1.m_21124_(MobEffects.f_19600_).m_19564_() : -1) : 0)) * 1));
			entity.getPersistentData().m_128347_("yaw2", Math.random() * 360);
			dis = 1;
			attck = (27 + (5 + ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(MobEffects.f_19600_) : false) ? (entity instanceof LivingEntity _livEnt1 ? _livEnt1.m_21124_(MobEffects.f_19600_).m_19564_() : -1) : 0)) * 1);
			for (int index2 = 0; index2 < 7; index2++) {
				degree = entity.getPersistentData().m_128459_("yaw");
				rad = 1.75;
				rad_now = entity.getPersistentData().m_128459_("yaw2");
				for (int index3 = 0; index3 < 70; index3++) {
					x_pos = x + Math.cos(rad_now) * Math.cos(degree) * rad * dis;
					y_pos = y + 1 + Math.sin(rad_now) * rad * dis;
					z_pos = z + Math.cos(rad_now) * Math.sin(degree) * rad * dis;
					{
						final Vec3 _center = new Vec3(x_pos, y_pos, z_pos);
						List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
						for (Entity entityiterator : _entfound) {
							if (!(entityiterator == entity) && ((entityiterator instanceof LivingEntity _livEnt ? _livEnt.m_21023_((MobEffect) BleachcraftModMobEffects.TEKI.get()) == (true) : false) || (entityiterator.getPersistentData().m_128471_("pvp")))) {
								entityiterator.m_6469_(new DamageSource(
										world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
								xmob = entityiterator.m_20185_() - entity.m_20185_();
								ymob = entityiterator.m_20186_() - entity.m_20186_();
								zmob = entityiterator.m_20189_() - entity.m_20189_();
								nokku = Math.abs(xmob) + Math.abs(ymob) + Math.abs(zmob);
								if (nokku != 0) {
									xmob = (xmob / nokku) * (double) 1;
									ymob = (ymob / nokku) * (double) 5;
									ymob = Math.min(ymob, 5);
									zmob = (zmob / nokku) * (double) 1;
								} else {
									xmob = 0;
									ymob = 0;
									zmob = 0;
								}
								entityiterator.m_20256_(new Vec3(xmob, ymob, zmob));
							}
						}
					}
					degree += Math.toRadians(2.5);
					rad_now += Math.toRadians(2.5);
				}
				dis += (double) 0.05;
			}
		}
	}
}
