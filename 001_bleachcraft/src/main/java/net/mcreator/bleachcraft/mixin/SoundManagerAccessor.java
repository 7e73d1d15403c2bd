/*
 * Exposes SoundManager's private SoundEngine, giving access to the engine whose channel map
 * SoundEngineAccessor reads.
 */
package net.mcreator.bleachcraft.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
	@Accessor("soundEngine")
	SoundEngine bleachcraft$soundEngine();
}
