/*
 * Holds the fixed constants of this look and packs them, with per-frame values, into a
 * sixteen-vec4 uniform block in BLOCK order. The block holds shape and animation parameters, frame
 * state, a normalised light direction, four palette colours converted from sRGB to linear, the
 * capture colour and the post-process settings. Only Frame and the arguments of block() change
 * between calls; every other value is a constant declared here.
 */
package net.mcreator.bleachcraft.client.ginto;

public final class RansotengaiLook {
	public static final int COUNT = 28;
	public static final int MAX = 48;
	public static final int MIN = 8;

	public static final float WIDTH = 0.14f;
	public static final float SCREEN_MAX = 1.4f;

	public static final float DIP_SHARE = 0.55f;
	public static final float GAP = 0.30f;
	public static final float TAPER = 0.10f;

	public static final float[] GAP_PERIOD = {4.5f, 8.0f};
	public static final float[] PITCH = {0.4f, 1.3f};
	public static final float CRAWL = 0.12f;
	public static final float CRAWL_SPREAD = 0.45f;
	public static final float GLINT_RATE = 0.50f;
	public static final float GLINT_LEN = 4.0f;
	public static final float BRIGHTNESS = 0.90f;
	public static final float GLOW = 0.30f;
	public static final float SPECULAR = 0.60f;
	public static final float SPEC_POWER = 40f;

	public static final float STAGGER = 0.45f;
	public static final float FP_DIM = 0.75f;

	/** Palette colours in sRGB; block() converts them to linear. */
	public static final int SILVER = 0xB4BECA;
	public static final int HIGHLIGHT = 0xF6F9FF;
	public static final int SHADE = 0x78828E;
	public static final int HALO = 0xD6E4FF;
	public static final int CAPTURE = 0xD6E4FF;
	/** Light direction, normalised in block(). */
	public static final float[] LIGHT = {-0.35f, 0.75f, 0.55f};
	public static final float LENGTH = 12f;

	public static final float POST_OUTLINE = 0.00f;
	public static final float POST_WIDTH = 0.80f;
	public static final float POST_BLOOM = 3.00f;
	public static final float POST_RADIUS = 1.50f;

	public static final int VEC4S = 16;
	public static final String[] BLOCK = {
			"RtParams0", "RtParams1", "RtParams2", "RtParams3",
			"RtLook", "RtLook2",
			"RtState", "RtState2",
			"RtShape", "RtLight",
			"RtColours[0]", "RtColours[1]", "RtColours[2]", "RtColours[3]", "RtColours[4]",
			"RtPolicy",
	};

	private RansotengaiLook() {}

	/** sRGB to linear, the standard curve. */
	public static float srgbToLinear(float c) {
		// At or below 0.04045 the curve is linear; above it, for example, 0.5 maps to ((0.5 +
		// 0.055) / 1.055)^2.4 ≈ 0.214.
		return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
	}

	/**
	 * Per-frame values copied into RtState and RtState2, with firstPerson stored as 1 or 0.
	 */
	public record Frame(float time, float flow, float reveal, float fray, float cinch, float seed,
	                    boolean firstPerson) {}

	/** Packs the uniform block, one vec4 per BLOCK entry. */
	public static float[] block(Frame frame, float perimeter, float outlineWidth, float outlineIntensity,
	                            float bloomIntensity, boolean forwardDepth, float glowGain, int debug) {
		float lx = LIGHT[0], ly = LIGHT[1], lz = LIGHT[2];
		// LIGHT's squares sum to 0.9875, so its length is about 0.994 and the normalised direction
		// is about (-0.352, 0.755, 0.553).
		float len = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
		float[] buf = new float[4 * VEC4S];
		int at = 0;
		// COUNT is stored as a float; the slots follow the BLOCK names in order, starting with
		// RtParams0.
		at = put(buf, at, COUNT, WIDTH, GAP, TAPER);
		at = put(buf, at, GAP_PERIOD[0], GAP_PERIOD[1], PITCH[0], PITCH[1]);
		at = put(buf, at, CRAWL, CRAWL_SPREAD, GLINT_RATE, GLINT_LEN);
		// RtParams3 uses only its x slot.
		at = put(buf, at, DIP_SHARE, 0f, 0f, 0f);
		at = put(buf, at, BRIGHTNESS, GLOW, SPECULAR, SPEC_POWER);
		// debug goes into RtLook2's w slot as a float.
		at = put(buf, at, SCREEN_MAX, STAGGER, FP_DIM, debug);
		at = put(buf, at, frame.time(), frame.flow(), frame.reveal(), frame.fray());
		at = put(buf, at, frame.cinch(), frame.seed(), frame.firstPerson() ? 1f : 0f, glowGain);
		// perimeter comes from the caller, while LENGTH is fixed.
		at = put(buf, at, perimeter, LENGTH, 0f, 0f);
		at = put(buf, at, lx / len, ly / len, lz / len, 0f);

		// The loop fills the first four colour slots, each channel scaled to 0..1 and then
		// linearised.
		for (int rgb : new int[] {SILVER, HIGHLIGHT, SHADE, HALO})
			at = put(buf, at, srgbToLinear(((rgb >>> 16) & 0xFF) / 255f),
					srgbToLinear(((rgb >>> 8) & 0xFF) / 255f),
					srgbToLinear((rgb & 0xFF) / 255f), 1f);
		/** The capture colour, uploaded without conversion. */
		at = put(buf, at, 214f / 255f, 228f / 255f, 1f, 1f);

		// The final vec4, RtPolicy, takes the post-process arguments, with forwardDepth stored as
		// 1 or 0.
		put(buf, at, outlineWidth, outlineIntensity, bloomIntensity, forwardDepth ? 1f : 0f);
		return buf;
	}

	private static int put(float[] b, int o, float x, float y, float z, float w) {
		b[o] = x; b[o + 1] = y; b[o + 2] = z; b[o + 3] = w;
		return o + 4;
	}
}
