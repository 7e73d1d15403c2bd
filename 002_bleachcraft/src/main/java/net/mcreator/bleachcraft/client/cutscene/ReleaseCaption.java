/*
 * Draws the active cutscene caption word by word. `draw` picks the caption whose window holds time
 * `s`, reads animation settings from the style object with fallbacks, and lays the words out in
 * one or two centred rows. Each word scales down into place, then a damped slam, jolt and flash
 * play. Once the out time passes, the words burn away in turn through `drawBurning`, which reads a
 * font-sheet alpha mask loaded once into static fields and shared by every later call. The
 * full-screen flash is collected across words and painted last.
 */
package net.mcreator.bleachcraft.client.cutscene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/** The impact caption of the energy release: each word slams on with a squash-and-stretch and a
 *  white flash, then the words burn up one at a time, the letterforms dissolving in a ramped
 *  noise while embers fly off and the caption rises. */
public final class ReleaseCaption {
	/**
	 * Printable ASCII from space to tilde in sheet order; a character's row and index locate its
	 * 17×16 cell in the mask. Characters not found draw nothing but still advance the cursor.
	 */
	private static final String[] FONT_ROWS = {
			" !\"#$%&'()*+,-./", "0123456789:;<=>?", "@ABCDEFGHIJKLMNO",
			"PQRSTUVWXYZ[\\]^_", "`abcdefghijklmno", "pqrstuvwxyz{|}~"};
	private static final int CELL_W = 17, CELL_H = 16;
	/**
	 * Stays null if the sheet could not be read. `fontLoaded` is set before reading, so a failed
	 * read is not retried every frame.
	 */
	private static boolean[] fontMask;
	private static int fontW;
	private static boolean fontLoaded;

	private ReleaseCaption() {}

	/**
	 * Alpha is clamped to 0..1 and placed in the top byte over the low 24 bits of `rgb`, e.g.
	 * alpha 0.9 gives round(229.5) = 230, so 0xE6.
	 */
	static int argb(double alpha, int rgb) {
		return (int) Math.round(Math.clamp(alpha, 0, 1) * 255) << 24 | rgb & 0xFFFFFF;
	}

	/**
	 * Sine hash reduced to its fraction, giving a value in [0,1) that depends only on (i, k), so
	 * jolt directions and ember paths are the same every frame.
	 */
	private static double seeded(int i, int k) {
		final double x = Math.sin(i * 127.1 + k * 311.7) * 43758.5453;
		return x - Math.floor(x);
	}

	private static double num(JsonObject o, String key, double fallback) {
		return o.has(key) ? o.get(key).getAsDouble() : fallback;
	}

	/**
	 * Reads a per-word array entry; an index past the end clamps to the last element, e.g. [0,
	 * 0.4] at i = 3 gives 0.4, and a missing or empty array gives the fallback.
	 */
	private static double at(JsonObject o, String key, int i, double fallback) {
		if (!o.has(key))
			return fallback;
		final JsonArray a = o.getAsJsonArray(key);
		return a.isEmpty() ? fallback : a.get(Math.min(i, a.size() - 1)).getAsDouble();
	}

