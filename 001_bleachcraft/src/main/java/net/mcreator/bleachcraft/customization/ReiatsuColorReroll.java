package net.mcreator.bleachcraft.customization;

import java.util.List;
import java.util.random.RandomGenerator;

import net.mcreator.bleachcraft.data.reiatsu.PaletteMode;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile.Palette;

/**
 * Free palette generator for the dice on the color button.
 *
 * Some rolls pick a hand-made palette; the rest build a mid-tone primary and either keep it for every layer or
 * split the other layers into neighbouring hues. Pure math, no Minecraft types: one seed gives the same colors
 * every time.
 */
final class ReiatsuColorReroll {
	/**
	 * Hand-picked palettes, drawn for a share of rolls instead of a generated one. The last argument marks
	 * multi-color (CUSTOM) palettes; the others are MONO.
	 */
	private static final List<Palette> CHARACTER_PALETTES = List.of(
			palette(0.75, 0.90, 1.00, 0.75, 0.90, 1.00, 0.75, 0.90, 1.00, false),
			palette(0.40, 0.90, 0.50, 0.40, 0.90, 0.50, 0.40, 0.90, 0.50, false),
			palette(0.86, 0.37, 0.40, 1.00, 0.50, 0.35, 1.00, 0.75, 0.40, true),
			palette(0.45, 1.00, 0.55, 0.70, 1.00, 0.35, 0.90, 1.00, 0.45, true),
			palette(0.30, 0.35, 0.85, 0.85, 0.88, 1.00, 0.25, 0.30, 0.70, true),
			palette(0.816, 0.286, 0.329, 0.95, 0.90, 0.95, 0.75, 0.20, 0.22, true),
			palette(0.50, 0.10, 0.60, 0.90, 0.85, 0.95, 0.40, 0.10, 0.50, true),
			palette(1.00, 0.65, 0.85, 1.00, 0.65, 0.85, 1.00, 0.65, 0.85, false),
			palette(1.00, 0.95, 0.25, 1.00, 0.95, 0.25, 1.00, 0.95, 0.25, false),
			palette(1.00, 0.30, 0.25, 1.00, 0.45, 0.20, 1.00, 0.75, 0.35, true),
			palette(1.00, 0.75, 0.20, 1.00, 0.75, 0.20, 1.00, 0.75, 0.20, false),
			palette(0.357, 0.110, 0.149, 0.357, 0.110, 0.149, 0.357, 0.110, 0.149, false),
			palette(1.00, 0.90, 0.35, 1.00, 0.85, 0.30, 1.00, 0.98, 0.85, true),
			palette(0.50, 1.00, 0.55, 1.00, 0.90, 0.40, 0.60, 1.00, 0.60, true),
			palette(1.00, 0.90, 0.35, 0.50, 1.00, 0.55, 1.00, 0.95, 0.50, true),
			palette(0.40, 0.65, 1.00, 0.40, 0.65, 1.00, 0.40, 0.65, 1.00, false),
			palette(1.00, 1.00, 1.00, 1.00, 0.95, 0.50, 0.98, 0.98, 1.00, true),
			palette(0.816, 0.286, 0.329, 0.85, 0.32, 0.35, 0.90, 0.40, 0.42, true),
			palette(0.70, 0.40, 0.80, 0.70, 0.40, 0.80, 0.70, 0.40, 0.80, false),
			palette(1.00, 0.92, 0.30, 1.00, 0.92, 0.30, 1.00, 0.92, 0.30, false));

	private ReiatsuColorReroll() {
	}

	/**
	 * Only non-null fields of the generator are used, so a seeded generator replays the same
	 * palette; the number and order of draws below must stay fixed or every seed changes its
	 * result.
	 */
	static Palette roll(RandomGenerator random) {
		// About 15% of rolls take a hand-picked palette, each entry equally likely.
		if (random.nextDouble() < 0.15) {
			return CHARACTER_PALETTES.get(random.nextInt(CHARACTER_PALETTES.size()));
		}

		float red;
		float green;
		float blue;
		float total;
		// Each channel falls in [0.2, 0.5), so the sum spans [0.6, 1.5); retrying until it lies in
		// [0.7, 1.3] drops the darkest and palest mixes. Example: 0.2 + 0.25 + 0.2 = 0.65 is
		// redrawn.
		do {
			red = 0.2F + random.nextFloat() * 0.3F;
			green = 0.2F + random.nextFloat() * 0.3F;
			blue = 0.2F + random.nextFloat() * 0.3F;
			total = red + green + blue;
		} while (total < 0.7F || total > 1.3F);

		ReiatsuColor primary = color(red, green, blue);

		// Most generated rolls stay one color; the rest split into hues 30 degrees either side.
		if (random.nextDouble() >= 0.3) {
			return new Palette(primary, primary, primary, PaletteMode.MONO);
		}

		// Hue shifts keep max and min, so both neighbours have the same lightness and chroma as
		// the primary.
		return new Palette(primary, rotateHue(red, green, blue, 30.0), rotateHue(red, green, blue, -30.0), PaletteMode.CUSTOM);
	}

	private static Palette palette(
			double r,
			double g,
			double b,
			double r2,
			double g2,
			double b2,
			double r3,
			double g3,
			double b3,
			boolean multiColor) {
		return new Palette(color(r, g, b), color(r2, g2, b2), color(r3, g3, b3),
				multiColor ? PaletteMode.CUSTOM : PaletteMode.MONO);
	}

	private static ReiatsuColor color(double red, double green, double blue) {
		return new ReiatsuColor(channel(red) << 16 | channel(green) << 8 | channel(blue));
	}

	/**
	 * Clamps to [0, 1] before scaling, so out-of-range input can never spill into a neighbouring
	 * byte. Example: 0.5 * 255 = 127.5 rounds to 128.
	 */
	private static int channel(double value) {
		return (int) Math.round(Math.clamp(value, 0.0, 1.0) * 255.0);
	}

	private static ReiatsuColor rotateHue(double red, double green, double blue, double degrees) {
		double max = Math.max(red, Math.max(green, blue));
		double min = Math.min(red, Math.min(green, blue));
		double delta = max - min;
		// Standard RGB-to-HSV hue in degrees; a grey (delta 0) has no hue and takes 0, so rotating
		// it returns the same grey.
		double hue = delta == 0.0
				? 0.0
				: max == red
						? (green - blue) / delta * 60.0
						: max == green
								? ((blue - red) / delta + 2.0) * 60.0
								: ((red - green) / delta + 4.0) * 60.0;
		// Adding 360 keeps the sum positive for shifts down to -360 before the modulo. Example:
		// hue 10 and -30 gives 340.
		hue = (hue + degrees + 360.0) % 360.0;
		// x is the rising or falling channel within the 60-degree sector, between 0 and delta.
		double x = delta * (1.0 - Math.abs(hue / 60.0 % 2.0 - 1.0));

		// Hue is below 360 after the modulo, so the sector index is 0 to 5 and default covers
		// sector 5.
		return switch ((int) (hue / 60.0)) {
			case 0 -> color(max, x + min, min);
			case 1 -> color(x + min, max, min);
			case 2 -> color(min, max, x + min);
			case 3 -> color(min, x + min, max);
			case 4 -> color(x + min, min, max);
			default -> color(max, min, x + min);
		};
	}
}
