package net.mcreator.bleachcraft.client.seat;

import java.lang.reflect.Field;

import net.mcreator.bleachcraft.client.division.DivisionPickerArt;
import net.mcreator.bleachcraft.client.division.DivisionPickerPainter;
import net.mcreator.bleachcraft.client.quest.QuestMapCanvas;

/**
 * Procedural pixel art for the bracket screen: the palette, the crests and the
 * textures painted onto a {@link QuestMapCanvas}, crisp and nearest-neighbour.
 *
 * <p>Colour is data: each draw routine shades its element from a small 3-step ramp
 * (light, body, shadow), and softness comes from stable per-pixel dither.
 */
final class BracketPaint {

	private BracketPaint() {
	}

	// --- palette tokens ---

	static final int[] BLACK = {0, 0, 0};
	static final int[] INK = {6, 7, 10};
	static final int[] OFFWHITE = {238, 241, 245};
	static final int[] SILVER = {183, 190, 201};
	static final int[] SILVER_DIM = {139, 147, 160};
	static final int[] UNAVAILABLE = {90, 97, 110};
	static final int[] RED = {232, 62, 52};
	static final int[] RED_BRIGHT = {255, 128, 108};
	static final int[] RED_DARK = {120, 22, 20};
	static final int[] GOLD_LIGHT = {255, 228, 150};

	static final int[] WOOD = {88, 56, 38};
	static final int[] LACQUER = {26, 21, 27};

	static final int[] TITLE = {244, 236, 214};
	static final int[] CREAM = {242, 236, 220};

	/** Green marking the player. */
	static final int[] PLAYER_GREEN = {96, 242, 104};
	static final int[] QUINCY_BLUE = {64, 120, 200};

	static final int[] BUTTON_RED = {200, 48, 40};
	static final int[] BUTTON_BACK = {52, 46, 54};

	/** Bevel ramps, light to dark. */
	static final int[][] GOLD_RIM = {{255, 226, 140}, {214, 170, 72}, {124, 88, 36}};
	static final int[][] SILVER_RIM = {{214, 220, 230}, {146, 152, 168}, {80, 84, 98}};
	static final int[][] RED_RIM = {{240, 112, 84}, {198, 46, 38}, {116, 20, 22}};
	static final int[][] GREEN_RIM = {{206, 255, 206}, {96, 242, 104}, {38, 132, 52}};
	static final int[][] BRONZE_RIM = {{200, 160, 92}, {150, 114, 58}, {82, 58, 30}};
	static final int[][] ROPE_IDLE = {{156, 158, 178}, {108, 110, 130}, {56, 56, 74}};

	/** Render states for a contender card. */
	enum CardState { IDLE, CURRENT, DONE, EMPTY }

	/** Card rims in IDLE / CURRENT / DONE / EMPTY order; CURRENT is null because its
	 *  rim is derived from the field colour. */
	private static final int[][][] CARD_RIMS = {SILVER_RIM, null,
			{{120, 124, 136}, {84, 86, 98}, {46, 48, 58}},
			{{88, 90, 104}, {60, 62, 74}, {34, 36, 46}}};
	/** Card bodies, in IDLE / CURRENT / DONE / EMPTY order. */
	private static final int[][] CARD_BODIES = {
			{30, 28, 38}, {34, 30, 44}, {22, 21, 28}, {18, 18, 26}};

	// --- shape authoring (ASCII micro-shapes, authored at a small size and upscaled) ---

	/**
	 * The Quincy cross, 7×7 upscaled to 4px cells. Its arms touch the bounding-box
	 * edge on every side.
	 */
	// @formatter:off
	static final String[] QUINCY_CROSS = expand(new String[]{
			"...#...",
			"...#...",
			"#######",
			".#####.",
			"..###..",
			".##.##.",
			"##...##"}, 4);
	// @formatter:on

	/** The division insignia from the picker art, or null when unavailable. */
	private static final String[][] INSIGNIA = picker("INSIGNIA");

	/** The kanji numerals from the picker art, or null when unavailable. */
	private static final String[][] KANJI = picker("KANJI");

	/** Reads one of the picker's art tables by reflection; null when it can't be read,
	 *  so callers fall back instead of failing. */
	private static String[][] picker(String name) {
		try {
			Field field = DivisionPickerArt.class.getDeclaredField(name);
			field.setAccessible(true);
			// The cast assumes the field holds a String[][]; a field of any other type throws
			// ClassCastException, which the RuntimeException catch turns into null.
			return (String[][]) field.get(null);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Catching RuntimeException too means a missing, inaccessible or mistyped table
			// degrades to the fallback crest or no numeral instead of failing class
			// initialisation.
			return null;
		}
	}

	/** Nearest-neighbour upscale — the pixel grammar: every source cell becomes a block. */
	private static String[] expand(String[] rows, int n) {
		String[] out = new String[rows.length * n];
		for (int j = 0; j < rows.length; j++) {
			StringBuilder b = new StringBuilder();
			for (char c : rows[j].toCharArray())
				b.append(String.valueOf(c).repeat(n));
			for (int i = 0; i < n; i++)
				out[j * n + i] = b.toString();
		}
		return out;
	}

	/** The fallback crest: a plain ring, so a division without insignia still gets a mark. */
	private static String[] ring(int n) {
		String[] out = new String[n];
		double c = (n - 1) / 2.0;
		for (int y = 0; y < n; y++) {
			StringBuilder b = new StringBuilder();
			for (int x = 0; x < n; x++) {
				double r = Math.hypot(x - c, y - c);
				b.append(r > n * 0.30 && r < n * 0.45 ? '#' : '.');
			}
			out[y] = b.toString();
		}
		return out;
	}

	/** The crest for a seat: the Quincy cross, the division's insignia, or the fallback ring. */
	static String[] crest(boolean quincy, int division) {
		if (quincy)
			return QUINCY_CROSS;
		// Divisions are 1-based: division 1 reads INSIGNIA[0]; zero, negative or past-the-end
		// numbers take the fallback ring rather than throwing.
		if (INSIGNIA != null && division >= 1 && division <= INSIGNIA.length)
			return INSIGNIA[division - 1];
		// FALLBACK is declared below this method, but it is only read when crest is called, by
		// which time static initialisation has filled it; reading it from an earlier static
		// initialiser would see null.
		return FALLBACK;
	}

