/*
 * Paints the travel wheel and its parts into integer ARGB canvases using only Math and int arrays.
 * paintWheel lays up to four wedges at the ANGLE positions, puts an orb (orb) and a state badge
 * (badge) in each, then draws the hub and a needle over them. orbSprite paints one orb on its own,
 * and band paints a faded backdrop. Every pixel goes through Canvas.dot, which blends over what is
 * already there, so painting order decides layering. Shading is quantized with level, which
 * dithers by the fixed per-pixel hash from threshold, so the same frame always dithers
 * identically.
 */
package net.mcreator.bleachcraft.client.travel;

import java.util.List;

/**
 * The travel wheel art: pure functions that paint pixel sprites into ARGB canvases. Four
 * destination segments with their orbs sit around a centre hub; emblems are supplied through
 * the {@link Emblems} interface.
 */
public final class TravelPie {

	// Palette.
	static final int INK = 0x06070A;
	static final int PAPER = 0xF6F8FB;
	static final int SILVER = 0xB7BEC9, SILVER_DIM = 0x8B93A0, DIM = 0x5A616E;
	static final int OFF = 0xEEF1F5;
	static final int ACCENT = 0x2B52F0, ACCENT_LIT = 0x809CFF;
	static final int RED = 0xE83E34, GREEN = 0x4FD65E;
	static final int STEEL = 0x68728C, STEEL_DARK = 0x262B3A, FIELD = 0x0B0D14;
	static final int LIFT_C = 0x181C28, FLECK = 0x242938;
	/** Wheel geometry in pixels. */
	public static final int R_OUT = 92, R_IN = 30, GAP = 3, ORB_R = 21, ORB_AT = 62, LIFT = 4, PAD = 22, SIZE = 2 * (R_OUT + PAD + LIFT);

	/** The four destinations, clockwise from the top. `emblem` is the keyword passed to {@link Emblems}. */
	public enum Seg {
		OVERWORLD("overworld", "human", 0x567860, 0xD6ECD6),
		SOUL_SOCIETY("soul_society", "shini", 0x704AC4, 0xD2B6FF),
		HUECO_MUNDO("hueco_mundo", "hollow", 0x96223E, 0xFFBAC6),
		SILBERN("silbern", "quincy", 0x3C80D2, 0xD2ECFF);

		public final String id, emblem;
		/** `orb` is the body colour, `orbLight` its highlight. */
		public final int orb, orbLight;

		Seg(final String id, final String emblem, final int orb, final int orbLight) {
			this.id = id;
			this.emblem = emblem;
			this.orb = orb;
			this.orbLight = orbLight;
		}

		/**
		 * Linear scan over the constants; an unknown or null id finds no match and yields null.
		 */
		public static Seg byId(final String id) {
			for (final Seg s : values()) if (s.id.equals(id)) return s;
			return null;
		}
	}

	public enum State { OPEN, LOCKED, HERE }

	public record Segment(Seg seg, State state, String need) {
	}

	// ── Tiny ARGB32 layer ──────────────────────────────────────────────────────────
	public static final class Canvas {
		public final int w, h;
		public final int[] argb;

		/**
		 * Sizes below 1 are raised to 1, so band(0, …) still returns a 1x1 canvas; the array
		 * starts all zero, meaning fully transparent.
		 */
		public Canvas(final int w, final int h) {
			this.w = Math.max(1, w);
			this.h = Math.max(1, h);
			this.argb = new int[this.w * this.h];
		}

		/**
		 * Source-over blend of a non-premultiplied colour: alpha above 1 is capped, the old pixel
		 * keeps weight da = its alpha × (1 − sa), and channels are the weighted average over o =
		 * sa + da. For example, INK at 0.92 on an empty pixel gives da = 0 and stored alpha
		 * round(234.6) = 235. Off-canvas points and alpha ≤ 0 are dropped, so o is never zero.
		 */
		public void dot(final double fx, final double fy, final int rgb, final double a) {
			final int x = (int) Math.round(fx), y = (int) Math.round(fy);
			if (x < 0 || y < 0 || x >= w || y >= h || a <= 0) return;
			final int i = y * w + x, d = argb[i];
			final double sa = Math.min(1.0, a), da = (d >>> 24) / 255.0 * (1.0 - sa), o = sa + da;
			final int r = (int) Math.round(((rgb >> 16 & 0xFF) * sa + (d >> 16 & 0xFF) * da) / o);
			final int g = (int) Math.round(((rgb >> 8 & 0xFF) * sa + (d >> 8 & 0xFF) * da) / o);
			final int b = (int) Math.round(((rgb & 0xFF) * sa + (d & 0xFF) * da) / o);
			argb[i] = ((int) Math.round(o * 255) << 24) | (r << 16) | (g << 8) | b;
		}

