/*
 * Supplies colour maths and procedurally painted pixel sprites for the evolution screens, each
 * painted pixel by pixel into a new Texels. The halo and wash effects quantise their alpha with
 * level(). Its per-pixel threshold comes from a fixed sine hash, so repeated paints dither
 * identically. Orbs and halos use the same 2r + 26 sprite size and centre so they overlay exactly,
 * and both use metric() to make major nodes diamonds. The only state is the cache keyed by strings
 * the caller chooses.
 */
package net.mcreator.bleachcraft.client.evolution.hollow;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.clanroll.Texels;

/**
 * The evolution screens' palette, colour and easing helpers, ordered dithering, and the pixel
 * sprites they share: orbs, halos, badges, plate buttons, the tier marks and the desert backdrop.
 * Colours are {r, g, b}; sprites are {@link Texels} meant for a pixel canvas.
 */
public final class EvoArt {
	private EvoArt() {
	}

	public static final int[] WHITE = {255, 255, 255};
	public static final int[] OFFWHITE = {238, 241, 245};
	public static final int[] SILVER = {183, 190, 201};
	public static final int[] SILVER_DIM = {122, 128, 140};
	public static final int[] DIM = {74, 78, 88};
	public static final int[] INK = {10, 12, 16};
	public static final int[] PAPER = {232, 226, 212};
	public static final int[] DEEP = {20, 24, 34};
	public static final int[] FIELD = {34, 38, 48};
	public static final int[] ACCENT = {125, 143, 214};
	public static final int[] REI = {110, 200, 255};
	public static final int[] GOLD = {255, 196, 92};
	public static final int[] DANGER = {220, 64, 64};
	private static final int[] BLACK = {0, 0, 0};

	/** How a node or capstone orb reads: taken, ready to take, not yet open, or closed for good. */
	public enum Look {
		LIT, READY, DARK, VOID
	}

	/**
	 * Nothing here clears it, so callers must put every parameter that changes a sprite into its
	 * key or they get a stale sprite back.
	 */
	private static final Map<String, Texels> CACHE = new HashMap<>();

	// ---- colour ----

	public static int[] rgb(int hex) {
		// Reads the low 24 bits as 0xRRGGBB; any alpha byte is ignored.
		return new int[] {(hex >> 16) & 0xFF, (hex >> 8) & 0xFF, hex & 0xFF};
	}

