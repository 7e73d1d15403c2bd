/*
 * Runs the hollow skill for an entity whose hollow variable is 1. While COOLTIME is active, a
 * player only gets a refusal message. Otherwise waza picks the skill. Value 2 costs 200 reiryoku
 * and adds an unbounded CHARGE effect. Value 3 costs 300 reiryoku and plays a sound, spawns
 * particles, adds two short effects including COOLTIME and heals. Every read fetches the
 * capability again and falls back to a new PlayerVariables when it is absent.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class HollowskillProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// An entity without the capability is read through a fresh PlayerVariables, so this test
		// then uses that object's default values.
		if (((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new BleachcraftModVariables.PlayerVariables())).hollow == 1)) {
			// This test and the next are opposite, so each call runs one of the two: the refusal
			// while cooling down, or the skill choice otherwise.
			if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_((BleachcraftModMobEffects.COOLTIME.get())) : false)) {
				// The message is shown only to players whose level fails m_5776_; the true
				// argument is passed to m_5661_.
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
			}
			if (!(entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_((BleachcraftModMobEffects.COOLTIME.get())) : false)) {
				// Any waza value other than 2 or 3 does nothing past this point.
				if (((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 2)) {
					// Below 200 only the message is shown. For example, 150 fails both this test
					// and the next, so nothing is deducted or applied.
					if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 200)) {
						if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
							_player.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
					}
					if (((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 200)) {
						{
							// The cost is subtracted from a fresh read and then stored with
							// syncPlayerVariables, so 450 reiryoku becomes 250.
							double _setval = (double) ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 200);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.reiryoku = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
							_player.m_5661_(Component.m_237113_("\u865A\u9583"), true);
						// CHARGE gets Integer.MAX_VALUE duration and amplifier 0, and nothing in
						// this method removes it.
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance((BleachcraftModMobEffects.CHARGE.get()), Integer.MAX_VALUE, 0, false, false));
					}
				}
				if (((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new BleachcraftModVariables.PlayerVariables())).waza == 3)) {
					if (!((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 300)) {
						if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
							_player.m_5661_(Component.m_237113_("\u4F7F\u7528\u3067\u304D\u307E\u305B\u3093 Can't use it now"), true);
					}
					// This branch has the same shape as waza 2 with a cost of 300. Because the
					// test is >=, exactly 300 passes and leaves 0.
					if (((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku >= 300)) {
						{
							double _setval = (double) ((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 300);
							entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
								capability.reiryoku = _setval;
								capability.syncPlayerVariables(entity);
							});
						}
						if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
							_player.m_5661_(Component.m_237113_("\u8D85\u901F\u518D\u751F"), true);
						// When m_5776_ is false, the sound goes through m_5594_ with a null first
						// argument; otherwise it goes through m_7785_. Both use the given position
						// with volume and pitch 1.
						if (world instanceof Level _level) {
							if (!_level.m_5776_()) {
								_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, (float) 1, (float) 1);
							} else {
								_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL,
										(float) 1, (float) 1, false);
							}
						}
						// Spawns 15 particles around y + 1, with spread 0.3 on each axis and speed
						// 0.
						if (world instanceof ServerLevel _level)
							_level.m_8767_(ParticleTypes.f_123763_, x, (y + 1), z, 15, 0.3, 0.3, 0.3, 0);
						// f_19597_ is applied for 10 with amplifier 9.
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 9, false, false));
						// COOLTIME here lasts 10 with amplifier 1, and it is the effect the
						// earlier checks look for on the next use. The heal after it adds a fifth
						// of m_21233_ to m_21223_, so 12 health out of a maximum of 20 becomes 12
						// + 4 = 16.
						if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance((BleachcraftModMobEffects.COOLTIME.get()), 10, 1, false, false));
						// heal by 20% of max health
						if (entity instanceof LivingEntity _entity)
							_entity.m_21153_((float) ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1)
									+ (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) * 0.2));
					}
				}
			}
		}
	}
}
