package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;

/**
 * Pixel maths for the menu textures: easing, colour packing, dithered fields
 * and gradients. Everything here fills a {@link NativeImage} for upload.
 */
final class MenuPaint {
	private MenuPaint() {
	}

	static float clamp01(float value) {
		return value < 0.0f ? 0.0f : value > 1.0f ? 1.0f : value;
	}

	/** Normalises {@code time} to the window {@code start..end}. */
	static float progress(float time, float start, float end) {
		// start must differ from end; equal values divide by zero.
		return clamp01((time - start) / (end - start));
	}

	/** Cubic ease-out. */
	static float easeOut(float t) {
		return 1.0f - (float) Math.pow(1.0f - t, 3.0);
	}

	/** Cubic ease-in-out. */
	static float easeInOut(float t) {
		return t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3.0) / 2.0f;
	}

	/** Progress snapped down to {@code steps} levels, reaching 1 only at the end. */
	static float heldStep(float t, int steps) {
		// Example: t of 0.99 in 4 steps gives 0.75; only t of 1 or more gives 1.
		return t >= 1.0f ? 1.0f : (float) Math.floor(t * steps) / steps;
	}

	static int argb(int alpha, int red, int green, int blue) {
		// Alpha is clamped while the colour channels are masked to their low 8 bits.
		return Math.clamp(alpha, 0, 255) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
	}

	static int fade(int colour, float amount) {
		// Scales the colour's own alpha, so an already translucent colour stays proportionally
		// fainter.
		int alpha = Math.round(((colour >>> 24) & 0xFF) * clamp01(amount));
		return alpha << 24 | (colour & 0xFFFFFF);
	}

	/** A white tint at {@code amount} alpha. */
	static int white(float amount) {
		return argb(Math.round(clamp01(amount) * 255.0f), 255, 255, 255);
	}

	/**
	 * A field of {@code colour} whose alpha at each texel comes from
	 * {@code alpha}, quantised to {@code steps} levels with the shared ordered
	 * dither; {@code colour[3]}, if present, is the peak alpha.
	 */
	static NativeImage ditherField(int width, int height, int[] colour, int steps,
			AlphaField alpha) {
		NativeImage image = new NativeImage(Math.max(1, width), Math.max(1, height), true);
		paintField(image, 0, 0, width, height, colour, steps, alpha);
		return image;
	}

	/** {@link #ditherField} painted into an existing image at ({@code left}, {@code top}). */
	static void paintField(NativeImage image, int left, int top, int width, int height,
			int[] colour, int steps, AlphaField alpha) {
		// Without a fourth component the peak alpha is fully opaque.
		int peak = colour.length > 3 ? colour[3] : 255;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				float value = clamp01(alpha.at(x, y)) * steps;
				int whole = (int) Math.floor(value);
				// The fractional part rounds up where it passes the ordered threshold at this
				// texel, so in-between alphas become a pattern.
				int level = Math.min(steps, whole + (value - whole > CharacterSelectRamps.threshold(x, y) ? 1 : 0));
				// Level zero leaves the pixel untouched rather than painting it clear.
				if (level > 0) {
					over(image, left + x, top + y,
							argb(Math.round(level / (float) steps * peak), colour[0], colour[1], colour[2]));
				}
			}
		}
	}

	/** A value's dithered level at texel ({@code x}, {@code y}), as a fraction. */
	static float dithered(float value, int steps, int x, int y) {
		float scaled = clamp01(value) * steps;
		int whole = (int) Math.floor(scaled);
		return Math.min(steps, whole + (scaled - whole > CharacterSelectRamps.threshold(x, y) ? 1 : 0))
				/ (float) steps;
	}

	/** Composites {@code colour} over the pixel at ({@code x}, {@code y}) with straight alpha; out of bounds is ignored. */
	static void over(NativeImage image, int x, int y, int colour) {
		if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
			return;
		}
		int sa = (colour >>> 24) & 0xFF;
		if (sa == 0) {
			return;
		}
		int under = image.getPixel(x, y);
		int da = (under >>> 24) & 0xFF;
		// An opaque source, or a clear destination, is written as it stands with no blending.
		if (sa == 0xFF || da == 0) {
			image.setPixel(x, y, colour);
			return;
		}
		float s = sa / 255.0f;
		// Standard straight-alpha over: the destination counts only where the source does not
		// cover.
		float d = (da / 255.0f) * (1.0f - s);
		// out is greater than zero here because sa is at least 1.
		float out = s + d;
		int red = Math.round(((colour >> 16 & 0xFF) * s + (under >> 16 & 0xFF) * d) / out);
		int green = Math.round(((colour >> 8 & 0xFF) * s + (under >> 8 & 0xFF) * d) / out);
		int blue = Math.round(((colour & 0xFF) * s + (under & 0xFF) * d) / out);
		image.setPixel(x, y, argb(Math.round(out * 255.0f), red, green, blue));
	}

	/** A linear gradient through {@code stops} at {@code angle}. */
	static NativeImage gradient(int width, int height, int[][] stops, float angle, float spread) {
		NativeImage image = new NativeImage(Math.max(1, width), Math.max(1, height), true);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setPixel(x, y, CharacterSelectRamps.argb(CharacterSelectRamps.pick(stops,
						CharacterSelectRamps.linearPosition(x, y, width, height, angle), spread, x, y)));
			}
		}
		return image;
	}

	/** A radial gradient through {@code stops} around ({@code originX}, {@code originY}). */
	static NativeImage radial(int width, int height, int[][] stops, float originX, float originY, float spread) {
		NativeImage image = new NativeImage(Math.max(1, width), Math.max(1, height), true);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setPixel(x, y, CharacterSelectRamps.argb(CharacterSelectRamps.pick(stops,
						CharacterSelectRamps.radialPosition(x, y, width, height, originX, originY), spread, x, y)));
			}
		}
		return image;
	}

	/** A dark band, densest in the centre and fading toward the edges. */
	static NativeImage band(int cols, int rows, int alpha) {
		return ditherField(cols, rows, new int[] {9, 11, 16, alpha}, 5, (x, y) -> {
			float u = Math.abs((x + 0.5f) / cols * 2.0f - 1.0f);
			float v = Math.abs((y + 0.5f) / rows * 2.0f - 1.0f);
			// Full density in the inner part of each axis: 68% across, 45% down, fading linearly
			// to zero at the edges.
			return clamp01((1.0f - u) / 0.32f) * clamp01((1.0f - v) / 0.55f);
		});
	}

	/** A hand-authored glyph: rows of {@code #} are lit, anything else is clear. */
	static NativeImage icon(String[] grid) {
		int rows = grid.length;
		// Every row is read at the first row's length, so all rows must be at least that long.
		int cols = grid[0].length();
		NativeImage image = new NativeImage(cols, rows, true);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if (grid[y].charAt(x) == '#') {
					image.setPixel(x, y, 0xFFFFFFFF);
				}
			}
		}
		return image;
	}

	/** Alpha at a texel of a dithered field. */
	@FunctionalInterface
	interface AlphaField {
		float at(int x, int y);
	}
}