	public static int argb(int[] rgb, double alpha) {
		// Alpha is clamped and scaled to 0..255, so 0.5 gives 128. Each channel is masked to one
		// byte, so out-of-range values wrap rather than saturate.
		int a = (int) Math.round(clamp01(alpha) * 255);
		return a << 24 | (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | rgb[2] & 0xFF;
	}

	/** From a toward b by k (0..1). */
	public static int[] mix(int[] a, int[] b, double k) {
		double t = clamp01(k);
		// Each channel is rounded, and k is clamped, so the result always lies between a and b.
		return new int[] {(int) Math.round(a[0] + (b[0] - a[0]) * t), (int) Math.round(a[1] + (b[1] - a[1]) * t),
				(int) Math.round(a[2] + (b[2] - a[2]) * t)};
	}

	public static int[] lighten(int[] c, double k) {
		return mix(c, WHITE, k);
	}

	public static int[] darken(int[] c, double k) {
		return mix(c, BLACK, k);
	}

	// ---- numbers and easing ----

	public static double clamp01(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	/** Hermite step from e0 to e1. */
	public static double smooth(double e0, double e1, double x) {
		// Example: smooth(0, 10, 5) gives 0.5, and smooth(0, 10, 2.5) gives t = 0.25 and then
		// 0.15625.
		double t = clamp01((x - e0) / (e1 - e0));
		return t * t * (3 - 2 * t);
	}

	public static double easeOut(double x) {
		double t = clamp01(x);
		// Cubic ease-out: 0.5 maps to 0.875.
		return 1 - (1 - t) * (1 - t) * (1 - t);
	}

	public static double easeInOut(double x) {
		double t = clamp01(x);
		// A cubic ease-in for the first half and its mirror for the second; both halves give 0.5
		// at t = 0.5, so the curve is continuous.
		return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
	}

	/** A fixed pseudo-random threshold in [0, 1) for a position, so a redraw dithers the same way. */
	public static double threshold(double x, double y) {
		// Only the fractional part of the scaled sine is kept, giving a value in [0, 1) that
		// depends on nothing but x and y.
		double s = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
		return s - Math.floor(s);
	}

	/** Snaps a 0..1 coverage to one of {@code levels} steps, dithered at (x, y). */
	public static double level(double v, int levels, double x, double y) {
		// Example: v = 0.3 with 4 levels gives s = 1.2. A pixel whose threshold is below 0.2
		// rounds up to 2/4, and every other pixel stays at 1/4.
		double s = clamp01(v) * levels;
		double q = Math.floor(s);
		double up = q + (s - q > threshold(x, y) ? 1 : 0);
		// The result is capped at 1.
		return Math.min(levels, up) / levels;
	}

	/** Distance of a point from the centre: diamond (city-block) for major nodes, round otherwise. */
	public static double metric(boolean diamond, double dx, double dy) {
		return diamond ? Math.abs(dx) + Math.abs(dy) : Math.sqrt(dx * dx + dy * dy);
	}

	/** A sprite painted once per key and kept for the session. */
	public static Texels cached(String key, Supplier<Texels> paint) {
		// paint runs only on a cache miss. It must not call cached itself, because HashMap's
		// computeIfAbsent does not allow the map to change during the mapping function.
		return CACHE.computeIfAbsent(key, k -> paint.get());
	}

	// ---- sprites ----

	/** A soft dithered glow around an orb of radius r; the sprite is 2r + 26 square. */
	public static Texels halo(boolean major, int[] tint, int r) {
		// The sprite is the 2r orb plus 13 pixels on each side, which holds the 12-pixel glow
		// band.
		int size = 2 * r + 26;
		Texels t = new Texels(size, size);
		double c = size / 2.0;
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				// Distances are taken at pixel centres; d is how far the pixel lies outside the
				// orb's edge.
				double d = metric(major, x + 0.5 - c, y + 0.5 - c) - r;
				if (d < 0 || d > 12)
					continue;
				// Alpha falls linearly from 0.55 at the edge to 0 twelve pixels out, dithered to
				// quarter steps, so it never goes above 0.75.
				double a = level(0.55 * (1 - d / 12), 4, x, y);
				if (a > 0)
					t.over(x, y, tint, a);
			}
		return t;
	}

	/**
	 * An orb of radius r (a diamond for major nodes) with its icon, centred in a 2r + 26 sprite.
	 * Lit orbs are filled with the tint, ready ones ringed by it, dark ones dim and void ones faded;
	 * a preview gets a dashed rim and an ability node an inner ring.
	 */
	public static Texels orb(boolean major, Look look, int[] tint, String icon, int r, boolean preview, boolean ability) {
		int size = 2 * r + 26;
		Texels t = new Texels(size, size);
		double c = size / 2.0;
		int[] fill = switch (look) {
			case LIT -> tint;
			case READY -> mix(DEEP, tint, 0.25);
			case DARK -> DEEP;
			case VOID -> FIELD;
		};
		int[] rim = switch (look) {
			case LIT -> lighten(tint, 0.45);
			case READY -> tint;
			case DARK -> DIM;
			case VOID -> darken(DIM, 0.3);
		};
		// Void orbs, fill and icon alike, are drawn at 60% opacity.
		double alpha = look == Look.VOID ? 0.6 : 1.0;
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				double d = metric(major, x + 0.5 - c, y + 0.5 - c);
				if (d > r)
					continue;
				// The outer 1.5 pixels of the orb form the rim.
				boolean edge = d > r - 1.5;
				// A preview drops alternate pairs of diagonals along x + y from its rim, which
				// gives a dashed look.
				if (edge && preview && ((x + y) / 2) % 2 == 0)
					continue;
				// The ability ring is a band about 1.2 pixels wide, four pixels inside the edge.
				boolean inner = ability && Math.abs(d - (r - 4)) < 0.6;
				// Interior pixels shade toward the edge: at d = r the fill is mixed 60% toward a
				// 40%-darkened fill, about 24% darker than the centre.
				t.over(x, y, edge ? rim : inner ? mix(fill, rim, 0.6) : mix(fill, darken(fill, 0.4), d / r * 0.6), alpha);
			}
		String[] grid = EvoIcons.grid(icon);
		if (grid != null) {
			int[] ink = look == Look.LIT ? INK : look == Look.READY ? lighten(tint, 0.3) : look == Look.DARK ? SILVER_DIM : DIM;
			// The icon is centred on the sprite. Example: in an r = 10 orb (46 wide, c = 23), a
			// 7x7 icon lands at (20, 20).
			stamp(t, grid, (int) Math.round(c - grid[0].length() / 2.0), (int) Math.round(c - grid.length / 2.0), ink, alpha);
		}
		return t;
	}

	private static final Map<String, String[]> MARKS = Map.of(
			"check", new String[] {".......", "......#", ".....#.", "#...#..", ".#.#...", "..#....", "......."},
			"cross", new String[] {".......", ".#...#.", "..#.#..", "...#...", "..#.#..", ".#...#.", "......."},
			"lock", new String[] {"..###..", ".#...#.", ".#...#.", "#######", "###.###", "###.###", "#######"});

	/** A small round badge, 11 pixels across, with a check, cross or lock in the given colour. */
	public static Texels badge(String mark, int[] colour) {
		Texels t = new Texels(11, 11);
		// A disc of radius 5.5 centred at 5.5 fills the 11-pixel square edge to edge. The 7x7 mark
		// at (2, 2) leaves a 2-pixel border.
		t.disc(5.5, 5.5, 5.5, INK, 1.0);
		String[] grid = MARKS.get(mark);
		// An unknown mark gives a plain dark disc.
		if (grid != null)
			stamp(t, grid, 2, 2, colour, 1.0);
		return t;
	}

