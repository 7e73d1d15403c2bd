/*
 * Runs a skill picked by the waza value in the player-variables capability, gated by the COOLTIME
 * effect and a reiryoku cost. With waza 2 and at least 300 reiryoku it spends 300, starts the
 * getuga animation locally and for other clients, adds effects including a 70-tick COOLTIME, and
 * 10 ticks later plays a sound, applies short effects and writes launch values to persistent data.
 * With waza 3 and at least 1000 it spends 1000, applies BANKAIZANGETSU, removes one ZANGETSU item
 * and hands out TENSAZANGETSU 5 ticks later.
 */
package net.mcreator.bleachcraft.procedures;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.init.BleachcraftModItems;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;

public class ZangetsuYoukuritukusitatokiProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// While COOLTIME is active the player only sees this message, and the block below is
		// skipped because it tests the same effect.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(BleachcraftModMobEffects.COOLTIME.get()) : false) && entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
		if (!((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(BleachcraftModMobEffects.COOLTIME.get()) : false))) {
			// The waza 2 and waza 3 branches are separate ifs, but only one can match because waza
			// is not changed in between.
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
				// The message shows when reiryoku is below 300, and the spend block below runs
				// only when it is at least 300. For example, 299 gives the message and 300 runs
				// the skill.
				if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 300) && entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 300) {
					{
						// The new value is the current reiryoku minus 300, so 450 becomes 150. It
						// is set and synced only if the capability exists.
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 300;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.reiryoku = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("\u6708\u7259\u5929\u885D"), true);
					// On the client copy, this starts the getuga keyframe animation on the
					// bleachcraft:player_animation layer, unless an animation on that layer is
					// already active.
					if (world.m_5776_() && (Object) entity instanceof AbstractClientPlayer player) {
						ModifierLayer<IAnimation> animation = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player).get(new ResourceLocation("bleachcraft", "player_animation"));
						if (animation != null && !animation.isActive())
							animation.setAnimation(new KeyframeAnimationPlayer(PlayerAnimationRegistry.getAnimation(new ResourceLocation("bleachcraft", "getuga"))));
					}
					// On the server, an animation message carrying "getuga" and the entity id goes
					// to each connection that passes both checks, so other clients can play it.
					// The connection list is locked during the loop.
					if (!world.m_5776_() && entity instanceof Player && world instanceof ServerLevel srvLvl_) {
						List<Connection> _conns = srvLvl_.m_7654_().m_129919_().m_184193_();
						synchronized (_conns) {
							for (Connection _conn : _conns) {
								if (!_conn.m_129537_() && _conn.m_129536_()) {
									BleachcraftMod.PACKET_HANDLER.sendTo(new SetupanimationProcedure.BleachcraftModAnimationMessage(Component.m_237113_("getuga"), entity.m_19879_(), false), _conn,
											NetworkDirection.PLAY_TO_CLIENT);
								}
							}
						}
					}
					// This adds a vanilla effect for 15 ticks at amplifier 9.
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 15, 9, false, false));
					// The 70-tick COOLTIME is what the checks at the top test, so the skill is
					// refused until it runs out.
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 70, 0, false, false));
					// After 10 ticks, the sound plays at the x, y, z passed to the call, not at
					// the entity's position at that time.
					BleachcraftMod.queueServerWork(10, () -> {
						if (world instanceof Level _level) {
							// The server plays the sound for nearby players with no excluded
							// player, and the client plays it only locally.
							if (!_level.m_5776_()) {
								_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:ken3")), SoundSource.NEUTRAL, 1, 1);
							} else {
								_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:ken3")), SoundSource.NEUTRAL, 1, 1, false);
							}
						}
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 5, 1, false, false));
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.OFFSET.get(), 5, 1, false, false));
						// The main-hand swing runs on both sides, unlike the effects around it.
						if (entity instanceof LivingEntity _entity)
							_entity.m_21011_(InteractionHand.MAIN_HAND, true);
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.GETSUGATENSHO.get(), 60, 1, false, false));
						// These values are taken when the delayed task runs. distance is 3, yaw is
						// the current yaw, and Y is 3 below the entity's feet, so Y 64 is stored
						// as 61.
						entity.getPersistentData().m_128347_("distance", 3);
						entity.getPersistentData().m_128347_("yaw", entity.m_146908_());
						entity.getPersistentData().m_128347_("X", entity.m_20185_());
						entity.getPersistentData().m_128347_("Y", entity.m_20186_() - 3);
						entity.getPersistentData().m_128347_("Z", entity.m_20189_());
					});
				}
			}
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
				if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 1000) && entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
				// The same check-then-spend pattern as waza 2 applies, with a cost of 1000. For
				// example, 1200 reiryoku leaves 200.
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 1000) {
					{
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 1000;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.reiryoku = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("\u534D\u89E3\u30FB\u5929\u9396\u65AC\u6708"), true);
					// A duration of 2147483647 ticks (Integer.MAX_VALUE) means BANKAIZANGETSU
					// lasts until something removes it.
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.BANKAIZANGETSU.get(), 2147483647, 0, false, false));
					// Here COOLTIME lasts only 10 ticks, unlike the 70 ticks in the waza 2 branch.
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 1, false, false));
					if (entity instanceof Player _player) {
						ItemStack _setstack = new ItemStack(BleachcraftModItems.ZANGETSU.get());
						// This removes at most one item whose item type matches ZANGETSU, and it
						// also searches the player's crafting slots.
						_player.m_150109_().m_36022_(p -> _setstack.m_41720_() == p.m_41720_(), (int) 1, _player.f_36095_.m_39730_());
					}
					// TENSAZANGETSU is put in the main hand 5 ticks later, after the removal
					// above, so the new item is not the one that gets cleared; a hand that holds
					// something then keeps it, and the sword goes to the inventory. The inventory
					// is marked changed so it syncs.
					BleachcraftMod.queueServerWork(5, () -> {
						if (entity instanceof LivingEntity _entity) {
							ItemStack _setstack = new ItemStack(BleachcraftModItems.TENSAZANGETSU.get()).m_41777_();
							_setstack.m_41764_(1);
							if (_entity instanceof Player _holder && !_holder.m_21205_().m_41619_())
								ItemHandlerHelper.giveItemToPlayer(_holder, _setstack);
							else
								_entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
							if (_entity instanceof Player _player)
								_player.m_150109_().m_6596_();
						}
					});
				}
			}
		}
	}
}
