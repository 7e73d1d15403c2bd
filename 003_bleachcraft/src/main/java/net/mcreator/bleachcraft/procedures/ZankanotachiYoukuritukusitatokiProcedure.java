/*
 * Runs a special move chosen by the "waza" player variable, unless the caster has the COOLTIME
 * effect, in which case a player only gets a "can't use" action-bar message. Moves 2 and 3 check
 * and spend reiryoku, then show the move name, add a slowing vanilla effect and start a new
 * COOLTIME. Move 2 also starts the "minami" animation locally and tells clients to play it. Move 3
 * defers its sound, its effects and the stored position and yaw by 10 through the mod's server
 * work queue. Move 4 has no cost.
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
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;

public class ZankanotachiYoukuritukusitatokiProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// This check only sends the message; the else branch below tests the effect again to skip
		// every move while the cooldown lasts.
		if (entity instanceof LivingEntity _entity && _entity.m_21023_(BleachcraftModMobEffects.COOLTIME.get())) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("使用できません Can't use it now"), true);
		}
		if (entity instanceof LivingEntity _entity && _entity.m_21023_(BleachcraftModMobEffects.COOLTIME.get())) {
		} else {
			// Each capability read falls back to a fresh PlayerVariables when the capability is
			// missing. No branch changes waza, so at most one of the 2, 3 and 4 blocks runs per
			// call.
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
				if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 500)) {
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("使用できません Can't use it now"), true);
				}
				// Cost check for move 2: with 700 reiryoku the move runs and leaves 200; with 499
				// only the message above is shown.
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 500) {
					{
						// The new value is computed before the write and then synced; when the
						// capability is absent, ifPresent writes nothing.
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 500;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("残火の太刀・南「火火十万億死大葬陣」"), true);
					// On the client, the animation layer registered under
					// bleachcraft:player_animation gets the "minami" keyframe animation unless one
					// is already playing.
					if (world.m_5776_() && (entity instanceof AbstractClientPlayer)) {
						ModifierLayer<IAnimation> animation = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(((AbstractClientPlayer) (entity))).get(new ResourceLocation("bleachcraft", "player_animation"));
						if (animation != null) {
							if (!animation.isActive()) {
								animation.setAnimation(
										new KeyframeAnimationPlayer(PlayerAnimationRegistry.getAnimation(new ResourceLocation("bleachcraft", "minami"))));
							}
						}
					}
					// On the server, a message carrying "minami" and the caster's entity id goes
					// to each connection that passes the two state checks, so other clients can
					// play the same animation.
					if (!world.m_5776_() && (entity instanceof Player) && (world instanceof ServerLevel _server)) {
						List<Connection> _cl = _server.m_7654_().m_129919_().m_184193_();
						synchronized (_cl) {
							for (Iterator<Connection> it = _cl.iterator(); it.hasNext();) {
								Connection _cn = it.next();
								if (!_cn.m_129537_() && _cn.m_129536_()) {
									BleachcraftMod.PACKET_HANDLER.sendTo(new SetupanimationProcedure.BleachcraftModAnimationMessage(Component.m_237113_("minami"), entity.m_19879_(), false), _cn,
											NetworkDirection.PLAY_TO_CLIENT);
								}
							}
						}
					}
					// A vanilla effect at amplifier 9 for 50 ticks, MAGMASET for 40 ticks, and an
					// 80-tick COOLTIME that closes the gate above.
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 9, false, false));
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.MAGMASET.get(), 40, 0, false, false));
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 80, 0, false, false));
				}
			}
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
				if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 1200)) {
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("使用できません Can't use it now"), true);
				}
				// Move 3 costs 1200, so 1500 reiryoku leaves 300.
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 1200) {
					{
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 1200;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							((BleachcraftModVariables.PlayerVariables) capability).reiryoku = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_(" 残火の太刀・北「天地灰尽」"), true);
					// The 20-tick vanilla effect and the 220-tick COOLTIME start at once;
					// everything else waits for the queued task.
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 9, false, false));
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 220, 0, false, false));
					// The queued task plays its sound at the x, y and z passed in. It stores the
					// caster's position and yaw as they are when the task runs, with Y lowered by
					// 3, and a fixed "distance" of 3.
					BleachcraftMod.queueServerWork(10, () -> {
						if (world instanceof Level _level) {
							if (!_level.m_5776_()) {
								_level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:hono3")), SoundSource.NEUTRAL, 1, 1);
							} else {
								_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:hono3")), SoundSource.NEUTRAL, 1, 1, false);
							}
						}
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 5, 1, false, false));
						// Unlike the effect calls around it, this hand call is not limited to the
						// server side.
						if (entity instanceof LivingEntity _entity)
							_entity.m_21011_(InteractionHand.MAIN_HAND, true);
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.TENCHIHAIJIN.get(), 40, 1, false, false));
						entity.getPersistentData().m_128347_("distance", 3);
						entity.getPersistentData().m_128347_("yaw", entity.m_146908_());
						entity.getPersistentData().m_128347_("X", entity.m_20185_());
						entity.getPersistentData().m_128347_("Y", entity.m_20186_() - 3);
						entity.getPersistentData().m_128347_("Z", entity.m_20189_());
					});
				}
			}
			// Move 4 needs no reiryoku; it sets a 10-tick COOLTIME at amplifier 1 and removes the
			// BANKAIZANKANOTACHI effect.
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 1, false, false));
				if (entity instanceof LivingEntity _livingEntity)
					_livingEntity.m_21195_(BleachcraftModMobEffects.BANKAIZANKANOTACHI.get());
			}
		}
	}
}
