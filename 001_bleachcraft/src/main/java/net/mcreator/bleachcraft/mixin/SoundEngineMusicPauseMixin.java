/*
 * Hooks the end of SoundEngine.resume, so BleachMusicController.holdPause runs only after vanilla
 * has resumed every channel. This gives the controller the last say over the state of its music
 * after a resume.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.audio.BleachMusicController;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class SoundEngineMusicPauseMixin {
	@Inject(method = "resume", at = @At("TAIL"))
	private void bleachcraft$keepMusicPaused(CallbackInfo ci) {
		BleachMusicController.holdPause();
	}
}