		public void dot(final double x, final double y, final int rgb) {
			dot(x, y, rgb, 1);
		}
	}

	/** Resolves an emblem keyword to its sprite. */
	public interface Emblems {
		Canvas get(String emblemKeyword);
	}

	// ── Palette helpers ────────────────────────────────────────────────────────────
	static int mix(final int a, final int b, final double t) {
		final int r = (int) Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
		final int g = (int) Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
		final int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
		return (r << 16) | (g << 8) | bl;
	}

	static int darken(final int c, final double k) {
		return mix(c, 0, k);
	}

	static int lighten(final int c, final double k) {
		return mix(c, 0xFFFFFF, k);
	}

	static double clamp01(final double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	/** Per-pixel hash in [0, 1), used as a dither threshold. */
	static double threshold(final int x, final int y) {
		// Multiplies by large odd constants, xors and folds the bits, then reads the 32 bits as
		// unsigned over 2^32, so the result lies in [0, 1). Callers add different offsets (x +
		// 900, x + 300…) to get independent patterns per layer.
		int h = (x * 73856093) ^ (y * 19349663);
		h = (h ^ (h >>> 13)) * 0x5BD1E995;
		h ^= (h >>> 15);
		return (h & 0xFFFFFFFFL) / (double) 0x100000000L;
	}

	/** Quantizes v to one of n steps, dithering between neighbouring steps by the pixel hash. */
	static double level(final double v, final int n, final int x, final int y) {
		// With v = 0.5 and n = 5, s = 2.5 and w = 2, so a pixel gets 3/5 when its threshold is
		// below 0.5 and 2/5 otherwise. v = 1 gives exactly 1, and v ≤ 0 gives 0.
		final double s = clamp01(v) * n;
		final int w = (int) Math.floor(s);
		return Math.min(n, w + (s - w > threshold(x, y) ? 1 : 0)) / (double) n;
	}

	// ── Badge glyphs ───────────────────────────────────────────────────────────────
	static final String[] PADLOCK = {
			"..###..", ".#...#.", ".#...#.", "#######", "###.###", "###.###", "#######"
	};
	static final String[] PADLOCK_OPEN = {
			"..###..", ".#...#.", ".....#.", "#######", "###.###", "###.###", "#######"
	};
	static final String[] PIN = {"..#..", ".###.", "#####", ".###.", "..#.."};

	/**
	 * Scans a square of half-size r + 4 using pixel centres. Distances above r + 3 form the INK
	 * outline at 0.92, r to r + 3 the rim (lighter inner pixel, darker outer), and the inside is
	 * lit from a point up-left at −0.38r, fading over 1.7r and dithered into 5 steps. The emblem
	 * is centred by its width on both axes, with transparent pixels skipped and colours pulled 55%
	 * toward grey when grey is set.
	 */
	static void orb(final Canvas t, final int cx, final int cy, final int r,
	                final Seg seg, final int rim, final boolean grey, final Canvas emblem) {
		final int body = grey ? 0x464A56 : seg.orb, light = grey ? 0x969CAA : seg.orbLight;
		// Outline, rim ring, then the dithered shaded body.
		for (int y = -r - 4; y <= r + 4; y++) for (int x = -r - 4; x <= r + 4; x++) {
			final double d = Math.hypot(x + 0.5, y + 0.5);
			if (d > r + 4) continue;
			if (d > r + 3) t.dot(cx + x, cy + y, INK, 0.92);
			else if (d > r) t.dot(cx + x, cy + y, d > r + 2 ? darken(rim, 0.3) : d < r + 1 ? lighten(rim, 0.25) : rim);
			else {
				final double lit = clamp01(1 - Math.hypot(x + r * 0.38, y + r * 0.38) / (r * 1.7));
				t.dot(cx + x, cy + y, mix(darken(body, 0.4), light, level(lit * 0.85, 5, x + 40, y + 40)));
			}
		}
		if (emblem != null) {
			final int es = emblem.w;
			for (int y = 0; y < emblem.h; y++) for (int x = 0; x < emblem.w; x++) {
				final int p = emblem.argb[y * emblem.w + x], a = p >>> 24;
				if (a == 0) continue;
				final int c = p & 0xFFFFFF;
				t.dot(cx - es / 2.0 + x, cy - es / 2.0 + y, grey ? mix(c, 0x969CAA, 0.55) : c, a / 255.0);
			}
		}
	}

	/**
	 * The disc's radius is br, with an INK outline out to br + 1.5 and a 1.5-pixel bevel inside
	 * the edge: lightened where dx + dy < 0 (upper left) and darkened elsewhere. The glyph is
	 * centred by integer halves, so a 7-wide glyph spans −3..+3, and its top row is painted PAPER.
	 */
	static void badge(final Canvas t, final int cx, final int cy, final double br,
	                  final int col, final String[] glyph) {
		final int end = (int) Math.ceil(br + 1.5);
		for (int dy = -end; dy <= end; dy++) for (int dx = -end; dx <= end; dx++) {
			final double d = Math.hypot(dx, dy);
			if (d > br + 1.5) continue;
			t.dot(cx + dx, cy + dy, d > br ? INK
					: d > br - 1.5 ? (dx + dy < 0 ? lighten(col, 0.45) : darken(col, 0.35))
					: mix(darken(col, 0.45), INK, 0.25));
		}
		final int gw = glyph[0].length(), gh = glyph.length;
		for (int y = 0; y < gh; y++) for (int x = 0; x < gw; x++) if (glyph[y].charAt(x) == '#')
			t.dot(cx - gw / 2 + x, cy - gh / 2 + y, y == 0 ? PAPER : OFF);
	}

	/** A single orb sprite, optionally with a locked (red) or unlocked (green) padlock badge. */
	public static Canvas orbSprite(final Seg seg, final int rim, final boolean grey,
	                               final String badgeKind, final int shake, final Canvas emblem) {
		// The canvas is 75×75 with its centre at 37. The badge sits at 37 + round(21·√½) = 52 on
		// both axes and reaches 10 pixels out, so small shakes stay on canvas. "locked" selects
		// the red padlock, and any other non-null kind the green open one.
		final int pad = 37;
		final Canvas t = new Canvas(pad * 2 + 1, pad * 2 + 1);
		orb(t, pad, pad, ORB_R, seg, rim, grey, emblem);
		if (badgeKind != null) {
			final boolean locked = badgeKind.equals("locked");
			badge(t, (int) Math.round(pad + ORB_R * Math.sqrt(0.5)) + shake,
					(int) Math.round(pad + ORB_R * Math.sqrt(0.5)), 8.5,
					locked ? RED : GREEN, locked ? PADLOCK : PADLOCK_OPEN);
		}
		return t;
	}

	// ── The wheel ──────────────────────────────────────────────────────────────────
	static final double[] ANGLE = {-Math.PI / 2, 0, Math.PI / 2, Math.PI};

	/** Cursor direction → slot: up 0 (Overworld), right 1, down 2, otherwise 3 (left). */
	public static int direction(final int dx, final int dy) {
		// Checks run in this order, so any upward offset wins: (5, −1) gives 0, and (0, 0) falls
		// through to 3.
		if (dy < 0) return 0;
		if (dx > 0) return 1;
		if (dy > 0) return 2;
		return 3;
	}

	/** The segment under an offset from the wheel centre, or -1 inside the hub or outside the ring. */
	public static int segmentAt(final double dx, final double dy) {
		// Accepts radii 30 to 98, a little beyond R_OUT so a lifted wedge still counts. Angle
		// differences are wrapped into [−π, π] with atan2(sin, cos), and the nearest slot wins,
		// with ties keeping the lower index. For example, (40, 10) has r ≈ 41.2 and angle ≈ 0.245,
		// so it returns 1.
		final double r = Math.hypot(dx, dy);
		if (r < R_IN || r > 98) return -1;
		final double a = Math.atan2(dy, dx);
		int best = 0;
		double bd = Double.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			final double d = Math.abs(Math.atan2(Math.sin(a - ANGLE[i]), Math.cos(a - ANGLE[i])));
			if (d < bd) {
				bd = d;
				best = i;
			}
		}
		return best;
	}

