/*
 * Makes a mob swing a wide slash. It briefly pins itself with heavy slowness, then sweeps a
 * half-circle of points in front of where it faces, breaking blocks if mob griefing is on, drawing
 * particles, and hurting and flinging marked targets near each point. Radius in persistent data
 * sets the arc's inner edge and grows by 1 per call, so repeated calls push the slash outward.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class SlashedehuekutogaYouXiaoShinoteitukuProcedure {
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
		// Only Mob entities run the attack; any other entity passes through with no effect.
		if ((entity) instanceof Mob) {
			if ((entity) instanceof LivingEntity _entity && !_entity.level().isClientSide())
				_entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, (int) 20, (int) 9, (false), (false)));
			if ((entity) instanceof LivingEntity _entity && !_entity.level().isClientSide())
				_entity.addEffect(new MobEffectInstance(BleachcraftModMobEffects.OFFSET.get(), (int) 5, (int) 9, (false), (false)));
			// The arc starts at the mob's yaw converted to radians, so it is laid out from the
			// direction the mob faces.
			loop = Math.toRadians((entity.getYRot()));
			Radius = entity.getPersistentData().getDouble("Radius");
			// This value is only stored here; the damage below uses attck and attack2 instead.
			entity.getPersistentData().putDouble("attack",
					75 + (5 + (entity instanceof LivingEntity _livEnt && _livEnt.hasEffect(MobEffects.DAMAGE_BOOST) ? _livEnt.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() : 0)) * 1 + entity.getPersistentData().getDouble("tame"));
			// Players take 54 plus the Strength amplifier and mobs take 164 plus it; with Strength
			// II (amplifier 1) that is 55 and 165.
			attack2 = 51 + (3 + (entity instanceof LivingEntity _livEnt && _livEnt.hasEffect(MobEffects.DAMAGE_BOOST) ? _livEnt.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() : 0)) * 1;
			attck = 159 + (5 + (entity instanceof LivingEntity _livEnt && _livEnt.hasEffect(MobEffects.DAMAGE_BOOST) ? _livEnt.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() : 0)) * 1;
			// 36 spokes at 5-degree steps span 180 degrees, and each spoke places 15 points 0.5
			// apart, reaching from Radius to Radius plus 7.
			for (int index0 = 0; index0 < 36; index0++) {
				Radius = entity.getPersistentData().getDouble("Radius");
				for (int index1 = 0; index1 < 15; index1++) {
					X = (entity.getX()) + Math.cos(loop) * Radius;
					Y = (entity.getY()) + 1;
					Z = (entity.getZ()) + Math.sin(loop) * Radius;
					if ((world.getLevelData().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))) {
						world.destroyBlock(BlockPos.containing(X, Y, Z), false);
					}
					if (world instanceof ServerLevel _level)
						_level.sendParticles(ParticleTypes.SWEEP_ATTACK, X, Y, Z, 1, 0.1, 0.1, 0.1, 0);
					if (world instanceof ServerLevel _level) {
						// Runs a particle command from a permission-4 source placed at the point,
						// so the ~ coordinates resolve to it; the command's output is suppressed.
						_level.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL, new Vec3(X, Y, Z), Vec2.ZERO, _level, 4, "", Component.literal(""), _level.getServer(), null).withSuppressedOutput(),
								"particle minecraft:dust 1 1 1 1 ~ ~ ~ 0.2 0.2 0.2 0 1");
					}
					{
						Entity _ent = entity;
						Vec3 _center = new Vec3(X, Y, Z);
						// Finds entities within 1.5 blocks of the point, nearest first;
						// neighbouring points overlap, so one target can be hit more than once per
						// call.
						List<Entity> _entfound = world.getEntitiesOfClass(Entity.class, new AABB(_center, _center).inflate(1.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.distanceToSqr(_center)))
								.toList();
						for (Entity entityiterator : _entfound) {
							// A target is hit only if it is not the caster and has the TEKI
							// effect.
							if (((entityiterator != _ent) && (((entityiterator) instanceof LivingEntity _livEnt && _livEnt.hasEffect(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().getBoolean("pvp")))
									&& ((entityiterator) instanceof LivingEntity _entity && _entity.hasEffect(BleachcraftModMobEffects.TEKI.get())))) {
								if ((entityiterator) instanceof Mob) {
									entityiterator.hurt(new DamageSource(world.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.GENERIC)), (float) attck);
								}
								if ((entityiterator) instanceof Player) {
									entityiterator.hurt(new DamageSource(world.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.GENERIC)), (float) attack2);
								}
								xmob = (entityiterator.getX()) - (entity.getX());
								ymob = (entityiterator.getY()) - (entity.getY());
								zmob = (entityiterator.getZ()) - (entity.getZ());
								// The direction from the caster is normalised by Manhattan
								// distance: an offset of (3, 0, 4) gives 7, so the push is about
								// (4.29, 0, 5.71). Vertical push is capped at 5, and a zero
								// distance gives no push instead of dividing by zero.
								nokku = Math.abs(xmob) + Math.abs(ymob) + Math.abs(zmob);
								if (nokku != 0) {
									xmob = (xmob / nokku) * 10;
									ymob = Math.min(ymob / nokku * 5, 5);
									zmob = (zmob / nokku) * 10;
								} else {
									xmob = 0;
									ymob = 0;
									zmob = 0;
								}
								// Replaces the target's velocity rather than adding to it.
								entityiterator.setDeltaMovement(new Vec3(xmob, ymob, zmob));
							}
						}
					}
					Radius = Radius + 0.5;
				}
				loop = loop + Math.toRadians(5);
			}
			entity.getPersistentData().putDouble("Radius", (entity.getPersistentData().getDouble("Radius") + 1));
		}
	}
}
