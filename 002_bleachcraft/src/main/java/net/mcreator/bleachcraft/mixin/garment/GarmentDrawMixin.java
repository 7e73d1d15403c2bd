/*
 * Calls the garment staging after each append on a staged buffer draw finishes, passing the draw
 * and the mesh that was added.
 */
package net.mcreator.bleachcraft.mixin.garment;

import com.mojang.blaze3d.vertex.MeshData;

import net.mcreator.bleachcraft.client.render.garment.GarmentGpuStaging;
import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports every Mojang mesh append to the garment staging after it completes. */
@Mixin(StagedVertexBuffer.Draw.class)
public abstract class GarmentDrawMixin {

   /**
    * require and allow of 1 pin this to exactly one injection; TAIL places it before the method's
    * final return only.
    */
   @Inject(method = "append", at = @At("TAIL"), require = 1, allow = 1)
   private void bleachcraft$chronologicalSlice(MeshData meshData, CallbackInfo ci) {
      GarmentGpuStaging.appended((StagedVertexBuffer.Draw)(Object)this, meshData);
   }
}
