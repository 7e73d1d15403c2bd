/*
 * Turns a living entity's jump into a backward hop while its "backstep" flag is set and it has no
 * BACKSTEPCOOLTIME effect. The Forge jump event passes the entity to the private execute. That
 * method reads the flag, which the key-press procedures write into persistent data. It may then
 * start the cooldown and finally overwrites the jump velocity.
 */
package net.mcreator.bleachcraft.procedures;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class BackstepProcedure {
	@SubscribeEvent
	public static void onEntityJump(LivingEvent.LivingJumpEvent event) {
		execute(event, event.getEntity());
	}

	public static void execute(Entity entity) {
		execute(null, entity);
	}

	private static void execute(@Nullable Event event, Entity entity) {
		if (entity == null)
			return;
		if ((entity.getPersistentData().m_128471_("backstep") && !((entity instanceof LivingEntity _livingEntity0 && _livingEntity0.m_21023_(BleachcraftModMobEffects.BACKSTEPCOOLTIME.get()))))) {
			// One jump in ten starts a 120-tick cooldown at amplifier 1. That jump still gets its
			// push, and later jumps are skipped until the effect wears off. Effects are only added
			// on the server side.
			if (Math.random() < 0.1) {
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.BACKSTEPCOOLTIME.get(), 120, 1));
			}
			// Push the entity backwards relative to its facing direction
			entity.m_20256_(new Vec3(1 * 1.4 * Math.sin(Math.toRadians(entity.m_146908_())), 0.5, -1 * 1.4 * Math.cos(Math.toRadians(entity.m_146908_()))));
		}
	}
}
