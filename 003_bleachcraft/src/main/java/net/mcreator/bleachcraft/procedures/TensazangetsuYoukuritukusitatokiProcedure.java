/*
 * Handles a use of the sword technique, gated by the COOLTIME effect: while that effect is
 * present, only a message is shown. Otherwise the capability's waza value picks the action. With
 * waza 2 it spends 300 reiryoku, plays the getuga animation locally and for connected clients, and
 * applies effects. Ten ticks later it plays the sound and records the origin that
 * TenchihaijinehuekutogaYouXiaoShinoteitukuProcedure reads. With waza 3 it shows a message and
 * removes BANKAIZANGETSU.
 */
package net.mcreator.bleachcraft.procedures;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;

public class TensazangetsuYoukuritukusitatokiProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// This message and the branch below test COOLTIME with opposite conditions, so a blocked
		// use only informs the player.
		if ((entity instanceof LivingEntity _livEnt2 && _livEnt2.m_21023_((MobEffect) BleachcraftModMobEffects.COOLTIME.get())) && entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
		if (!(entity instanceof LivingEntity _livEnt23 && _livEnt23.m_21023_((MobEffect) BleachcraftModMobEffects.COOLTIME.get()))) {
			// Each capability read falls back to a fresh PlayerVariables, so an entity without the
			// capability is judged by the default waza and reiryoku.
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
				// Mirrors the check below: with under 300 reiryoku the player only gets the
				// message and nothing is spent.
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 300 ? false : true) {
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
				}
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 300) {
					{
						// The cost is taken before anything else, so 450 reiryoku becomes 150, and
						// the new value is synced for the entity.
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 300;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.reiryoku = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("\u6708\u7259\u5929\u885D"), true);
					// On the client the animation starts only if the layer is not already playing,
					// so a repeated use does not restart it.
					if (world.m_5776_()) {
						if ((Object) entity instanceof AbstractClientPlayer player) {
							ModifierLayer<IAnimation> animation = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player).get(new ResourceLocation("bleachcraft", "player_animation"));
							if (animation != null && !animation.isActive()) {
								animation.setAnimation(new KeyframeAnimationPlayer(PlayerAnimationRegistry.getAnimation(new ResourceLocation("bleachcraft", "getuga"))));
							}
						}
					}
					// On the server, the same animation goes out as a message carrying the entity
					// id. It is sent to each connection that passes the two state checks, so other
					// clients play it too. The connection list is locked while it is iterated.
					if (!world.m_5776_() && entity instanceof Player && world instanceof ServerLevel _server) {
						List<Connection> connections = _server.m_7654_().m_129919_().m_184193_();
						synchronized (connections) {
							for (Connection connection : connections) {
								if (connection.m_129537_() == false && connection.m_129536_() == true) {
									BleachcraftMod.PACKET_HANDLER.sendTo(new SetupanimationProcedure.BleachcraftModAnimationMessage(Component.m_237113_("getuga"), entity.m_19879_(), false), connection, NetworkDirection.PLAY_TO_CLIENT);
								}
							}
						}
					}
					// Durations are in ticks: the vanilla effect runs 15 ticks at amplifier 9, and
					// COOLTIME runs 70, which blocks the next use for 3.5 seconds.
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 15, 9, false, false));
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance((MobEffect) BleachcraftModMobEffects.COOLTIME.get(), 70, 0, false, false));
					// The delayed task uses the x, y, z captured at this call for the sound. The
					// origin stored below reads the entity's position and yaw when the task runs,
					// 10 ticks later.
					BleachcraftMod.queueServerWork(10, () -> {
						if (world instanceof Level _level) {
							if (!_level.m_5776_()) {
								// The server world broadcasts the sound with no excluded player,
								// while a client world only plays it locally.
								_level.m_5594_(null, BlockPos.m_274561_(x, y, z), (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:ken3")), SoundSource.NEUTRAL, 1, 1);
							} else {
								_level.m_7785_(x, y, z, (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:ken3")), SoundSource.NEUTRAL, 1, 1, false);
							}
						}
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance((MobEffect) BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 5, 1, false, false));
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance((MobEffect) BleachcraftModMobEffects.OFFSET.get(), 5, 1, false, false));
						if (entity instanceof LivingEntity _entity)
							_entity.m_21011_(InteractionHand.MAIN_HAND, true);
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance((MobEffect) BleachcraftModMobEffects.GETSUGATENSHO.get(), 60, 1, false, false));
						// These keys start the line walked by
						// TenchihaijinehuekutogaYouXiaoShinoteitukuProcedure: its first point lies
						// 3 blocks out along the yaw and 3 blocks below the entity's Y.
						entity.getPersistentData().m_128347_("distance", 3);
						entity.getPersistentData().m_128347_("yaw", entity.m_146908_());
						entity.getPersistentData().m_128347_("X", entity.m_20185_());
						entity.getPersistentData().m_128347_("Y", entity.m_20186_() - 3.0);
						entity.getPersistentData().m_128347_("Z", entity.m_20189_());
					});
				}
			}
			// This is a separate check rather than an else, but the waza 2 branch changes only
			// reiryoku, so at most one of the two runs.
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("\u534D\u89E3\u89E3\u9664"), true);
				if (entity instanceof LivingEntity _entity)
					_entity.m_21195_((BleachcraftModMobEffects.BANKAIZANGETSU.get()));
			}
		}
	}
}
