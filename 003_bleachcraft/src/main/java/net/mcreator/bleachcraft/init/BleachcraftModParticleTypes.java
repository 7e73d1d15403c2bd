/*
 * Declares the mod's three particle types in a Forge deferred register under the bleachcraft
 * namespace, and BleachcraftModParticles reads these fields to attach sprite providers.
 */
package net.mcreator.bleachcraft.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class BleachcraftModParticleTypes {
	public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "bleachcraft");
	/**
	 * The false argument leaves each type subject to the client's usual particle limits instead of
	 * always rendering.
	 */
	public static final RegistryObject<SimpleParticleType> HIBANA = REGISTRY.register("hibana", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> RED = REGISTRY.register("red", () -> new SimpleParticleType(false));
	public static final RegistryObject<SimpleParticleType> FIRE = REGISTRY.register("fire", () -> new SimpleParticleType(false));
}
