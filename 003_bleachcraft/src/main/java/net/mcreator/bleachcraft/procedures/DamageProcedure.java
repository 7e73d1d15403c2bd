package net.mcreator.bleachcraft.procedures;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.mcreator.bleachcraft.init.BleachcraftModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reacts to Forge's LivingHurtEvent for entities carrying the OFFSET effect. It spawns a HIBANA
 * particle near the block one step ahead of the entity's view and plays bleachcraft:sousai at
 * volume 5. It then compares the incoming amount with the entity's stored "attack" value. If
 * attack is at least the amount, MobEffects.f_19606_ is applied with amplifier 255. If attack is
 * at most the amount, health is set from stored "heath" plus a share of attack chosen by that
 * effect's amplifier.
 */
@Mod.EventBusSubscriber
public class DamageProcedure {
	/**
	 * Registered through the class annotation. The event's entity supplies the level, position and
	 * amount so the shared execute works from event data alone.
	 */
	@SubscribeEvent
	public static void onEntityAttacked(LivingHurtEvent event) {
		if (event != null && event.getEntity() != null) {
			execute(event, event.getEntity().m_9236_(), event.getEntity().m_20185_(), event.getEntity().m_20186_(), event.getEntity().m_20189_(), event.getEntity(), event.getAmount());
		}
	}

	/**
	 * Entry point for callers without an event; it delegates with a null event.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, double amount) {
		execute(null, world, x, y, z, entity, amount);
	}

	private static void execute(@Nullable Event event, LevelAccessor world, double x, double y, double z, Entity entity, double amount) {
		if (entity == null)
			return;
		if ((entity instanceof LivingEntity _livEnt0 && _livEnt0.m_21023_(BleachcraftModMobEffects.OFFSET.get()))) {
			// The clip runs from m_20299_(1f) to that point plus m_20252_(1f) scaled by 1, with
			// OUTLINE blocks and no fluids. The particle uses the integer x and z of the clip
			// result and y + 2 from the event position.
			if (world instanceof ServerLevel _level)
				_level.m_8767_(BleachcraftModParticleTypes.HIBANA.get(),
						entity.m_9236_()
								.m_45547_(new ClipContext(entity.m_20299_(1f), entity.m_20299_(1f).m_82549_(entity.m_20252_(1f).m_82490_(1)),
										ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity))
								.m_82425_().m_123341_(),
						(y + 2),
						entity.m_9236_()
								.m_45547_(new ClipContext(entity.m_20299_(1f), entity.m_20299_(1f).m_82549_(entity.m_20252_(1f).m_82490_(1)),
										ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity))
								.m_82425_().m_123343_(),
						1, 0.1, 0.1, 0.1, 0);
			if (world instanceof Level _level) {
				if (!_level.m_5776_()) {
					_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:sousai")), SoundSource.NEUTRAL, (float) 5, 1);
				} else {
					_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("bleachcraft:sousai")), SoundSource.NEUTRAL, (float) 5, 1,
							false);
				}
			}
			// An amount equal to attack satisfies both comparisons, and this effect is applied
			// before the amplifier checks below run.
			if (entity.getPersistentData().m_128459_("attack") >= amount) {
				if (entity instanceof LivingEntity _live && !_live.m_9236_().m_5776_())
					_live.m_7292_(new MobEffectInstance(MobEffects.f_19606_, (int) 5, (int) 255, false, false));
			}
			// Health is set, not reduced: heath plus attack times 0.8, 0.6, 0.4 or 0.2 for
			// amplifier 0 to 3, where a missing effect counts as 0. For example, heath 20 and
			// attack 10 with no effect give 28. Any other amplifier leaves health unchanged.
			if (entity.getPersistentData().m_128459_("attack") <= amount) {
				if (((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19606_)) ? _livEnt.m_21124_(MobEffects.f_19606_).m_19564_() : 0) == 0) {
					if (entity instanceof LivingEntity _entity)
						_entity.m_21153_((float) ((entity.getPersistentData().m_128459_("heath")) + (entity.getPersistentData().m_128459_("attack") * 0.8)));
				}
				if (((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19606_)) ? _livEnt.m_21124_(MobEffects.f_19606_).m_19564_() : 0) == 1) {
					if (entity instanceof LivingEntity _entity)
						_entity.m_21153_((float) ((entity.getPersistentData().m_128459_("heath")) + (entity.getPersistentData().m_128459_("attack") * 0.6)));
				}
				if (((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19606_)) ? _livEnt.m_21124_(MobEffects.f_19606_).m_19564_() : 0) == 2) {
					if (entity instanceof LivingEntity _entity)
						_entity.m_21153_((float) ((entity.getPersistentData().m_128459_("heath")) + (entity.getPersistentData().m_128459_("attack") * 0.4)));
				}
				if (((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19606_)) ? _livEnt.m_21124_(MobEffects.f_19606_).m_19564_() : 0) == 3) {
					if (entity instanceof LivingEntity _entity)
						_entity.m_21153_((float) ((entity.getPersistentData().m_128459_("heath")) + (entity.getPersistentData().m_128459_("attack") * 0.2)));
				}
			}
		}
	}
}
