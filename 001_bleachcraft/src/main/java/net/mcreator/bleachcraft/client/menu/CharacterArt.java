package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Pixel art for the character sheet: tiles, colour swatches, combo chips,
 * buttons, text fields, hue and colour rails, pointers, section badges and
 * group rules.
 *
 * <p>Every routine comes in two shapes: a {@code *Texels} method that paints
 * into a raw ARGB buffer, and a thin wrapper that uploads it into a
 * NativeImage. Texels that are never written stay fully transparent.
 */
final class CharacterArt {

	private CharacterArt() {
	}

	/**
	 * These insets and feet are package-visible so callers can line text and hit areas up with the
	 * painted art; each value must match the routine that paints it.
	 */
	static final int TILE_INSET = 5;
	static final int SWATCH_FOOT = 3;
	static final int CHIP_FOOT = 3;
	static final int BUTTON_MARGIN = 2;
	static final int COLOUR_FRAME = 2;
	static final int GROUP_RULE_ROWS = 11;
	static final int GROUP_RULE_TEXT_LEFT = 9;
	static final int GROUP_RULE_LINE = 5;

	// Base palette.
	static final int[] INK = {0x06, 0x07, 0x0A};
	static final int[] FIELD = {0x0B, 0x0D, 0x14};
	static final int[] SILVER = {0xB7, 0xBE, 0xC9};
	static final int[] SILVER_DIM = {0x8B, 0x93, 0xA0};
	static final int[] OFFWHITE = {0xEE, 0xF1, 0xF5};
	static final int[] PAPER = {0xF6, 0xF8, 0xFB};

	static final int[] REIATSU = {0x7D, 0x8F, 0xD6};
	static final int[] REI_BRIGHT = {0xB9, 0xC6, 0xF2};

	static final int[] ACCENT = {0x2B, 0x52, 0xF0};
	static final int[] CRESCENT = {0xC8, 0x18, 0x4A};
	static final int[] CRESCENT_LIGHT = {0xFF, 0x56, 0x96};

	// derived material
	private static final int[] DEEP = mix(INK, FIELD, 0.5);
	private static final int[] PLATE = {0x14, 0x17, 0x21};
	private static final int[] PLATE_LIT = {0x1E, 0x22, 0x30};
	private static final int[] PLATE_LOW = {0x0E, 0x10, 0x17};
	private static final int[] STEEL = {0x34, 0x3A, 0x49};
	private static final int[] STEEL_LIT = mix(STEEL, SILVER_DIM, 0.4);
	private static final int[] RIM = {0x24, 0x29, 0x37};
	private static final int[] PAPER_LOW = {0xE2, 0xE7, 0xEE};
	private static final int[] PAPER_PRESS = {0xD2, 0xD8, 0xE2};
	private static final int[] ACCENT_DEEP = mix(ACCENT, INK, 0.45);
	private static final int[] HAZE = mix(FIELD, REIATSU, 0.28);
	private static final int[] LOCK_FLOOR = mix(INK, DEEP, 0.4);
	private static final int[] LOCK_HATCH = {0x1C, 0x1F, 0x29};
	private static final int[] PALE = mix(DEEP, SILVER_DIM, 0.55);

	/**
	 * The raw pixel buffer behind every image this class produces: plain ARGB
	 * ints, uploaded into a NativeImage only afterwards.
	 */
	static final class Texels {

		final int width;
		final int height;
		/** 0xAARRGGBB, row-major. Zero (fully transparent black) until written. */
		final int[] argb;

		/**
		 * Sizes below one are raised to one, so a buffer always exists and index arithmetic never
		 * sees a zero width.
		 */
		Texels(int width, int height) {
			this.width = Math.max(1, width);
			this.height = Math.max(1, height);
			this.argb = new int[this.width * this.height];
		}

		boolean inside(int x, int y) {
			return x >= 0 && y >= 0 && x < width && y < height;
		}

		void put(int x, int y, int[] rgb) {
			put(x, y, rgb, 1.0);
		}

