/*
 * Wraps both indexed instanced GL draw calls inside the command encoder's drawFromBuffers: the
 * base-vertex variant and the ARB base-vertex-base-instance variant. When the proof is inactive,
 * each wrapper passes its arguments straight to the original call. When it is active, the proof
 * receives every argument before the call and, afterwards, whether the call returned normally. The
 * plain variant reports a base instance of 0 so both wrappers share one proof signature.
 */
package net.mcreator.bleachcraft.mixin.garment;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Captures the native GL draw calls for the garment proof while it is active; otherwise the original
 * call runs directly.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class GarmentNativeProofMixin {

   @WrapOperation(method = "drawFromBuffers", require = 1, allow = 1,
           at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33C;glDrawElementsInstancedBaseVertex(IIIJII)V", remap = false))
   private void bleachcraft$garmentNative(int mode, int indexCount, int indexType, long offset, int instances,
                                          int baseVertex, Operation<Void> original) {
      // Checking for an inactive proof first keeps the ordinary path to one boolean test with no
      // try block.
      if (!GarmentGpuProof.active()) {
         original.call(mode, indexCount, indexType, offset, instances, baseVertex);
         return;
      }
      GarmentGpuProof.beforeNative(mode, indexCount, indexType, offset, instances, baseVertex, 0);
      boolean returned = false;
      try {
         original.call(mode, indexCount, indexType, offset, instances, baseVertex);
         // Set only after a normal return; if the draw throws, nativeReturned sees false and the
         // exception still propagates.
         returned = true;
      } finally {
         GarmentGpuProof.nativeReturned(returned);
      }
   }

   @WrapOperation(method = "drawFromBuffers", require = 1, allow = 1,
           at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/ARBBaseInstance;glDrawElementsInstancedBaseVertexBaseInstance(IIIJIII)V", remap = false))
   private void bleachcraft$garmentNativeBase(int mode, int indexCount, int indexType, long offset, int instances,
                                              int baseVertex, int baseInstance, Operation<Void> original) {
      // Follows the same sequence as the plain variant, but forwards the real base instance to the
      // proof.
      if (!GarmentGpuProof.active()) {
         original.call(mode, indexCount, indexType, offset, instances, baseVertex, baseInstance);
         return;
      }
      GarmentGpuProof.beforeNative(mode, indexCount, indexType, offset, instances, baseVertex, baseInstance);
      boolean returned = false;
      try {
         original.call(mode, indexCount, indexType, offset, instances, baseVertex, baseInstance);
         returned = true;
      } finally {
         GarmentGpuProof.nativeReturned(returned);
      }
   }
}
