/*
 * Renders a trading-card style ARGB image as a flat int array of WIDTH × HEIGHT pixels. compose
 * first paints a coarse CARD_W × CARD_H grid of colour cells: a chamfered dark body, a dithered
 * glow panel for the picture, a dithered plate below it and layered outlines. It then scales each
 * cell up to a TEXEL-sized opaque block, alpha-blends the picture into the upper panel and prints
 * bitmap-font text centred on the plate. souls and outfit only build the text lines for compose,
 * and the Glyph array they take must first be built from a font sheet with glyphs.
 */
package net.mcreator.bleachcraft.client.halloween;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class LootCrateCardImage {
	public static final int TEXEL = 4;
	public static final int RIM = 3;
	public static final int MAT = 1;
	public static final int PIC_W = 72;
	public static final int PIC_H = 52;
	public static final int PLATE = 36;
	public static final int CUT = 3;
	/**
	 * 72 + 6 + 2 = 80 cells wide, so WIDTH is 320 pixels.
	 */
	public static final int CARD_W = PIC_W + 2 * RIM + 2 * MAT;
	/**
	 * 52 picture rows, 36 plate rows and one separating row, plus borders: 97 cells, so HEIGHT is
	 * 388 pixels.
	 */
	public static final int CARD_H = 52 + 36 + 1 + 2 * RIM + 2 * MAT;
	public static final int WIDTH = CARD_W * TEXEL;
	public static final int HEIGHT = CARD_H * TEXEL;
	public static final int SOULS_COLOUR = 0x31D4F0;
	public static final int MYTHICAL = 0xFF5C5C;
	static final int[] INK = {6, 7, 10};
	static final int[] FIELD = {11, 13, 20};
	static final int[] SILVER_DIM = {139, 147, 160};
	static final int[] PAPER = {246, 248, 251};
	private LootCrateCardImage() {
	}
	/**
	 * on holds flattened (x, y) pairs of lit font cells, and advance is the pen step in font
	 * cells.
	 */
	public record Glyph(int[] on, int advance) {
	}
	public record Picture(int[] argb, int width, int height, boolean pixelated) {
	}
	public record Line(String text, int px) {
	}
	public static int[] souls(long amount, Picture icon, Glyph[] glyphs) {
		// Grouping uses the root locale, so 12345 becomes "+12,345", requested at scale 3.
		return compose(SOULS_COLOUR, icon, List.of(new Line("+" + String.format(Locale.ROOT, "%,d", amount), 3)), "SOULS", glyphs);
	}
	public static int[] outfit(String name, Picture art, Glyph[] glyphs) {
		List<Line> lines = new ArrayList<>();
		for (String text : nameLines(name, glyphs))
			lines.add(new Line(text, 2));
		return compose(MYTHICAL, art, lines, "MYTHICAL", glyphs);
	}
	/**
	 * Greedy word wrap: each word joins the previous line while the joined text still fits in room
	 * at scale 2, and otherwise starts a new line.
	 */
	public static List<String> nameLines(String name, Glyph[] glyphs) {
		// A 28-pixel margin on each side leaves 320 - 56 = 264 pixels.
		int room = CARD_W * TEXEL - 2 * 28;
		List<String> lines = new ArrayList<>();
		for (String word : name.split(" ")) {
			String joined = lines.isEmpty() ? null : lines.getLast() + " " + word;

			if (joined != null && width(glyphs, joined, 2) <= room)
				lines.set(lines.size() - 1, joined);
			else
				lines.add(word);
		}
		// Names that would need more than three lines are kept on a single line
		return lines.size() <= 3 ? lines : List.of(name);
	}
	public static int[] compose(int colourRgb, Picture picture, List<Line> lines, String label, Glyph[] glyphs) {
		int[] out = new int[WIDTH * HEIGHT];
		// Cells left null stay 0 in out, which makes them fully transparent pixels.
		int[][] grid = new int[CARD_W * CARD_H][];
		int[] colour = {colourRgb >> 16 & 0xFF, colourRgb >> 8 & 0xFF, colourRgb & 0xFF};
		int[] rim = mix(SILVER_DIM, colour, 0.45);
		int[] shadow = darken(rim, 0.55);
		int[] deep = darken(colour, 0.72);
		// Fills the body with INK inside a chamfer two cells in from the outer edge, so the
		// corners stay transparent.
		for (int y = 2 * MAT; y < CARD_H - 2 * MAT; y++)
			for (int x = 2 * MAT; x < CARD_W - 2 * MAT; x++)
				if (inCut(x - MAT, y - MAT, CARD_W - 2 * MAT, CARD_H - 2 * MAT, CUT - 1))
					set(grid, x, y, INK);
		int px0 = MAT + RIM, py0 = MAT + RIM;

		// Dithered radial glow behind the picture
		int[] glow = mix(FIELD, deep, 0.85);
		for (int y = 0; y < PIC_H; y++) {
			for (int x = 0; x < PIC_W; x++) {
				// Normalised elliptical distance: 0 at the panel centre and 1 at the middle of
				// each edge.
				double d = Math.hypot((x - PIC_W / 2.0) / (PIC_W / 2.0), (y - PIC_H / 2.0) / (PIC_H / 2.0));
				// k is 0 for d >= 1, so the glow probability peaks at 0.85 in the centre and fades
				// to plain FIELD at the edges.
				double k = Math.pow(clamp01(1 - d), 1.5);
				set(grid, px0 + x, py0 + y, threshold(x, y) < k * 0.85 ? glow : FIELD);
			}
		}
		int plateY = py0 + PIC_H + 1;

		int[] high = mix(FIELD, deep, 0.9), low = mix(FIELD, deep, 0.15);
		for (int y = 0; y < PLATE; y++) {
			// The chance of the brighter colour grows with v squared, so the plate darkens toward
			// its top.
			double v = y / (double) PLATE;
			for (int x = 0; x < PIC_W; x++)
				set(grid, px0 + x, plateY + y, threshold(x, y) < v * v * 0.9 ? high : low);
		}
		// Outlines are drawn after the fills so they overwrite them: a shadow at full size with
		// cut 3, then two rims inset by 1 and 2 cells with cuts 2 and 1.
		edge(grid, 0, 0, CARD_W, CARD_H, CUT, shadow);
		edge(grid, MAT, MAT, CARD_W - 2 * MAT, CARD_H - 2 * MAT, CUT - 1, rim);
		edge(grid, 2 * MAT, 2 * MAT, CARD_W - 4 * MAT, CARD_H - 4 * MAT, CUT - 2, rim);
		int[] lit = lighten(rim, 0.35);
		// A lighter row along the top rim, running between the chamfers.
		for (int x = CUT; x < CARD_W - CUT; x++)
			set(grid, x, MAT, lit);
		for (int y = 0; y < CARD_H; y++)
			for (int x = 0; x < CARD_W; x++) {
				int[] c = grid[y * CARD_W + x];
				if (c != null)
					fill(out, x * TEXEL, y * TEXEL, TEXEL, c);
			}

		// The picture is drawn after the grid is scaled up, so it blends over real pixels at full
		// resolution.
		if (picture != null && picture.width() > 0 && picture.height() > 0)
			drawPicture(out, picture, px0, py0);

		if (glyphs != null) {
			int room = CARD_W * TEXEL - 2 * 28;
			int[] sizes = new int[lines.size()];
			for (int i = 0; i < sizes.length; i++) {
				int s = lines.get(i).px();
				// Each line shrinks one scale step at a time until it fits, but never below 1, so
				// it may still overflow at scale 1.
				while (s > 1 && width(glyphs, lines.get(i).text(), s) > room)
					s--;
				sizes[i] = s;
			}
			int labelPx = 2, gap = lines.size() > 2 ? 5 : 6;
			// Each text row is 10 × scale pixels tall. For one souls line at scale 3: 20 + 30 + 6
			// = 56, and plateY = 57 gives top = 228 + round((144 - 56) / 2) = 272.
			int blockH = 10 * labelPx;
			for (int s : sizes)
				blockH += 10 * s + gap;
			int top = plateY * TEXEL + jsRound((PLATE * TEXEL - blockH) / 2.0);
			for (int i = 0; i < sizes.length; i++) {
				// Each row's text is printed 2 × scale pixels above its slot.
				print(out, glyphs, lines.get(i).text(), sizes[i], top - 2 * sizes[i], PAPER);
				top += 10 * sizes[i] + gap;
			}
			print(out, glyphs, label, labelPx, top - 2 * labelPx, lighten(colour, 0.25));
		}
		return out;
	}
	private static void drawPicture(int[] out, Picture p, int px0, int py0) {
		// The picture fits a 272 × 192 pixel area (2-cell margin per side). For a pixelated 16×16
		// icon, k = min(17, 12) = 12, then floor(12 × 0.62) = 7, so it is drawn at 112 pixels.
		double k = Math.min((PIC_W - 2 * 2) * TEXEL / (double) p.width(), (PIC_H - 2 * 2) * TEXEL / (double) p.height());
		if (p.pixelated())
			k = Math.max(1, Math.floor(k * 0.62));
		double w = p.width() * k, h = p.height() * k;
		int x0 = jsRound(px0 * TEXEL + (PIC_W * TEXEL - w) / 2);
		int y0 = jsRound(py0 * TEXEL + (PIC_H * TEXEL - h) / 2);
		int iw = (int) Math.round(w), ih = (int) Math.round(h);
		for (int y = 0; y < ih; y++)
			for (int x = 0; x < iw; x++) {
				int ox = x0 + x, oy = y0 + y;
				// Pixels outside the image are clipped.
				if (ox < 0 || oy < 0 || ox >= WIDTH || oy >= HEIGHT)
					continue;
				// Pixelated art uses nearest-neighbour sampling. Other art samples bilinearly,
				// mapping pixel centres to source centres.
				int src = p.pixelated() ? p.argb()[Math.min(p.height() - 1, (int) (y / k)) * p.width() + Math.min(p.width() - 1, (int) (x / k))] : bilinear(p, (x + 0.5) / k - 0.5, (y + 0.5) / k - 0.5);
				out[oy * WIDTH + ox] = over(src, out[oy * WIDTH + ox]);
			}
	}
	/**
	 * Colours are weighted by alpha, so fully transparent texels add nothing to the hue. A result
	 * with zero alpha becomes transparent black.
	 */
	private static int bilinear(Picture p, double fx, double fy) {
		int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
		double tx = fx - x0, ty = fy - y0;
		double a = 0, r = 0, g = 0, b = 0;
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < 2; i++) {
				int sx = Math.clamp(x0 + i, 0, p.width() - 1), sy = Math.clamp(y0 + j, 0, p.height() - 1);
				double wgt = (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - ty : ty);
				int c = p.argb()[sy * p.width() + sx];
				double ca = ((c >>> 24) & 0xFF) / 255.0 * wgt;
				a += ca;
				r += ((c >> 16) & 0xFF) * ca;
				g += ((c >> 8) & 0xFF) * ca;
				b += (c & 0xFF) * ca;
			}
		}
		if (a <= 0)
			return 0;
		return ((int) Math.round(a * 255) << 24) | ((int) Math.round(r / a) << 16) | ((int) Math.round(g / a) << 8) | (int) Math.round(b / a);
	}
	/**
	 * Straight-alpha source-over blending. Fully opaque and fully transparent sources are handled
	 * early.
	 */
	private static int over(int src, int dst) {
		int sa = (src >>> 24) & 0xFF;
		if (sa == 255)
			return src;
		if (sa == 0)
			return dst;
		int da = (dst >>> 24) & 0xFF;
		// oa is the blended alpha. It is positive here because sa > 0, so the divisions below are
		// defined.
		double k = sa / 255.0, oa = k + (da / 255.0) * (1 - k);
		int r = (int) Math.round((((src >> 16) & 0xFF) * k + ((dst >> 16) & 0xFF) * da / 255.0 * (1 - k)) / oa);
		int g = (int) Math.round((((src >> 8) & 0xFF) * k + ((dst >> 8) & 0xFF) * da / 255.0 * (1 - k)) / oa);
		int b = (int) Math.round(((src & 0xFF) * k + (dst & 0xFF) * da / 255.0 * (1 - k)) / oa);
		return ((int) Math.round(oa * 255) << 24) | (r << 16) | (g << 8) | b;
	}
	private static void print(int[] out, Glyph[] glyphs, String text, int s, int top, int[] col) {
		// Text is centred horizontally over the picture column.
		int pen = (MAT + RIM) * TEXEL + jsRound((PIC_W * TEXEL - width(glyphs, text, s)) / 2.0);
		for (int i = 0; i < text.length(); i++) {
			Glyph g = glyph(glyphs, text.charAt(i));
			int[] on = g.on();
			// Drop shadow first, then the glyph itself
			for (int k = 0; k < on.length; k += 2)
				fill(out, pen + (on[k] + 1) * s, top + (on[k + 1] + 1) * s, s, INK);
			for (int k = 0; k < on.length; k += 2)
				fill(out, pen + on[k] * s, top + on[k + 1] * s, s, col);
			pen += g.advance() * s;
		}
	}
	/**
	 * Sums the advances minus the trailing one-cell gap, then scales. Empty text yields -s.
	 */
	static int width(Glyph[] glyphs, String text, int s) {
		int w = -1;
		for (int i = 0; i < text.length(); i++)
			w += glyph(glyphs, text.charAt(i)).advance();
		return w * s;
	}
	private static Glyph glyph(Glyph[] glyphs, char ch) {
		// Characters outside printable ASCII, or with no glyph, fall back to index 31, which is
		// code 63 ('?').
		Glyph g = ch >= 32 && ch < 127 ? glyphs[ch - 32] : null;
		return g != null ? g : glyphs[31];
	}
	/**
	 * The sheet is a 16 × 6 grid of equal cells covering codes 32 to 126. A pixel is lit when its
	 * alpha exceeds 127.
	 */
	public static Glyph[] glyphs(int[] sheet, int sheetW, int sheetH) {
		int cellW = sheetW / 16, cellH = sheetH / 6;
		Glyph[] glyphs = new Glyph[95];
		for (int code = 32; code < 127; code++) {
			int i = code - 32, cx = i % 16 * cellW, cy = i / 16 * cellH;
			int[] on = new int[cellW * cellH * 2];
			int n = 0, right = -1;
			for (int y = 0; y < cellH; y++)
				for (int x = 0; x < cellW; x++)
					if ((sheet[(cy + y) * sheetW + cx + x] >>> 24) > 127) {
						on[n++] = x;
						on[n++] = y;
						right = Math.max(right, x);
					}
			// The advance is the rightmost lit column plus 2, leaving a one-cell gap. Space is
			// fixed at 6, and a blank glyph other than space gets an advance of 1.
			glyphs[i] = new Glyph(Arrays.copyOf(on, n), code == 32 ? 6 : right + 2);
		}
		return glyphs;
	}

	/**
	 * True inside a w × h rectangle whose corners are clipped diagonally. With cut 3, the top-left
	 * cells where x + y < 3 are excluded (six cells).
	 */
	static boolean inCut(int x, int y, int w, int h, int cut) {
		return x >= 0 && y >= 0 && x < w && y < h && x + y >= cut && (w - 1 - x) + y >= cut && x + (h - 1 - y) >= cut && (w - 1 - x) + (h - 1 - y) >= cut;
	}
	/**
	 * Marks cells inside the chamfered shape that have at least one 4-neighbour outside it, giving
	 * a one-cell outline.
	 */
	private static void edge(int[][] grid, int ox, int oy, int ww, int hh, int k, int[] col) {
		for (int y = 0; y < hh; y++)
			for (int x = 0; x < ww; x++)
				if (inCut(x, y, ww, hh, k)
						&& (!inCut(x - 1, y, ww, hh, k) || !inCut(x + 1, y, ww, hh, k) || !inCut(x, y - 1, ww, hh, k) || !inCut(x, y + 1, ww, hh, k)))
					set(grid, ox + x, oy + y, col);
	}
	/**
	 * Writes outside the grid are ignored.
	 */
	private static void set(int[][] grid, int x, int y, int[] col) {
		if (x >= 0 && y >= 0 && x < CARD_W && y < CARD_H)
			grid[y * CARD_W + x] = col;
	}
	private static void fill(int[] out, int x0, int y0, int size, int[] col) {
		// Fills are always fully opaque.
		int argb = 0xFF000000 | (col[0] << 16) | (col[1] << 8) | col[2];
		for (int y = Math.max(0, y0); y < Math.min(HEIGHT, y0 + size); y++)
			for (int x = Math.max(0, x0); x < Math.min(WIDTH, x0 + size); x++)
				out[y * WIDTH + x] = argb;
	}
	static int[] mix(int[] a, int[] b, double t) {
		return new int[]{jsRound(a[0] + (b[0] - a[0]) * t), jsRound(a[1] + (b[1] - a[1]) * t), jsRound(a[2] + (b[2] - a[2]) * t)};
	}
	static int[] darken(int[] c, double k) {
		return new int[]{jsRound(c[0] * (1 - k)), jsRound(c[1] * (1 - k)), jsRound(c[2] * (1 - k))};
	}
	static int[] lighten(int[] c, double k) {
		return new int[]{jsRound(c[0] + (255 - c[0]) * k), jsRound(c[1] + (255 - c[1]) * k), jsRound(c[2] + (255 - c[2]) * k)};
	}
	private static double clamp01(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}
	/**
	 * Halves round upward, e.g. -2.5 becomes -2 and 2.5 becomes 3.
	 */
	private static int jsRound(double v) {
		return (int) Math.floor(v + 0.5);
	}
	// Deterministic pseudo-random value in [0, 1) used for dithering
	static double threshold(double x, double y) {
		// StrictMath keeps the sine, and so the dither pattern, identical on every JVM.
		double value = StrictMath.sin(x * 12.9898 + y * 78.233) * 43758.5453;
		// Keeping only the fractional part leaves the value in [0, 1).
		return value - Math.floor(value);
	}
}