	/**
	 * A w x h plate button with a one-pixel rim and cut corners. The state (idle, hover, pressed,
	 * disabled) sets its brightness; the primary variant is the light, filled one.
	 */
	public static Texels plate(int w, int h, String state, String variant) {
		Texels t = new Texels(w, h);
		boolean primary = "primary".equals(variant);
		int[] body = primary ? OFFWHITE : FIELD;
		int[] rim = primary ? WHITE : SILVER_DIM;
		// Any state other than hover, pressed or disabled, including idle, keeps the base colours.
		switch (state) {
			case "hover" -> {
				body = lighten(body, 0.15);
				rim = lighten(rim, 0.4);
			}
			case "pressed" -> body = darken(body, 0.2);
			case "disabled" -> {
				body = mix(body, DEEP, 0.6);
				rim = DIM;
			}
			default -> {
			}
		}
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// The four corner pixels are left unpainted, which cuts the corners.
				boolean corner = (x == 0 || x == w - 1) && (y == 0 || y == h - 1);
				if (corner)
					continue;
				boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
				// Rows above h / 2 are 5% lighter, which gives a bevel; for h = 9 that is rows 1
				// to 3 inside the rim.
				t.set(x, y, edge ? rim : y < h / 2 ? lighten(body, 0.05) : body);
			}
		return t;
	}

	public static Texels moon() {
		return moon(24);
	}

	/** A pale crescent moon of the given diameter. */
	public static Texels moon(int size) {
		Texels t = new Texels(size, size);
		double r = size / 2.0;
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				double dx = x + 0.5 - r, dy = y + 0.5 - r;
				double bite = Math.hypot(dx - r * 0.45, dy + r * 0.2);
				// The bite is a circle of radius 0.85r centred right of and above the middle, cut
				// from the disc to leave a crescent. The shading mixes toward off-white by -dy /
				// r, so only the upper half brightens, strongest at the top.
				if (Math.hypot(dx, dy) <= r - 0.5 && bite > r * 0.85)
					t.set(x, y, mix(PAPER, OFFWHITE, clamp01(-dy / r)));
			}
		return t;
	}

	/** The desert floor across the screen: three rows of dunes, 50 pixels tall, darker toward the front. */
	public static Texels dunes(int cols) {
		int rows = 50;
		Texels t = new Texels(cols, rows);
		for (int layer = 0; layer < 3; layer++) {
			// Layers are painted back to front, each overwriting the one before. Layer 0 is the
			// lightest and highest, and layer 2 is mixed 80% toward DEEP.
			int[] colour = mix(SILVER_DIM, DEEP, layer / 2.5);
			// Each nearer layer sits 12 rows lower with lower, shorter waves: bases 18, 30 and 42,
			// amplitudes 6, 4.5 and 3, and periods 90, 70 and 50 pixels.
			double base = 18 + layer * 12, amp = 6 - layer * 1.5, period = 90 - layer * 20;
			for (int x = 0; x < cols; x++) {
				double top = base - amp * Math.sin(x / period * Math.PI * 2 + layer * 1.7);
				for (int y = (int) Math.max(0, Math.round(top)); y < rows; y++)
					t.set(x, y, colour);
			}
		}
		return t;
	}

	/** The emblem of a ladder tier (0 demi-hollow up to 5 arrancar): one to four pips, or a mask. */
	public static Texels stageMark(int tier, int[] colour) {
		Texels t = new Texels(7, 7);
		if (tier >= 5) {
			stamp(t, EvoIcons.grid("mask"), 0, 0, colour, 1.0);
			return t;
		}
		// Pip i sits at column i % 2 and row i / 2 of a 4-pixel grid, as a disc of radius 1.5.
		// Tier 0 or below shows one pip, and tier 3 shows four.
		int pips = Math.max(1, tier + 1);
		for (int i = 0; i < pips; i++) {
			int x = i % 2 * 4, y = i / 2 * 4;
			t.disc(x + 1.5, y + 1.5, 1.5, colour, 1.0);
		}
		return t;
	}

	/** A tinted, dithered wash for a tree's backdrop, fading from the top, its grain seeded by the tree. */
	public static Texels wash(String treeId, int[] tint, int w, int h) {
		Texels t = new Texels(w, h);
		// A null tree id seeds 0. Otherwise the hash shifts the dither pattern sideways by seed %
		// 97 pixels, which may be negative, so each tree's grain differs.
		int seed = treeId == null ? 0 : treeId.hashCode();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Alpha fades from 0.35 on the top row toward 0 at the bottom, dithered in fifths.
				double a = level(0.35 * (1 - y / (double) h), 5, x + seed % 97, y);
				if (a > 0)
					t.over(x, y, darken(tint, 0.35), a);
			}
		return t;
	}

	private static void stamp(Texels t, String[] grid, int x0, int y0, int[] colour, double alpha) {
		// Only '#' cells are painted, blended at the given alpha; '.' cells leave the sprite as it
		// was. Rows may differ in length.
		for (int y = 0; y < grid.length; y++)
			for (int x = 0; x < grid[y].length(); x++)
				if (grid[y].charAt(x) == '#')
					t.over(x0 + x, y0 + y, colour, alpha);
	}
}
