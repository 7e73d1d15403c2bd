/*
 * Packs and unpacks 24-bit RGB colours, converts them to and from hue/saturation/brightness, and
 * eases floats toward a target over elapsed time. The constants are ARGB values with alpha in the
 * top byte, so values like PANEL or CHIP_FILL are partly transparent. The colour helpers compose:
 * rgb yields alpha 0, opaque adds full alpha, and toHsb with fromHsb round-trip through the
 * private channel rounding.
 */
package net.mcreator.bleachcraft.client.customization;

public final class CustomizationPalette {

	public static final int SILVER_0 = 0xFFFFFFFF;
	public static final int SILVER_1 = 0xFFE6ECF3;
	public static final int SILVER_2 = 0xFFC2CCD8;
	public static final int SILVER_3 = 0xFF9AA6B4;
	public static final int SILVER_4 = 0xFF6D7885;
	public static final int SILVER_5 = 0xFF414A55;
	public static final int SILVER_6 = 0xFF232931;
	public static final int INK = 0xFF05070A;
	public static final int PANEL = 0xEE0C0F13;
	public static final int RAISED = 0xFF1A1F26;
	public static final int TEXT = 0xFFEEF3F8;
	public static final int MUTED = 0xFFA9B4C0;
	public static final int DIM = 0xFF77828E;
	public static final int OFFWHITE = 0xFFEEF1F5;
	public static final int TAB_REST = 0xFFB7BEC9;
	public static final int FIELD_LABEL = 0xDBC6CDD8;
	public static final int FIELD_VALUE = 0xFFDDE3EC;
	public static final int NOTE = 0xD6C6CDD8;
	public static final int CONTROL = 0xD1C6CDD8;
	public static final int PAPER = 0xFFE7ECF3;
	public static final int ON_PAPER = 0xFF0A0C11;
	public static final int PAPER_EDGE_TOP = 0xE6FFFFFF;
	public static final int PAPER_EDGE_FOOT = 0x595A6374;
	public static final int CHIP_FILL = 0x0FFFFFFF;
	public static final int CHIP_BORDER = 0x6BDDE4EE;
	public static final int TILE_LIFT = 0x1ADDE4EE;
	public static final int TILE_FRAME = 0xEBEEF1F5;
	public static final int REIATSU = 0xFF7D8FD6;
	public static final int HAIRLINE = 0x51DDE4EE;
	public static final int TILE_RULE = 0x38B7BEC9;
	public static final int BAND_DARK = 0xEB050609;
	public static final int BAND_MID = 0xD6050609;
	public static final int BAND_LIGHT = 0xA8050609;
	public static final int BAND_RULE = 0x24DDE4EE;
	public static final int DIAL_GROUND = 0xCC080A0E;

	private CustomizationPalette() {}

	/**
	 * Each argument is masked to its low 8 bits before shifting, so an out-of-range int wraps
	 * instead of spilling into a neighbouring channel; the alpha byte is always 0, e.g. rgb(255,
	 * 128, 0) gives 0x00FF8000.
	 */
	public static int rgb(int red, int green, int blue) {
		return (red & 255) << 16 | (green & 255) << 8 | blue & 255;
	}

	/**
	 * Any existing alpha byte is discarded and replaced with 0xFF.
	 */
	public static int opaque(int rgb) {
		return 0xFF000000 | rgb & 0x00FFFFFF;
	}

	/**
	 * The unsigned shift keeps a set alpha bit from sign-extending, and the mask then leaves only
	 * the red byte.
	 */
	public static int red(int rgb) {
		return rgb >>> 16 & 255;
	}

	public static int green(int rgb) {
		return rgb >>> 8 & 255;
	}

	public static int blue(int rgb) {
		return rgb & 255;
	}

	/**
	 * Returns {hue in [0,1), saturation, brightness}, ignoring alpha; a grey has delta 0 and keeps
	 * hue 0. Example: 0xFF0000 gives max 1, delta 1, h 0, so {0, 1, 1}.
	 */
	public static float[] toHsb(int rgb) {
		float r = red(rgb) / 255.0F;
		float g = green(rgb) / 255.0F;
		float b = blue(rgb) / 255.0F;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float delta = max - min;
		float h = 0.0F;
		if (delta > 0.0F) {
			if (max == r) {
				// Adding 6 before the second modulo keeps hue non-negative when blue exceeds
				// green: r 1, g 0, b 0.5 gives -0.5 then 5.5, and 5.5 / 6 ≈ 0.917.
				h = ((g - b) / delta % 6.0F + 6.0F) % 6.0F;
			} else if (max == g) {
				h = (b - r) / delta + 2.0F;
			} else
				h = (r - g) / delta + 4.0F;
			h /= 6.0F;
		}
		// Black has max 0, so saturation is set to 0 rather than dividing by zero.
		float s = max == 0.0F ? 0.0F : delta / max;
		return new float[]{h, s, max};
	}

	public static int fromHsb(float hue, float saturation, float brightness) {
		// Wraps any hue, negative included, into [0,1) and scales it to six sectors: -0.25 becomes
		// 0.75, then h 4.5, sector 4, fraction 0.5.
		float h = ((hue % 1.0F) + 1.0F) % 1.0F * 6.0F;
		int sector = (int) Math.floor(h);
		float fraction = h - sector;
		float p = brightness * (1.0F - saturation);
		float q = brightness * (1.0F - saturation * fraction);
		float t = brightness * (1.0F - saturation * (1.0F - fraction));
		// p is the lowest channel, q falls and t rises across the sector. Continuing hue 0.75 with
		// s 1 and b 1: p 0, t 0.5, so case 4 gives rgb(128, 0, 255).
		return switch (sector % 6) {
			case 0 -> rgb(channel(brightness), channel(t), channel(p));
			case 1 -> rgb(channel(q), channel(brightness), channel(p));
			case 2 -> rgb(channel(p), channel(brightness), channel(t));
			case 3 -> rgb(channel(p), channel(q), channel(brightness));
			case 4 -> rgb(channel(t), channel(p), channel(brightness));
			default -> rgb(channel(brightness), channel(p), channel(q));
		};
	}

	/**
	 * Exponential approach whose step depends on elapsed time, not frame count. Seconds are
	 * clamped to [0, 0.25], so a long stall cannot overshoot and negative time cannot move
	 * backward. Example: rate 10, 0.1 s, from 0 to 1 gives a blend of 1 - e^-1 ≈ 0.632.
	 */
	public static float ease(float current, float target, float seconds, float rate) {
		float normalized = Math.min(Math.max(seconds, 0.0F), 0.25F);
		float blend = 1.0F - (float) Math.exp(-rate * normalized);
		return current + (target - current) * blend;
	}

	/**
	 * Clamps to [0,1] before scaling, so 0.5 rounds to 128 and out-of-range floats saturate at 0
	 * or 255.
	 */
	private static int channel(float value) {
		return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
	}
}
