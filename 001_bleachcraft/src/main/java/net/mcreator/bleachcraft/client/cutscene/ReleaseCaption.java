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

/**
 * The beat-card captions of an authored cutscene.
 *
 * <p>Each word slams in from a large scale and settles with an elastic bounce; after the hold the
 * card dissolves word by word into embers.
 *
 * <p>The cutscene's {@code caption_style} supplies the shape constants and its {@code captions}
 * array the caption blocks on the timeline.
 *
 * <p><b>Burn source.</b> The card's glyphs are rasterised once from {@code textures/font/upheaval.png}
 * into a coverage mask; the dissolve samples that mask per texel, so the wipe eats the actual letter
 * shapes down to a glowing edge. The ember particles drift away from the burning edge.
 */
public final class ReleaseCaption {
	private ReleaseCaption() {
	}

	// Glyph order of the font sheet, one string per row of cells.
	private static final String[] FONT_ROWS = { " !\"#$%&'()*+,-./", "0123456789:;<=>?", "@ABCDEFGHIJKLMNO",
			"PQRSTUVWXYZ[\\]^_", "`abcdefghijklmno", "pqrstuvwxyz{|}~" };
	private static final int CELL_W = 17;
	private static final int CELL_H = 16;

	private static boolean[] fontMask;
	private static int fontW;
	private static boolean fontLoaded;

	/**
	 * Alpha is clamped to [0, 1] and rounded into the top byte, and only the low 24 bits of rgb
	 * are kept. For example, a = 0.5 gives alpha 128.
	 */
	static int argb(double a, int rgb) {
		return ((int) Math.round(Math.clamp(a, 0.0, 1.0) * 255.0)) << 24 | rgb & 0xFFFFFF;
	}

	/**
	 * Gives the same value in [0, 1) for the same (i, k) on every frame, so jolt angles and embers
	 * stay put between frames. Each k is a separate stream for the same index.
	 */
	private static double seeded(int i, int k) {
		double x = Math.sin(i * 127.1 + k * 311.7) * 43758.5453;
		return x - Math.floor(x);
	}

	private static double num(JsonObject o, String key, double fallback) {
		return o.has(key) ? o.get(key).getAsDouble() : fallback;
	}

	/**
	 * Reads a per-word entry. An index past the end reuses the last entry, and a missing or empty
	 * array gives the fallback. For example, [0, 0.4] at i = 3 gives 0.4.
	 */
	private static double at(JsonObject o, String key, int i, double fallback) {
		if (!o.has(key))
			return fallback;
		JsonArray a = o.getAsJsonArray(key);
		return a.isEmpty() ? fallback : a.get(Math.min(i, a.size() - 1)).getAsDouble();
	}