	/** Built once and shared. */
	private static final String[] FALLBACK = ring(32);

	/** The kanji numeral of one division, or null when unavailable. */
	private static String[] kanji(int n) {
		// 1-based like crest; an out-of-range numeral yields null, which nobori skips rather than
		// drawing.
		return KANJI != null && n >= 1 && n <= KANJI.length ? KANJI[n - 1] : null;
	}

	// --- colour plumbing ---

	static int rgb(int[] c) {
		// Each channel is clamped to 0..255 before packing, so an overshooting mix or lighten can
		// never bleed into the neighbouring byte; alpha is left at zero here and supplied by
		// QuestMapCanvas.set.
		return (clamp(c[0]) << 16) | (clamp(c[1]) << 8) | clamp(c[2]);
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (Math.min(255, v));
	}

	/** Linear blend; t = 0 is a, t = 1 is b. */
	static int[] mix(int[] a, int[] b, double t) {
		// t is not clamped, so t outside 0..1 extrapolates; rgb clamps the result when it is
		// packed.
		return new int[]{(int) Math.round(a[0] + (b[0] - a[0]) * t),
				(int) Math.round(a[1] + (b[1] - a[1]) * t),
				(int) Math.round(a[2] + (b[2] - a[2]) * t)};
	}

	/** Darken multiply — deepens a fill while keeping its hue. */
	static int[] darken(int[] c, double k) {
		return new int[]{(int) Math.round(c[0] * (1 - k)), (int) Math.round(c[1] * (1 - k)),
				(int) Math.round(c[2] * (1 - k))};
	}

	static int[] lighten(int[] c, double k) {
		// Moves each channel toward 255 by fraction k: lighten({100,100,100}, 0.5) is
		// {178,178,178} after rounding 177.5 up.
		return new int[]{(int) Math.round(c[0] + (255 - c[0]) * k), (int) Math.round(c[1] + (255 - c[1]) * k),
				(int) Math.round(c[2] + (255 - c[2]) * k)};
	}

	/** The three-step ramp a caller hands every routine: light, body, shadow. */
	static int[][] rampOf(int[] c) {
		// For RED {232,62,52} this gives roughly {240,124,117}, RED itself, and {128,34,29}.
		return new int[][]{lighten(c, 0.32), c, darken(c, 0.45)};
	}

