/*
 * Runs after the environment attribute builder adds its default layers and, for client-side levels
 * only, passes the builder to the world boss sky so its layers are added after the defaults.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.worldboss.WorldBossSky;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Adds the world boss sky layers after the builder's default layers on the client.
@Mixin(EnvironmentAttributeSystem.Builder.class)
public abstract class WorldBossDomeAttributesMixin {
   @Inject(
      method = "addDefaultLayers",
      at = @At("TAIL")
   )
   private void bleachcraft$worldBossSky(Level level, CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> ci) {
      // Server-side levels skip this, so world boss layers exist only in client attribute systems.
      if (level.isClientSide()) {
         WorldBossSky.addLayers((EnvironmentAttributeSystem.Builder)(Object)this, level);
      }
   }
}