	/**
	 * The mask is indexed y * fontW + x, and a texel counts as ink when its alpha byte is at least
	 * 128.
	 */
	private static boolean[] fontMask() {
		if (fontLoaded)
			return fontMask;
		fontLoaded = true;
		final Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/font/upheaval.png");
		try (InputStream in = Minecraft.getInstance().getResourceManager().open(id);
				NativeImage image = NativeImage.read(in)) {
			fontW = image.getWidth();
			final boolean[] mask = new boolean[fontW * image.getHeight()];
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < fontW; x++)
					mask[y * fontW + x] = image.getPixel(x, y) >>> 24 >= 128;
			fontMask = mask;
		} catch (Exception ex) {
			BleachcraftMod.LOGGER.warn("Could not read {}; the release caption burns without its dissolve.", id, ex);
		}
		return fontMask;
	}

	private static double burnHash(double x, double y, double seed) {
		final double v = Math.sin(x * 127.1 + y * 311.7 + seed * 74.7) * 43758.5453;
		return v - Math.floor(v);
	}

	/** Value noise: hashed lattice corners blended with a smoothstep. */
	private static double burnNoise(double x, double y, double seed) {
		// Corner hashes are blended with the smoothstep weights ux and uy; at fx = 0.5 the weight
		// is exactly 0.5.
		final double xi = Math.floor(x), yi = Math.floor(y);
		final double fx = x - xi, fy = y - yi;
		final double ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy);
		final double a = burnHash(xi, yi, seed), b = burnHash(xi + 1, yi, seed);
		final double c = burnHash(xi, yi + 1, seed), d = burnHash(xi + 1, yi + 1, seed);
		final double top = a + (b - a) * ux;
		final double bottom = c + (d - c) * ux;
		return top + (bottom - top) * uy;
	}

	/** Draws the word pixel by pixel from the font mask; a horizontal ramp plus noise decides which
	 *  pixels have burned away, and pixels near the front blend from white to the palette colour.
	 *  Two passes: a palette-coloured shadow offset by {@code drop}, then the face. */
	private static void drawBurning(GuiGraphicsExtractor graphics, Font font, String word, float left, float top,
			float texel, float tracking, float drop, double f, double edge, int seed, int palette) {
		final boolean[] mask = fontMask();
		if (mask == null)
			return;
		final float ww = CharacterSelectType.width(font, word, texel, tracking);
		// Pixels with n below thr - edge have burned away, and those between thr - edge and thr
		// form the glowing front. At f = 0 nothing is culled; at f = 1 the cut-off reaches 1,
		// above any n.
		final double thr = f * (1 + edge);
		final int pr = palette >> 16 & 0xFF, pg = palette >> 8 & 0xFF, pb = palette & 0xFF;
		final Matrix3x2fStack pose = graphics.pose();
		// Pass 0 draws the shadow shifted down by `drop` in solid palette colour; pass 1 draws the
		// face over it.
		for (int pass = 0; pass < 2; pass++) {
			pose.pushMatrix();
			final float lift = pass == 0 ? drop : 0;
			try {
				pose.translate(left, top + lift);
				pose.scale(texel, texel);
				// cursor in texel units
				float cursor = 0;
				for (int ci = 0; ci < word.length(); ci++) {
					final char ch = word.charAt(ci);
					int row = -1, col = -1;
					for (int r = 0; r < FONT_ROWS.length && row < 0; r++) {
						final int k = FONT_ROWS[r].indexOf(ch);
						if (k >= 0) {
							row = r;
							col = k;
						}
					}
					if (row >= 0) {
						final int gx0 = Math.round(cursor);
						for (int gy = 0; gy < CELL_H; gy++)
							for (int gx = 0; gx < CELL_W; gx++) {
								// The cell's row sets the sheet row block and its column sets the
								// x offset. The bounds check skips cells lying outside a sheet
								// smaller than the table expects.
								final int idx = (row * CELL_H + gy) * fontW + col * CELL_W + gx;
								if (idx < 0 || idx >= mask.length || !mask[idx])
									continue;
								final int tx = gx0 + gx;
								final double xn = ww > 0 ? ((tx + 0.5) * texel) / ww : 0;
								// Half noise, half reversed position, so the right side burns
								// first. For example, xn = 0.9 with noise 0.4 gives n = 0.25.
								final double n = 0.5 * burnNoise(tx * 0.5, gy * 0.5, seed) + 0.5 * (1 - xn);
								if (n < thr - edge)
									continue;
								final int colour;
								if (pass == 0)
									colour = argb(0.9, palette);
								else if (n < thr) {
									// k runs from 0 at thr to 1 at thr - edge, so pixels nearest
									// to vanishing take the palette colour and newly reached ones
									// stay white.
									final double k = (thr - n) / edge;
									final int r = (int) (255 * (1 - k) + pr * k);
									final int g = (int) (255 * (1 - k) + pg * k);
									final int bl = (int) (255 * (1 - k) + pb * k);
									colour = 0xFF000000 | r << 16 | g << 8 | bl;
								} else
									colour = 0xFFFFECEE;
								graphics.fill(tx, gy, tx + 1, gy + 1, colour);
							}
					}
					// Dividing by texel keeps the cursor in the scaled pose's texel units.
					cursor += (CharacterSelectType.advance(font, ch, texel) + tracking) / texel;
				}
			} finally {
				pose.popMatrix();
			}
		}
	}

	/** @param palette the colour of the shadow, the burn front and the embers */
	public static void draw(GuiGraphicsExtractor graphics, Minecraft mc, AuthoredCutscene data, double s, int w, int h,
			int palette) {
		final JsonObject st = data.captionStyle;
		if (st == null)
			return;
		String text = null;
		double from = 0, outAt = 0;
		// The first caption whose stretched window contains `s` wins.
		for (JsonElement e : data.json.getAsJsonArray("captions")) {
			final JsonObject co = e.getAsJsonObject();
			final String[] ws = co.get("text").getAsString().trim().split(" +");
			final int n = ws.length;
			final double f = co.get("from").getAsDouble();
			double len = co.get("to").getAsDouble() - f;
			// timing knobs may outrun a caption's authored length; the unit stretches to show them
			final double landed = at(st, "word_start", n - 1, (n - 1) * 0.55)
					+ at(st, "word_in", n - 1, 0.3) + num(st, "impact", 0.18);
			final double burnAll = num(st, "burn", 0.6) + (n - 1) * num(st, "burn_stagger", 0.45);
			len = Math.max(len, landed + burnAll);
			if (s < f || s >= f + len)
				continue;
			text = co.get("text").getAsString();
			from = f;
			// The default out time lets the last burn finish at the window's end, but never before
			// the last word has landed.
			outAt = co.has("out_at") ? co.get("out_at").getAsDouble() : Math.max(landed, len - burnAll);
			break;
		}
		if (text == null)
			return;
		final String[] words = text.trim().split(" +");
		// Blank text splits to a single empty word, which is caught here.
		if (words.length == 0 || words[0].isEmpty())
			return;
		final double t = s - from;
		final Font font = mc.font;
		final double sizeEm = num(st, "size_em", 0.09), scaleFrom = num(st, "scale_from", 3.4);
		final double squash = num(st, "squash", 0.58), bounce = num(st, "bounce", 0.35), impact = num(st, "impact", 0.18);
		final double wordFlash = num(st, "word_flash", 1.0), screenFlash = num(st, "screen_flash", 0.28);
		final double joltPx = num(st, "jolt_px", 16);
		final double outLen = num(st, "out_len", 1.5), outEdge = num(st, "out_edge", 0.16), riseEm = num(st, "rise_em", 0.35);
		final double burn = num(st, "burn", 0.6), burnStagger = num(st, "burn_stagger", 0.45);
		final int embers = (int) num(st, "embers", 64);
		final boolean lastFirst = !st.has("last_first") || st.get("last_first").getAsBoolean();
		final double emberMin = at(st, "ember_px", 0, 6), emberMax = at(st, "ember_px", 1, 12);

		// Glyph cells are 16 texels tall, so texel = h × size_em / 16, at least 1; for example h =
		// 270 gives 1.52.
		final float texel = Math.max(1, (float) (h * sizeEm) / 16f);
		final float tracking = texel;
		final float fh = CELL_H * texel;
		// one physical pixel in gui-scale units
		final float px = 1f / (float) Math.max(1, mc.getWindow().getGuiScale());
		final float gap = CharacterSelectType.advance(font, ' ', texel) + 2 * tracking;
		final int rowBreak = (int) num(st, "row_break", 0);
		// The first rowBreak words go in row 0, drawn rowGap above the baseline row; otherwise
		// every word uses row 1.
		final boolean twoRows = rowBreak > 0 && rowBreak < words.length;
		// with the top_left anchor, slams grow from each word's top-left corner
		final boolean topLeft = st.has("slam_anchor") && "top_left".equals(st.get("slam_anchor").getAsString());
		final float rowGap = (float) num(st, "row_gap_em", 1.25) * fh;
		final float[] widths = new float[words.length];
		final float[] totals = new float[2];
		for (int i = 0; i < words.length; i++) {
			widths[i] = CharacterSelectType.width(font, words[i], texel, tracking);
			final int row = twoRows && i < rowBreak ? 0 : 1;
			totals[row] += widths[i] + (totals[row] > 0 ? gap : 0);
		}
		final double v = Math.clamp((t - outAt) / outLen, 0, 1);
		// Cubic ease-out: the caption rises quickly at first and settles at riseEm × fh.
		final float rise = (float) (riseEm * fh * (1 - Math.pow(1 - v, 3)));
		final float cyLine = (float) (h * num(st, "y", 0.81)) - rise;
		final float drop = Math.max(1, Math.round(texel));
		double screen = 0;
		final Matrix3x2fStack pose = graphics.pose();
		final float margin = 0.02f * w;
		// cursors walking left to right per row, so each row is centred as one line
		final float[] xs = {w / 2f - totals[0] / 2, w / 2f - totals[1] / 2};
		for (int i = 0; i < words.length; i++) {
			final int row = twoRows && i < rowBreak ? 0 : 1;
			final float cy = row == 0 ? cyLine - rowGap : cyLine;
			final float ww = widths[i];
			final float left = xs[row];
			final float cx = left + ww / 2;
			xs[row] += ww + gap;
			final double ti = at(st, "word_start", i, i * 0.55), win = at(st, "word_in", i, 0.3);
			// u is entrance progress. The cubic e keeps the word near its starting scale, then
			// snaps it to 1 as u reaches 1.
			final double u = (t - ti) / win;
			if (u <= 0)
				continue;
			final double ue = Math.min(1, u), e = ue * ue * ue;
			// with a top-left anchor the starting scale is capped so the word stays inside the margin
			double big = scaleFrom;
			if (topLeft && ww > 0) {
				// The scale is limited so the word's grown right and bottom edges stay within the
				// margin, and never below 1.
				big = Math.min(big, Math.min((w - margin - left) / ww, (h - margin - (cy - fh / 2)) / fh));
				big = Math.max(1, big);
			}
			double sx = big + (1 - big) * e, sy = sx;
			double flash = 0, jx = 0, jy = 0;
			double alpha = Math.min(1, u * 2.5);
			final double k = (t - ti - win) / impact;
			if (k >= 0 && k < 1) {
				// A damped cosine starting at 1. With squash 0.58, k = 0 gives sx = 1.252 and sy =
				// 0.58, flattening and widening the word before it rebounds.
				double slam = Math.exp(-3 * k) * Math.cos(2.5 * Math.PI * k);
				if (slam < 0)
					slam *= bounce / 0.3; // negative swings scale with the bounce setting
				sx = 1 + slam * (1 - squash) * 0.6;
				sy = 1 - slam * (1 - squash);
				flash = wordFlash * (1 - k);
				// the screen flash fades out over the impact
				screen = Math.max(screen, screenFlash * (1 - k));
				// Each word gets a fixed jolt direction, with a size of joltPx physical pixels
				// that shrinks to zero over the impact.
				final double a = seeded(i, 1) * 2 * Math.PI;
				jx = Math.cos(a) * joltPx * (1 - k) * px;
				jy = Math.sin(a) * joltPx * (1 - k) * px;
			}
			// By default the last word burns first, each word starting burnStagger later.
			final int order = lastFirst ? words.length - 1 - i : i;
			final double f = Math.clamp((t - outAt - order * burnStagger) / burn, 0, 1);
			if (f >= 1 || alpha < 0.004)
				continue;
			// while a corner slam is in flight, the word scales from its corner
			final boolean cornered = topLeft && u < 1;
			// Offsetting the centre by half the scaled size keeps the word's left and top edges
			// fixed while it scales.
			final float ax = cornered ? left + (float) (ww * sx / 2) : cx;
			final float ay = cornered ? cy - fh / 2f + (float) (fh * sy / 2) : cy;
			pose.pushMatrix();
			try {
				pose.translate((float) (ax + jx), (float) (ay + jy));
				pose.scale((float) sx, (float) sy);
				final float wordTop = -fh / 2f;
				// Before its burn starts, the word is drawn as shadow, face and flash. Once
				// burning, it is drawn from the mask, without alpha or flash.
				if (f <= 0) {
					CharacterSelectType.drawCentered(graphics, font, words[i], 0, wordTop + drop, texel, tracking,
							argb(0.9 * alpha, palette));
					CharacterSelectType.drawCentered(graphics, font, words[i], 0, wordTop, texel, tracking,
							argb(alpha, 0xFFECEE));
					if (flash > 0)
						CharacterSelectType.drawCentered(graphics, font, words[i], 0, wordTop, texel, tracking,
								argb(flash * alpha, 0xFFFFFF));
				} else {
					drawBurning(graphics, font, words[i], -ww / 2f, wordTop, texel, tracking, drop, f, outEdge, i, palette);
				}
			} finally {
				pose.popMatrix();
			}
			if (f > 0)
				for (int n = 0; n < embers; n++) {
					final int id = i * 31 + n;
					// born places the ember along the burn and sets its start at left + ww × (1 -
					// born), so early embers leave from the right end, matching the burn
					// direction.
					final double born = seeded(id, 3), age = (f - born) / 0.45;
					// each ember lives for 0.45 of the burn after it is born
					if (age < 0 || age > 1)
						continue;
					final float drift = (float) (age * fh * (0.2 + 0.6 * seeded(id, 5)));
					final float ex = (float) (left + ww * (1 - born)) - drift;
					final float ey = (float) (cy + fh * (seeded(id, 7) - 0.5) * 0.9
							- age * fh * (0.6 + 0.9 * seeded(id, 9)));
					// The size falls between emberMin and emberMax physical pixels, rounded to a
					// whole step.
					final float sz = (float) (emberMin + Math.round(seeded(id, 11) * (emberMax - emberMin))) * px;
					// About 35% of embers are white and the rest use the palette; all fade as they
					// age.
					final int col = seeded(id, 13) < 0.35 ? argb(1 - age, 0xFFFFFF) : argb(1 - age, palette);
					pose.pushMatrix();
					try {
						pose.translate(ex, ey);
						pose.scale(sz, sz);
						graphics.fill(0, 0, 1, 1, col);
					} finally {
						pose.popMatrix();
					}
				}
		}
		// Painted after all the words so it washes over them; near-zero values are skipped.
		if (screen > 0.002)
			graphics.fill(0, 0, w, h, argb(screen, 0xFFFFFF));
	}
}
