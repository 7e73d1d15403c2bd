/*
 * Packs a 4-bit-per-channel RGB color into the bits of a packed light int that the vanilla block
 * and sky bytes leave free, and offers blend helpers that mirror vanilla light combining while
 * carrying that color along. attach writes the color payload and a marker nibble, and hasColor and
 * color read them back. Every blend helper decodes its colors, mixes them through the nested Rgb
 * record, then calls attach on a vanilla result. A word without the marker reads as black, and
 * attaching black returns the word as given, so when no input carries color each helper returns
 * its plain vanilla value.
 */
package net.mcreator.bleachcraft.client.render.reiatsu.light;

/**
 * Packed light word extension.
 * Payload: RGB in bits 8-11, 12-15, and 24-27. Vanilla block/sky bits (0x00FF00FF) stay unchanged. Marker = 0xF000_0000.
 */
public final class ReiatsuPackedLight {
	public static final int VANILLA_MASK = 0x00FF00FF;
	public static final int PAYLOAD_MASK = 0xFF00FF00;
	public static final int MARKER_MASK = 0xF0000000;
	public static final int MARKER = 0xF0000000;
	private static final int RED_SHIFT = 8;
	private static final int GREEN_SHIFT = 12;
	private static final int BLUE_SHIFT = 24;

	private ReiatsuPackedLight() {}

	public static int attach(int vanillaLight, Rgb color) {
		// Black or null returns the input as is, including any color payload it already carries.
		if (color == null || color.isBlack())
			return vanillaLight;
		// Rgb clamps each channel to 0..15, so each shift fills exactly one nibble. Example:
		// attach(0x00F000F0, Rgb(15, 0, 7)) gives 0xF7F00FF0, and color() then reads red 15 from
		// bits 8-11, green 0 from bits 12-15 and blue 7 from bits 24-27.
		return (vanillaLight & VANILLA_MASK) | (color.red << RED_SHIFT) | (color.green << GREEN_SHIFT) | (color.blue << BLUE_SHIFT) | MARKER;
	}

	public static int withoutColor(int packedLight) {
		return packedLight & VANILLA_MASK;
	}

	public static boolean hasColor(int packedLight) {
		return (packedLight & MARKER_MASK) == MARKER;
	}

	public static Rgb color(int packedLight) {
		if (!hasColor(packedLight))
			return Rgb.BLACK;
		// Unsigned shifts followed by a 4-bit mask recover each channel, and the mask drops the
		// marker nibble that sits above blue.
		return new Rgb((packedLight >>> RED_SHIFT) & 15, (packedLight >>> GREEN_SHIFT) & 15, (packedLight >>> BLUE_SHIFT) & 15);
	}

	/** Takes the vanilla result and keeps the source color if the source has one, else plain vanilla. */
	public static int preserve(int vanillaResult, int source) {
		return hasColor(source) ? attach(vanillaResult, color(source)) : vanillaResult;
	}

	/** Keeps the vanilla result, max RGB of both sources. */
	public static int max(int vanillaResult, int first, int second) {
		// When neither side has color, both decode to black and attach returns vanillaResult
		// unchanged.
		Rgb combined = color(first).max(color(second));
		return attach(vanillaResult, combined);
	}

	/** Raises color to at least the receiver color, keeps brightness. */
	public static int maxColor(int packedLight, Rgb receiverColor) {
		return attach(packedLight, color(packedLight).max(receiverColor));
	}

	/** Vanilla-style four-sample smooth blend that carries the color along. */
	public static int smoothBlend(int neighbor1, int neighbor2, int neighbor3, int center) {
		int vanillaNeighbor1 = neighbor1 & VANILLA_MASK;
		int vanillaNeighbor2 = neighbor2 & VANILLA_MASK;
		int vanillaNeighbor3 = neighbor3 & VANILLA_MASK;
		int vanillaCenter = center & VANILLA_MASK;
		// Dark neighbors borrow from the center only when the center is above level 2 in sky or
		// block light. A fully zero neighbor takes the whole center value, and a neighbor with no
		// sky takes the center's sky byte.
		if (sky(vanillaCenter) > 2 || block(vanillaCenter) > 2) {
			vanillaNeighbor1 = fillMissingSky(vanillaNeighbor1, vanillaCenter);
			vanillaNeighbor2 = fillMissingSky(vanillaNeighbor2, vanillaCenter);
			vanillaNeighbor3 = fillMissingSky(vanillaNeighbor3, vanillaCenter);
		}
		// Both bytes are averaged in one addition, because each sum stays below the next field
		// (four 240s make 960). The mask after the shift drops the sky sum's low bits, which fall
		// into bits 14-15.
		int vanillaResult = ((vanillaNeighbor1 + vanillaNeighbor2 + vanillaNeighbor3 + vanillaCenter) >> 2) & VANILLA_MASK;
		Rgb centerColor = color(center);
		// Neighbors that were fully dark before filling borrow the center's color, so a black gap
		// does not dilute the average. Example: neighbor reds 15, dark and 15 with a center of 15
		// average to 15; counting the dark one as black would give 45/4 = 11.
		Rgb first = (neighbor1 & VANILLA_MASK) == 0 ? centerColor : color(neighbor1);
		Rgb second = (neighbor2 & VANILLA_MASK) == 0 ? centerColor : color(neighbor2);
		Rgb third = (neighbor3 & VANILLA_MASK) == 0 ? centerColor : color(neighbor3);
		return attach(vanillaResult, Rgb.average(first, second, third, centerColor));
	}

