/*
 * Stops vanilla death visuals only when an entity both plays an authored death clip and is dead or
 * dying; in every other case the values pass through unchanged.
 */
package net.mcreator.bleachcraft.client.render.animation;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class AuthoredDeathRenderPolicy {
	private AuthoredDeathRenderPolicy() {
	}

	public static int packedOverlay(int vanillaOverlay, boolean usesAuthoredDeathClip, boolean deadOrDying) {
		if (!usesAuthoredDeathClip || !deadOrDying)
			return vanillaOverlay;

		// Keeps the low 16 bits (the u part) of the vanilla overlay and swaps v for the not-hurt
		// value, which removes the red tint.
		return OverlayTexture.pack(vanillaOverlay & 0xffff, OverlayTexture.v(false));
	}

	public static void apply(LivingEntityRenderState state, boolean usesAuthoredDeathClip, boolean deadOrDying) {
		if (!usesAuthoredDeathClip || !deadOrDying)
			return;

		state.deathTime = 0.0F;
		state.hasRedOverlay = false;
	}
}