	private static boolean[] fontMask() {
		if (fontLoaded)
			return fontMask;
		// This is set before the read, so a failed read is tried only once and every later call
		// returns null.
		fontLoaded = true;
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/font/upheaval.png");
		try (InputStream in = Minecraft.getInstance().getResourceManager().open(id);
				NativeImage image = NativeImage.read(in)) {
			fontW = image.getWidth();
			boolean[] mask = new boolean[fontW * image.getHeight()];
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < fontW; x++)                      // the alpha byte is the glyph
					mask[y * fontW + x] = (image.getPixel(x, y) >>> 24) >= 128;
			fontMask = mask;
		} catch (Exception ex) {
			BleachcraftMod.LOGGER.warn("Could not read {}; the release caption burns without its dissolve.", id, ex);
		}
		return fontMask;
	}

	// ── the dissolve's burning edge ──

	private static double burnHash(double x, double y, double seed) {
		double v = Math.sin(x * 127.1 + y * 311.7 + seed * 74.7) * 43758.5453;
		return v - Math.floor(v);
	}

	private static double burnNoise(double x, double y, double seed) { // smoothed value noise
		double xi = Math.floor(x), yi = Math.floor(y), fx = x - xi, fy = y - yi;
		// Smoothstep weights keep the noise free of creases at cell borders.
		double ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy);
		double a = burnHash(xi, yi, seed), b = burnHash(xi + 1, yi, seed);
		double c = burnHash(xi, yi + 1, seed), d = burnHash(xi + 1, yi + 1, seed);
		double top = a + (b - a) * ux, bottom = c + (d - c) * ux;
		return top + (bottom - top) * uy;
	}

	/**
	 * One burning word of the dissolve: every font texel is drawn as a box, the threshold a noise
	 * field sweeping left to right — the eaten-away edge glows, white where it is fresh, cooling
	 * into the palette colour, gone where it passed.
	 */
	private static void drawBurning(GuiGraphicsExtractor graphics, Font font, String word, float left, float top,
			float texel, float tracking, float drop, double f, double edge, int seed, int palette) {
		boolean[] mask = fontMask();
		if (mask == null)
			return; // font unreadable — fontMask() has already logged why
		float ww = CharacterSelectType.width(font, word, texel, tracking);
		// The threshold runs from 0 to 1 + edge while n stays in [0, 1]. At f = 1, thr - edge = 1,
		// so every texel is past.
		double thr = f * (1.0 + edge); // the wipe runs until the whole word is past
		int pr = palette >> 16 & 0xFF, pg = palette >> 8 & 0xFF, pb = palette & 0xFF;
		Matrix3x2fStack pose = graphics.pose();
		// The shadow pass is offset down by drop, and the glyph pass is drawn over it.
		for (int pass = 0; pass < 2; pass++) { // shadow, then glyphs
			pose.pushMatrix();
			float f2 = pass == 0 ? drop : 0f;
			try {
				pose.translate(left, top + f2);
				pose.scale(texel, texel);
				float cursor = 0f; // glyph cells are placed on whole texels
				for (int ci = 0; ci < word.length(); ci++) {
					char ch = word.charAt(ci);
					int row = -1, col = -1;
					for (int r = 0; r < FONT_ROWS.length && row < 0; r++) {
						int k = FONT_ROWS[r].indexOf(ch);
						if (k >= 0) {
							row = r;
							col = k;
						}
					}
					if (row >= 0) {
						int gx0 = Math.round(cursor);
						for (int gy = 0; gy < CELL_H; gy++) {
							for (int gx = 0; gx < CELL_W; gx++) {
								// Index into the whole sheet: cell row times 16 pixel rows, plus
								// gy. The bounds check skips cells that would fall outside the
								// loaded image.
								int idx = (row * CELL_H + gy) * fontW + col * CELL_W + gx;
								if (idx < 0 || idx >= mask.length || !mask[idx])
									continue;
								int tx = gx0 + gx;
								double xn = ww > 0 ? (tx + 0.5) * texel / ww : 0.0;
								// The value is half noise and half horizontal position. The edge
								// is ragged but still sweeps across the word. Texels with smaller
								// n burn earlier.
								double n = 0.5 * burnNoise(tx * 0.5, gy * 0.5, seed) + 0.5 * (1.0 - xn);
								if (n < thr - edge)
									continue; // already burnt away
								int colour;
								if (pass == 0)
									colour = argb(0.9, palette);
								else if (n < thr) { // the fire band: white fading to the palette colour
									// k is 0 just behind the threshold, which gives white, and
									// reaches 1 one edge-width later, which gives the palette
									// colour. With edge 0.16 and thr - n = 0.08, k = 0.5, halfway
									// between the two.
									double k = (thr - n) / edge;
									int r = (int) (0xFF * (1 - k) + pr * k), g = (int) (0xFF * (1 - k) + pg * k),
											b = (int) (0xFF * (1 - k) + pb * k);
									colour = 0xFF000000 | r << 16 | g << 8 | b;
								} else
									colour = 0xFFFFECEE; // not yet reached by the burn
								graphics.fill(tx, gy, tx + 1, gy + 1, colour);
							}
						}
					}
					// The cursor is in texel units because the pose is already scaled by texel.
					cursor += (CharacterSelectType.advance(font, ch, texel) + tracking) / texel;
				}
			} finally {
				pose.popMatrix();
			}
		}
	}

	/**
	 * Draws the due beat-card — or nothing when no block is due at {@code s}.
	 *
	 * <p>A block lasts at least until every word has landed and its burn has run out; unless
	 * {@code "out_at"} is authored, the dissolve starts at the later of the last landing and the
	 * point that leaves room for the whole burn.
	 */
	public static void draw(GuiGraphicsExtractor graphics, Minecraft mc, AuthoredCutscene data, double s, int w, int h,
			int palette) {
		JsonObject st = data.captionStyle;
		if (st == null)
			return;
		String text = null;
		double from = 0, outAt = 0;
		for (JsonElement e : data.json.getAsJsonArray("captions")) {
			JsonObject co = e.getAsJsonObject();
			// Splitting on runs of spaces makes the word count ignore doubled spaces.
			String[] ws = co.get("text").getAsString().trim().split(" +");
			int n = ws.length;
			double f = co.get("from").getAsDouble();
			// the block's length is the later of the authored timeline and
			// "every word landed AND its burn ran out" — a card is never cut mid-dissolve
			double len = co.get("to").getAsDouble() - f;
			// The last word's start, arrival and settle mark when every word has landed. With the
			// defaults and 3 words this is 1.1 + 0.3 + 0.18 = 1.58, and burnAll is 0.6 + 2 * 0.45
			// = 1.5, so the block lasts at least 3.08 s.
			double landed = at(st, "word_start", n - 1, 0.55 * (n - 1)) + at(st, "word_in", n - 1, 0.30)
					+ num(st, "impact", 0.18);
			double burnAll = num(st, "burn", 0.6) + (n - 1) * num(st, "burn_stagger", 0.45);
			len = Math.max(len, landed + burnAll);
			// Only the first block covering s is drawn.
			if (s >= f && s < f + len) {
				text = co.get("text").getAsString();
				from = f;
				outAt = co.has("out_at") ? co.get("out_at").getAsDouble() : Math.max(landed, len - burnAll);
				break;
			}
		}
		if (text == null)
			return;
		String[] words = text.trim().split(" +");
		// Blank text splits to a single empty string, so that case is checked here as well.
		if (words.length == 0 || words[0].isEmpty())
			return;
		double t = s - from;

		Font font = mc.font;
		double sizeEm = num(st, "size_em", 0.09), scaleFrom = num(st, "scale_from", 3.4);
		double squash = num(st, "squash", 0.58), bounce = num(st, "bounce", 0.35);
		double impact = num(st, "impact", 0.18), wordFlash = num(st, "word_flash", 1.0);
		double screenFlash = num(st, "screen_flash", 0.28), joltPx = num(st, "jolt_px", 16.0);
		double outLen = num(st, "out_len", 1.5), outEdge = num(st, "out_edge", 0.16);
		double riseEm = num(st, "rise_em", 0.35), burn = num(st, "burn", 0.6);
		double burnStagger = num(st, "burn_stagger", 0.45);
		int embers = (int) num(st, "embers", 64);
		boolean lastFirst = !st.has("last_first") || st.get("last_first").getAsBoolean();
		double emberMin = at(st, "ember_px", 0, 6), emberMax = at(st, "ember_px", 1, 12);

		// The texel is never below one GUI unit. The card is sizeEm of the screen height over a
		// 16-texel cell. For example, h = 480 gives 43.2 / 16 = 2.7.
		float texel = Math.max(1f, (float) (h * sizeEm) / 16f);
		float tracking = texel; // one texel of tracking
		float fh = CELL_H * texel;
		// One physical pixel in GUI units, so the jolt and ember sizes stay in screen pixels at
		// any GUI scale.
		float px = 1f / (float) Math.max(1, mc.getWindow().getGuiScale());
		float gap = CharacterSelectType.advance(font, ' ', texel) + 2f * tracking;
		float[] widths = new float[words.length];
		float total = gap * (words.length - 1);
		for (int i = 0; i < words.length; i++) {
			widths[i] = CharacterSelectType.width(font, words[i], texel, tracking);
			total += widths[i];
		}

		// the card rises while it dissolves
		double v = Math.clamp((t - outAt) / outLen, 0.0, 1.0);
		// A cubic ease-out: the rise is fast at first and stops at riseEm font heights.
		float rise = (float) (riseEm * fh * (1 - Math.pow(1 - v, 3)));
		float cy = (float) (h * num(st, "y", 0.81)) - rise;
		float drop = Math.max(1, Math.round(texel));
		double screen = 0;
		Matrix3x2fStack pose = graphics.pose();
		float x = w / 2f - total / 2f;
		for (int i = 0; i < words.length; i++) {
			float ww = widths[i];
			float left = x, cx = x + ww / 2f;
			x += ww + gap;
			double ti = at(st, "word_start", i, 0.55 * i);
			double win = at(st, "word_in", i, 0.30);
			// u is the word's arrival progress. At or below 0 the word has not started.
			double u = (t - ti) / win;
			if (u <= 0)
				continue;
			double ue = Math.min(1.0, u), e = ue * ue * ue; // cubic ease-in — the arrival
			double sx = scaleFrom + (1 - scaleFrom) * e, sy = sx;
			double flash = 0, jx = 0, jy = 0, alpha = Math.min(1.0, u * 2.5);
			double k = (t - ti - win) / impact; // the SETTLE: once fully down, the bounce owns scale
			if (k >= 0 && k < 1) {
				// A damped cosine that starts at 1 and swings below zero partway through the
				// settle.
				double slam = Math.exp(-3.0 * k) * Math.cos(Math.PI * 2.5 * k);
				if (slam < 0)
					slam *= bounce / 0.30; // the undershoot scaled by the authored bounce
				sx = 1.0 + slam * (1 - squash) * 0.6;
				sy = 1.0 - slam * (1 - squash);
				flash = wordFlash * (1 - k); // the glyph body instantly white, then decay
				screen = Math.max(screen, screenFlash * (1 - k)); // the screen-flash
				double a = seeded(i, 1) * Math.PI * 2;
				jx = Math.cos(a) * joltPx * (1 - k) * px;
				jy = Math.sin(a) * joltPx * (1 - k) * px;
			}
			// With the default lastFirst, the last word starts burning first.
			int order = lastFirst ? words.length - 1 - i : i;
			double f = Math.clamp((t - outAt - order * burnStagger) / burn, 0.0, 1.0);
			// Words that have fully burnt or are still invisible draw nothing, not even embers.
			if (f >= 1 || alpha < 0.004)
				continue;
			pose.pushMatrix();
			try {
				pose.translate((float) (cx + jx), (float) (cy + jy));
				pose.scale((float) sx, (float) sy);
				float wordTop = -fh / 2f;
				if (f <= 0) {
					CharacterSelectType.drawCentered(graphics, font, words[i], 0, wordTop + drop, texel, tracking,
							argb(0.9 * alpha, palette));
					CharacterSelectType.drawCentered(graphics, font, words[i], 0, wordTop, texel, tracking,
							argb(alpha, 0xFFECEE));
					if (flash > 0)
						CharacterSelectType.drawCentered(graphics, font, words[i], 0, wordTop, texel, tracking,
								argb(flash * alpha, 0xFFFFFF));
				} else
					// the dissolve, drawn in word-local space so the slam-jolt shakes the card as it burns
					drawBurning(graphics, font, words[i], -ww / 2f, wordTop, texel, tracking, drop, f, outEdge, i,
							palette);
			} finally {
				pose.popMatrix();
			}
			// EMBERS: born along the burning edge while the word burns, drifting left and up as they fade
			if (f > 0)
				for (int n = 0; n < embers; n++) {
					// Seed index for this word's ember.
					int id = i * 31 + n;
					// An ember appears once the burn fraction passes born and lives for 0.45 of
					// the word's burn.
					double born = seeded(id, 3), age = (f - born) / 0.45;
					if (age < 0 || age > 1)
						continue;
					float drift = (float) (age * fh * (0.2 + 0.6 * seeded(id, 5)));
					// Embers born early sit at the word's right end, and later ones further left.
					float ex = (float) (left + ww * (1 - born)) - drift;
					float ey = (float) (cy + fh * (seeded(id, 7) - 0.5) * 0.9 - age * fh * (0.6 + 0.9 * seeded(id, 9)));
					float sz = (float) (emberMin + Math.round(seeded(id, 11) * (emberMax - emberMin))) * px;
					int col = seeded(id, 13) < 0.35 ? argb(1 - age, 0xFFFFFF) : argb(1 - age, palette);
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
		// screen holds the strongest flash of any settling word this frame.
		if (screen > 0.002)
			graphics.fill(0, 0, w, h, argb(screen, 0xFFFFFF)); // the white screen-flash
	}
}