	/** Weighted blend of the four corner colors. */
	public static int smoothWeightedBlend(int vanillaResult, int first, int second, int third, int fourth, float firstWeight, float secondWeight, float thirdWeight, float fourthWeight) {
		if (!hasAnyColor(first, second, third, fourth))
			return vanillaResult;
		// Each weighted channel is truncated here because round is false; lerp rounds instead.
		return attach(vanillaResult, Rgb.weighted(color(first), color(second), color(third), color(fourth), firstWeight, secondWeight, thirdWeight, fourthWeight, false));
	}

	/** Same as above, with equal corner weight. */
	public static int smoothCornerBlend(int vanillaResult, int first, int second, int third, int fourth) {
		if (!hasAnyColor(first, second, third, fourth))
			return vanillaResult;
		return attach(vanillaResult, Rgb.average(color(first), color(second), color(third), color(fourth)));
	}

	/** Weighted blend of two colors, rounded. */
	public static int lerp(int vanillaResult, int first, float firstWeight, int second, float secondWeight) {
		if (!hasColor(first) && !hasColor(second))
			return vanillaResult;
		// Two black slots with zero weight reuse the four-way formula. Rounding means weights of
		// 0.5 and 0.5 on reds of 15 and 0 give 8 rather than 7.
		return attach(vanillaResult, Rgb.weighted(color(first), color(second), Rgb.BLACK, Rgb.BLACK, firstWeight, secondWeight, 0.0F, 0.0F, true));
	}

	public static boolean hasAnyColor(int first, int second, int third, int fourth) {
		return hasColor(first) || hasColor(second) || hasColor(third) || hasColor(fourth);
	}

	private static int fillMissingSky(int neighbor, int center) {
		if (neighbor == 0)
			return center;
		return sky(neighbor) == 0 ? (neighbor | (center & 0x00FF0000)) : neighbor;
	}

	/**
	 * Vanilla light levels sit in the high nibble of each byte: block light in bits 4-7 and sky
	 * light in bits 20-23.
	 */
	private static int block(int packed) {
		return (packed >>> 4) & 15;
	}

	private static int sky(int packed) {
		return (packed >>> 20) & 15;
	}

	public record Rgb(int red, int green, int blue) {
		public static final Rgb BLACK = new Rgb(0, 0, 0);

		/**
		 * Clamping here guarantees that every channel fits the 4-bit slot attach writes it into,
		 * whatever value a blend produced.
		 */
		public Rgb {
			red = Math.clamp(red, 0, 15);
			green = Math.clamp(green, 0, 15);
			blue = Math.clamp(blue, 0, 15);
		}

		public boolean isBlack() {
			return red == 0 && green == 0 && blue == 0;
		}

		public Rgb max(Rgb other) {
			if (other == null)
				return this;
			return new Rgb(Math.max(red, other.red), Math.max(green, other.green), Math.max(blue, other.blue));
		}

		static Rgb average(Rgb first, Rgb second, Rgb third, Rgb fourth) {
			// Integer division truncates, so averages round down.
			return new Rgb((first.red + second.red + third.red + fourth.red) / 4, (first.green + second.green + third.green + fourth.green) / 4, (first.blue + second.blue + third.blue + fourth.blue) / 4);
		}

		static Rgb weighted(Rgb first, Rgb second, Rgb third, Rgb fourth, float firstWeight, float secondWeight, float thirdWeight, float fourthWeight, boolean round) {
			return new Rgb(component(first.red * firstWeight + second.red * secondWeight + third.red * thirdWeight + fourth.red * fourthWeight, round), component(first.green * firstWeight + second.green * secondWeight + third.green * thirdWeight + fourth.green * fourthWeight, round), component(first.blue * firstWeight + second.blue * secondWeight + third.blue * thirdWeight + fourth.blue * fourthWeight, round));
		}

		private static int component(float value, boolean round) {
			// round picks Math.round over truncation toward zero, and the result is clamped to
			// 0..15 either way.
			return Math.clamp(round ? Math.round(value) : (int) value, 0, 15);
		}
	}
}
