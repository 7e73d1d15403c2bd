/*
 * Intercepts client precipitation lookups before vanilla runs, returning no precipitation for any
 * position the world boss dome reports as sheltered; all other positions get the vanilla result.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.worldboss.WorldBossDomeClient;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Removes precipitation at positions sheltered by the world boss dome. */
@Mixin(ClientLevel.class)
public abstract class WorldBossPrecipitationMixin {
   @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true)
   private void bleachcraft$worldBossShelter(BlockPos position, CallbackInfoReturnable<Biome.Precipitation> cir) {
      // Setting the return value on a cancellable HEAD injection cancels the method, so vanilla's
      // biome and weather logic is never reached for sheltered positions.
      if (WorldBossDomeClient.sheltered((ClientLevel)(Object)this, position)) {
         cir.setReturnValue(Biome.Precipitation.NONE);
      }
   }

}