	/**
	 * @param segments up to four segments; `selected` is the hovered index (-1 none);
	 *                 `shake` the offset on the selected locked badge; `now` seconds
	 */
	public static Canvas paintWheel(final List<Segment> segments, final int selected, final int shake,
	                                final double now, final Emblems emblems) {
		final Canvas t = new Canvas(SIZE, SIZE);
		// The wheel's centre is 92 + 22 + 4 = 118, half of SIZE; each wedge spans ±SPAN, which is
		// 90° in all.
		final int c0 = R_OUT + PAD + LIFT;
		final double SPAN = Math.PI / 4;

		// The wedges: edge and rim, dithered fill, and a glow toward the orb when selected.
		for (int i = 0; i < segments.size() && i < 4; i++) {
			final Segment card = segments.get(i);
			final Seg seg = card.seg();
			// A HERE segment is never treated as selected, so it gets no lift, glow or rings even
			// while hovered.
			final boolean sel = i == selected && card.state() != State.HERE;
			final double a0 = ANGLE[i];
			final double ox = sel ? LIFT * Math.cos(a0) : 0, oy = sel ? LIFT * Math.sin(a0) : 0;
			final int rim = sel ? PAPER : card.state() == State.HERE ? ACCENT : STEEL;
			for (int y = -c0; y <= c0; y++) for (int x = -c0; x <= c0; x++) {
				final double r = Math.hypot(x + 0.5, y + 0.5);
				if (r > R_OUT || r < R_IN + 4) continue;
				final double a = Math.atan2(y + 0.5, x + 0.5), da = Math.atan2(Math.sin(a - a0), Math.cos(a - a0));
				// side is the distance in pixels from the wedge's boundary ray (angular margin ×
				// radius); dropping pixels closer than 1.5 leaves a gap between neighbouring
				// wedges.
				final double side = (SPAN - Math.abs(da)) * r;
				if (Math.abs(da) > SPAN || side < 1.5) continue;
				// e is the distance to the nearest wedge edge: below 1 is outline, 1 to 2 is the
				// rim colour, 2 to 3 is the darkened rim, and anything deeper is fill.
				final double e = Math.min(Math.min(R_OUT - r, r - (R_IN + 4)), side - 1.5);
				final double px = c0 + x + ox, py = c0 + y + oy;
				if (e < 1) {
					t.dot(px, py, INK, 0.95);
					continue;
				}
				if (e < 3) {
					t.dot(px, py, e < 2 ? rim : darken(rim, 0.45));
					continue;
				}
				// v runs from about 0.065 at the inner edge (r = 34) to 1 at R_OUT, so INK grows
				// denser outward, LIFT_C patches cluster near the hub, and flecks hit roughly 1.2%
				// of pixels.
				final double v = (r - R_IN) / (R_OUT - R_IN);
				int c = threshold(x + 900, y + 900) < 0.32 + 0.42 * v ? INK : FIELD;
				if (threshold(x + 907, y + 903) < 0.34 * (1 - v) * (1 - v)) c = LIFT_C;
				if (threshold(x * 3 + 11, y * 5 + 2) > 0.988) c = FLECK;
				if (sel) {
					// The glow fades over 58 pixels from the orb's position, is capped at 0.75 and
					// dithered into 4 steps; locking is applied after it, so a locked glow is
					// darkened too.
					final double g = clamp01(1 - Math.hypot(x - ORB_AT * Math.cos(a0), y - ORB_AT * Math.sin(a0)) / (R_OUT - R_IN - 4));
					final double k = level(g * 0.75, 4, x + 50, y + 50);
					if (k > 0) c = mix(c, darken(seg.orb, 0.25), k);
				}
				if (card.state() == State.LOCKED) c = darken(c, 0.25);
				t.dot(px, py, c, 0.94);
			}

			// The room's orb in the wedge; selected = rotating rings + four ticks.
			final int ocx = (int) Math.round(c0 + ORB_AT * Math.cos(a0) + ox), ocy = (int) Math.round(c0 + ORB_AT * Math.sin(a0) + oy);
			final int orbRim = card.state() == State.LOCKED ? DIM : card.state() == State.HERE ? ACCENT
					: sel ? PAPER : SILVER_DIM;
			// Every Seg has an emblem keyword, so emblems.get runs for each painted segment on
			// every call.
			orb(t, ocx, ocy, ORB_R, seg, orbRim, card.state() == State.LOCKED,
					seg.emblem == null ? null : emblems.get(seg.emblem));
			if (sel) {
				// step advances 8 times a second; a1 takes 16 positions, a full turn every 2 s,
				// and a2 turns the other way at three quarters of that speed.
				final int step = (int) Math.floor(now * 8);
				final double a1 = step % 16 / 16.0 * Math.PI * 2, a2 = -a1 * 0.75;
				for (int y = -35; y <= 35; y++) for (int x = -35; x <= 35; x++) {
					final double d = Math.hypot(x + 0.5, y + 0.5), th = Math.atan2(y + 0.5, x + 0.5);
					// Adding 4π keeps the % operand positive, since th ≥ −π and a1 < 2π. The inner
					// ring at radius 28 shows four dashes, each 5π/13 of its quarter; the outer
					// ring at 31 shows twelve half-filled dashes at 55% alpha.
					if (Math.abs(d - 28) < 0.75 && (th - a1 + 4 * Math.PI) % (Math.PI / 2) < Math.PI * 5 / 13)
						t.dot(ocx + x, ocy + y, PAPER, 0.95);
					if (Math.abs(d - 31) < 0.6 && (th - a2 + 4 * Math.PI) % (Math.PI / 6) < Math.PI / 12)
						t.dot(ocx + x, ocy + y, PAPER, 0.55);
				}
				for (int q = 0; q < 4; q++) {
					final double a = a2 + q * Math.PI / 2;
					final double sx = ocx + 34 * Math.cos(a), sy = ocy + 34 * Math.sin(a);
					for (int y = -2; y <= 2; y++) for (int x = -2; x <= 2; x++) if (Math.hypot(x, y) <= 1.4)
						t.dot(sx + x, sy + y, ACCENT);
				}
			}

			// Badge: padlock (red, shaking when selected) for locked, pin for the current room.
			final int bx = (int) Math.round(ocx + ORB_R * Math.sqrt(0.5)), by = (int) Math.round(ocy + ORB_R * Math.sqrt(0.5));
			if (card.state() == State.LOCKED) badge(t, bx + (i == selected ? shake : 0), by, 8.5, RED, PADLOCK);
			else if (card.state() == State.HERE) badge(t, bx, by, 8.5, ACCENT, PIN);
		}

		// The centre hub: outline, steel rim (lighter upper half), speckled face.
		for (int y = -R_IN - 1; y <= R_IN + 1; y++) for (int x = -R_IN - 1; x <= R_IN + 1; x++) {
			final double r = Math.hypot(x + 0.5, y + 0.5);
			if (r > R_IN) continue;
			t.dot(c0 + x, c0 + y, r > R_IN - 1 ? INK : r > R_IN - 3 ? (y < 0 ? STEEL : STEEL_DARK)
					: threshold(x + 300, y + 300) < 0.55 ? INK : FIELD, 0.97);
		}

		// The needle pointing at the selection, its faint trail, and the axis dot.
		final double na = ANGLE[Math.max(0, Math.min(3, selected))];
		final double nx = c0 + 24 * Math.cos(na), ny = c0 + 24 * Math.sin(na);
		for (int k = 4; k < 21; k++) t.dot(c0 + k * Math.cos(na), c0 + k * Math.sin(na), ACCENT_LIT, 0.35);
		// A diamond by Manhattan distance centred 24 pixels out: INK at distance 4, darkened
		// accent at 3, and the lit accent on its upper half.
		for (int dy = -4; dy <= 4; dy++) for (int dx = -4; dx <= 4; dx++) {
			final int d = Math.abs(dx) + Math.abs(dy);
			if (d <= 4) t.dot(nx + dx, ny + dy, d == 4 ? INK : d == 3 ? darken(ACCENT, 0.3)
					: dy < 0 ? ACCENT_LIT : ACCENT);
		}
		for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++)
			if (Math.abs(dx) + Math.abs(dy) <= 2)
				t.dot(c0 + dx, c0 + dy, (Math.abs(dx) + Math.abs(dy)) == 2 ? INK : SILVER_DIM);
		return t;
	}

	/**
	 * A dark backdrop band whose alpha falls off toward the edges in dithered steps.
	 */
	public static Canvas band(final int cols, final int rows, final int alpha) {
		// u and v go from 0 at the centre to 1 at the edges. The horizontal factor is full while u
		// ≤ 0.68 and the vertical one while v ≤ 0.45; their product is dithered into 5 steps that
		// scale alpha, so at k = 1 and alpha 200 a pixel gets 200/255 ≈ 0.78.
		final Canvas t = new Canvas(cols, rows);
		for (int y = 0; y < t.h; y++) for (int x = 0; x < t.w; x++) {
			final double u = Math.abs((x + 0.5) / t.w * 2 - 1), v = Math.abs((y + 0.5) / t.h * 2 - 1);
			final double k = level(clamp01((1 - u) / 0.32) * clamp01((1 - v) / 0.55), 5, x, y);
			if (k > 0) t.dot(x, y, 0x090B10, alpha / 255.0 * k);
		}
		return t;
	}
}
