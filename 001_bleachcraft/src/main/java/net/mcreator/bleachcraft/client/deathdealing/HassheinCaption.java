package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The Hasshein cutscene caption: words scale in one by one with an impact
 * squash, then burn away with a per-pixel dissolve and drifting embers.
 */
final class HassheinCaption {
	/** The upheaval font's glyph grid: ASCII 0x20..0x7E in six rows; each cell is 17x16 px. */
	private static final String[] FONT_ROWS = {
		" !\"#$%&'()*+,-./", "0123456789:;<=>?", "@ABCDEFGHIJKLMNO",
		"PQRSTUVWXYZ[\\]^_", "`abcdefghijklmno", "pqrstuvwxyz{|}~",
	};
	private static final int CELL_W = 17;
	private static final int CELL_H = 16;

	private HassheinCaption() {
	}

	/** RGB colour at an opacity, as ARGB. */
	static int argb(double alpha, int rgb) {
		return ((int) Math.round(Math.clamp(alpha, 0.0, 1.0) * 255.0) << 24) | (rgb & 0xFFFFFF);
	}

	/** Deterministic pseudo-random value in [0,1) per (i, k), so the effect is stable across frames. */
	private static double seeded(int i, int k) {
		// The sine-hash keeps only the fractional part, giving values in [0,1) that are identical
		// each frame for the same (i, k).
		double x = Math.sin(i * 127.1 + k * 311.7) * 43758.5453;
		return x - Math.floor(x);
	}

	/** The font PNG's glyph mask, lazily loaded once; the burn pass re-rasterizes
	 * each glyph from it pixel by pixel. Null if the image could not be read. */
	private static final Identifier FONT_TEXTURE =
			Identifier.fromNamespaceAndPath("bleachcraft", "textures/font/upheaval.png");
	private static boolean[] fontMask;
	private static int fontW;
	private static boolean fontLoaded;

