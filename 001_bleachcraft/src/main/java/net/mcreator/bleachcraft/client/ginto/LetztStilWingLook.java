/*
 * Builds the shader inputs for this look. Palette colours are split into low, mid and high shades,
 * and block() packs fixed pattern values, Frame state, the colours and post-process settings into
 * eleven vec4s in BLOCK order. vertexColor packs per-vertex alpha, kind and strand into one ARGB
 * int.
 */
package net.mcreator.bleachcraft.client.ginto;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStilMath;

public final class LetztStilWingLook {
	public static final int STRIP = 0;
	public static final int HALO = 1;
	public static final int SHARD = 2;

	/**
	 * Scale applied to every palette channel for the low shade.
	 */
	public static final float LOW = 0.38f;

	/** How far the highlight colour is mixed toward white. */
	public static final float HIGH_WHITE = 0.45f;

	public static final float SCENE_ALPHA = 0.20f;
	public static final float POST_OUTLINE = 0.00f;
	public static final float POST_WIDTH = 0.80f;
	public static final float POST_BLOOM = 2.50f;
	public static final float POST_RADIUS = 1.60f;

	public static final int VEC4S = 11;
	public static final String[] BLOCK = {
			"LwPattern0",
			"LwPattern1",
			"LwPattern2",
			"LwLook",
			"LwState",
			"LwState2",
			"LwColours[0]",
			"LwColours[1]",
			"LwColours[2]",
			"LwColours[3]",
			"LwPolicy",
	};

	private LetztStilWingLook() {}

	public record Frame(float time, float intensity, float u0, float u1, float alpha, int palette) {}

	public static float[] low(int palette) { return rgb(palette, LOW); }
	public static float[] mid(int palette) { return rgb(palette, 1.0f); }
	public static float[] high(int palette) {
		float[] c = rgb(palette, 1.0f);
		// Moves each channel 45% of the way toward 1; for example, 0.6 becomes 0.6 + 0.4 × 0.45 =
		// 0.78.
		for (int i = 0; i < 3; i++) c[i] += (1.0f - c[i]) * HIGH_WHITE;
		return c;
	}

	static float[] rgb(int palette, float scale) {
		// Reads 0xRRGGBB channels; any bits above the low 24 are ignored.
		return new float[] {((palette >>> 16) & 255) / 255.0f * scale,
				((palette >>> 8) & 255) / 255.0f * scale,
				(palette & 255) / 255.0f * scale};
	}

	/** Packs the uniform block, one vec4 per BLOCK entry. */
	public static float[] block(Frame frame, float outlineWidth, float outlineIntensity, float bloomIntensity,
			boolean forwardDepth, int debug) {
		float[] buf = new float[4 * VEC4S];
		int at = 0;

		at = put(buf, at, 4f, 1.4f, 3f, 1.3f);
		at = put(buf, at, 2f, 0.45f, 0.06f, 0.3f);
		at = put(buf, at, 0.2f, (float) GintoLetztStilMath.ROOT_DIM[0], (float) GintoLetztStilMath.ROOT_DIM[1], 0.9f);
		at = put(buf, at, 0.18f, 0.55f, frame.alpha(), 0.2f);
		at = put(buf, at, frame.time(), frame.intensity(), frame.u0(), frame.u1());
		// The int debug flag is stored as a float in LwState2.
		at = put(buf, at, 0.35f, 0.7f, debug, 0f);
		// The four colour slots hold low, mid, high and mid again, each with alpha 1.
		for (float[] c : new float[][] {low(frame.palette()), mid(frame.palette()), high(frame.palette()), mid(frame.palette())})
			at = put(buf, at, c[0], c[1], c[2], 1f);
		// This last write fills LwPolicy, the eleventh entry, so its returned offset is not
		// needed.
		put(buf, at, outlineWidth, outlineIntensity, bloomIntensity, forwardDepth ? 1f : 0f);
		return buf;
	}

	private static int put(float[] b, int o, float x, float y, float z, float w) {
		b[o] = x; b[o + 1] = y; b[o + 2] = z; b[o + 3] = w;
		return o + 4;
	}

	/** Vertex colour: alpha, kind id and strand id packed as ARGB. */
	public static int vertexColor(int kind, int strand, float alpha) {
		// Alpha is clamped to 0..1 and rounded, kind and strand keep only their low 8 bits, and
		// blue stays 0; for example, kind 1, strand 3 and alpha 0.5 give 0x80010300.
		int a = Math.round(Math.clamp(alpha, 0f, 1f) * 255f);
		return (a << 24) | ((kind & 255) << 16) | ((strand & 255) << 8);
	}
}
