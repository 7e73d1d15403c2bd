/*
 * Tells RetainedFaceOffAdapter to invalidate its programs at the start of
 * GlDevice.clearPipelineCache and GlDevice.close, before either method runs its own body.
 */
package net.mcreator.bleachcraft.mixin.retained;

import net.mcreator.bleachcraft.client.render.player.RetainedFaceOffAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlDevice")
public abstract class RetainedOffGlDeviceMixin {
    /**
     * require = 1 demands only one successful injection across both named methods.
     */
    @Inject(method = { "clearPipelineCache", "close" }, require = 1, at = @At("HEAD"))
    private void bleachcraft$invalidateOffPrograms(CallbackInfo callback) { RetainedFaceOffAdapter.invalidatePrograms(); }
}
