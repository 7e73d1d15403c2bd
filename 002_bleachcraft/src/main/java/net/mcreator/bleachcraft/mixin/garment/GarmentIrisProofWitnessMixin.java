package net.mcreator.bleachcraft.mixin.garment;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports Iris's finalized extended vertex data to the garment proof when it is requested. The
 * injection is optional, so it is harmless when Iris is absent.
 */
@Mixin(value = BufferBuilder.class, priority = 800)
public abstract class GarmentIrisProofWitnessMixin {

   /**
    * remap = false because the method is not a vanilla one. require = 0 lets the injection find no
    * target without failing.
    */
   @Inject(method = "fillExtendedData(I)V", at = @At("RETURN"), remap = false, require = 0)
   private void bleachcraft$garmentFinalized(int target, CallbackInfo ci) {
      if (GarmentGpuProof.requested()) GarmentGpuProof.irisFinalized(this, target);
   }
}
