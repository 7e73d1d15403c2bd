/*
 * Runs a technique chosen by the entity's `waza` capability value, unless the COOLTIME effect is
 * active, in which case it only shows a refusal message. Values 2 and 3 spend reiryoku (600 or
 * 400) and show the same refusal when the balance is too low. Value 4 drops the SHIKAIRYUJINCHAKA
 * effect, and value 5 removes a RYUJINCHAKASHIKAI item and hands over a ZANKANOTACHI one five
 * ticks later. Each acting branch applies COOLTIME on the server side, which blocks the next call
 * until it expires.
 */
package net.mcreator.bleachcraft.procedures;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.init.BleachcraftModItems;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;

public class RyujinchakashikaiYoukuritukusitatokiProcedure {
	/**
	 * x, y and z are the sound position and the centre of the value-3 fire ring; a null entity
	 * makes the call a no-op.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		double xmob = 0;
		double zknockback = 0;
		double attck = 0;
		double suususususususu = 0;
		double yknockback = 0;
		double loop = 0;
		double X = 0;
		double Y = 0;
		double Z = 0;
		double cooltime = 0;
		double xknockback = 0;
		double dis = 0;
		// The message is sent only from the server side, so the player sees it once.
		if (entity instanceof LivingEntity _livEnt0 && _livEnt0.m_21023_(BleachcraftModMobEffects.COOLTIME.get())) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("使用できません Can't use it now"), true);
		}
		// This is the exact negation of the test above, so only one of the two blocks runs for a
		// call.
		if (!(entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(BleachcraftModMobEffects.COOLTIME.get()))) {
			// No branch changes `waza`, so at most one of the branches for values 2 to 5 runs.
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2) {
				// This test and the next one are complementary: below 600 only the refusal shows,
				// otherwise the cost is paid.
				if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 600)) {
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("使用できません Can't use it now"), true);
				}
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 600) {
					{
						// The new balance is computed first and written inside ifPresent, then
						// synced; for example 1000 becomes 400. Without the capability, nothing is
						// written.
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 600;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.reiryoku = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("烈火葬斬"), true);
					// On the client, the swing animation starts only if the player's animation
					// layer is idle, so a running animation is not cut off.
					if (world.m_5776_() && (Object) entity instanceof AbstractClientPlayer player) {
						ModifierLayer<IAnimation> animation = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player)
								.get(new ResourceLocation("bleachcraft", "player_animation"));
						if (animation != null) {
							if (!animation.isActive()) {
								animation.setAnimation(new KeyframeAnimationPlayer(PlayerAnimationRegistry.getAnimation(new ResourceLocation("bleachcraft", "yokooburi"))));
							}
						}
					}
					// The server sends the animation name and the entity id to every connection
					// that passes both checks, so other clients can play the same animation.
					if (!world.m_5776_() && entity instanceof Player) {
						if (world instanceof ServerLevel) {
							List<Connection> connections = ((ServerLevel) world).m_7654_().m_129919_().m_184193_();
							synchronized (connections) {
								for (Iterator<Connection> iterator = connections.iterator(); iterator.hasNext();) {
									Connection connection = iterator.next();
									if (!connection.m_129537_() && connection.m_129536_()) {
										BleachcraftMod.PACKET_HANDLER.sendTo(
												new SetupanimationProcedure.BleachcraftModAnimationMessage(Component.m_237113_("yokooburi"), (int) entity.m_19879_(), (boolean) false),
												connection, NetworkDirection.PLAY_TO_CLIENT);
									}
								}
							}
						}
					}
					// The server plays the sound with a null player so that nearby players hear
					// it; the client branch plays it only locally. Volume 3 gives it a wide range.
					if (world instanceof Level _level) {
						if (!_level.m_5776_()) {
							_level.m_5594_(null, BlockPos.m_274561_(x, y, z), (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:ken3")), SoundSource.NEUTRAL, 3,
									1);
						} else {
							_level.m_7785_(x, y, z, (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:ken3")), SoundSource.NEUTRAL, 3, 1, false);
						}
					}
					// REKASOUZAN lasts 15 ticks and COOLTIME 85 ticks, both with amplifier 1 and
					// no particles or icon.
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.REKASOUZAN.get(), 15, 1, false, false));
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 85, 1, false, false));
					if (entity instanceof LivingEntity _entity)
						_entity.m_21011_(InteractionHand.MAIN_HAND, true);
				}
			}
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3) {
				if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 400)) {
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("使用できません Can't use it now"), true);
				}
				if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 400) {
					{
						double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 400;
						entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.reiryoku = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("焔界葬陣"), true);
					if (entity instanceof LivingEntity _entity)
						_entity.m_21011_(InteractionHand.MAIN_HAND, true);
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 60, 1, false, false));
					// The same damage value is stored in persistent data under "attack" so that
					// other code can read it.
					entity.getPersistentData().m_128347_("attack", 49 + ((5 + ((entity instanceof LivingEntity _livEnt5 && _livEnt5.m_21023_(MobEffects.f_19600_)) ? _livEnt5.m_21124_(MobEffects.f_19600_).m_19564_() : 0))
							* 1));
					// Damage is 49 + (5 + amplifier) = 54 + amplifier of the checked effect; with
					// no effect it is 54, with amplifier 2 it is 56.
					attck = 49 + ((5 + ((entity instanceof LivingEntity _livEnt7 && _livEnt7.m_21023_(MobEffects.f_19600_)) ? _livEnt7.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1);
					if (world instanceof Level _level) {
						if (!_level.m_5776_()) {
							_level.m_5594_(null, BlockPos.m_274561_(x, y, z), (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:hono2")), SoundSource.NEUTRAL, 1, 1);
						} else {
							_level.m_7785_(x, y, z, (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:hono2")), SoundSource.NEUTRAL, 1, 1, false);
						}
					}
					// Twenty rings of radius 1 to 20, each walked in 72 steps of 5 degrees for a
					// full circle, give 1440 points.
					for (int index0 = 0; index0 < 20; index0++) {
						suususususususu = suususususususu + 1;
						// The angle resets to the entity's yaw for each ring, so every ring starts
						// in the facing direction.
						loop = Math.toRadians(entity.m_146908_());
						xmob = suususususususu;
						xmob = suususususususu;
						for (int index1 = 0; index1 < 72; index1++) {
							X = x + (Math.cos(loop) * xmob);
							Y = y;
							Z = z + (Math.sin(loop) * xmob);
							// A block is placed only while the checked boolean game rule is true;
							// particles and damage happen regardless.
							if (world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_)) {
								world.m_7731_(BlockPos.m_274561_(X, Y, Z), Blocks.f_50083_.m_49966_(), 3);
							}
							if (world instanceof ServerLevel _level)
								_level.m_8767_(ParticleTypes.f_123744_, X, Y, Z, 5, 0, 0, 0, 1);
							{
								final Vec3 _center = new Vec3(X, Y, Z);
								// Inflating by 1.5 gives a 3 by 3 by 3 box around the point,
								// sorted nearest first. An entity close to several points is hit
								// once per point.
								List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(1.5), e -> true).stream()
										.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
								for (Entity entityiterator : _entfound) {
									// The caster is skipped, so the ring never damages or pushes
									// the user.
									if (entityiterator != entity) {
										if (entityiterator instanceof LivingEntity) {
											entityiterator.m_6469_(
													new DamageSource(
															world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)),
													(float) attck);
											xknockback = entityiterator.m_20185_() - entity.m_20185_();
											yknockback = entityiterator.m_20186_() - entity.m_20186_();
											zknockback = entityiterator.m_20189_() - entity.m_20189_();
											// The offset is scaled by its Manhattan length to a
											// total of 3. For example, an offset of (3, 0, 4)
											// gives a length of 7 and a push of about (1.29, 0,
											// 1.71). Upward push is capped at 2; downward push is
											// not capped.
											dis = Math.abs(xknockback) + Math.abs(yknockback) + Math.abs(zknockback);
											if (dis != 0) {
												xknockback = xknockback / dis * 3;
												yknockback = Math.min(yknockback / dis * 3, 2);
												zknockback = zknockback / dis * 3;
											} else {
												// An entity at the caster's exact position gets zero
												// motion, which avoids dividing by zero.
												xknockback = 0;
												yknockback = 0;
												zknockback = 0;
											}
											// This replaces the target's current velocity rather
											// than adding to it.
											entityiterator.m_20256_(new Vec3(xknockback, yknockback, zknockback));
										}
									}
								}
							}
							loop = loop + Math.toRadians(5);
						}
					}
				}
			}
			// Value 4 sets only a short 10-tick cooldown and removes the SHIKAIRYUJINCHAKA effect;
			// it costs no reiryoku.
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 4) {
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 1, false, false));
				if (entity instanceof LivingEntity _entity)
					_entity.m_21195_(BleachcraftModMobEffects.SHIKAIRYUJINCHAKA.get());
			}
			// Value 5 costs no reiryoku. BANKAIZANKANOTACHI gets an Integer.MAX_VALUE duration, so
			// it lasts until something removes it.
			if ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).waza == 5) {
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("卍解・残火の太刀"), true);
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.BANKAIZANGETSUEFFECT.get(), 60, 0, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.BANKAIZANKANOTACHI.get(), Integer.MAX_VALUE, 0, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 10, 1, false, false));
				if (entity instanceof Player _player) {
					ItemStack _setstack = new ItemStack(BleachcraftModItems.RYUJINCHAKASHIKAI.get());
					// This removes at most one stack item whose item type matches
					// RYUJINCHAKASHIKAI, checking the whole inventory including the crafting grid.
					// NBT is ignored.
					_player.m_150109_().m_36022_(p -> _setstack.m_41720_() == p.m_41720_(), (int) 1, _player.f_36095_.m_39730_());
				}
				// The new sword goes into the main hand 5 ticks later, after the inventory removal
				// above, or into the inventory when that hand holds something at that moment.
				BleachcraftMod.queueServerWork(5, () -> {
					if (entity instanceof LivingEntity _entity) {
						// A single-count copy of a new ZANKANOTACHI stack is built when the
						// delayed task runs.
						ItemStack _setstack = new ItemStack(BleachcraftModItems.ZANKANOTACHI.get()).m_41777_();
						_setstack.m_41764_(1);
						if (_entity instanceof Player _holder && !_holder.m_21205_().m_41619_())
							ItemHandlerHelper.giveItemToPlayer(_holder, _setstack);
						else
							_entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
						// The inventory is marked changed so that the new item is saved and sent
						// to the client.
						if (_entity instanceof Player _player)
							_player.m_150109_().m_6596_();
					}
				});
			}
		}
	}
}
