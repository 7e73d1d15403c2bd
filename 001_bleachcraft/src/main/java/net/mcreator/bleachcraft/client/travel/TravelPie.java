package net.mcreator.bleachcraft.client.travel;

import java.util.List;

/**
 * The pixel-art painter of the Travel Wheel: the disc, the four colour-coded
 * orb cards (locked / unlocked / here), the selection cursor, and the
 * dimension unlock banner band.
 *
 * <p>Everything is drawn into a {@link Canvas} in texture units. Discs and
 * rings are rasterised by distance bands and hash-noise thresholds rather
 * than stroked paths.
 */
public final class TravelPie {
	// ---- Palette ----
	static final int INK = 0x06070a, PAPER = 0xf6f8fb, SILVER = 0xb7bec9, SILVER_DIM = 0x8b93a0, DIM = 0x5a616e,
			OFF = 0xeef1f5, ACCENT = 0x2b52f0, ACCENT_LIT = 0x809cff, RED = 0xe83e34, GREEN = 0x4fd65e,
			STEEL = 0x68728c, STEEL_DARK = 0x262b3a, FIELD = 0x0b0d14, LIFT_C = 0x181c28, FLECK = 0x242938;

	// ---- Geometry, in texture units ----
	public static final int R_OUT = 92;                 // outer wedge radius
	public static final int R_IN = 30;                  // hub radius
	public static final int GAP = 3;                    // hub-to-wedge gap
	public static final int ORB_R = 21;
	public static final int ORB_AT = 62;                // orb centre distance from the disc centre
	public static final int LIFT = 4;                   // armed wedge lift, units
	public static final int PAD = 22;
	/**
	 * (92 + 4 + 22) * 2 = 236; the canvas fits a lifted wedge plus padding for rings and badges.
	 */
	public static final int SIZE = (R_OUT + LIFT + PAD) * 2; // 236

	/** A realm card: its id, emblem and orb colours. */
	public enum Seg {
		OVERWORLD("overworld", null, 0x567860, 0xD6ECD6),
		SOUL_SOCIETY("soul_society", "shini", 0x704AC4, 0xD2B6FF),
		HUECO_MUNDO("hueco_mundo", "hollow", 0x96223E, 0xFFBAC6),
		SILBERN("silbern", "quincy", 0x3C80D2, 0xD2ECFF);

		public final String id;
		/** Null = no emblem. */
		public final String emblem;
		public final int orb, orbLight;

		Seg(String id, String emblem, int orb, int orbLight) {
			this.id = id;
			this.emblem = emblem;
			this.orb = orb;
			this.orbLight = orbLight;
		}

		/**
		 * Returns null for unknown ids; callers must check it.
		 */
		public static Seg byId(String id) {
			for (Seg s : values())
				if (s.id.equals(id))
					return s;
			return null;
		}
	}

	/** How a card is shown: open, locked, or the current dimension. */
	public enum State {
		OPEN, LOCKED, HERE
	}

	/** One card of the wheel: its realm, its state and what it needs. */
	public record Segment(Seg seg, State state, String need) {
	}

	// ---- Wedge centre angles: up, right, down, left ----
	static final double[] ANGLE = { -Math.PI / 2, 0, Math.PI / 2, Math.PI };

