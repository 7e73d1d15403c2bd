/*
 * Runs on every living-entity tick to make mobs lock onto their targets and to turn fast-moving
 * entities into explosions. onEntityTick forwards the entity and its position into execute.
 * Execute turns the mob toward its target, marks player-targeting mobs with TEKI, raises follow
 * range by command, and then either detonates or arms a detonation. Detonation spans two ticks: a
 * tick that finds a non-empty block ahead sets the "exp" persistent flag, and the next tick clears
 * it and explodes.
 */
package net.mcreator.bleachcraft.procedures;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class TekitaiProcedure {
	@SubscribeEvent
	public static void onEntityTick(LivingEvent.LivingTickEvent event) {
		// Passes the entity's own level and coordinates, so every position in execute is where the
		// entity stood at the start of this tick.
		execute(event, event.getEntity().m_9236_(), event.getEntity().m_20185_(), event.getEntity().m_20186_(), event.getEntity().m_20189_(), event.getEntity());
	}

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		execute(null, world, x, y, z, entity);
	}

	private static void execute(@Nullable Event event, LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		double v = 0;
		double i = 0;
		// The entity turns its eyes toward its target's position only if it lacks the checked
		// vanilla effect and is a Mob whose target is living; a non-Mob yields null here and is
		// skipped.
		if (!(entity instanceof LivingEntity _livEnt0 && _livEnt0.m_21023_(MobEffects.f_216964_)) && (entity instanceof Mob _mobEnt ? _mobEnt.m_5448_() : null) instanceof LivingEntity) {
			entity.m_7618_(EntityAnchorArgument.Anchor.EYES, new Vec3(((entity instanceof Mob _mobEnt1 ? _mobEnt1.m_5448_() : null).m_20185_()), ((entity instanceof Mob _mobEnt2 ? _mobEnt2.m_5448_() : null).m_20186_()),
					((entity instanceof Mob _mobEnt3 ? _mobEnt3.m_5448_() : null).m_20189_())));
		}
		if ((entity instanceof Mob _entGetTarget ? _entGetTarget.m_5448_() : null) instanceof Player) {
			// TEKI lasts 100 ticks and is reapplied on each tick the target is a player, so it
			// holds while targeting and runs out about 5 seconds after.
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance((MobEffect) BleachcraftModMobEffects.TEKI.get(), 100, 1, false, false));
		}
		{
			Entity _ent = entity;
			// On the server, runs the data merge command as the entity with permission level 4 on
			// every tick, setting its base follow range to 128.
			if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
				_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent.m_9236_() : null, 4,
						_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent), "data merge entity @s {Attributes:[{Name:generic.follow_range,Base:128}]}");
			}
		}
		// The flag was set on an earlier tick, and clearing it first makes each arming fire only
		// one explosion.
		if (entity.getPersistentData().m_128471_("exp")) {
			entity.getPersistentData().m_128379_("exp", false);
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 5, 4, false, false));
			// This check and the next read the same game rule with opposite results, so exactly
			// one power-2 explosion happens: it breaks blocks when the rule is on and leaves them
			// alone when it is off.
			if ((world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_)) && world instanceof Level _level && !_level.m_5776_())
				_level.m_254849_(null, x, y, z, (float) 2, Level.ExplosionInteraction.BLOCK);
			if ((!world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_)) && world instanceof Level _level && !_level.m_5776_())
				_level.m_254849_(null, x, y, z, (float) 2, Level.ExplosionInteraction.NONE);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123778_, x, y, z, 20, 1, 1, 1, 1);
		} else {
			// v is the speed in blocks per tick, which is the length of the velocity vector.
			v = Math.sqrt(Math.pow(entity.m_20184_().m_7096_(), 2) + Math.pow(entity.m_20184_().m_7098_(), 2) + Math.pow(entity.m_20184_().m_7094_(), 2));
			if (v > 2) {
				for (i = 1; i < v; i++) {
					// For a velocity of (3, 0, 4), v is 5, and the loop samples i = 1..4 along the
					// unit direction (0.6, 0, 0.8) from half the entity's height. The first sample
					// whose block is not empty arms the flag. At speeds of 2 or less nothing is
					// sampled.
					if (!world.m_46859_(BlockPos.m_274561_(x + i * (entity.m_20184_().m_7096_() / v), y + entity.m_20206_() / 2 + i * (entity.m_20184_().m_7098_() / v), z + i * (entity.m_20184_().m_7094_() / v)))) {
						entity.getPersistentData().m_128379_("exp", true);
						break;
					}
				}
			}
		}
	}
}
