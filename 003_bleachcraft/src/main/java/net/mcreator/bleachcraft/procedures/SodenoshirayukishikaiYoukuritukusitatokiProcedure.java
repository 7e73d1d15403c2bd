/*
 * Runs one technique chosen by the player's waza value, blocked while COOLTIME is active and paid
 * for from the reiryoku variable. For waza 2, 3 and 4, reiryoku is checked against a cost of 200,
 * 350 or 400. If it is too low, a refusal message is shown; otherwise the cost is subtracted, the
 * variable is synced, and that technique's effects and cooldown are applied. Waza 2 and 3 also
 * start a keyframe animation locally and broadcast it to clients, and waza 2 defers its dash,
 * sound, ice spawn and particles by 10 ticks through the server work queue. Waza 5 has no cost and
 * removes SODENOSHIRAYUKISHIKAIEFFECT.
 */
package net.mcreator.bleachcraft.procedures;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.init.BleachcraftModEntities;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;

public class SodenoshirayukishikaiYoukuritukusitatokiProcedure {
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
  // The refusal message goes only to players who already carry COOLTIME. The check below then
  // skips every waza branch for them, so a cooldown set by any one technique blocks all of them.
  if(entity instanceof LivingEntity _livEnt25&&_livEnt25.m_21023_(BleachcraftModMobEffects.COOLTIME.get())&&entity instanceof Player _player26) {
   if (!_player26.m_9236_().m_5776_())
    _player26.m_5661_(Component.m_237113_("使用できません Can't use it now"), (true));
  }
		// Everything to the end of the method sits inside this check, so the waza branches run
		// only while COOLTIME is absent. A non-living entity always passes.
		if (!(((entity instanceof LivingEntity _livEnt28 && _livEnt28.m_21023_(BleachcraftModMobEffects.COOLTIME.get())) == true))) {
		// The capability is read again for each check. When it is missing, orElse yields a fresh
		// PlayerVariables for reading, while the ifPresent write below does nothing, so no cost is
		// deducted.
		if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
			// The short and paid checks are two separate ifs on the same value rather than
			// if/else. Nothing changes the value between them, so exactly one of them runs.
			if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 200)) {
				if (entity instanceof Player _player41) {
					if (!_player41.m_9236_().m_5776_())
						_player41.m_5661_(Component.m_237113_("使用できません Can't use it now"), (true));
				}
			}
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 200) {
				{
 // Cost deduction: for example, reiryoku 250 becomes 50, and exactly 200 passes the >= check and
 // leaves 0. syncPlayerVariables runs after the new value is set.
 double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 200;
 entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
  capability.reiryoku = _setval;
  capability.syncPlayerVariables(entity);
 });
}
				if (entity instanceof Player _player44) {
					if (!_player44.m_9236_().m_5776_())
						_player44.m_5661_(Component.m_237113_("初の舞"), (true));
				}
				{
					// On the client, the animation starts only if the player's animation layer
					// exists and is not already playing; an active animation is left alone rather
					// than restarted.
					if (world.m_5776_() && (Object) entity instanceof AbstractClientPlayer player) {
						ModifierLayer<IAnimation> anim = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player).get(new ResourceLocation("bleachcraft", "player_animation"));
						if (anim != null && !anim.isActive())
							anim.setAnimation(new KeyframeAnimationPlayer(PlayerAnimationRegistry.getAnimation(new ResourceLocation("bleachcraft", "tukishirotame"))));
					}
				}
				// send the animation to every connected client
				if (!world.m_5776_() && entity instanceof Player && world instanceof ServerLevel _level) {
					// On the server, each connection that passes the two state checks gets an
					// animation message carrying the animation name and this entity's id.
					List<Connection> connections = _level.m_7654_().m_129919_().m_184193_();
					// Holding the list's lock while iterating stops other code that synchronizes
					// on the same list from changing it mid-loop.
					synchronized (connections) {
						Iterator<Connection> iterator = connections.iterator();
						while (iterator.hasNext()) {
							Connection con = iterator.next();
							if (!con.m_129537_() && con.m_129536_())
								BleachcraftMod.PACKET_HANDLER.sendTo(new SetupanimationProcedure.BleachcraftModAnimationMessage(Component.m_237113_("tukishirotame"), entity.m_19879_(), false), con, NetworkDirection.PLAY_TO_CLIENT);
						}
					}
				}
				// The following three effects are applied only when the level is not client-side:
				// a vanilla effect for 10 ticks at amplifier 9, COOLTIME for 60 ticks, which gates
				// the next use through the check above, and WEAKATTACKCOOLTIME for 10 ticks at
				// amplifier 4.
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 9, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 60, 0, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 10, 4, false, false));
				// The rest runs 10 ticks later, the same length as the first and third effects
				// above. x, y and z are the values captured at the call, so the sound, ice entity
				// and particles appear where the technique started, not where the dash ends.
				BleachcraftMod.queueServerWork(10, () -> {
					// DASHEFFECT is applied for a single tick just before DashProcedure runs, and
					// TUKISHIRO follows for 5 ticks.
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.DASHEFFECT.get(), 1, 0, false, false));
					DashProcedure.execute(entity);
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.TUKISHIRO.get(), 5, 0, false, false));
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("月白"), (true));
									// When the level is not client-side, the sound is broadcast
									// with no excluded player; otherwise it is played locally at
									// the same point.
									if (world instanceof Level _level) {
				if (!_level.m_5776_()) {
					_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
							(SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:ken3")),
							SoundSource.NEUTRAL, 1, 1);
				} else {
					_level.m_7785_(x, y, z, (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:ken3")),
							SoundSource.NEUTRAL, 1, 1, false);
				}
			}
      		if (world instanceof ServerLevel _level) {
					// The ICE entity is spawned as a summoned mob at the starting block and turned
					// to a random angle: a float in [0, 1) times 360. A null spawn result is
					// skipped.
					Entity entityToSpawn = BleachcraftModEntities.ICE.get().m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
					if (entityToSpawn != null) {
						entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);

					}
				}
				// Fifty calls of fifty particles each emit 2500 particles in total, spread up to 3
				// blocks on each axis around the start with zero speed.
				for(int index0 = 0; index0 < (int) (50); index0++) {
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_175821_, x, y, z, 50, 3, 3, 3, 0);
				}
      		});
			}
		}
		// Waza 3 follows the same pattern at cost 350, so 400 becomes 50. It plays the hakuren
		// animation and applies BYAKUREN for 20 ticks, COOLTIME for 110 and WEAKATTACKCOOLTIME for
		// 40 at amplifier 4, with nothing deferred.
		if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
		if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 350)) {
			if (entity instanceof Player _player65) {
				if (!_player65.m_9236_().m_5776_())
					_player65.m_5661_(Component.m_237113_("使用できません Can't use it now"), (true));
			}
		}
		if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 350) {
			{
 double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 350;
 entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
  capability.reiryoku = _setval;
  capability.syncPlayerVariables(entity);
 });
}
			if (entity instanceof Player _player75) {
				if (!_player75.m_9236_().m_5776_())
					_player75.m_5661_(Component.m_237113_("次の舞・白漣"), (true));
			}
			{
					if (world.m_5776_() && (Object) entity instanceof AbstractClientPlayer player) {
						ModifierLayer<IAnimation> anim = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player).get(new ResourceLocation("bleachcraft", "player_animation"));
						if (anim != null && !anim.isActive())
							anim.setAnimation(new KeyframeAnimationPlayer(PlayerAnimationRegistry.getAnimation(new ResourceLocation("bleachcraft", "hakuren"))));
					}
				}
				// send the animation to every connected client
				if (!world.m_5776_() && entity instanceof Player && world instanceof ServerLevel _level) {
					List<Connection> connections = _level.m_7654_().m_129919_().m_184193_();
					synchronized (connections) {
						Iterator<Connection> iterator = connections.iterator();
						while (iterator.hasNext()) {
							Connection con = iterator.next();
							if (!con.m_129537_() && con.m_129536_())
								BleachcraftMod.PACKET_HANDLER.sendTo(new SetupanimationProcedure.BleachcraftModAnimationMessage(Component.m_237113_("hakuren"), entity.m_19879_(), false), con, NetworkDirection.PLAY_TO_CLIENT);
						}
					}
				}
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.BYAKUREN.get(), 20, 0, false, false));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 110, 0, false, false));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 40, 4, false, false));
		}
		}
		// Waza 4 costs 400, plays no animation, and applies JUHAKU for 60 ticks and COOLTIME for
		// 140.
		if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
			if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 400)) {
				if (entity instanceof Player _player93) {
					if (!_player93.m_9236_().m_5776_())
						_player93.m_5661_(Component.m_237113_("使用できません Can't use it now"), (true));
				}
			}
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 400) {
				{
 double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 400;
 entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
  capability.reiryoku = _setval;
  capability.syncPlayerVariables(entity);
 });
}
				if (entity instanceof Player _player103) {
					if (!_player103.m_9236_().m_5776_())
						_player103.m_5661_(Component.m_237113_("樹白"), (true));
				}
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.JUHAKU.get(), 60, 0, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 140, 0, false, false));
				// A starting radius of 1 and the call position are written into the entity's
				// persistent data under these keys, so they outlast this call.
				entity.getPersistentData().m_128347_("radius1", 1);
				entity.getPersistentData().m_128347_("X1", x);
				entity.getPersistentData().m_128347_("Y1", y);
				entity.getPersistentData().m_128347_("Z1", z);
			}
		}
		// Waza 5 has no reiryoku check: it sets COOLTIME for 10 ticks at amplifier 1 when the
		// level is not client-side. The removal below has no side check, so it runs on either
		// side.
		if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 5) {
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 1, false, false));
			if (entity instanceof LivingEntity _entity)
			_entity.m_21195_((BleachcraftModMobEffects.SODENOSHIRAYUKISHIKAIEFFECT.get()));
		}
	}
		}
}
