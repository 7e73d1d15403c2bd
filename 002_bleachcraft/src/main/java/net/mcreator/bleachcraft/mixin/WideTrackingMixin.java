/*
 * Raises the server's effective tracking range to 256 for entities that carry the bc_wide_tracking
 * tag, so players farther away still track them.
 */
package net.mcreator.bleachcraft.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
abstract class WideTrackingMixin {

   private static final String TAG = "bc_wide_tracking";
   private static final int RANGE = 256;

   @Shadow @Final Entity entity;

   @Inject(method = "getEffectiveRange", at = @At("RETURN"), cancellable = true)
   private void bleachcraft$wideTracking(CallbackInfoReturnable<Integer> cir) {
      // The range is compared first, so the tag lookup is skipped when vanilla already reaches
      // 256; for example, 80 becomes 256 while 300 stays 300.
      if (cir.getReturnValueI() < RANGE && this.entity.entityTags().contains(TAG)) {
         cir.setReturnValue(RANGE);
      }
   }
}
