package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.BleachcraftMod;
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

/**
 * Advances a charge meter kept in persistent data under "tame". Each call adds 0.3 while the meter
 * is at most 20, and applies short COOLTIME and f_19597_ effects. While the meter is below 19,
 * each call also spends 0.5 reiryoku and shows particles. A player at zero or less reiryoku loses
 * the CHARGE effect. At 20 or more, the call plays an explosion once, guarded by "sound", sends a
 * completion message, and queues a write of 21. The counters are reset by
 * ChargeposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure.
 */
public class ChargeehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// reiryoku is read through the capability, falling back to a fresh PlayerVariables when it
		// is absent. Removing CHARGE does not stop the rest of this call.
		if (entity instanceof Player
				&& entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new BleachcraftModVariables.PlayerVariables()).reiryoku <= 0) {
			if (entity instanceof LivingEntity _entity)
				_entity.m_21195_(BleachcraftModMobEffects.CHARGE.get());
		}
		// From 0, the meter reaches about 20.1 on the 67th call (0.3 × 67), since the 66th call
		// leaves 19.8, which still passes this check.
		if (entity.getPersistentData().m_128459_("tame") <= 20) {
			{
				Entity _ent = entity;
				_ent.getPersistentData().m_128347_("tame", ((entity.getPersistentData().m_128459_("tame")) + 0.3));
			}
		}
		if (entity instanceof LivingEntity _live && !_live.m_9236_().m_5776_())
			_live.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 5, 0, false, false));
		if (entity instanceof LivingEntity _live && !_live.m_9236_().m_5776_())
			_live.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 9, false, false));
		// The empty then-branch means spending and particles happen only while tame is below 19.
		// That holds for about the first 63 calls, roughly 31.5 reiryoku in total.
		if (entity.getPersistentData().m_128459_("tame") >= 19) {
		} else {
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123797_, x, (y + 1), z, 8, 0.2, 0.2, 0.2, 0);
			{
				// The new value comes from the same defaulted read. It is written and synced only
				// when the capability is present.
				double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new BleachcraftModVariables.PlayerVariables()).reiryoku - 0.5);
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.reiryoku = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		}
		// The start procedure resets sound to 0 and it is set to 1 below. So the explosion and its
		// particle play once per charge, even though tame stays at 20 or more.
		if (entity.getPersistentData().m_128459_("tame") >= 20 && entity.getPersistentData().m_128459_("sound") == 0) {
			if (world instanceof Level _level) {
				if (!_level.m_5776_()) {
					// On a server level m_5594_ is called; otherwise m_7785_ is called. Both use
					// the same sound with volume 1 and pitch 1.
					_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")),
							SoundSource.NEUTRAL, 1, 1);
				} else {
					_level.m_7785_(x, y, z,
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")),
							SoundSource.NEUTRAL, 1, 1, false);
				}
			}
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123813_, x, (y + 1), z, 1, 0.2, 0.2, 0.2, 0);
			{
				Entity _ent = entity;
				_ent.getPersistentData().m_128347_("sound", 1);
			}
		}
		// This branch runs on every call while tame is at least 20, so the message and particles
		// repeat. The queued write of 21 after 5 keeps tame above 20, which also stops the 0.3
		// increment.
		if (entity.getPersistentData().m_128459_("tame") >= 20) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("§lチャージ完了"), true);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, x, (y + 1), z, 8, 0.2, 0.2, 0.2, 0);
			BleachcraftMod.queueServerWork(5, () -> {
				{
					Entity _ent = entity;
					_ent.getPersistentData().m_128347_("tame", 21);
				}
			});
		}
	}
}