	static double clamp01(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	// --- quantized noise: stable per pixel, so recolors and rebuilds never re-roll ---

	/** The shared quantized noise — one definition across every art surface. */
	private static double th(int x, int y) {
		return DivisionPickerPainter.threshold(x, y);
	}

	private static double sinThreshold(double x, double y) {
		// A hash-style threshold on the coordinates: the same (x, y) always yields the same value
		// in [0, 1), so dither never flickers between rebuilds.
		double v = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
		return v - Math.floor(v);
	}

	/**
	 * A smooth 0..1 value rendered as dither over exactly {@code levels} shades: the
	 * value's fractional part decides between two adjacent bands at a stable per-pixel
	 * threshold, so a curve reads as a gradient instead of a stairstep.
	 */
	static double dithered(double v, int levels, int x, int y) {
		double s = clamp01(v) * levels;
		double w = Math.floor(s);
		// With levels 8 and v 0.3, s is 2.4: the pixel shows band 2 or band 3 depending on whether
		// 0.4 beats its threshold, about 40% of pixels taking band 3. Min keeps v = 1 at exactly
		// levels.
		return Math.min(levels, w + ((s - w) > sinThreshold(x, y) ? 1 : 0)) / levels;
	}

	/** Picks a colour from cs for v in 0..1. */
	private static int[] pick(int[][] cs, double v, int x, int y) {
		// With four colours and v 0.5, q is 1.5, so a pixel picks cs[1] or cs[2] about half the
		// time each; the Min guards v = 1.
		double q = clamp01(v) * (cs.length - 1);
		int i = (int) Math.floor(q);
		// The fraction dithers between the ADJACENT bands at this position, so a smooth
		// gradient across cs stays smooth instead of collapsing to a flat nearest band.
		return cs[Math.min(cs.length - 1, i + ((q - i) > th(x, y) ? 1 : 0))];
	}

	// --- micro-paint primitives over one target canvas ---

	/** One pixel with alpha {@code a}. */
	private static void put(QuestMapCanvas t, int x, int y, int[] c, double a) {
		t.set(x, y, rgb(c), a);
	}

	private static void put(QuestMapCanvas t, int x, int y, int[] c) {
		t.set(x, y, rgb(c), 1);
	}

	/** A filled disc by per-pixel coverage against its centre — rivets stay full cells. */
	private static void disc(QuestMapCanvas t, double cx, double cy, double r, int[] c) {
		// The bounds are widened by floor and ceil so no covered cell is missed; coverage is
		// tested at the cell centre, so a pixel is fully in or fully out.
		for (int y = (int) Math.floor(cy - r); y <= (int) Math.ceil(cy + r); y++) {
			for (int x = (int) Math.floor(cx - r); x <= (int) Math.ceil(cx + r); x++) {
				double dx = (x + 0.5) - cx, dy = (y + 0.5) - cy;
				if (dx * dx + dy * dy <= r * r)
					put(t, x, y, c);
			}
		}
	}

	/**
	 * The shared bevelled frame: a rim {@code thick} pixels wide shaded from
	 * {@code ramp}, with its corners cut diagonally by {@code cut}; {@code grain}
	 * adds streaks along the rim.
	 */
	private static void bevel(QuestMapCanvas t, int x, int y, int w, int h, int thick, int[][] ramp, int cut,
			boolean grain) {
		int[] lit = ramp[0], body = ramp[1], sh = ramp[2];
		int[] edge = darken(sh, 0.40), lip = mix(lit, body, 0.5);
		for (int yy = 0; yy < h; yy++) {
			for (int xx = 0; xx < w; xx++) {
				// ex and ey are the distances to the nearest vertical and horizontal edges, so a
				// single pass shades all four sides symmetrically.
				int ex = Math.min(xx, w - 1 - xx), ey = Math.min(yy, h - 1 - yy);
				// Rows past the top and bottom rim skip straight over their interior span.
				if (ey >= thick && ey >= cut && xx == thick && w - thick > xx) {
					xx = w - thick - 1;
					continue;
				} else if (ex + ey < cut)
					continue;
				// dd is the depth into the rim measured from the outer edge or the diagonal cut,
				// whichever is nearer; ex + ey - cut makes the corners bevel at 45 degrees.
				int dd = Math.min(Math.min(ex, ey), ex + ey - cut);
				if (dd >= thick)
					continue;
				boolean across = ey <= ex;
				boolean near = across ? yy * 2 < h : xx * 2 < w;
				// Depth 0 is the dark outer edge; the innermost row (only when thick exceeds 2)
				// takes shadow near the top or left and a mid lip elsewhere; the rows between are
				// lit near the top or left and body colour beyond.
				int[] c = dd == 0 ? edge : dd == thick - 1 && thick > 2 ? (near ? sh : lip)
						: (near ? lit : body);
				if (grain && dd > 0) {
					// Noise is sampled in absolute canvas coordinates and stretched by four along
					// the rim, so streaks run lengthwise and stay put if the frame is redrawn
					// elsewhere on the same canvas.
					double g = across ? th(Math.floorDiv(x + xx, 4), y + yy) : th(x + xx, Math.floorDiv(y + yy, 4));
					if (g < 0.2)
						c = darken(c, 0.14);
					else if (g > 0.93)
						c = lighten(c, 0.10);
				}
				put(t, x + xx, y + yy, c);
			}
		}
	}

	/**
	 * Lacquered wood: long grain streaks, optional diagonal gloss passes and a
	 * shadow along the top and left edges.
	 */
	private static void lacquer(QuestMapCanvas t, int x, int y, int w, int h, int[] base, boolean withGloss) {
		int[] grainC = lighten(base, 0.07), gloss = lighten(base, 0.17), shadow = darken(base, 0.40);
		for (int yy = 0; yy < h; yy++) {
			// One random offset per band of three rows shifts the 61-pixel grain period, so
			// streaks of 16 pixels stagger from band to band instead of forming columns.
			int o = (int) Math.floor(th(9, Math.floorDiv(y + yy, 3)) * 61);
			for (int xx = 0; xx < w; xx++) {
				int px = x + xx, py = y + yy;
				double tt = th(px, py);
				int[] c = base;
				if (Math.floorMod(px + o, 61) < 16 && tt < 0.55)
					c = grainC;
				// The +3000 keeps the argument positive for typical coordinates; floorMod would
				// give the same stripe anyway, so it only shifts the gloss band's phase.
				if (withGloss && Math.floorMod(px * 2 - py * 3 + 3000, 360) < 40 && th(px + 11, py + 13) < 0.30)
					c = gloss;
				int e = Math.min(xx, yy);
				// Shadow density falls with distance from the top or left edge: 90% at e = 0, 60%
				// at 1, 30% at 2, none from 3 on.
				if (e < 3 && th(px + 5, py + 23) < (3 - e) * 0.30)
					c = shadow;
				put(t, px, py, c);
			}
		}
	}

	/** One pixel of washi paper: creases, specks and a soiled edge {@code e} cells in. */
	private static int[] washiAt(int px, int py, int[] base, int e) {
		double tt = th(px, py);
		int[] c = base;
		if (th(Math.floorDiv(px + Math.floorMod(py * 3, 8), 4), py * 5 + 11) < 0.07)
			c = lighten(base, 0.5);
		else if (tt > 0.975)
			c = darken(base, 0.14);
		else if (tt < 0.16)
			c = lighten(base, 0.2);
		// Soiling reaches four cells in at 80%, 60%, 40% and 20% density; it darkens base, not c,
		// so it replaces any crease or speck beneath it.
		if (e < 4 && th(px + 131, py + 71) < (4 - e) * 0.20)
			c = darken(base, e == 0 ? 0.16 : 0.08);
		return c;
	}

	/** One pixel of silk at shade {@code v}: a dithered four-tone ramp with a diagonal
	 *  weave and sparse glints. */
	private static int[] silkAt(int px, int py, int[] ground, double v) {
		int[] deep = darken(ground, 0.22), sheen = lighten(ground, 0.14), shadeC = darken(ground, 0.42);
		// The ramp runs darkest to lightest, so v 0 selects the shade and v 1 the sheen.
		int[] c = pick(new int[][]{shadeC, deep, ground, sheen}, v, px, py);
		if (Math.floorMod(px + py, 3) == 0)
			c = darken(c, 0.12);
		if (th(px, py) < 0.06)
			c = lighten(c, 0.10);
		return c;
	}

	// --- fittings and studs ---

	private static boolean inL(int a, int b, int len, int thick) {
		// True for cells inside a len-by-len square that lie within thick of either leg, which
		// makes an L with its corner at (0, 0).
		return a >= 0 && b >= 0 && a < len && b < len && (a < thick || b < thick);
	}

	/** One L-shaped gold corner fitting, its arms running from (x, y) in the
	 *  directions {@code sx}, {@code sy} (±1). */
	private static void fitting(QuestMapCanvas t, int x, int y, int len, int thick, int sx, int sy) {
		for (int ly = 0; ly < len; ly++) {
			for (int lx = 0; lx < len; lx++) {
				if (!inL(lx, ly, len, thick))
					continue;
				int[] c = GOLD_RIM[1];
				// Cells with L on both the inward sides are interior; those missing the outward
				// neighbour are shadow, and any cell missing an inward neighbour is the lit edge,
				// matching the emblem rule.
				if (inL(lx, ly - sy, len, thick) && inL(lx - sx, ly, len, thick)) {
					if (!(inL(lx, ly + sy, len, thick) && inL(lx + sx, ly, len, thick)))
						c = GOLD_RIM[2];
				} else
					c = GOLD_RIM[0];
				// The far end of each arm gets a dark cap so the fitting reads as cut off instead
				// of fading.
				if (lx == len - 1 || ly == len - 1)
					c = new int[]{70, 48, 22};
				put(t, x + sx * lx, y + sy * ly, c);
			}
		}
		// Drawn after the loop so it overrides whatever shade the L rule chose for that cell.
		put(t, x + sx, y + sy, GOLD_RIM[0]); // bright inner corner
	}

	/** The gold fittings at the four corners of a plate. */
	private static void fittings(QuestMapCanvas t, int x, int y, int w, int h, int len, int thick) {
		fitting(t, x, y, len, thick, 1, 1);
		// Mirrored fittings anchor on the last pixel column or row, so w and h must be the plate's
		// full size.
		fitting(t, x + w - 1, y, len, thick, -1, 1);
		fitting(t, x, y + h - 1, len, thick, 1, -1);
		fitting(t, x + w - 1, y + h - 1, len, thick, -1, -1);
	}

	/** A round rivet prop: shadow ring, metal body, lit pip. */
	private static void stud(QuestMapCanvas t, double cx, double cy, double r, int[][] ramp) {
		disc(t, cx, cy, r, darken(ramp[2], 0.40));
		disc(t, cx - 0.3, cy - 0.3, r - 0.7, ramp[1]);
		disc(t, cx - r * 0.35, cy - r * 0.35, r * 0.35, ramp[0]);
	}

	/** 1-bit ink → coloured emblem, drawn with a lit upper-left edge and a dark lower-right
	 *  so it reads as a raised crest rather than a flat stamp. */
	private static void emblem(QuestMapCanvas t, String[] grid, int x0, int y0, int size, int[] lit, int[] body,
			int[] sh, int[] fleck) {
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				if (!ink(grid, i, j, size))
					continue;
				int[] c = body;
				// An inked cell with ink above and left is interior and stays body unless it lacks
				// ink below or right; any cell missing ink above or left becomes lit, giving the
				// raised-crest look.
				if (ink(grid, i, j - 1, size) && ink(grid, i - 1, j, size)) {
					if (!(ink(grid, i, j + 1, size) && ink(grid, i + 1, j, size)))
						c = sh;
				} else
					c = lit;
				if (th(x0 + i + 5, y0 + j + 9) < 0.07)
					c = fleck;
				put(t, x0 + i, y0 + j, c);
			}
		}
	}

	/** Nearest-neighbour ink lookup — emblems author at any cell size. */
	private static boolean ink(String[] grid, int i, int j, int size) {
		if (i < 0 || j < 0 || i >= size || j >= size)
			return false;
		int n = grid.length;
		// Maps a size-cell target onto an n-row grid by integer scaling: a 32-row crest drawn at
		// size 48 reads row j * 32 / 48. It assumes the grid is square; a short row simply reads
		// as blank.
		String row = grid[j * n / size];
		int at = i * n / size;
		return row != null && at < row.length() && row.charAt(at) == '#';
	}

	// ========================================================================
	// the textures
	// ========================================================================

	/**
	 * The backdrop: a dark night sky tinted by {@code col}, with dithered clouds,
	 * faint stars, a haze rising from the bottom and a vignette.
	 */
	static QuestMapCanvas ground(int cols, int rows, int[] col) {
		QuestMapCanvas t = new QuestMapCanvas(cols, rows);
		int[] top = mix(col, new int[]{10, 9, 18}, 0.86);   // the tint over dark ink
		int[] bottom = {5, 5, 10};
		// The colour washes the clouds instead of sitting as a flat print.
		int[] cloud = mix(darken(col, 0.45), new int[]{34, 32, 52}, 0.5);
		int[] glow = lighten(col, 0.8);

		// The sky: dithered vertical gradient, clouds where noise runs high, denser
		// toward the top.
		for (int y = 0; y < rows; y++) {
			double v = y / (double) rows;
			for (int x = 0; x < cols; x++) {
				// The dithered gradient uses eight bands from the tinted top to near-black at the
				// bottom.
				int[] sky = mix(top, bottom, dithered(v, 8, x, y));
				double n = vn(x / 46.0, y / 22.0) * 0.55 + vn(x / 17.0, y / 9.0) * 0.30
						+ vn(x / 7.0, y / 4.0) * 0.15;
				double aura = 0.6 + 0.6 * (1 - v);
				// The cloud amount is remapped so noise below 0.48 gives clear sky, and clouds
				// never cover more than half the sky colour.
				put(t, x, y, mix(sky, cloud, dithered(clamp01((n * aura - 0.48) * 2.2), 4, x, y) * 0.5));
			}
		}
		// Stars: sparse faint dots in the upper part of the sky.
		for (int i = 0; i < 70; i++) {
			// Each star's position and brightness come from fixed noise indices, so the same 70
			// stars appear on every rebuild; they lie in the top 60% of the rows.
			put(t, (int) Math.round(th(i, 1) * cols), (int) Math.round(th(i, 2) * rows * 0.6), glow,
					0.2 + 0.35 * th(i, 5));
		}
		// A dithered haze rising from the bottom edge.
		int mh = (int) Math.round(rows * 0.22);
		for (int y = rows - mh; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				// Alpha climbs from 0 at the haze top to 0.6 at the bottom edge, quantised to
				// fifths.
				double a = dithered(0.6 * ((double) (y - (rows - mh)) / mh), 5, x, y);
				if (a > 0)
					put(t, x, y, cloud, a);
			}
		}
		// The vignette darkens the edges.
		int[] vignette = {3, 3, 6};
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				double vig = Math.max(0,
						Math.hypot((x / (double) cols - 0.5) * 1.3, (y / (double) rows - 0.45) * 1.1) - 0.42) * 1.4;
				double a = dithered(Math.min(0.8, vig), 6, x, y);
				if (a > 0)
					put(t, x, y, vignette, a);
			}
		}
		return t;
	}

	/** Stable per-lattice-point noise for {@link #vn}. */
	private static double lat(int x, int y) {
		return th(x * 7 + 3, y * 13 + 11);
	}

	/** Smoothly interpolated value noise over the {@link #lat} lattice. */
	private static double vn(double x, double y) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		double fx = x - x0, fy = y - y0;
		// Smoothstep weights make the noise's slope zero at lattice points, hiding the grid.
		double sx = fx * fx * (3 - 2 * fx), sy = fy * fy * (3 - 2 * fy);
		double a = lat(x0, y0), b = lat(x0 + 1, y0), c = lat(x0, y0 + 1), e = lat(x0 + 1, y0 + 1);
		return a + (b - a) * sx + (c - a) * sy + (a - b - c + e) * sx * sy;
	}

	/**
	 * Whether an (x, y) cell of {@link #nobori} lies inside the cloth. The hem is a
	 * swallowtail: a notch opens at the bottom-centre and closes as it climbs, leaving
	 * two tails along the left and right edges.
	 */
	private static boolean inCloth(int x, int y, int clothX, int cols, int clothTop, int clothBottom, int notch) {
		if (x < clothX || x >= cols || y < clothTop || y > clothBottom)
			return false;
		// u runs 0..1 across the cloth; cols - clothX - 1 makes the last column exactly 1.
		double u = (x - clothX) / (double) (cols - clothX - 1);
		int ff = clothBottom - y;
		// Within notch rows of the bottom, a cell is cut when |u - 0.5| is under half of (1 - ff /
		// notch): at the bottom row the whole width is cut except the two edge columns, and the
		// cut narrows to nothing at ff = notch.
		return ff >= notch || !(Math.abs(u - 0.5) < 0.5 * (1 - (double) ff / notch));
	}

	/**
	 * A nobori banner: a wooden pole and crossbar, swallowtailed silk in {@code col},
	 * the crest in a gold-ringed paper medallion and the kanji numeral below it.
	 */
	static QuestMapCanvas nobori(int cols, int rows, int[] col, String[] crest, int number) {
		QuestMapCanvas t = new QuestMapCanvas(cols, rows);
		// The pole: a two-pixel wooden staff down the left, its grain running the length.
		int clothX = 3;
		int[][] woodR = {lighten(WOOD, 0.30), WOOD, darken(WOOD, 0.50)};
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < 2; x++) {
				int[] c = x == 0 ? woodR[0] : woodR[2];
				if (th(Math.floorDiv(y, 4), x + 3) < 0.25)
					c = darken(c, 0.15);
				put(t, x, y, c);
			}
		}
		// The crossbar at the top the cloth hangs from.
		for (int x = 0; x < cols; x++) {
			for (int y = 3; y < 5; y++) {
				int[] c = y == 3 ? woodR[0] : woodR[1];
				if (th(Math.floorDiv(x, 4), y) < 0.25)
					c = darken(c, 0.15);
				put(t, x, y, c);
			}
		}
		stud(t, 1, 1.8, 2.2, GOLD_RIM);

		int clothTop = 5;
		// With cols 30 the cloth is 27 wide and the notch is 12 rows deep.
		int notch = (int) Math.round((cols - clothX) * 0.45); // how deep the fork cuts
		int clothBottom = rows - 1;
		for (int y = clothTop; y <= clothBottom; y++) {
			for (int x = clothX; x < cols; x++) {
				if (!inCloth(x, y, clothX, cols, clothTop, clothBottom, notch))
					continue;
				double u = (double) (x - clothX) / (cols - clothX);
				// Shading: a wave across the cloth, darker toward the bottom.
				double v = 0.50 + 0.38 * Math.sin(u * Math.PI * 3 + 0.4) - 0.12 * (y / (double) rows)
						- (u < 0.08 ? 0.15 : 0); // the stitched mast side
				/* The cloth is woven: the base colour modulated by the shared quantized
				 * noise, so it reads as fabric rather than a flat fill. */
				int[] c = silkAt(x, y, col, v);

				/* Cells next to the cloth's outline take a dark edge, and the row in from
				 * it a stitched hem. Derived from the notch predicate, so both follow the
				 * fork automatically. */
				boolean edge = !inCloth(x - 1, y, clothX, cols, clothTop, clothBottom, notch)
						|| !inCloth(x + 1, y, clothX, cols, clothTop, clothBottom, notch)
						|| !inCloth(x, y + 1, clothX, cols, clothTop, clothBottom, notch);
				// Looking two cells away marks the ring just inside the edge; edge is tested
				// first, so it wins on the outermost ring.
				boolean hem = !inCloth(x - 2, y, clothX, cols, clothTop, clothBottom, notch)
						|| !inCloth(x + 2, y, clothX, cols, clothTop, clothBottom, notch)
						|| !inCloth(x, y + 2, clothX, cols, clothTop, clothBottom, notch);
				if (edge)
					c = darken(col, 0.55);
				else if (hem) {
					c = darken(col, 0.28);
					if ((x + y) % 3 == 0)
						c = lighten(col, 0.35);
				}
				put(t, x, y, c);
			}
		}
		// Ties binding the cloth to the pole every 12 rows.
		for (int y = clothTop; y <= clothBottom; y += 12)
			for (int k = 0; k < 3; k++) {
				put(t, 0, y + k, darken(col, 0.30));
				put(t, 1, y + k, darken(col, 0.50));
				put(t, 2, y + k, darken(col, 0.60));
			}

		/* The medallion: the crest on a washi disc in a gold ring, set on the cloth. */
		int cw = cols - clothX;
		double mcx = clothX + cw / 2.0;
		// The medallion sits 0.62 of the cloth width below the cloth top, tying its place to the
		// width rather than the height.
		double mcy = clothTop + cw * 0.62;
		double mr = cw * 0.42;
		disc(t, mcx, mcy, mr + 1.6, darken(col, 0.60));
		int[] paper = {236, 228, 208};           // the medallion's field
		for (int y = (int) Math.floor(mcy - mr - 1); y <= (int) Math.ceil(mcy + mr + 1); y++) {
			for (int x = (int) Math.floor(mcx - mr - 1); x <= (int) Math.ceil(mcx + mr + 1); x++) {
				double dd = Math.hypot((x + 0.5) - mcx, (y + 0.5) - mcy);
				if (dd > mr + 1)
					continue;
				if (dd > mr) {
					double s = (x - mcx) + (y - mcy);
					put(t, x, y, s < -mr * 0.4 ? GOLD_RIM[0] : s > mr * 0.4 ? GOLD_RIM[2] : GOLD_RIM[1]);
				} else
					put(t, x, y, washiAt(x, y, paper, (int) Math.floor(mr - dd)));
			}
		}
		int es = (int) Math.round(mr * 1.5);
		emblem(t, crest, (int) Math.round(mcx - es / 2.0), (int) Math.round(mcy - es / 2.0), es, new int[]{46, 40, 44},
				new int[]{30, 26, 30}, new int[]{20, 17, 21}, new int[]{80, 72, 72});

		/* The division number in kanji under the medallion; above ten it is written as
		 * the glyph for ten followed by the remainder. */
		if (number > 0) {
			// Numbers above ten need kanji(number - 10), so only 11 up to ten plus KANJI's length
			// draw a second glyph; a missing glyph is null and skipped.
			String[][] glyphs = number <= 10 ? new String[][]{kanji(number)} : new String[][]{kanji(10), kanji(number - 10)};
			// Glyphs are treated as 8 cells wide and tall; with a cloth width of 27 this gives
			// cells of 2 pixels.
			int ks = Math.max(1, Math.floorDiv(cw - 4, 8)); // glyph cell size
			int gy = (int) Math.round(mcy + mr + 5);
			int[] numeralShade = darken(col, 0.6);
			int[] numeral = {242, 236, 222};
			int[] numeralDry = {214, 206, 188};
			for (String[] g : glyphs) {
				if (g == null)
					continue;
				for (int j = 0; j < g.length; j++) {
					String row = g[j];
					for (int i = 0; i < row.length(); i++) {
						if (row.charAt(i) != '#')
							continue;
						for (int a = 0; a < ks; a++)
							for (int b = 0; b < ks; b++) {
								// The 3.5 cells offset centres an eight-cell-wide glyph on the
								// medallion centre.
								int px = (int) Math.round(mcx - 3.5 * ks) + i * ks + a;
								int py = gy + j * ks + b;
								// The shade goes one pixel down-right first, so the face drawn
								// next covers it except along the lower-right.
								put(t, px + 1, py + 1, numeralShade);
								put(t, px, py, th(px, py) < 0.1 ? numeralDry : numeral);
							}
					}
				}
				gy += 8 * ks;
			}
		}
		return t;
	}

	/** A horizontally mirrored copy of {@code src}. */
	static QuestMapCanvas mirrored(QuestMapCanvas src) {
		QuestMapCanvas out = new QuestMapCanvas(src.width, src.height);
		for (int y = 0; y < src.height; y++)
			for (int x = 0; x < src.width; x++)
				out.argb[y * src.width + x] = src.argb[y * src.width + (src.width - 1 - x)];
		return out;
	}

	/**
	 * The title signboard: a lacquer field with silk side panels in {@code col}, a gold
	 * bevelled frame and a stud in each corner.
	 */
	static QuestMapCanvas signboard(int cols, int rows, int[] col) {
		QuestMapCanvas t = new QuestMapCanvas(cols, rows);
		lacquer(t, 3, 3, cols - 6, rows - 6, LACQUER, true);
		int[] seam = darken(col, 0.55);
		for (int y = 3; y < rows - 3; y++) {
			for (int x = 3; x < cols - 3; x++) {
				// Only the seven columns at each side, 3..9 and the mirror, get silk; column 9 and
				// cols - 10 are the seam.
				if (x >= 10 && x < cols - 10)
					continue;
				put(t, x, y, x == 9 || x == cols - 10 ? seam : silkAt(x, y, col, 0.6 - 0.3 * (y / (double) rows)));
			}
		}
		bevel(t, 0, 0, cols, rows, 3, GOLD_RIM, 3, true);
		double[][] studs = {{6, 5.5}, {cols - 7, 5.5}, {6, rows - 6.5}, {cols - 7, rows - 6.5}};
		for (double[] s : studs)
			stud(t, s[0], s[1], 1.8, GOLD_RIM);
		return t;
	}

	/**
	 * A contender card: a drop shadow, a lacquer body, a silk strip in the field colour
	 * along the top, a groove across the middle, a rim by state and gold corner fittings.
	 */
	static QuestMapCanvas card(int cols, int rows, CardState kind, int[] col) {
		// The canvas is two pixels larger than the card so the offset drop shadow fits.
		QuestMapCanvas t = new QuestMapCanvas(cols + 2, rows + 2);
		// CardState's ordinal indexes CARD_BODIES and CARD_RIMS, so the enum order and both arrays
		// must stay aligned.
		int[] body = CARD_BODIES[kind.ordinal()];

		// A dithered drop shadow offset by two pixels.
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++) {
				if (th(x + 2, y + 2) < 0.75)
					put(t, x + 2, y + 2, BLACK, 0.5);
			}
		lacquer(t, 3, 3, cols - 6, rows - 6, body, false);

		/* A dithered light catching the top of the body and fading downward. */
		int[] fall = lighten(body, 0.08);
		for (int y = 3; y < rows - 3; y++)
			for (int x = 3; x < cols - 3; x++) {
				double v = (y - 3) / (double) (rows - 6);
				if (dithered(0.35 * (1 - v), 3, x, y) > 0 && th(x * 3, y) < 0.5)
					put(t, x, y, fall);
			}

		/* A silk strip in the field colour across the top, dimmed once the card is done;
		 * an empty card has none. */
		if (kind != CardState.EMPTY) {
			int[] silk = kind == CardState.DONE ? darken(col, 0.35) : col;
			for (int y = 3; y < 6; y++)
				for (int x = 3; x < cols - 3; x++)
					put(t, x, y, y == 5 ? darken(col, 0.5) : silkAt(x, y, silk, y == 3 ? 0.75 : 0.5));
		}
		// A groove across the middle, dithered at its ends.
		int mid = rows / 2;
		int[] groove = {8, 8, 12}, grooveLit = lighten(body, 0.14);
		for (int x = 4; x < cols - 4; x++) {
			double a = x < 8 || x > cols - 9 ? dithered(0.5, 2, x, mid) : 1;
			if (a > 0) {
				put(t, x, mid, groove);
				put(t, x, mid + 1, grooveLit);
			}
		}

		// A short glint just under the top strip.
		int[] glint = lighten(body, 0.30);
		for (int i = 0; i < 6; i++)
			if (6 + i < rows - 3)
				put(t, 3 + i, 6, glint, 0.6);
		// CURRENT must take the rampOf branch, since its CARD_RIMS entry is null.
		bevel(t, 0, 0, cols, rows, 3, kind == CardState.CURRENT ? rampOf(lighten(col, 0.12)) : CARD_RIMS[kind.ordinal()], 2,
				true);

		// Gold corner fittings on every card but an empty one.
		if (kind != CardState.EMPTY)
			fittings(t, 0, 0, cols, rows, 5, 2);
		return t;
	}

	/**
	 * A red ribbon band: a lacquered red field under a red bevel whose top edge lies
	 * above the canvas, so only the sides and bottom show.
	 */
	static QuestMapCanvas band(int cols, int rows) {
		QuestMapCanvas t = new QuestMapCanvas(cols, rows);
		lacquer(t, 2, 0, cols - 4, rows - 2, new int[]{92, 18, 22}, true);
		// The bevel starts two rows above the canvas so its top rim falls off the canvas; the band
		// relies on QuestMapCanvas.set ignoring out-of-range pixels.
		bevel(t, 0, -2, cols, rows + 2, 2, RED_RIM, 2, true);
		return t;
	}

	/**
	 * A cord along the axis-aligned polyline {@code pts}: a five-pixel outlined strip
	 * with twisted shading, revealed up to fraction {@code p} of its length, with knots
	 * at the inner corners once fully drawn.
	 */
	static void rope(QuestMapCanvas t, int[][] pts, double p, int[][] ramp) {
		int[] lit = ramp[0], body = ramp[1], sh = ramp[2];
		int[] outline = {8, 7, 10};
		int w = 5;
		// Needs at least one point; an empty array makes this length negative and throws.
		int[] lens = new int[pts.length - 1];
		int total = 0;
		for (int i = 1; i < pts.length; i++) {
			lens[i - 1] = Math.abs(pts[i][0] - pts[i - 1][0]) + Math.abs(pts[i][1] - pts[i - 1][1]);
			total += lens[i - 1];
		}
		// p is clamped, so the cord reveals in whole pixels from the first point forward.
		int left = (int) Math.round(total * clamp01(p));
		int along = 0;
		for (int i = 1; i < pts.length && left > 0; i++) {
			int ax = pts[i - 1][0], ay = pts[i - 1][1], bx = pts[i][0], by = pts[i][1];
			int n = Math.min(left, lens[i - 1]);
			left -= n;
			// Links are axis-aligned; a zero-length link runs in the positive direction.
			boolean horiz = ay == by;
			int dir = horiz ? (bx == ax ? 1 : Integer.signum(bx - ax)) : (by == ay ? 1 : Integer.signum(by - ay));
			// Run two pixels past each end so the joints between links leave no notch.
			for (int s = -2; s <= n + 2; s++) {
				for (int q = 0; q < w; q++) {
					// The strip is centred on the link: five cells from -2 to +2 across it.
					int x = horiz ? ax + dir * s : ax - 2 + q;
					int y = horiz ? ay - 2 + q : ay + dir * s;
					// a counts pixels along the whole cord, so the twist pattern continues across
					// joints instead of restarting per link.
					int a = along + s;
					int[] c;
					if (q == 0 || q == w - 1)
						c = outline;
					else if ((a + q) % 4 == 0)
						c = sh; // the twist between the strands
					else {
						// Shade falls from lit on the first inner strand toward shadow on the
						// last, nudged up or down by 0.08 every four pixels to suggest twist.
						double v = 1.0 - (q - 1) / (double) (w - 3) * 0.9 + ((((a + q) >> 2) & 1) != 0 ? 0.08 : -0.08);
						c = pick(new int[][]{sh, body, lit}, v, x, y);
					}
					put(t, x, y, c);
				}
			}
			along += n;
		}
		// Knots at each inner corner once the cord is fully drawn.
		if (p >= 1)
			for (int i = 1; i < pts.length - 1; i++) {
				int x = pts[i][0], y = pts[i][1];
				disc(t, x + 0.5, y + 0.5, 3.4, outline);
				stud(t, x + 0.5, y + 0.5, 2.7, ramp);
			}
	}

	/**
	 * The knockout mark: a red X with a dark outline, a brighter upper side on each
	 * stroke and a dark lower-right edge.
	 */
	static QuestMapCanvas knockout() {
		int n = 13;
		double c = (n - 1) / 2.0;
		boolean[] in = new boolean[n * n], hi = new boolean[n * n];
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				double u = (x - c) / c, v = (y - c) / c;
				// Each stroke is a band along one diagonal that narrows toward its ends.
				double a1 = Math.abs(u + v) / 2, a2 = Math.abs(u - v) / 2;
				// Stroke half-width is 1.35 at the centre and narrows quadratically to about 0.6
				// at the tips; a1 < 0.98 trims the very ends.
				boolean in1 = Math.abs(x - y) <= 1.35 * (1 - 0.55 * a1 * a1) && a1 < 0.98;
				boolean in2 = Math.abs((x + y) - (n - 1)) <= 1.35 * (1 - 0.55 * a2 * a2) && a2 < 0.98;
				in[y * n + x] = in1 || in2;
				hi[y * n + x] = (in1 && x < y) || (in2 && x + y < n - 1);
			}
		}
		// One pixel of padding on each side leaves room for the outline ring.
		QuestMapCanvas t = new QuestMapCanvas(n + 2, n + 2);
		// A dark outline on the cells bordering the stroke.
		int[] rim = {24, 6, 8};
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				if (in[y * n + x])
					put(t, x + 1, y + 1, hi[y * n + x] ? RED_BRIGHT : RED);
				else if (at(in, n, x - 1, y) || at(in, n, x + 1, y) || at(in, n, x, y - 1) || at(in, n, x, y + 1))
					put(t, x + 1, y + 1, rim, 0.95);
			}
		}
		// Stroke cells with no stroke below-right take the dark shade.
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++)
				if (in[y * n + x] && !at(in, n, x + 1, y + 1))
					put(t, x + 1, y + 1, RED_DARK);
		return t;
	}

	private static boolean at(boolean[] in, int n, int x, int y) {
		return x >= 0 && y >= 0 && x < n && y < n && in[y * n + x];
	}

	/**
	 * A round medallion: a ring in gold when won, otherwise in the field colour, around
	 * a dark face carrying the crest.
	 */
	static QuestMapCanvas medallion(int mc, boolean won, int[] col, String[] crest) {
		QuestMapCanvas m = new QuestMapCanvas(mc, mc);
		// c is offset by half a pixel because coverage is tested at cell centres; the ring is 2.6
		// pixels wide inside radius r1.
		double c = (mc - 1) / 2.0 + 0.5, r1 = (mc - 1) / 2.0, r0 = r1 - 2.6;
		// The dark backing disc is slightly larger than the ring and shows as its outline.
		disc(m, c, c, r1 + 0.4, darken(GOLD_RIM[2], 0.45));
		int[][] ring = won ? GOLD_RIM : rampOf(col);
		for (int y = 0; y < mc; y++) {
			for (int x = 0; x < mc; x++) {
				double dx = (x + 0.5) - c, dy = (y + 0.5) - c;
				double dd = Math.hypot(dx, dy);
				if (dd > r1 - 0.4)
					continue;
				if (dd <= r0) {
					// The face is painted below.
					continue;
				}
				// The ring: lit upper-left, shaded lower-right, with bright specks.
				int[] cc = (dx + dy) < -r1 * 0.5 ? ring[0] : (dx + dy) > r1 * 0.5 ? ring[2] : ring[1];
				if (th(x + 3, y + 1) < 0.08)
					cc = ring[0];
				put(m, x, y, cc);
			}
		}
		// The dark face, with a speckled gloss toward the upper left.
		disc(m, c, c, r0, new int[]{22, 16, 20});
		int[] gloss = {50, 40, 46};
		for (int y = 0; y < mc; y++)
			for (int x = 0; x < mc; x++) {
				double dx = (x + 0.5) - c, dy = (y + 0.5) - c;
				if (dx * dx + dy * dy < (r0 - 1) * (r0 - 1) && (dx + dy) < -r0 * 0.5 && th(x + 2, y + 7) < 0.30)
					put(m, x, y, gloss);
			}
		// The crest spans 1.45 times the face radius, leaving a margin inside the face.
		int es = (int) Math.round(r0 * 1.45);
		int[] pale = {214, 220, 230}; // silver tones when not won
		emblem(m, crest, (int) Math.round(c - es / 2.0), (int) Math.round(c - es / 2.0), es, won ? GOLD_RIM[0] : pale,
				won ? GOLD_RIM[1] : new int[]{146, 152, 168}, won ? GOLD_RIM[2] : new int[]{80, 84, 98},
				won ? GOLD_RIM[0] : pale);
		return m;
	}

	/**
	 * A plaque button on {@code ground} with a rivet at each end. When {@code hot} the
	 * plate lifts a pixel over a shadow and takes a gold rim instead of bronze.
	 */
	static QuestMapCanvas button(int cols, int rows, int[] ground, boolean hot) {
		QuestMapCanvas t = new QuestMapCanvas(cols, rows + 2);
		// The raised plate casts a half-alpha shadow below and to the right.
		int up = hot ? 1 : 0;
		// A hot button is drawn one row higher, leaving the bottom rows for its shadow.
		final int y = 1 - up;
		if (up > 0)
			for (int yy = 3; yy < 3 + rows - 1; yy++)
				for (int xx = 2; xx < cols; xx++)
					put(t, xx, yy, INK, 0.5);

		/* A lit top, a dithered shaded foot and diagonal glints in the upper half. */
		int[] top = lighten(ground, 0.24),
				foot = darken(ground, 0.25);
		int[] glint = lighten(ground, 0.40);
		for (int yy = 2; yy < rows - 2; yy++) {
			for (int xx = 2; xx < cols - 2; xx++) {
				int px = xx, py = y + yy;
				double tt = th(px, py);
				int f = rows - 3 - yy;
				int[] c = ground;
				if (yy == 2 || (yy == 3 && tt < 0.5))
					c = top;
				else if (f < 4 && tt < (4 - f) * 0.22)
					c = foot;
				int g = xx + yy; // diagonal glint streaks
				if ((g == 9 || g == 10 || g == 13) && yy * 2 < rows)
					c = glint;
				put(t, px, py, c);
			}
		}
		// The bevel is drawn after the plate so the rim covers its outer two pixels.
		bevel(t, 0, y, cols, rows, 2, hot ? GOLD_RIM : BRONZE_RIM, 2, false);
		pickerStud(t, 5.5, y + rows / 2.0, 1.6);
		pickerStud(t, cols - 5.5, y + rows / 2.0, 1.6);
		return t;
	}

	/** A small gold rivet: dark ring, gold body and one lit pixel. */
	private static void pickerStud(QuestMapCanvas t, double cx, double cy, double r) {
		disc(t, cx, cy, r, new int[]{70, 48, 22});
		disc(t, cx - .3, cy - .3, r - .7, GOLD_RIM[1]);
		put(t, (int) Math.floor(cx - r * 0.4), (int) Math.floor(cy - r * 0.4), GOLD_RIM[0]);
	}
}