	/** The wedge at a texture-unit offset from the disc centre: 0 up, 1 right, 2 down, 3 left, -1 none. */
	public static int segmentAt(double x, double y) {
		double r = Math.hypot(x, y);
		// The hit area reaches 6 units past the outer radius so clicks on the lifted rim still
		// count.
		if (r < R_IN || r > R_OUT + 6)
			return -1;
		double a = Math.atan2(y, x);
		int best = 0;
		double bd = Double.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			// The atan2 of sin and cos wraps the angle difference into [-pi, pi], so the left
			// wedge at pi matches angles near -pi too.
			double d = Math.abs(Math.atan2(Math.sin(a - ANGLE[i]), Math.cos(a - ANGLE[i])));
			if (d < bd) {
				bd = d;
				best = i;
			}
		}
		return best;
	}

	/** The pad direction for a d-pad vector: up wins, then right, then down, else left. */
	public static int direction(int dx, int dy) {
		// Diagonals resolve by this order: up beats right, right beats down.
		if (dy < 0)
			return 0;
		if (dx > 0)
			return 1;
		if (dy > 0)
			return 2;
		return 3;
	}

	private TravelPie() {
	}

	public static final class Canvas {
		public final int w, h;
		public final int[] argb;

		public Canvas(int w, int h) {
			// Sizes are clamped to at least 1 so the array and index math never see zero or
			// negative dimensions.
			this.w = Math.max(1, w);
			this.h = Math.max(1, h);
			this.argb = new int[this.w * this.h];
		}

		/** Source-over blend of one pixel; out-of-bounds or non-positive alpha is ignored. */
		public void dot(double fx, double fy, int rgb, double a) {
			int x = (int) Math.round(fx), y = (int) Math.round(fy);
			if (x < 0 || y < 0 || x >= w || y >= h || a <= 0)
				return;
			int i = y * w + x, d = argb[i];
			// Straight-alpha source-over: out alpha = sa + da*(1-sa), colour weighted by each
			// share. A fully transparent target takes the source colour exactly.
			double sa = Math.min(1, a), da = (d >>> 24) / 255.0 * (1 - sa), o = sa + da;
			int r = (int) Math.round(((rgb >> 16 & 255) * sa + (d >> 16 & 255) * da) / o);
			int g = (int) Math.round(((rgb >> 8 & 255) * sa + (d >> 8 & 255) * da) / o);
			int b = (int) Math.round(((rgb & 255) * sa + (d & 255) * da) / o);
			argb[i] = ((int) Math.round(o * 255) << 24) | (r << 16) | (g << 8) | b;
		}

		public void dot(double x, double y, int rgb) {
			dot(x, y, rgb, 1);
		}
	}

	/** Supplies emblem canvases by key. */
	public interface Emblems {
		Canvas get(String key);
	}

	static int mix(int a, int b, double t) {
		int r = (int) Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t);
		int g = (int) Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t);
		int bl = (int) Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
		return (r << 16) | (g << 8) | bl;
	}

	static int darken(int c, double k) {
		return mix(c, 0, k);
	}

	static int lighten(int c, double k) {
		return mix(c, 0xffffff, k);
	}

	static double clamp01(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	/** Per-cell hash threshold in [0, 1), used for dithering. */
	static double threshold(int x, int y) {
		// Integer overflow is intended; the mixing only needs a stable, evenly spread value per
		// cell.
		int h = (x * 73856093) ^ (y * 19349663);
		h = (h ^ (h >>> 13)) * 1540483477;
		h ^= h >>> 15;
		// Masks to unsigned so the result lies in [0, 1) and is never negative.
		return (h & 0xffffffffL) / 4294967296.0;
	}

	/** Quantises v to n steps, dithered by the cell's threshold. */
	static double level(double v, int n, int x, int y) {
		double s = clamp01(v) * n;
		int w = (int) Math.floor(s);
		// Ordered dithering: the fractional part beyond w rounds up in cells whose threshold it
		// beats; the result stays within [0, 1].
		return Math.min(n, w + (s - w > threshold(x, y) ? 1 : 0)) / (double) n;
	}

	static final String[] PADLOCK = { "..###..", ".#...#.", ".#...#.", "#######", "###.###", "###.###", "#######" };
	static final String[] PADLOCK_OPEN = { "..###..", ".#...#.", ".....#.", "#######", "###.###", "###.###", "#######" };
	static final String[] PIN = { "..#..", ".###.", "#####", ".###.", "..#.." };

	/** An orb: ink and rim rings, a shaded body and an optional emblem. */
	static void orb(Canvas t, int cx, int cy, int r, Seg seg, int rim, boolean grey, Canvas emblem) {
		int body = grey ? 0x464a56 : seg.orb;
		int light = grey ? 0x969caa : seg.orbLight;
		for (int y = -r - 4; y <= r + 4; y++)
			for (int x = -r - 4; x <= r + 4; x++) {
				// The half-cell offset samples pixel centres so the disc is symmetric around cx,
				// cy.
				double d = Math.hypot(x + 0.5, y + 0.5);
				if (d > r + 4)
					continue;
				if (d > r + 3)
					t.dot(cx + x, cy + y, INK, 0.92);          // anti-aliased ink rim
				else if (d > r)
					t.dot(cx + x, cy + y, d > r + 2 ? darken(rim, 0.30) : d < r + 1 ? lighten(rim, 0.25) : rim);
				else {
					double lit = clamp01(1 - Math.hypot(x + r * 0.38, y + r * 0.38) / (r * 1.7));
					// The +40 offset decorrelates this dither pattern from other shapes using the
					// same threshold grid.
					t.dot(cx + x, cy + y, mix(darken(body, 0.4), light, level(lit * 0.85, 5, x + 40, y + 40)));
				}
			}
		if (emblem != null) {
			// The emblem is centred by its width on both axes, so it is assumed square.
			int es = emblem.w;
			for (int y = 0; y < emblem.h; y++)
				for (int x = 0; x < emblem.w; x++) {
					int p = emblem.argb[y * emblem.w + x], a = p >>> 24;
					if (a == 0)
						continue;
					int c = p & 0xffffff;
					if (grey)
						c = mix(c, 0x969caa, 0.55);            // washed toward grey when locked
					t.dot(cx - es / 2.0 + x, cy - es / 2.0 + y, c, a / 255.0);
				}
		}
	}

	/** The status badge: padlock / pin sprites on a two-tone disc. */
	static void badge(Canvas t, int cx, int cy, double br, int col, String[] glyph) {
		double inner = br - 1.5;
		int reach = (int) Math.ceil(br + 1.5);
		for (int dy = -reach; dy <= reach; dy++)
			for (int dx = -reach; dx <= reach; dx++) {
				double d = Math.hypot(dx, dy);
				if (d > br + 1.5)
					continue;
				t.dot(cx + dx, cy + dy,
						d > br ? INK : d > inner ? ((dx + dy) < 0 ? lighten(col, 0.45) : darken(col, 0.35))
								: mix(darken(col, 0.45), INK, 0.25));
			}
		int gw = glyph[0].length(), gh = glyph.length;
		for (int y = 0; y < gh; y++)
			for (int x = 0; x < gw; x++)
				if (glyph[y].charAt(x) == '#')
					t.dot(cx - gw / 2 + x, cy - gh / 2 + y, y == 0 ? PAPER : OFF); // top row highlighted
	}

	/** A self-contained card sprite (centred), for per-frame animated stacks. */
	public static Canvas orbSprite(Seg seg, int rim, boolean grey, String badgeKind, int shake, Canvas emblem) {
		// 16 units of padding leaves room for the badge disc placed at 0.7 of the radius plus its
		// outline.
		int pad = ORB_R + 16;
		Canvas t = new Canvas(pad * 2 + 1, pad * 2 + 1);
		orb(t, pad, pad, ORB_R, seg, rim, grey, emblem);
		if (badgeKind != null) {
			boolean locked = badgeKind.equals("locked");
			// Only the badge moves with shake; the orb stays still.
			badge(t, (int) Math.round(pad + ORB_R * 0.7) + shake, (int) Math.round(pad + ORB_R * 0.7), 8.5,
					locked ? RED : GREEN, locked ? PADLOCK : PADLOCK_OPEN);
		}
		return t;
	}

	/** The whole wheel. */
	public static Canvas paintWheel(List<Segment> segments, int selected, int shake, double now, Emblems emblems) {
		Canvas t = new Canvas(SIZE, SIZE);
		int c0 = R_OUT + LIFT + PAD;
		double half = Math.PI / 4;
		// Wedges
		for (int i = 0; i < segments.size() && i < 4; i++) {
			Segment card = segments.get(i);
			Seg seg = card.seg();
			// The current dimension never lifts even when selected.
			boolean sel = i == selected && card.state() != State.HERE;
			double a0 = ANGLE[i], ox = Math.cos(a0) * (sel ? LIFT : 0), oy = Math.sin(a0) * (sel ? LIFT : 0);
			int rim = sel ? PAPER : card.state() == State.HERE ? ACCENT : STEEL;
			for (int y = -R_OUT - 2; y <= R_OUT + 2; y++)
				for (int x = -R_OUT - 2; x <= R_OUT + 2; x++) {
					double r = Math.hypot(x + 0.5, y + 0.5);
					if (r > R_OUT || r < R_IN + GAP + 1)
						continue;
					double a = Math.atan2(y + 0.5, x + 0.5);
					double da = Math.atan2(Math.sin(a - a0), Math.cos(a - a0));
					double side = (half - Math.abs(da)) * r;
					// Pixels within 1.5 units of the wedge's straight sides are skipped, leaving a
					// gap between neighbouring wedges.
					if (Math.abs(da) > half || side < 1.5)
						continue;
					double e = Math.min(Math.min(R_OUT - r, r - (R_IN + GAP + 1)), side - 1.5); // distance to the nearest wedge edge
					double px = c0 + x + ox, py = c0 + y + oy;
					if (e < 1)
						t.dot(px, py, INK, 0.95); // ink outline
					else if (e < 3)
						t.dot(px, py, e < 2 ? rim : darken(rim, 0.45));
					else {
						double v = (r - R_IN) / (R_OUT - R_IN);
						int c = threshold(x + 900, y + 900) < 0.32 + 0.42 * v ? INK : FIELD;
						if (threshold(x + 907, y + 903) < 0.34 * (1 - v) * (1 - v))
							c = LIFT_C; // radial fleck
						if (threshold(x * 3 + 11, y * 5 + 2) > 0.988)
							c = FLECK;  // scratch fleck
						if (sel) {
							// Accent pooling under the orb.
							double g = clamp01(1 - Math.hypot(x - Math.cos(a0) * ORB_AT, y - Math.sin(a0) * ORB_AT) / 58);
							double k = level(g * 0.75, 4, x + 50, y + 50);
							if (k > 0)
								c = mix(c, darken(seg.orb, 0.25), k);
						}
						if (card.state() == State.LOCKED)
							c = darken(c, 0.25);
						t.dot(px, py, c, 0.94);
					}
				}
			// Orb
			int ocx = (int) Math.round(c0 + Math.cos(a0) * ORB_AT + ox);
			int ocy = (int) Math.round(c0 + Math.sin(a0) * ORB_AT + oy);
			int orbRim = card.state() == State.LOCKED ? DIM : card.state() == State.HERE ? ACCENT : sel ? PAPER : SILVER_DIM;
			orb(t, ocx, ocy, ORB_R, seg, orbRim, card.state() == State.LOCKED, seg.emblem == null ? null : emblems.get(seg.emblem));
			// Rotating rings around the selected orb.
			if (sel) {
				int step = (int) Math.floor(now * 8);
				// The ring turns in sixteen steps at eight steps per second; the outer ring
				// counter-rotates at 3/4 speed.
				double a1 = (step % 16) / 16.0 * Math.PI * 2, a2 = -a1 * 0.75;
				for (int y = -ORB_R - 14; y <= ORB_R + 14; y++)
					for (int x = -ORB_R - 14; x <= ORB_R + 14; x++) {
						double d = Math.hypot(x + 0.5, y + 0.5), th = Math.atan2(y + 0.5, x + 0.5);
						// Adding 4 pi keeps the modulo argument positive; each quarter turn draws
						// a dash of about 1.21 radians.
						if (Math.abs(d - (ORB_R + 7)) < 0.75 && (th - a1 + Math.PI * 4) % (Math.PI / 2) < 1.208304866765305)
							t.dot(ocx + x, ocy + y, PAPER, 0.95);          // dashed ring
						if (Math.abs(d - (ORB_R + 10)) < 0.6 && (th - a2 + Math.PI * 4) % (Math.PI / 6) < Math.PI / 12)
							t.dot(ocx + x, ocy + y, PAPER, 0.55);          // faint dotted outer ring
					}
				for (int q = 0; q < 4; q++) {                 // four cardinal dashes
					double a = a2 + q * Math.PI / 2, sx = ocx + Math.cos(a) * (ORB_R + 13), sy = ocy + Math.sin(a) * (ORB_R + 13);
					for (int y = -2; y <= 2; y++)
						for (int x = -2; x <= 2; x++)
							if (Math.hypot(x, y) <= 1.4)
								t.dot(sx + x, sy + y, ACCENT);
				}
			}
			// Status badge
			int bx = (int) Math.round(ocx + ORB_R * 0.7), by = (int) Math.round(ocy + ORB_R * 0.7);
			if (card.state() == State.LOCKED)
				badge(t, bx + (i == selected ? shake : 0), by, 8.5, RED, PADLOCK);
			else if (card.state() == State.HERE)
				badge(t, bx, by, 8.5, ACCENT, PIN);
		}
		// Hub (on top of the wedges)
		for (int y = -R_IN - 1; y <= R_IN + 1; y++)
			for (int x = -R_IN - 1; x <= R_IN + 1; x++) {
				double r = Math.hypot(x + 0.5, y + 0.5);
				if (r > R_IN)
					continue;
				int c = r > R_IN - 1 ? INK : r > R_IN - 3 ? (y < 0 ? STEEL : STEEL_DARK)
						: threshold(x + 300, y + 300) < 0.55 ? INK : FIELD;
				t.dot(c0 + x, c0 + y, c, 0.97);
			}
		// selected is clamped to 0..3 so the needle still has a direction when nothing, or an
		// out-of-range wedge, is selected.
		double na = ANGLE[Math.max(0, Math.min(3, selected))], nx = c0 + Math.cos(na) * (R_IN - 6),
				ny = c0 + Math.sin(na) * (R_IN - 6);
		// Needle
		for (int k = 4; k < R_IN - 9; k++)
			t.dot(c0 + Math.cos(na) * k, c0 + Math.sin(na) * k, ACCENT_LIT, 0.35);
		// Diamond tip
		for (int dy = -4; dy <= 4; dy++)
			for (int dx = -4; dx <= 4; dx++) {
				int d = Math.abs(dx) + Math.abs(dy);
				if (d <= 4)
					t.dot(nx + dx, ny + dy, d == 4 ? INK : d == 3 ? darken(ACCENT, 0.3) : dy < 0 ? ACCENT_LIT : ACCENT);
			}
		// Centre dot
		for (int dy = -2; dy <= 2; dy++)
			for (int dx = -2; dx <= 2; dx++) {
				int d = Math.abs(dx) + Math.abs(dy);
				if (d <= 2)
					t.dot(c0 + dx, c0 + dy, d == 2 ? INK : SILVER_DIM);
			}
		return t;
	}

	/** The unlock banner band. */
	public static Canvas band(int cols, int rows, int alpha) {
		Canvas t = new Canvas(cols, rows);
		for (int y = 0; y < t.h; y++)
			for (int x = 0; x < t.w; x++) {
				// Soft-edged box: quantised brightness steps with noise-broken borders.
				double u = Math.abs((x + 0.5) / t.w * 2 - 1), v = Math.abs((y + 0.5) / t.h * 2 - 1);
				// Fades horizontally over the outer 32% and vertically over the outer 55%,
				// quantised to five dithered levels.
				double k = level(clamp01((1 - u) / 0.32) * clamp01((1 - v) / 0.55), 5, x, y);
				if (k > 0)
					t.dot(x, y, 0x090b10, alpha / 255.0 * k);
			}
		return t;
	}

}