		/** {@code coverage} 0..1 becomes the texel's alpha; nothing is written at zero. */
		void put(int x, int y, int[] rgb, double coverage) {
			// The negated test also rejects NaN coverage, which a plain "coverage <= 0" would let
			// through.
			if (!inside(x, y) || !(coverage > 0.0))
				return;
			// Each rgb component must already lie in 0..255; nothing here masks it, so a larger
			// value would bleed into the neighbouring channel when packed.
			int alpha = (int) Math.round(clamp01(coverage) * 255);
			argb[y * width + x] = alpha << 24
					| (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
		}

		NativeImage toImage() {
			// The image starts cleared, so skipping zero texels below leaves them transparent
			// without writing them.
			NativeImage image = new NativeImage(width, height, true);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int texel = argb[y * width + x];
					if (texel != 0)
						image.setPixel(x, y, texel);
				}
			}
			return image;
		}
	}

	/** Receives each texel a scan primitive covers. */
	@FunctionalInterface
	interface Plot {
		void at(int x, int y);
	}

	// --- pixel-art rasterizers ----------------------------------------------

	/** Hash noise in 0..1, shared by the dither and the jittered bands. */
	static double threshold(double x, double y) {
		// StrictMath keeps the noise identical on every JVM, so dither patterns do not shift
		// between machines.
		double value = StrictMath.sin(x * 12.9898 + y * 78.233) * 43758.5453;
		return value - Math.floor(value);
	}

	static double clamp01(double value) {
		return value < 0 ? 0 : value > 1 ? 1 : value;
	}

	/** Smoothstep over 0..1. */
	static double smooth(double t) {
		double u = clamp01(t);
		return u * u * (3 - 2 * u);
	}

	/** Dithers a 0..1 value onto a {@code levels}-step ramp using the hash threshold. */
	static double dither(double value, int levels, int x, int y) {
		// Worked example: value 0.5 with 4 levels gives scaled 2.0, a zero fraction that never
		// beats the threshold, so the result is exactly 0.5 with no noise.
		double scaled = clamp01(value) * levels;
		double lower = Math.floor(scaled);
		// The cap at levels keeps a value of 1.0 from stepping past the top of the ramp.
		return Math.min(levels, lower + (scaled - lower > threshold(x, y) ? 1 : 0)) / levels;
	}

	/** Jittered band: a {@code levels}-step ramp position with a {@code spread}-wide dithered seam. */
	static double band(double value, int levels, int x, int y, double spread) {
		double scaled = clamp01(value) * levels;
		double lower = Math.floor(scaled);
		// With spread 0.5, fractions below 0.25 always round down and above 0.75 always round up;
		// only the middle half of each step is dithered.
		double blend = clamp01((scaled - lower - 0.5) / spread + 0.5);
		return Math.min(levels, lower + (blend > threshold(x, y) ? 1 : 0)) / levels;
	}

	static int[] mix(int[] a, int[] b, double t) {
		return new int[] {
				(int) Math.round(a[0] + (b[0] - a[0]) * t),
				(int) Math.round(a[1] + (b[1] - a[1]) * t),
				(int) Math.round(a[2] + (b[2] - a[2]) * t)
		};
	}

	static double mod(double value, double n) {
		// The second modulo keeps the result in 0..n for negative inputs, where Java's % alone
		// would return a negative remainder.
		return ((value % n) + n) % n;
	}

	static int round(double value) {
		return (int) Math.round(value);
	}

	static int[] rgb(int packed) {
		return new int[] { (packed >> 16) & 0xFF, (packed >> 8) & 0xFF, packed & 0xFF };
	}

	/**
	 * {@code sqrt(x*x + y*y)} without naive overflow or underflow: scaled by the
	 * larger component and summed with compensation.
	 */
	static double hypot(double x, double y) {
		double ax = Math.abs(x);
		double ay = Math.abs(y);
		double major = Math.max(ax, ay);
		if (major == 0)
			return 0;
		// The compensated sum carries the rounding error of each addition into the next term.
		double sum = 0;
		double fix = 0;
		for (double component : new double[] { ax, ay }) {
			double n = component / major;
			double term = n * n - fix;
			double next = sum + term;
			fix = next - sum - term;
			sum = next;
		}
		return Math.sqrt(sum) * major;
	}

	/** Bresenham line between the texels holding the two end points, both included. */
	static void scanLine(double fromX, double fromY, double toX, double toY, Plot plot) {
		// End points are floored first, so the line runs between texels rather than exact
		// coordinates.
		int x = (int) Math.floor(fromX);
		int y = (int) Math.floor(fromY);
		int endX = (int) Math.floor(toX);
		int endY = (int) Math.floor(toY);
		int dx = Math.abs(endX - x);
		// dy is kept negative so one error term serves both axes of the Bresenham step.
		int dy = -Math.abs(endY - y);
		int stepX = x < endX ? 1 : -1;
		int stepY = y < endY ? 1 : -1;
		int error = dx + dy;
		while (true) {
			plot.at(x, y);
			if (x == endX && y == endY)
				break;
			int twice = 2 * error;
			if (twice >= dy) {
				error += dy;
				x += stepX;
			}
			if (twice <= dx) {
				error += dx;
				y += stepY;
			}
		}
	}

	/** Plots the one-texel ring of texels whose centres lie near the given radius. */
	static void scanCircle(double cx, double cy, double radius, Plot plot) {
		// The scan box reaches one texel past the radius on every side so ring texels at the edge
		// are not missed.
		for (int py = (int) Math.floor(cy - radius - 1); py <= (int) Math.ceil(cy + radius + 1); py++) {
			for (int px = (int) Math.floor(cx - radius - 1); px <= (int) Math.ceil(cx + radius + 1); px++) {
				double dx = px + 0.5 - cx;
				double dy = py + 0.5 - cy;
				double distance = Math.sqrt(dx * dx + dy * dy);
				// Widen the band along the diagonals so the ring stays connected.
				double slack = distance > 0 ? Math.max(Math.abs(dx), Math.abs(dy)) / distance : 1.0;
				if (Math.abs(distance - radius) < 0.5 * slack)
					plot.at(px, py);
			}
		}
	}

	private record Hit(double x, int wind) {
	}

	/** Colour of a gem interior texel, from its lattice distance and centred offset. */
	@FunctionalInterface
	private interface GemColour {
		int[] at(int x, int y, double d, int lo, double dx, double dy);
	}

	/** Colour of a framed interior texel: frame-local coordinates, then the texel's own. */
	@FunctionalInterface
	private interface AreaColour {
		int[] at(int u, int v, int x, int y);
	}

	/** Calls {@code plot} for every texel whose centre lies inside {@code pts}. */
	static void scanPolygon(double[][] pts, Plot plot, boolean winding) {
		List<double[]> edges = new ArrayList<>();
		double minY = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < pts.length; i++) {
			double[] a = pts[i];
			double[] b = pts[(i + 1) % pts.length];
			minY = Math.min(minY, a[1]);
			maxY = Math.max(maxY, a[1]);
			// Horizontal edges never cross a scan line strictly and would divide by zero below, so
			// they are dropped.
			if (a[1] != b[1])
				edges.add(new double[] { a[0], a[1], b[0], b[1] });
		}
		if (edges.isEmpty())
			return;

		List<Hit> hits = new ArrayList<>();
		for (int py = (int) Math.floor(minY); py <= (int) Math.ceil(maxY); py++) {
			double scan = py + 0.5;
			hits.clear();
			for (double[] e : edges) {
				// A half-open crossing test counts a vertex shared by two edges only once, which
				// keeps the hit pairs balanced.
				if ((e[1] <= scan) == (e[3] <= scan))
					continue; // no strict crossing
				double x = e[0] + (scan - e[1]) * (e[2] - e[0]) / (e[3] - e[1]);
				// The dy sign of an edge is its winding direction.
				hits.add(new Hit(x, e[3] > e[1] ? +1 : -1));
			}
			if (hits.size() < 2)
				continue;
			hits.sort((a, b) -> {
				double d = a.x() - b.x();
				return d < 0 ? -1 : d > 0 ? 1 : 0;
			});
			int wind = 0;
			for (int i = 0; i < hits.size() - 1; i++) {
				// In even-odd mode the xor toggles inside and outside at each hit; in winding mode
				// the signed sum stays non-zero while inside.
				wind = winding ? wind + hits.get(i).wind() : wind ^ 1;
				if (wind == 0)
					continue; // outside
				// A texel is filled when its centre px + 0.5 lies in the span [hit i, hit i+1).
				int first = (int) Math.ceil(hits.get(i).x() - 0.5);
				int last = (int) Math.ceil(hits.get(i + 1).x() - 0.5) - 1;
				for (int px = first; px <= last; px++)
					plot.at(px, py);
			}
		}
	}

	// --- chamfered box -------------------------------------------------------
	// cut = {NW, NE, SE, SW}: the diagonal cut depth at every corner.

	/**
	 * Ring index of a texel inside a chamfered box, counted inward from the
	 * outline, times two; the low bit is set when the nearest edge is the right
	 * or bottom one. Returns -1 outside the box.
	 */
	private static int boxAt(int x, int y, int w, int h, int[] cut) {
		int re = w - 1 - x;
		int ve = h - 1 - y;
		// Worked example: a 10x10 box with cut {2,0,2,0}. Texel (0,0) gives x+y-cut[0] = -2, so it
		// is outside; texel (1,1) gives 0, so it lies on the outline ring.
		int up = Math.min(Math.min(Math.min(x, y), Math.min(x + y - cut[0], re + y - cut[1])), x + ve - cut[3]);
		int down = Math.min(Math.min(re, ve), re + ve - cut[2]);
		int d = Math.min(up, down);
		if (d < 0)
			return -1;
		// The ring is shifted left one bit to make room for the flag, so callers recover it with
		// >> 1 and test the flag with & 1.
		return d * 2 + (down < up ? 1 : 0);
	}

	/** First and last index of a run of roughly {@code 2 * half} texels centred in {@code n}. */
	private static int[] centred(int n, int half) {
		// Worked example: n 10, half 2 gives {3, 6}, four texels; an odd n 9 gives {2, 6}, five
		// texels.
		return new int[] { n / 2 - half, (n + 1) / 2 - 1 + half };
	}

	/** Grain on a dark face: rare ink specks and {@code lift} specks over {@code base}. */
	private static int[] darkGrain(int x, int y, int[] base, int[] lift, double specks) {
		double g = threshold(x * 3 + 11, y * 5 + 7);
		if (g > 1.0 - specks)
			return INK;
		if (g < specks * 0.4)
			return lift;
		return base;
	}

	/** Sparse two-texel-wide fibres on paper faces. */
	private static boolean paperFibre(int x, int y) {
		return threshold(Math.floorDiv(x, 2) * 2 + 17, y * 3 + 5) > 0.93;
	}

	/** Broken 45-degree hatch every {@code spacing} diagonals. */
	private static boolean hatch(int x, int y, int spacing) {
		return Math.floorMod(x + y, spacing) == 0 && threshold(x + 3, y + 1) < 0.72;
	}

	// --- widget states -------------------------------------------------------
	private static boolean is(String state, String name) {
		// The literal is the receiver, so a null state simply fails to match.
		return name.equals(state);
	}

	static final int TILE_MARGIN = 2;

	/** Corner cut depth of a tile, about an eighth of its side. */
	private static int tileCut(int s) {
		// Worked example: size 20 gives round(2.5) = 3, raised to 4; size 64 gives 8, lowered to
		// 7.
		return Math.max(4, Math.min(7, round(s / 8.0)));
	}

	static NativeImage tile(int size, String state, boolean empty) {
		return tileTexels(size, state, empty).toImage();
	}

	/**
	 * A character tile: a chamfered plate ringed by a bevel, a dark gap and an
	 * inner face, painted for the idle, hover, selected and locked states. An
	 * empty tile (or state "none") also carries a pale crossed-out circle.
	 */
	static Texels tileTexels(int size, String state, boolean empty) {
		// Sizes below 20 are raised so the margin, bevel, gap and face rings all fit.
		int s = Math.max(20, size);
		Texels tex = new Texels(s, s);
		int m = TILE_MARGIN;
		int c = tileCut(s);
		// Top-left and bottom-right corners cut, the other two square.
		int[] cut = { c + m, 0, c + m, 0 };

		// A null or "none" state is painted as idle; the "none" state still adds the crossed-out
		// circle further down.
		String look = (is(state, "none") || state == null) ? "idle" : state;
		boolean selected = is(look, "selected");
		boolean hover = is(look, "hover");
		boolean locked = is(look, "locked");

		int arm = Math.max(4, round(s / 6.0));
		int tick = Math.max(2, round(arm / 2.0));
		int[] bar = centred(s, Math.max(3, round(s / 6.0)));
		// The two rows of the selection notch under the tile.
		int[][] vee = { centred(s, 2), centred(s, 1) };

		int[] floor = selected ? new int[] { 0x0C, 0x0E, 0x16 }
				: hover ? new int[] { 0x0B, 0x0D, 0x14 }
						: locked ? LOCK_FLOOR : DEEP;
		int[] lift = mix(floor, STEEL, 0.25);
		int[] floorLow = mix(floor, PLATE, locked ? 0.25 : 0.55);
		// The selected haze rises over the bottom half.
		int hazeTop = round(s * 0.5);
		int hazeBottom = s - m - 2;

		for (int y = 0; y < s; y++) {
			for (int x = 0; x < s; x++) {
				int code = boxAt(x, y, s, s, cut);
				if (code < 0)
					continue;
				int ring = code >> 1;
				boolean down = (code & 1) == 1;

				// Margin rings carry only the selection and hover marks, so idle and locked tiles
				// keep a transparent border.
				if (ring < m) {
					if (selected) {
						if (ring == m - 1 && y == s - 2 && x >= vee[0][0] && x <= vee[0][1])
							tex.put(x, y, ACCENT);
						else if (ring == m - 2 && y == s - 1 && x >= vee[1][0] && x <= vee[1][1])
							tex.put(x, y, ACCENT);
						else if (ring == m - 2 && atCorner(x, y, arm, s, c + m))
							tex.put(x, y, down ? SILVER : PAPER);
						else if (ring == m - 1)
							tex.put(x, y, INK, 0.5);
					} else if (hover) {
						if (ring == m - 2 && atCorner(x, y, tick, s, c + m))
							tex.put(x, y, down ? SILVER_DIM : SILVER);
					}
					// otherwise the margin stays transparent
				} else if (ring == m) {
					boolean bevel = onCut(x, y, m, s, cut);
					int[] colour;
					if (selected) {
						colour = (y == s - 1 - m && x >= bar[0] && x <= bar[1])
								? ACCENT
								: (down ? OFFWHITE : PAPER);
					} else if (hover) {
						colour = bevel ? (down ? SILVER_DIM : OFFWHITE)
								: (down ? SILVER_DIM : SILVER);
					} else if (locked) {
						colour = down ? new int[] { 0x2C, 0x31, 0x3E } : new int[] { 0x20, 0x24, 0x2F };
					} else if (bevel) {
						colour = SILVER_DIM;
					} else if (down) {
						// Lower-right run: dithered glow toward the bottom-right corner.
						int step = round(tileGlow(x, y, s, m) * 2);
						colour = step == 0 ? STEEL
								: (step == 1 ? mix(STEEL, STEEL_LIT, 0.5) : STEEL_LIT);
					} else {
						colour = STEEL;
					}
					tex.put(x, y, colour);
					continue;
				}

				int[] colour;
				// The inner gap is solid ink on the upper-left, and on every side when selected;
				// elsewhere it becomes a lit wall.
				if (ring == m + 1 && (selected || !down)) {
					colour = INK;
				} else if (ring == m + 1) {
					int[] wall = locked ? new int[] { 0x16, 0x19, 0x21 }
							: hover ? mix(RIM, STEEL, 0.5) : RIM;
					colour = !(tileGlow(x, y, s, m) > 0.0) && !onCut(x, y, m + 1, s, cut)
							? tileFloor(x, y, s, m, floor, floorLow) : wall;
				} else {
					if (ring == m + 2 && down && !selected && onCut(x, y, m + 2, s, cut))
						colour = locked ? new int[] { 0x16, 0x19, 0x21 } : hover ? STEEL_LIT : STEEL;
					else {
						colour = darkGrain(x, y, tileFloor(x, y, s, m, floor, floorLow), lift, 0.05);
						if (!down && ring == m + 2 && threshold(x, y) < 0.5)
							colour = INK;
						if (selected && y >= hazeTop) {
							// Math.max guards the division should the haze span ever shrink to
							// zero.
							double rise = (double) (y - hazeTop) / Math.max(1, hazeBottom - hazeTop);
							double h = dither(StrictMath.pow(rise, 1.4) * 0.7, 3, x, y);
							if (h >= 0.66)
								colour = HAZE;
							else if (h >= 0.33)
								colour = mix(floor, HAZE, 0.45);
						}
						if (locked && hatch(x, y, 4))
							colour = LOCK_HATCH;
					}
				}
				tex.put(x, y, colour);
			}
		}

		if (empty || is(state, "none")) {
			// Crossed-out circle on the inner face.
			double cx = s / 2.0;
			int r = Math.max(4, round((s - 10) * 0.27));
			Plot plot = (x, y) -> {
				// Only texels on the inner face are drawn, so the circle and its stroke never
				// paint over the bevel.
				if ((boxAt(x, y, s, s, cut) >> 1) >= m + 2)
					tex.put(x, y, PALE);
			};
			scanCircle(cx, cx, r + 0.5, plot);
			double d = (r + 1) * 0.72;
			// The stroke runs from upper right to lower left at 0.72 of the radius plus one, so it
			// ends just inside the ring.
			scanLine(cx + d, cx - d, cx - d, cx + d, plot);
		}
		return tex;
	}

	/** Whether the texel lies in one of the four L-shaped corner marks, {@code arm} long. */
	private static boolean atCorner(int x, int y, int arm, int s, int limit) {
		int re = s - 1 - x;
		int ve = s - 1 - y;
		int span = limit + arm;
		return (x <= span && y <= span) || (re <= arm && y <= arm)
				|| (re <= span && ve <= span) || (x <= arm && ve <= arm);
	}

	/** Whether the texel lies on the diagonal cut of ring {@code m}. */
	private static boolean onCut(int x, int y, int m, int s, int[] cut) {
		return (x + y == cut[0] + m) || (s - 1 - x + (s - 1 - y) == cut[2] + m);
	}

	/** Dithered 0..1 glow rising toward the bottom-right corner of a tile. */
	private static double tileGlow(int x, int y, int s, int m) {
		// The denominator is positive because size is at least 20 and the margin is 2.
		return dither(smooth(((double) (x + y - 2 * m) / (2 * (s - 2 * m - 1)) - 0.55) / 0.3), 2, x, y);
	}

	/** The floor banding, darkening from top to bottom. */
	private static int[] tileFloor(int x, int y, int s, int m, int[] floor, int[] floorLow) {
		// The banding ramps from the top of the plate to its bottom, in two dithered steps.
		return mix(floor, floorLow, band((double) (y - m) / (s - 2 * m), 2, x, y, 0.6));
	}

	/**
	 * Colour-swatch face: a gem with a crown, a pavilion and a glint and keel
	 * along its inner edge.
	 */
	static NativeImage swatch(int size, int argb, String state) {
		return swatchTexels(size, argb, state).toImage();
	}

	static Texels swatchTexels(int size, int argb, String state) {
		int[] colour = rgb(argb);
		int[] white = { 0xFF, 0xFF, 0xFF };
		int[] black = { 0, 0, 0 };
		int[] crown = mix(colour, white, 0.16);
		int[] pavilion = mix(colour, black, 0.20);
		int[] glint = mix(colour, white, 0.45);
		int[] keel = mix(colour, black, 0.38);

		return gem(size, state, (x, y, d, lo, dx, dy) -> {
			if (d == lo - 1 && dx < 0 && dy < 0)
				return glint;
			if (d == lo - 1 && dx > 0 && dy > 0)
				return keel;
			// Texels within half the trim distance keep the pure colour; the rest are split into
			// crown and pavilion by the centre row.
			if (d <= Math.floor(lo / 2.0))
				return colour;
			return dy < 0 ? crown : pavilion;
		});
	}

	/**
	 * A 45\u00B0-lattice lozenge: an ink trim, a state-coloured outline lit from
	 * the upper left, and an accent marker below when selected.
	 *
	 * @param colour per texel: lattice distance, the trim's distance,
	 *               and the centred {@code (dx, dy)}
	 */
	private static Texels gem(int size, String state, GemColour colour) {
		// Size is at least 9, so lo is at least 2 and the trim never collapses onto the centre.
		int s = Math.max(9, size);
		double c = s / 2.0;
		int lo = s / 2 - 2; // ink trim; the outline sits at lo+1..lo+2

		// The image is SWATCH_FOOT rows taller than the gem to make room for the selection marker.
		Texels tex = new Texels(s, s + SWATCH_FOOT);

		boolean selected = is(state, "selected");
		boolean hover = is(state, "hover");
		boolean locked = is(state, "locked");
		for (int y = 0; y < s; y++) {
			for (int x = 0; x < s; x++) {
				double dx = x + 0.5 - c;
				double dy = y + 0.5 - c;
				// With centres offset by half a texel from c, d is always a whole number for both
				// odd and even sizes, so the exact ring comparisons below hold.
				double d = Math.abs(dx) + Math.abs(dy);
				if (d > lo + 2)
					continue;
				boolean upper = dy < 0;
				if (d == lo + 2) {
					if (selected)
						tex.put(x, y, INK, 0.75);
				} else if (d == lo + 1) {
					if (selected)
						tex.put(x, y, upper ? PAPER : SILVER);
					else if (hover)
						tex.put(x, y, upper ? OFFWHITE : SILVER_DIM);
					else if (locked)
						tex.put(x, y, STEEL, 0.75);
					else
						tex.put(x, y, upper ? STEEL_LIT : STEEL);
				} else if (d == lo) {
					tex.put(x, y, INK); // inner trim
				} else {
					int[] picked = colour.at(x, y, d, lo, dx, dy);
					if (locked)
						tex.put(x, y, mix(picked, new int[] { 0x16, 0x19, 0x22 }, hatch(x, y, 3) ? 0.82 : 0.62));
					else
						tex.put(x, y, picked);
				}
			}
		}

		if (selected) {
			// Accent marker below the gem: three rows narrowing downward.
			for (int i = 0; i < 3; i++) {
				int[] span = centred(s, 2 - i);
				for (int x = span[0]; x <= span[1]; x++)
					tex.put(x, s + i, ACCENT);
			}
		}
		return tex;
	}

	/** Horizontal shift of a chip's bottom row relative to its top row. */
	static int chipLean(int rows) {
		// This equals the starting column of the top row in chipTexels, so callers can place text
		// along the slant.
		return (Math.max(8, rows) - 1) / 2;
	}

	/**
	 * Combo chip: a parallelogram leaning right, with a lit top and left edge
	 * and an accent marker below it when selected.
	 */
	static NativeImage chip(int cols, int rows, String state) {
		return chipTexels(cols, rows, state).toImage();
	}

	static Texels chipTexels(int cols, int rows, String state) {
		int w = Math.max(12, cols);
		int r = Math.max(8, rows);
		Texels tex = new Texels(w, r + CHIP_FOOT);
		boolean selected = is(state, "selected");
		boolean hover = is(state, "hover");
		for (int y = 0; y < r; y++) {
			// Rows shift by half a texel each, giving the slant.
			int left = (r - 1 - y) / 2;
			int right = w - 1 - y / 2;
			for (int x = left; x <= right; x++) {
				boolean edge = y == 0 || y == r - 1 || x == left || x == right;
				boolean lit = y == 0 || (x == left && y < r - 1);
				int[] colour;
				if (edge) {
					if (selected)
						colour = y == r - 1 ? ACCENT : lit ? PAPER : SILVER;
					else if (hover)
						colour = lit ? SILVER : SILVER_DIM;
					else
						colour = lit ? SILVER_DIM : STEEL;
				} else if (selected) {
					colour = y == 1 ? PAPER
							: y >= r - 3 ? PAPER_LOW
									: paperFibre(x, y) ? PAPER_LOW : OFFWHITE;
				} else {
					int[] face = hover ? PLATE_LIT : PLATE;
					colour = y == 1 ? mix(face, STEEL, 0.35)
							: y == r - 2 ? PLATE_LOW
									: darkGrain(x, y, face, mix(face, STEEL, 0.5), 0.07);
				}
				tex.put(x, y, colour);
			}
		}

		if (selected) {
			// The midpoint is taken over the bottom row's span, so the marker sits under the
			// chip's foot rather than its top.
			double mid = (w - 1 - (r - 1) / 2) / 2.0;
			for (int k = 0; k < 3; k++) {
				int half = 2 - k;
				for (int x = (int) Math.floor(mid - half); x <= (int) Math.ceil(mid + half); x++)
					tex.put(x, r + k, ACCENT);
			}
		}
		return tex;
	}

	/**
	 * A chamfered button plate, in paper ("primary") or dark steel, for the
	 * idle, hover, pressed, disabled and focused states.
	 */
	static NativeImage button(int cols, int rows, String state, String variant) {
		return buttonTexels(cols, rows, state, variant).toImage();
	}

	static Texels buttonTexels(int cols, int rows, String state, String variant) {
		int m = BUTTON_MARGIN;
		int plateRows = Math.max(12, rows);
		// The corner cut grows with height at a quarter of the plate rows, and is never less than
		// 3.
		int c = Math.max(3, round(plateRows / 4.0));
		int w = Math.max(24, cols) + 2 * m;
		int h = plateRows + 2 * m;
		Texels tex = new Texels(w, h);
		int[] cut = { c + m, 0, c + m, 0 };
		boolean paper = is(variant, "primary");
		boolean hover = is(state, "hover");
		boolean pressed = is(state, "pressed");
		boolean disabled = is(state, "disabled");
		// Row of the inner ring along the bottom edge.
		int foot = h - 1 - m - 1;

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int code = boxAt(x, y, w, h, cut);
				if (code < 0)
					continue;
				int ring = code >> 1;
				boolean down = (code & 1) == 1;

				if (ring < m) {
					// A focused button draws an accent in ring 0 only; ring 1 of the margin stays
					// transparent.
					if (is(state, "focused") && ring == 0)
						tex.put(x, y, ACCENT);
					continue;
				}

				int k = ring - m;
				int[] colour;
				if (paper) {
					if (disabled) {
						colour = k == 0 ? new int[] { 0x76, 0x7E, 0x8C } : SILVER_DIM;
					} else if (k == 0) {
						colour = pressed ? (down ? OFFWHITE : SILVER) : (down ? SILVER : PAPER);
					} else if (k == 1 && pressed && !down) {
						colour = SILVER;
					} else if (k == 1 && hover && y == foot) {
						colour = ACCENT;
					} else if (k == 1) {
						colour = down ? PAPER_LOW : PAPER;
					} else {
						int[] face = pressed ? PAPER_PRESS : hover ? PAPER : OFFWHITE;
						colour = y >= foot - 1 && !pressed ? PAPER_LOW
								: paperFibre(x, y) ? mix(face, SILVER, 0.25) : face;
					}
				} else if (disabled) {
					int[] flat = { 0x10, 0x12, 0x1A };
					colour = k == 0 ? new int[] { 0x28, 0x2D, 0x39 } : darkGrain(x, y, flat, flat, 0.07);
				} else if (k == 0) {
					if (pressed)
						colour = down ? SILVER_DIM : STEEL;
					else if (hover)
						colour = down ? SILVER_DIM : SILVER;
					else
						colour = down ? STEEL_LIT : SILVER_DIM;
				} else if (k == 1) {
					if (pressed)
						colour = down ? PLATE : INK;
					else if (hover && y == foot)
						colour = REIATSU;
					else
						colour = down ? PLATE_LOW : hover ? new int[] { 0x28, 0x2D, 0x3E } : PLATE_LIT;
				} else {
					int[] face = pressed ? PLATE_LOW : hover ? PLATE_LIT : PLATE;
					colour = darkGrain(x, y, face, mix(face, STEEL, 0.5), 0.07);
				}
				tex.put(x, y, colour);
			}
		}
		return tex;
	}

	/**
	 * A cols x rows area inside a two-texel frame (a silver bevel and an ink
	 * ring), with the top-left and bottom-right corners cut by {@code cut}.
	 */
	private static Texels framed(int cols, int rows, int cut, AreaColour colour) {
		int m = TILE_MARGIN;
		// The interior is at least 2x2 so along never divides by zero.
		int w = Math.max(2, cols) + 2 * m;
		int h = Math.max(2, rows) + 2 * m;
		Texels tex = new Texels(w, h);
		int[] angle = { cut, 0, cut, 0 };

		for (int py = 0; py < h; py++) {
			for (int px = 0; px < w; px++) {
				int code = boxAt(px, py, w, h, angle);
				if (code < 0)
					continue;
				int ring = code >> 1;
				boolean down = (code & 1) == 1;

				if (ring == 0) {
					tex.put(px, py, down ? STEEL_LIT : SILVER_DIM);
				} else if (ring == 1) {
					tex.put(px, py, INK);
				} else {
					// Frame-local coordinates start at 0 on the outer frame's inner corner, two
					// texels in, so the interior fill begins at (m, m).
					tex.put(px, py, colour.at(px - m, py - m, px, py));
				}
			}
		}
		return tex;
	}

	/** Progress along a rail: down it when taller than wide, across it otherwise. */
	private static double along(int px, int py, int cols, int rows) {
		// Both dimensions must be at least 2, or this divides by zero.
		return rows > cols ? (double) py / (rows - 1) : (double) px / (cols - 1);
	}

	/** HSV to RGB; hue wraps around, saturation and value are 0..1. */
	static int[] hsv(double hue, double sat, double val) {
		// Subtracting the floor wraps any hue, negative ones included, into 0..1 before scaling to
		// six sectors.
		double h = (hue - Math.floor(hue)) * 6;
		// The % 6 folds a sector of 6, which rounding can produce when the hue is just below 1,
		// back to red.
		int sector = (int) Math.floor(h) % 6;
		double f = h - Math.floor(h);
		double p = val * (1 - sat);
		double q = val * (1 - f * sat);
		double t = val * (1 - (1 - f) * sat);
		double[] c = switch (sector) {
		case 0 -> new double[] { val, t, p };
		case 1 -> new double[] { q, val, p };
		case 2 -> new double[] { p, val, t };
		case 3 -> new double[] { p, q, val };
		case 4 -> new double[] { t, p, val };
		default -> new double[] { val, p, q };
		};
		// Worked example: hue 1/3, full saturation and value gives sector 2 with f 0, so p and t
		// are 0 and the result is pure green.
		return new int[] { round(c[0] * 255), round(c[1] * 255), round(c[2] * 255) };
	}

	static NativeImage hueRail(int cols, int rows) {
		return hueRailTexels(cols, rows).toImage();
	}

	/** The hue rail: the full spectrum in dithered bands, inside the rail frame. */
	static Texels hueRailTexels(int cols, int rows) {
		int w = Math.max(2, cols);
		int h = Math.max(2, rows);
		// About one hue band per three texels along the long side, with at least twelve.
		int stops = Math.max(12, round(Math.max(w, h) / 3.0));
		return framed(w, h, TILE_MARGIN + 1, (u, v, x, y) -> {
			double goal = band(along(u, v, w, h), stops, x, y, 0.5);
			// band can return exactly 1, which is mapped to 0 so the top of the spectrum stays
			// red.
			return hsv(goal >= 1 ? 0 : goal, 1, 1);
		});
	}

	static NativeImage rail(int cols, int rows, int from, int to) {
		return railTexels(cols, rows, from, to).toImage();
	}

	/** A rail blending from one colour to another in dithered bands. */
	static Texels railTexels(int cols, int rows, int from, int to) {
		int w = Math.max(2, cols);
		int h = Math.max(2, rows);
		int stops = Math.max(6, round(Math.max(w, h) / 4.0));
		int[] a = rgb(from);
		int[] b = rgb(to);
		return framed(w, h, TILE_MARGIN + 1, (u, v, x, y) -> mix(a, b,
				band(along(u, v, w, h), stops, x, y, 0.5)));
	}

	// --- pointer -------------------------------------------------------------
	// The downward pointer sprite: ':' ink, 'o' paper, '#' off-white,
	// '*' accent, '+' silver, '.' transparent. Other directions are
	// flipped or transposed from it.
	private static final String[] POINTER_DOWN = {
			"::::...::::",
			":ooo:.:ooo:",
			".:oo#:#oo:.",
			"..:#####:..",
			"...:#*+:...",
			"....:*:....",
			".....:....."
	};

	static final int FIELD_MARGIN = 1;

	/** Tip position {@code {x, y}} of the pointer for a direction, as drawn by {@link #pointerTexels}. */
	static int[] pointerTip(String direction) {
		int width = POINTER_DOWN[0].length();
		int height = POINTER_DOWN.length;
		int mid = (width - 1) / 2;
		if (is(direction, "up"))
			return new int[] { mid, 0 };
		if (is(direction, "right"))
			return new int[] { height - 1, mid };
		if (is(direction, "left"))
			return new int[] { 0, mid };
		return new int[] { mid, height - 1 };
	}

	static NativeImage pointer(String direction) {
		return pointerTexels(direction).toImage();
	}

	static Texels pointerTexels(String direction) {
		int height = POINTER_DOWN.length;
		int width = POINTER_DOWN[0].length();
		boolean swap = is(direction, "right") || is(direction, "left");
		// Right and left transpose the sprite, so width and height swap.
		Texels tex = swap ? new Texels(height, width) : new Texels(width, height);

		for (int gy = 0; gy < height; gy++) {
			for (int gx = 0; gx < width; gx++) {
				int[] colour = switch (POINTER_DOWN[gy].charAt(gx)) {
				case ':' -> INK;
				case 'o' -> PAPER;
				case '#' -> OFFWHITE;
				case '*' -> ACCENT;
				case '+' -> SILVER;
				default -> null;
				};
				if (colour == null)
					continue;

				int px = gx;
				int py = gy;
				if (is(direction, "up")) {
					py = height - 1 - gy;
				} else if (is(direction, "right")) {
					// Right is a plain transpose, so the downward tip ends on the right edge.
					px = gy;
					py = gx;
				} else if (is(direction, "left")) {
					// Left transposes and flips the rows, moving the tip to column 0.
					px = height - 1 - gy;
					py = gx;
				}
				tex.put(px, py, colour);
			}
		}
		return tex;
	}

	// --- field box -----------------------------------------------------------

	// Warning colours for a field in the error state.
	private static final int[] WARN = { 0xFF, 0x9A, 0x5C };
	private static final int[] WARN_DEEP = mix(WARN, INK, 0.55);

	/** Text bounds {@code {left, right, top, bottom}} inside a field box. */
	static int[] fieldBoxText(int cols, int rows) {
		int w = Math.max(12, cols);
		int h = Math.max(8, rows);
		// Text is inset six texels from the sides and four from the top and bottom, which clears
		// the ring and the corner cut.
		return new int[] { 6, w - 1 - 6, 4, h - 1 - 4 };
	}

	static NativeImage fieldBox(int cols, int rows, String state) {
		return fieldBoxTexels(cols, rows, state).toImage();
	}

	/**
	 * An editable text field: a dark floor inside a steel ring, with an
	 * accent ring and dithered glow when focused and warm colours on error.
	 */
	static Texels fieldBoxTexels(int cols, int rows, String state) {
		int w = Math.max(12, cols);
		int h = Math.max(8, rows);
		int m = 1;
		Texels tex = new Texels(w, h);
		// The corner cut is about a sixth of the height, clamped to 3..6.
		int c = Math.max(3, Math.min(6, round(h / 6.0)));
		int[] cut = { c + m, 0, c + m, 0 };

		boolean error = is(state, "error");
		// An error is shown as a focused field in the warning colours.
		boolean focused = is(state, "focused") || error;

		int[] edge = error ? WARN : ACCENT;
		int[] deep = error ? WARN_DEEP : ACCENT_DEEP;
		int[] floor = focused ? mix(DEEP, deep, error ? 0.14 : 0.18) : DEEP;
		int[] lift = mix(floor, STEEL, 0.25);

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int code = boxAt(x, y, w, h, cut);
				if (code < 0)
					continue;
				int ring = code >> 1;
				boolean down = (code & 1) == 1;
				int[] colour;
				if (ring < m) {
					if (focused) {
						// The glow alpha is a dithered level of 0.6 (0.5 on error), so some margin
						// texels stay transparent.
						double a = dither(error ? 0.5 : 0.6, 4, x, y);
						if (a > 0)
							tex.put(x, y, error ? WARN_DEEP : REIATSU, a);
					}
					continue;
				} else if (ring == m) {
					colour = focused ? edge : (down ? STEEL_LIT : STEEL);
				} else if (ring == m + 1) {
					colour = down ? (focused ? deep : RIM) : INK;
				} else {
					colour = darkGrain(x, y, floor, lift, 0.04);
				}
				tex.put(x, y, colour);
			}
		}
		return tex;
	}

	// --- section badge -------------------------------------------------------
	// A diamond medallion: a three-facet rim, an engraved inner ring and a
	// grained face, with a glow halo and an accent notch when selected.
	static final int BADGE_HALO = 4;

	/** Badge tile size: the diamond plus room for the halo on every side. */
	static int badgeSize(int outer) {
		// Worked example: size 0 gives an outer radius of 10 and a tile of 2 * (10 + 4) = 28
		// texels.
		return 2 * (Math.max(10, round(outer / 2.0)) + BADGE_HALO);
	}

	/** Left/top that centre a 16x16 icon on the badge tile. */
	static int[] badgeIcon(int size) {
		int c = badgeSize(size) / 2;
		// The icon is offset 8 from the centre, so it is assumed to be 16 texels square.
		return new int[] { c - 8, c - 8 };
	}

	static NativeImage sectionBadge(int size, String state, String tip) {
		return sectionBadgeTexels(size, state, tip).toImage();
	}

	static Texels sectionBadgeTexels(int size, String state, String tip) {
		int s = badgeSize(size);
		int c = s / 2;
		int outer = Math.max(10, round(size / 2.0));
		Texels tex = new Texels(s, s);

		boolean selected = is(state, "selected");
		boolean hover = is(state, "hover");
		boolean locked = is(state, "locked");
		// Rim colours per facet: upper-left, sides, lower-right.
		int[][] rim = selected
				? new int[][] { PAPER, OFFWHITE, SILVER }
				: hover ? new int[][] { OFFWHITE, SILVER, SILVER_DIM }
						: locked ? new int[][] { { 0x3A, 0x40, 0x4E }, { 0x30, 0x35, 0x42 }, { 0x26, 0x2A, 0x36 } }
								: new int[][] { SILVER, SILVER_DIM, STEEL_LIT };
		int[] inner = selected ? REIATSU : hover ? STEEL_LIT : locked ? new int[] { 0x14, 0x17, 0x1F } : STEEL;
		int[] faceHigh = locked ? LOCK_FLOOR : hover ? new int[] { 0x16, 0x19, 0x24 } : new int[] { 0x11, 0x14, 0x1D };
		int[] faceLow = locked ? LOCK_FLOOR : hover ? new int[] { 0x0D, 0x0F, 0x17 } : new int[] { 0x0A, 0x0C, 0x12 };
		// The engraved ring sits five steps inside the rim.
		int engraved = outer - 5;

		for (int y = 0; y < s; y++) {
			for (int x = 0; x < s; x++) {
				double dx = x + 0.5 - c;
				double dy = y + 0.5 - c;
				// The tile side is even, so d is always whole and the ring equality tests hold.
				double d = Math.abs(dx) + Math.abs(dy);
				int facet = dx < 0 && dy < 0 ? 0 : (dx > 0 && dy > 0 ? 2 : 1);

				if (d > outer) {
					// Halo, only when selected.
					if (selected) {
						if (d == outer + 1)
							tex.put(x, y, INK, 0.8);
						else if (d == outer + 2)
							tex.put(x, y, REI_BRIGHT, dither(0.62, 4, x, y));
						else if (d == outer + 3)
							tex.put(x, y, REIATSU, dither(0.30, 4, x, y));
					}
					continue;
				}

				int[] colour;
				if (d == outer) {
					colour = rim[facet];
				} else if (d == outer - 1) {
					colour = selected ? rim[Math.min(2, facet + 1)] : INK;
				} else if (d == outer - 2 && selected) {
					colour = INK;
				} else if (d == engraved) {
					colour = inner;
				} else {
					int[] face = dy < 0 ? faceHigh : faceLow;
					colour = darkGrain(x, y, face, mix(face, STEEL, 0.45), 0.08);
					if (locked && hatch(x, y, 4))
						colour = LOCK_HATCH;
				}
				tex.put(x, y, colour);
			}
		}

		if (selected) {
			// Accent notch pointing out of the badge toward {@code tip}, narrowing outward.
			for (int k = 0; k < BADGE_HALO; k++) {
				int arm = outer + k;
				// Worked example: rows k = 0..3 are 8, 6, 4 and 2 texels wide, narrowing as they
				// move outward.
				for (int across = -(BADGE_HALO - k); across < BADGE_HALO - k; across++) {
					int px;
					int py;
					if (is(tip, "left")) {
						// Left and up subtract an extra texel, so the notch mirrors right and down
						// about the centre, which lies between two texels.
						px = c - 1 - arm;
						py = c + across;
					} else if (is(tip, "down")) {
						px = c + across;
						py = c + arm;
					} else if (is(tip, "up")) {
						px = c + across;
						py = c - 1 - arm;
					} else {
						px = c + arm;
						py = c + across;
					}
					tex.put(px, py, k == 0 ? ACCENT_DEEP : ACCENT);
				}
			}
		}
		return tex;
	}

	// --- group rule ----------------------------------------------------------
	// A leading bullet, a line that fades out toward the right end, and a small
	// node along it. '+' silver, '-' dim silver, '*' reiatsu.
	private static final String[] RULE_BULLET = {
			"...+...",
			"..+.+..",
			".+...+.",
			"+..*..+",
			".-...-.",
			"..-.-..",
			"...-..."
	};

	private static final String[] RULE_NODE = {
			"..+..",
			".+.+.",
			"+...+",
			".-.-.",
			"..-.."
	};

	/**
	 * @param cols rule width
	 * @param gap width left free after the bullet; 0 for none
	 */
	static NativeImage groupRule(int cols, int gap) {
		return groupRuleTexels(cols, gap).toImage();
	}

	static Texels groupRuleTexels(int cols, int gap) {
		int g = Math.max(0, gap);
		// Line row and tile height repeat GROUP_RULE_LINE and GROUP_RULE_ROWS; keep them in step.
		int line = 5;
		// Where the line starts: right after the bullet, or past the gap.
		int resume = g > 0 ? 9 + g + 4 : 7;
		int w = Math.max(24, cols);
		Texels tex = new Texels(w, 11);

		// The bullet's middle row is 3, so a top of line - 3 centres it on the line.
		stamp(tex, RULE_BULLET, 0, line - 3);

		// The node sits 80% along the line; the fade begins at 55%.
		int node = (int) Math.round(resume + (w - resume) * 0.8);
		double fadeFrom = resume + (w - resume) * 0.55;
		for (int x = resume; x < w; x++) {
			// Leave room for the node.
			if (x >= node - 3 && x <= node + 1)
				continue;
			// The first six texels are drawn solid in reiatsu and never fade.
			if (x < resume + 6) {
				tex.put(x, line, REIATSU);
				continue;
			}
			double a = x < fadeFrom ? 1.0
					: 1.0 - smooth((x - fadeFrom) / (w - fadeFrom));
			double level = dither(a, 4, x, line);
			if (level > 0)
				tex.put(x, line, SILVER_DIM, level);
		}

		// A top of line - 2 puts the node's middle row on the line.
		stamp(tex, RULE_NODE, node - 3, line - 2);
		return tex;
	}

	private static void stamp(Texels tex, String[] art, int left, int top) {
		for (int gy = 0; gy < art.length; gy++)
			for (int gx = 0; gx < art[gy].length(); gx++) {
				int[] colour = switch (art[gy].charAt(gx)) {
				case '+' -> SILVER;
				case '-' -> SILVER_DIM;
				case '*' -> REIATSU;
				default -> null;
				};
				if (colour != null)
					tex.put(left + gx, top + gy, colour);
			}
	}
}
