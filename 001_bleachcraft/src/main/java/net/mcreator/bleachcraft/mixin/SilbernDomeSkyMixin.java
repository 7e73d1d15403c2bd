/*
 * Fades and then hides the sun and moon in Silbern according to the dome factor at the camera
 * position. The factor is 0 in other dimensions, which leaves vanilla rendering untouched.
 */
package net.mcreator.bleachcraft.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.silbern.SilbernDome;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.world.level.MoonPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyRenderer.class)
public abstract class SilbernDomeSkyMixin {
	/**
	 * Ordinal 3 selects the fourth float parameter. Scaling it by one minus the dome factor dims
	 * the sun and moon, so a factor of 0.25 turns a brightness of 0.8 into 0.6.
	 */
	@ModifyVariable(method = "renderSunMoonAndStars", at = @At(value = "HEAD"), argsOnly = true, ordinal = 3)
	private float bleachcraft$fadeSunAndMoon(float rainBrightness) {
		return rainBrightness * (1.0F - bleachcraft$dome());
	}

	@Inject(method = "renderSun", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$hideSun(float rainBrightness, PoseStack poseStack, CallbackInfo ci) {
		// At a factor of 0.999 or more the sun is skipped entirely instead of being drawn nearly
		// transparent. The moon below uses the same threshold.
		if (bleachcraft$dome() >= 0.999F)
			ci.cancel();
	}

	@Inject(method = "renderMoon", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$hideMoon(MoonPhase moonPhase, float rainBrightness, PoseStack poseStack, CallbackInfo ci) {
		if (bleachcraft$dome() >= 0.999F)
			ci.cancel();
	}

	/**
	 * Returns 0 when no client level is loaded or it is not Silbern, so the fade multiplier stays
	 * 1.
	 */
	private static float bleachcraft$dome() {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || !BleachDimensions.SILBERN.equals(client.level.dimension()))
			return 0.0F;
		return SilbernDome.factor(client.gameRenderer.mainCamera().position());
	}
}
