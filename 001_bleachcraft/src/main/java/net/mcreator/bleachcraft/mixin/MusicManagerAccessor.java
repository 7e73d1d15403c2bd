/*
 * Generated accessors that read and replace MusicManager's private currentMusic field.
 */
package net.mcreator.bleachcraft.mixin;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.MusicManager;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MusicManager.class)
public interface MusicManagerAccessor {
	@Nullable
	@Accessor("currentMusic")
	SoundInstance bleachcraft$currentMusic();

	/**
	 * Passing null clears the field.
	 */
	@Accessor("currentMusic")
	void bleachcraft$setCurrentMusic(@Nullable SoundInstance music);
}
