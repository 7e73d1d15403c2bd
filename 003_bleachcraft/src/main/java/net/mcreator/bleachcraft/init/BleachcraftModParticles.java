/*
 * Attaches a sprite-based provider to each particle type from BleachcraftModParticleTypes on the
 * client, so the game can create those particles when they are spawned.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.client.particle.FireParticle;
import net.mcreator.bleachcraft.client.particle.HibanaParticle;
import net.mcreator.bleachcraft.client.particle.RedParticle;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BleachcraftModParticles {
	/**
	 * It calls get() on the registered types, which works because this event fires after the
	 * registries are filled. The sprites for each type come from the particle definition file with
	 * the same name.
	 */
	@SubscribeEvent
	public static void registerParticles(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(BleachcraftModParticleTypes.HIBANA.get(), HibanaParticle::provider);
		event.registerSpriteSet(BleachcraftModParticleTypes.RED.get(), RedParticle::provider);
		event.registerSpriteSet(BleachcraftModParticleTypes.FIRE.get(), FireParticle::provider);
	}
}
