/*
 * Wraps the single drawFromBuffer call in executeGroup. An active proof is told before the draw,
 * and afterwards it is told whether the draw returned normally. The staging is told the execute
 * info was consumed in every case, including when the draw throws.
 */
package net.mcreator.bleachcraft.mixin.garment;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuStaging;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps Mojang's draw from the staged buffer so the proof can observe it and the staging learns that
 * the buffer was consumed.
 */
@Mixin(RenderTypeFeatureRenderer.class)
public abstract class GarmentNativeExecuteMixin {

   @WrapOperation(method = "executeGroup", require = 1, allow = 1,
           at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/rendertype/PreparedRenderType;drawFromBuffer(Lnet/minecraft/client/renderer/StagedVertexBuffer$ExecuteInfo;)V"))
   private void bleachcraft$consumed(PreparedRenderType prepared, StagedVertexBuffer.ExecuteInfo info, Operation<Void> original) {
      if (GarmentGpuProof.active()) GarmentGpuProof.beginOriginal(prepared, info);
      // Stays false if the draw throws, so the proof can tell a normal return from an exception;
      // the exception still propagates.
      boolean returned = false;
      try {
         original.call(prepared, info);
         returned = true;
      } finally {
         // The nested finally makes sure consumed runs even if returnedOriginal itself throws;
         // returnedOriginal is called whether or not the proof was active.
         try {
            GarmentGpuProof.returnedOriginal(returned);
         } finally {
            GarmentGpuStaging.consumed(info);
         }
      }
   }
}