	private static boolean[] fontMask() {
		if (fontLoaded)
			return fontMask;
		// Set before loading so a failed read is never retried every frame; fontMask stays null in
		// that case.
		fontLoaded = true;
		try (InputStream in = Minecraft.getInstance().getResourceManager().open(FONT_TEXTURE);
				NativeImage image = NativeImage.read(in)) {
			fontW = image.getWidth();
			boolean[] mask = new boolean[fontW * image.getHeight()];
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < fontW; x++)
					mask[y * fontW + x] = (image.getPixel(x, y) >>> 24) >= 128;
			fontMask = mask;
		} catch (Exception ex) {
			BleachcraftMod.LOGGER.warn("Could not read {}; the Hasshein caption burns without its dissolve.",
					FONT_TEXTURE, ex);
		}
		return fontMask;
	}

	/** Smooth value noise in [0,1): hashed lattice values blended with a smoothstep. */
	private static double burnNoise(double x, double y, double seed) {
		double xi = Math.floor(x), yi = Math.floor(y), fx = x - xi, fy = y - yi;
		// Smoothstep on the fraction avoids visible creases at lattice cell boundaries.
		fx = fx * fx * (3 - 2 * fx);
		fy = fy * fy * (3 - 2 * fy);
		double a = burnHash(xi, yi, seed), b = burnHash(xi + 1, yi, seed);
		double c = burnHash(xi, yi + 1, seed), d = burnHash(xi + 1, yi + 1, seed);
		double top = a + (b - a) * fx;
		double bottom = c + (d - c) * fx;
		return top + (bottom - top) * fy;
	}

	private static double burnHash(double x, double y, double seed) {
		double v = Math.sin(x * 127.1 + y * 311.7 + seed * 74.7) * 43758.5453;
		return v - Math.floor(v);
	}

	/**
	 * The per-word burn: a shadow pass offset by `drop`, then the ink pass. A pixel
	 * disappears once its dissolve value (noise mixed with a left-to-right gradient)
	 * falls below the burn threshold; pixels just ahead of the threshold blend from
	 * white toward the palette colour.
	 */
	private static void drawBurning(GuiGraphicsExtractor graphics, Font font, String word, float left, float top,
			float texel, float tracking, float drop, double f, double edge, int seed, int palette) {
		boolean[] mask = fontMask();
		if (mask == null)
			return;
		float ww = CharacterSelectType.width(font, word, texel, tracking);
		// The threshold runs from 0 to 1 + edge as f goes 0 to 1, so at f = 1 even n = 1 has
		// fallen below thr - edge and the whole word is gone.
		double thr = f * (1.0 + edge);
		int pr = (palette >> 16) & 0xFF, pg = (palette >> 8) & 0xFF, pb = palette & 0xFF;
		Matrix3x2fStack pose = graphics.pose();
		for (int pass = 0; pass < 2; pass++) {
			pose.pushMatrix();
			// Pass 0 is the shadow, shifted down by the drop.
			float f1 = pass == 0 ? drop : 0f;
			try {
				pose.translate(left, top + f1);
				pose.scale(texel, texel);
				float cursor = 0f;
				for (int ci = 0; ci < word.length(); ci++) {
					char ch = word.charAt(ci);
					int gr = -1, gc = -1;
					for (int r = 0; r < FONT_ROWS.length && gr < 0; r++) {
						int k = FONT_ROWS[r].indexOf(ch);
						if (k >= 0) {
							gr = r;
							gc = k;
						}
					}
					if (gr >= 0) {
						int gx0 = Math.round(cursor);
						for (int gy = 0; gy < CELL_H; gy++) {
							for (int gx = 0; gx < CELL_W; gx++) {
								// Index into the whole sheet: row gr spans CELL_H pixel rows and
								// column gc starts CELL_W pixels across, so 'A' (row 2, column 1)
								// starts at y 32, x 17.
								int idx = (gr * CELL_H + gy) * fontW + gc * CELL_W + gx;
								if (idx < 0 || idx >= mask.length || !mask[idx])
									continue; // not part of the glyph
								int tx = gx0 + gx;
								// Left-to-right gradient across the whole word.
								double xn = ww > 0f ? (tx + 0.5) * texel / ww : 0.0;
								double n = 0.5 * burnNoise(tx * 0.5, gy * 0.5, seed)
										+ 0.5 * (1.0 - xn);
								if (n < thr - edge)
									continue; // already burned away
								int colour;
								if (pass == 0) {
									colour = argb(0.9, palette);
								} else if (n < thr) {
									// Burning edge: white blending toward the palette.
									double k = (thr - n) / edge;
									int r = (int) (255 * (1 - k) + pr * k);
									int g = (int) (255 * (1 - k) + pg * k);
									int bl = (int) (255 * (1 - k) + pb * k);
									colour = 0xFF000000 | (r << 16) | (g << 8) | bl;
								} else {
									// Untouched ink.
									colour = 0xFFFFECEE;
								}
								graphics.fill(tx, gy, tx + 1, gy + 1, colour);
							}
						}
					}
					// The cursor is kept in texel units because the pose is already scaled by
					// texel.
					cursor += (CharacterSelectType.advance(font, ch, texel) + tracking) / texel;
				}
			} finally {
				pose.popMatrix();
			}
		}
	}

	/**
	 * Draws the whole caption for one frame: each word scales in, gets an impact
	 * squash, flash and jolt, and once the exit starts rises and burns away with embers.
	 */
	static void draw(GuiGraphicsExtractor graphics, Minecraft mc, HassheinCutscene data,
			double s, int w, int h, int palette) {
		// Splitting on runs of spaces after trimming keeps doubled spaces from making empty words.
		String[] words = data.captionText.trim().split(" +");
		if (words.length == 0 || words[0].isEmpty())
			return; // nothing to show
		Font font = mc.font;
		// Sized from the window height.
		float texel = Math.max(1f, (float) (h * data.sizeEm) / 16f);
		float tracking = texel;
		float fh = 16f * texel;
		// One screen pixel in GUI units.
		float px = 1f / (float) Math.max(1.0, mc.getWindow().getGuiScale());
		float gap = CharacterSelectType.advance(font, ' ', texel) + 2f * tracking;
		float[] widths = new float[words.length];
		float total = gap * (words.length - 1);
		for (int i = 0; i < words.length; i++) {
			widths[i] = CharacterSelectType.width(font, words[i], texel, tracking);
			total += widths[i];
		}
		// Exit rise, eased cubic.
		double v = Math.clamp((s - data.outAt) / data.outLen, 0.0, 1.0);
		// Ease-out cubic: at v = 0.5 the rise is already 87.5% of its full height.
		float rise = (float) (data.riseEm * fh * (1.0 - Math.pow(1.0 - v, 3.0)));
		float cy = (float) (h * 0.88 - h * 0.07) - rise;
		// Shadow offset, at least one pixel.
		float drop = Math.max(1, Math.round(texel));
		Matrix3x2fStack pose = graphics.pose();
		float x = w / 2f - total / 2f;
		for (int i = 0; i < words.length; i++) {
			float ww = widths[i];
			float left = x;
			float cx = x + ww / 2f;
			x += ww + gap;
			double u = (s - data.wordStart(i)) / data.wordIn(i);
			if (u <= 0.0)
				continue;
			double ue = Math.min(1.0, u);
			double e = ue * ue * ue;
			double sx = data.scaleFrom + (1.0 - data.scaleFrom) * e, sy = sx;
			double flash = 0.0, jx = 0.0, jy = 0.0;
			// Fade in faster than the scale.
			double alpha = Math.min(1.0, u * 2.5);
			{
				// Impact: a damped squash-and-stretch after the word lands.
				double k = (s - data.wordStart(i) - data.wordIn(i)) / data.impact;
				if (k >= 0.0 && k < 1.0) {
					// A decaying cosine: at k = 0.2 it is negative, giving the stretch lobe that
					// the bounce then scales.
					double slam = Math.exp(-3.0 * k) * Math.cos(Math.PI * 2.5 * k);
					if (slam < 0.0)
						slam *= data.bounce / 0.3; // negative lobe scaled by the bounce
					sx = 1.0 + slam * (1.0 - data.squash) * 0.6;
					sy = 1.0 - slam * (1.0 - data.squash);
					flash = data.wordFlash * (1 - k);
					// Jolt in a fixed per-word direction, fading out.
					double a = seeded(i, 1) * Math.PI * 2.0;
					jx = Math.cos(a) * data.joltPx * (1 - k) * px;
					jy = Math.sin(a) * data.joltPx * (1 - k) * px;
				}
			}
			// Burn progress, staggered per word.
			int order = data.lastFirst ? words.length - 1 - i : i;
			// Each word's burn starts order * burnStagger later; lastFirst reverses the order so
			// the last word burns first.
			double f = Math.clamp((s - data.outAt - order * data.burnStagger) / data.burn, 0.0, 1.0);
			// Fully burned or still invisible words are skipped, and so are their embers.
			if (f >= 1.0 || alpha < 0.004)
				continue;
			pose.pushMatrix();
			try {
				pose.translate((float) (cx + jx), (float) (cy + jy));
				pose.scale((float) sx, (float) sy);
				float wordTop = -fh / 2f;
				// Before the burn starts the word is drawn with the regular text path; the
				// per-pixel path only runs once burning.
				if (f <= 0.0) {
					// Shadow pass, ink pass, then the impact flash over the ink.
					CharacterSelectType.drawCentered(graphics, font, words[i], 0f, wordTop + drop,
							texel, tracking, argb(0.9 * alpha, palette));
					CharacterSelectType.drawCentered(graphics, font, words[i], 0f, wordTop, texel,
							tracking, argb(alpha, 0xFFECEE));
					if (flash > 0.0)
						CharacterSelectType.drawCentered(graphics, font, words[i], 0f, wordTop, texel,
								tracking, argb(flash * alpha, 0xFFFFFFFF));
				} else {
					drawBurning(graphics, font, words[i], -ww / 2f, wordTop, texel, tracking,
							drop, f, data.outEdge, i, palette);
				}
			} finally {
				pose.popMatrix();
			}
			// Embers: emitted along the word as the burn passes, drifting up-left and fading.
			if (f > 0.0)
				for (int n = 0; n < data.embers; n++) {
					int id = i * 31 + n;
					double born = seeded(id, 3);
					// Each ember lives for 0.45 of the burn progress, starting at its seeded birth
					// point.
					double age = (f - born) / 0.45;
					if (age < 0.0 || age > 1.0)
						continue;
					float drift = (float) (age * fh * (0.2 + 0.6 * seeded(id, 5)));
					// Birth at 1 - born across the word ties each ember to where the burn front is
					// when it appears.
					float ex = (float) (left + ww * (1.0 - born)) - drift;
					float ey = (float) (cy + fh * (seeded(id, 7) - 0.5) * 0.9 - age * fh * (0.6 + 0.9 * seeded(id, 9)));
					// Square chips sized in whole screen pixels.
					float cs = (float) (data.emberMin + Math.round(seeded(id, 11) * (data.emberMax - data.emberMin))) * px;
					int col = seeded(id, 13) < 0.35 ? argb(1.0 - age, 0xFFFFFFFF) : argb(1.0 - age, palette);
					pose.pushMatrix();
					try {
						pose.translate(ex, ey);
						pose.scale(cs, cs);
						graphics.fill(0, 0, 1, 1, col);
					} finally {
						pose.popMatrix();
					}
				}
		}
	}
}
