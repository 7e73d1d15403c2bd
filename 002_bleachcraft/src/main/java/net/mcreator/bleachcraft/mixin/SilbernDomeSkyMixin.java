/*
 * Dims and hides the sun and moon in the sky renderer using a cover factor that is recomputed from
 * the client level and camera position on each call. The factor is 0 when there is no level.
 * Otherwise it is the world boss sky factor, or, in the Silbern dimension, the larger of that and
 * the Silbern dome factor. The sun and moon fade as the factor rises and are skipped entirely once
 * it reaches 0.999.
 */
package net.mcreator.bleachcraft.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.worldboss.WorldBossSky;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.silbern.SilbernDome;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Fades the sun and moon under the Silbern dome or world boss sky, and hides them once fully covered.
@Mixin(SkyRenderer.class)
public abstract class SilbernDomeSkyMixin {
   /**
    * Targets the fourth float parameter (ordinal 3) on method entry; for example, a factor of 0.25
    * turns 0.8 into 0.8 × 0.75 = 0.6.
    */
   @ModifyVariable(method = "renderSunMoonAndStars", at = @At("HEAD"), argsOnly = true, ordinal = 3)
   private float bleachcraft$fadeSunAndMoon(float rainBrightness) {
      return rainBrightness * (1.0F - this.bleachcraft$dome());
   }

   @Inject(method = "renderSun", at = @At("HEAD"), cancellable = true)
   private void bleachcraft$hideSun(float sunAnglePitch, PoseStack poses, CallbackInfo ci) {
      // The 0.999 threshold, rather than 1.0, also skips drawing when the factor ends just short
      // of exactly 1.
      if (this.bleachcraft$dome() >= 0.999F) {
         ci.cancel();
      }
   }

   @Inject(method = "renderMoon", at = @At("HEAD"), cancellable = true)
   private void bleachcraft$hideMoon(MoonPhase moon, float alpha, PoseStack poses, CallbackInfo ci) {
      if (this.bleachcraft$dome() >= 0.999F) {
         ci.cancel();
      }
   }

   private static float bleachcraft$dome() {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.level == null) {
         return 0.0F;
      }
      Vec3 camera = minecraft.gameRenderer.mainCamera().position();
      float boss = net.mcreator.bleachcraft.client.worldboss.WorldBossSky.factor(minecraft.level, camera);
      // Outside Silbern only the boss factor counts; inside Silbern, whichever cover is stronger
      // wins.
      if (!BleachDimensions.SILBERN.equals(minecraft.level.dimension())) {
         return boss;
      }
      return Math.max(boss, SilbernDome.factor(camera));
   }
}
