/*
 * Ties the garment backend singleton to the OpenGL device, but only while garment staging is
 * enabled. At the start of a pipeline cache clear the backend is invalidated with a reason string,
 * and at the start of device close it is closed.
 */
package net.mcreator.bleachcraft.mixin.garment;

import net.mcreator.bleachcraft.client.render.garment.GarmentGpuBackend;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuStaging;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Invalidates the garment backend when Mojang clears its pipeline cache and closes it with the device. */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlDevice")
public abstract class GarmentGpuDeviceLifetimeMixin {

   /**
    * Runs at HEAD, before the device drops its cached pipelines.
    */
   @Inject(method = "clearPipelineCache", at = @At("HEAD"), require = 1, allow = 1)
   private void bleachcraft$invalidate(CallbackInfo ci) {
      if (GarmentGpuStaging.enabled()) GarmentGpuBackend.INSTANCE.invalidate("native pipeline cache clear");
   }

   @Inject(method = "close", at = @At("HEAD"), require = 1, allow = 1)
   private void bleachcraft$close(CallbackInfo ci) {
      if (GarmentGpuStaging.enabled()) GarmentGpuBackend.INSTANCE.close();
   }
}
