/*
 * Blends a dynamic RGB light into one terrain vertex, returning a tinted vertex color and a packed
 * light whose block byte is raised to the dynamic peak. Both the vanilla and the dynamic light
 * pass through the same response curve. The dynamic light takes over the color by a smooth share
 * of the combined strength, while the sky part and alpha are kept.
 */
package net.mcreator.bleachcraft.client.render.reiatsu.light;

/** Tints a terrain vertex color and raises its block light from dynamic light. */
public final class ReiatsuTerrainVertexLight {
	/** Below this dynamic share of the total strength, dynamic color does not take over. */
	static final float SHARE_START = 0.35F;

	private ReiatsuTerrainVertexLight() {}

	public static Result apply(int colorAbgr, int light, float red, float green, float blue, int skyDarken) {
		red = finite(red);
		green = finite(green);
		blue = finite(blue);
		float peak = Math.max(red, Math.max(green, blue));
		if (peak <= 0.0F)
			return new Result(colorAbgr, light);

		int vanilla = light & ReiatsuPackedLight.VANILLA_MASK;
		int oldBlock = vanilla & 0xFF;
		// A peak of 1.0 maps to block byte 240, which is level 15 times 16.
		int dynamicBlock = Math.clamp(Math.round(peak * 240.0F), 0, 240);
		int raisedBlock = Math.max(oldBlock, dynamicBlock);
		// response(x) = x / (4 - 3x) bends levels down: 0.5 gives 0.2, and 1 gives 1.
		float vanillaStrength = response(oldBlock / 240.0F);
		float dynamicStrength = response(dynamicBlock / 240.0F);
		float strength = Math.max(vanillaStrength, dynamicStrength);
		// Example: a dynamic strength of 0.2 against a vanilla strength of 0.4 gives a ratio of
		// 0.5, so t = (0.5 - 0.35) / 0.65 ≈ 0.23 and share ≈ 0.14.
		float share = smoothstep(SHARE_START, 1.0F, strength <= 0.0F ? 0.0F : dynamicStrength / strength);
		if (share <= 0.0F && raisedBlock <= oldBlock)
			return new Result(colorAbgr, light);

		// The sky byte divided by 16 gives the sky level, which is reduced by the current
		// darkening and scaled to 0..1.
		float sky = Math.max(0.0F, ((vanilla >>> 16) & 0xFF) / 16.0F - Math.clamp(skyDarken, 0, 15)) / 15.0F;
		float skyResponse = Math.min(1.0F, 0.04F + response(sky));
		float raisedResponse = Math.min(1.0F, skyResponse + strength);
		// ABGR keeps red in the low byte and blue in bits 16-23, and alpha is copied. Each
		// channel's colored strength scales with that channel's part of the peak, so the brightest
		// channel gets the full strength.
		int tinted = (colorAbgr & 0xFF000000) | (channel(colorAbgr & 0xFF, skyResponse, vanillaStrength, strength * red / peak, share, raisedResponse))
				| (channel((colorAbgr >>> 8) & 0xFF, skyResponse, vanillaStrength, strength * green / peak, share, raisedResponse) << 8)
				| (channel((colorAbgr >>> 16) & 0xFF, skyResponse, vanillaStrength, strength * blue / peak, share, raisedResponse) << 16);
		// Only the sky byte and the raised block byte are returned, so any color payload in light
		// is dropped.
		return new Result(tinted, (vanilla & 0x00FF0000) | raisedBlock);
	}

	private static int channel(int material, float sky, float vanillaBlock, float colored, float share, float raised) {
		float target = Math.min(1.0F, sky + vanillaBlock + (colored - vanillaBlock) * share);
		// Example: pure red at peak 1 over dark, unlit terrain gives strength 1, share 1, sky
		// response 0.04 and raised 1. Red keeps its material value, while green and blue drop to
		// 4% of theirs.
		return Math.clamp(Math.round(material * target / raised), 0, 255);
	}

	private static float smoothstep(float edge0, float edge1, float value) {
		float t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	private static float response(float level) {
		float clamped = Math.clamp(level, 0.0F, 1.0F);
		return clamped / (4.0F - 3.0F * clamped);
	}

	private static float finite(float value) {
		return Float.isFinite(value) ? Math.clamp(value, 0.0F, 1.0F) : 0.0F;
	}

	/** Color, light result. */
	public record Result(int colorAbgr, int light) {}
}
