/*
 * Paints one Element card into a Texels canvas. paint fills a C record with the seal geometry,
 * clock, colour and power, then passes it to one aura routine chosen by the entry id, which draws
 * around the seal. paint then lays the dark clipped panel and its rim over the middle and draws a
 * few effects in front. The aura routines share the colour helpers, the signed distance from
 * outside and rimPoint, and read the card clock, so each frame animates; a still card freezes the
 * clock at 0.6. Order matters: back layers of the sakura ribbon and Gift Bad orbs go before the
 * panel and their front layers after it. The Gift Bad slick is read once on demand and kept in
 * static fields until reload clears them; preload fills that cache ahead of time.
 */
package net.mcreator.bleachcraft.client.elementroll;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.Texels;

/**
 * Paints each Element's card: a dark panel with a clipped rim, wrapped in
 * an animated aura built from that Element's own effect.
 */
public final class ElementRollCards {
	/**
	 * Everything here is static, so the constructor is private and never called.
	 */
	private ElementRollCards() {}

	/** The dark field the panel bed is mixed from. */
	private static final int[] FIELD = {11, 13, 20};

	/**
	 * The same array is returned by galaxy and handed to many drawing calls, so no code here
	 * writes into it.
	 */
	private static final int[] WHITE = {255, 255, 255};

	/** Dim rim grey, tinted toward the Element's colour on unfocused cards. */
	private static final int[] SILVER_DIM = {139, 147, 160};

	/** Padding on every side of the seal where the aura is drawn, in card pixels. */
	public static final int AURA_PAD = 26;
	/** The focus rim colour. */
	private static final int[] PAPER = {246, 248, 251};

	// <editor-fold defaultstate="collapsed" desc="primitives">
	private static final double PI = Math.PI;

	/**
	 * One full turn in radians, used to space items evenly around a circle.
	 */
	private static final double TAU = Math.PI * 2;

	/**
	 * The four cardinal offsets, used for outline tests and for the plus-shaped glints around
	 * bright pixels.
	 */
	private static final int[][] NEIGHBOURS = {
			{1, 0}, {-1, 0}, {0, 1}, {0, -1}
	};

	/** The geometry every aura shape is measured against, in card pixels. */
	private static final class C {
		/** Seal rect origin on the card (absolute pixel coordinates). */
		double x0, y0;
		/** Seal rect size. */
		double w, h;
		/** Seal centre. */
		double cx, cy;
		/** The card's clock — or one frozen frame for still cards. */
		double t;
		/** The Element's own colour, full-range 0-255. */
		int[] col;
		/** The card's intensity, 0.35 (dim) - 1 (focus). */
		double power;
	}

	/** Blend toward {@code b}, rounding each channel. */
	private static int[] mix(int[] a, int[] b, double t) {
		// Interpolates channel by channel: t = 0 gives a and t = 1 gives b. For example, with
		// FIELD's red 11 and a deep red of 100 at t = 0.15, the result is 11 + 89 × 0.15 = 24.35,
		// which rounds to 24.
		int[] out = new int[3];
		for (int i = 0; i < 3; i++) out[i] = (int) ElementRollKit.jsRound(a[i] + (b[i] - a[i]) * t);
		return out;
	}

	/**
	 * Scales each channel by 1 - k. For example, PAPER's 246 with k = 0.55 becomes 110.7, which
	 * rounds to 111.
	 */
	private static int[] darken(int[] c, double k) {
		return new int[] {(int) ElementRollKit.jsRound(c[0] * (1 - k)), (int) ElementRollKit.jsRound(c[1] * (1 - k)),
				(int) ElementRollKit.jsRound(c[2] * (1 - k))};
	}

	/**
	 * Moves each channel a fraction k of the way to 255. For example, 246 with k = 0.35 becomes
	 * 249.15, which rounds to 249.
	 */
	private static int[] lighten(int[] c, double k) {
		return new int[] {(int) ElementRollKit.jsRound(c[0] + (255 - c[0]) * k), (int) ElementRollKit.jsRound(c[1] + (255 - c[1]) * k),
				(int) ElementRollKit.jsRound(c[2] + (255 - c[2]) * k)};
	}

	/**
	 * Pins a weight into 0..1 so the flame's upward bias cannot go negative below the seal centre
	 * or exceed 1 above it.
	 */
	private static double clamp01(double v) {return v < 0 ? 0 : (v > 1 ? 1 : v);}

	/**
	 * StrictMath gives bit-identical results on every JVM, so the noise inputs and sprite
	 * positions come out the same everywhere.
	 */
	private static double sin(double v) {return StrictMath.sin(v);}

	private static double cos(double v) {return StrictMath.cos(v);}

	private static double pow(double a, double b) {return StrictMath.pow(a, b);}

	/** Inside a w x h rect whose corners are clipped diagonally by {@code cut}. */
	private static boolean inCut(int x, int y, int w, int h, int cut) {
		// A pixel counts as inside when it is within the w × h bounds and its x+y distance to each
		// of the four corners is at least cut, which trims a diagonal triangle from each corner.
		// With cut 3, (0,2) sums to 2 and is clipped, while (1,2) sums to 3 and is kept.
		return x >= 0 && y >= 0 && x < w && y < h && x + y >= cut && (w - 1 - x) + y >= cut && x + (h - 1 - y) >= cut
				&& (w - 1 - x) + (h - 1 - y) >= cut;
	}

	/** Signed distance from the seal rect: negative inside, 0 on the edge. */
	private static double outside(double x, double y, C c) {
		// dx and dy are how far the point overshoots the inclusive rect x0..x0+w-1 and y0..y0+h-1
		// on each axis; both are zero inside it.
		double dx = Math.max(Math.max(c.x0 - x, 0), x - (c.x0 + c.w - 1));
		double dy = Math.max(Math.max(c.y0 - y, 0), y - (c.y0 + c.h - 1));
		// Inside the rect, the value is minus the distance to the nearest edge, so a pixel three
		// in from the left edge, and farther from the others, gives -3.
		if (dx == 0 && dy == 0) return -Math.min(Math.min(x - c.x0, (c.x0 + c.w - 1) - x), Math.min(y - c.y0, (c.y0 + c.h - 1) - y));
		// Outside the rect, the value is the Euclidean distance to the nearest rect point; a point
		// 3 px right of and 4 px above a corner gives 5.
		return ElementRollKit.hypot(dx, dy);
	}
	// </editor-fold>

	/**
	 * A noisy flame fringe around the seal edge, reaching further on the
	 * upper half. {@code ramp} runs outer->inner colour; {@code reach} is how
	 * far the tongues climb; {@code power} (0-1) scales their length.
	 */
	private static void edgeFlame(Texels L, C c, int[][] ramp, double reach, double rise, double scale, double power,
			double inner) {
		double t = c.t;
		// Every canvas pixel is tested, so the cost grows with the full padded card, not just the
		// fringe.
		for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
			double d = outside(x, y, c);
			// Skips pixels deeper inside than inner and pixels beyond 1.7 × reach, which is used
			// as the outer cutoff for the tongues.
			if (d < -inner || d > reach * 1.7) continue;
			// up is 0 at the seal centre line and below it, and rises to 1 at reach pixels above
			// the top edge, so tongues are longer on the upper half.
			double up = clamp01((c.y0 + c.h * 0.5 - y) / (c.h * 0.5 + reach));
			// The noise y coordinate is squashed by 0.7 and offset by t × rise; as t grows, a
			// given noise feature appears at a smaller y, so the tongues climb.
			double n = ElementRollKit.fbm(x * scale, y * scale * 0.7 + t * rise);
			double len = reach * (0.4 + 0.6 * n) * (0.5 + 1.1 * up) * (0.55 + 0.45 * power);
			// Inside the seal, v fades from 1 at the edge to 1 - 0.6 × inner/(inner+1), which is
			// 0.6 when inner is 2. Outside, v falls linearly to 0 at len; max(1, len) keeps the
			// divisor from reaching zero.
			double v = d < 0 ? 1 + (d / (inner + 1)) * 0.6 : 1 - d / Math.max(1, len);
			if (v <= 0) continue;
			// Low v near the tongue tips picks early ramp entries and high v near the seal picks
			// late ones, with noise jitter. With five colours, v = 1 and n = 0.5 give floor(5 ×
			// 0.95) = 4, the last entry; the min caps any overshoot.
			int k = (int) Math.min(ramp.length - 1, Math.floor(v * ramp.length * (0.7 + 0.5 * n)));
			// Opacity is 0.35 + 0.8 v, capped at 1, so even faint tongue tips stay visible.
			L.dot(x, y, ramp[k], Math.min(1, 0.35 + v * 0.8), 4);
		}
	}

	/** A soft glow band just outside the seal. */
	private static void halo(Texels L, C c, int[] col, double reach, double peak) {
		for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
			double d = outside(x, y, c);
			if (d <= 0 || d > reach) continue;
			// The glow falls off with the square of the distance; at half of reach it is 0.25 ×
			// peak, and pixels on or inside the seal get nothing.
			double v = pow(1 - d / reach, 2) * peak;
			L.dot(x, y, col, v, 5);
		}
	}

	/** Point {@code off} px outside the seal at perimeter fraction {@code u}, running clockwise from the top-left corner. */
	private static double[] rimPoint(C c, double u, double off) {
		// The perimeter length; u is a fraction of it. With w = 20 and h = 30 the length is 100,
		// and u = 0.35 gives s = 35, which is past the 20 px top edge, so the point lands 15 px
		// down the right side, off px outward.
		double per = 2 * (c.w + c.h);
		// JS-style floored modulo so a negative u wraps instead of going negative.
		double s = ((u % 1) + 1) % 1 * per;
		if (s < c.w) return new double[] {c.x0 + s, c.y0 - off};
		s -= c.w;
		if (s < c.h) return new double[] {c.x0 + c.w + off, c.y0 + s};
		s -= c.h;
		if (s < c.w) return new double[] {c.x0 + c.w - s, c.y0 + c.h + off};
		s -= c.w;
		return new double[] {c.x0 - off, c.y0 + c.h - s};
	}

	// <editor-fold defaultstate="collapsed" desc="shared sprites">
	/** The sakura petal: 4x3 cells, flipped by bit 0/1 and turned by bit 2. */
	private static final String[] PETAL = {".lb.", "lbbs", ".bss"};

	/** The slick texture's edge in pixels. */
	private static final int SLICK = 48;
	/** Lazily-read RGBA of the Gift Bad slick texture. */
	private static byte[] slickTex;
	private static boolean slickTried;

	/**
	 * tilt swaps row and column, which turns the 3 × 4 pattern into a 4 × 3 one; any cell outside
	 * the pattern reads as empty.
	 */
	private static char petalAt(boolean tilt, int r, int q) {
		int row = tilt ? q : r;
		int col = tilt ? r : q;
		if (row < 0 || row >= PETAL.length || col < 0 || col >= PETAL[row].length()) return '.';
		return PETAL[row].charAt(col);
	}

	private static char petalCell(boolean tilt, boolean fx, boolean fy, int H, int W, int r, int q) {
		// The flips mirror within the H × W box before the transpose in petalAt.
		int rr = fy ? H - 1 - r : r;
		int qq = fx ? W - 1 - q : q;
		return petalAt(tilt, rr, qq);
	}

	/** One petal: body with lit and shaded cells, outlined in {@code rim}. */
	private static void petal(Texels L, double x, double y, int k, int[] body, int[] lit, int[] shade, int[] rim) {
		int X = (int) ElementRollKit.jsRound(x), Y = (int) ElementRollKit.jsRound(y);
		// Bit 0 of k mirrors x, bit 1 mirrors y and bit 2 transposes, so k steps through eight
		// orientations; higher bits have no effect.
		boolean fx = (k & 1) != 0, fy = (k >> 1 & 1) != 0, tilt = (k >> 2 & 1) != 0;
		int H = tilt ? 4 : 3, W = tilt ? 3 : 4;
		// The loop runs one cell past each side so that the outline ring around the body can be
		// drawn.
		for (int r = -1; r <= H; r++) for (int q = -1; q <= W; q++) {
			char ch = (r < 0 || q < 0 || r >= H || q >= W) ? '.' : petalCell(tilt, fx, fy, H, W, r, q);
			// An empty cell gets the rim colour at 0.85 only when a cardinal neighbour is a filled
			// cell; passing a null rim draws no outline.
			if (ch == '.') {
				boolean near = false;
				for (int[] n : new int[][] {{0, 1}, {1, 0}, {0, -1}, {-1, 0}}) {
					int rr = r + n[0], qq = q + n[1];
					if (rr >= 0 && qq >= 0 && rr < H && qq < W && petalCell(tilt, fx, fy, H, W, rr, qq) != '.') {near = true; break;}
				}
				if (near && rim != null) L.over(X + q, Y + r, rim, 0.85);
			} else L.over(X + q, Y + r, ch == 'l' ? lit : (ch == 's' ? shade : body), 1);
		}
	}

	/** Sakura ribbon that orbits the seal: the back half behind the panel, the front half over it. */
	private static void sakuraRibbon(Texels L, C c, boolean front) {
		// Only the body takes the Element's colour; the lit, shade and rim pinks are fixed.
		int[] body = c.col, lit = new int[] {255, 222, 236}, shade = new int[] {200, 72, 126}, rim = new int[] {130, 34, 76};
		// The petal count grows with power: 110 + 70 × 0.7 = 159 on an unfocused card and 180 on a
		// focused one.
		double n = ElementRollKit.jsRound(110 + 70 * c.power);
		double rx = c.w / 2 + 10;
		for (int i = 0; i < n; i++) {
			// Stepping index by 0.618034 and keeping the fraction scatters consecutive petals
			// along the ribbon, and t × 0.12 slides them all along it, wrapping about every 8.3
			// time units.
			double p = ((i * 0.618034) % 1 + c.t * 0.12) % 1;
			// Each climb winds 1.6 turns; odd indices start half a turn later, which makes two
			// strands, and a small hashed jitter breaks up the spacing.
			double ang = p * TAU * 1.6 + (i % 2) * PI + (ElementRollKit.hash(i, 3) - 0.5) * 0.35;
			double z = sin(ang);
			// sin(ang) acts as depth: z ≥ 0 is the front half. Each call draws only one half, so
			// paint calls with false before the panel and with true after it.
			if ((z >= 0) != front) continue;
			double band = (ElementRollKit.hash(i, 4) - 0.5) * (i % 5 == 0 ? 20 : 4);
			double x = c.cx + cos(ang) * (rx + band * 0.5) - 2;
			// As p runs from 0 to 1, y climbs from 8 px below the seal to 14 px above its top (y0
			// + h + 8 - (h + 22) = y0 - 14), with z adding a 3 px bob.
			double y = c.y0 + c.h + 8 - p * (c.h + 22) + band * 0.4 + z * 3;
			// k advances six steps per time unit, so each petal tumbles through the eight
			// orientations; i × 1.7 desynchronises neighbours.
			int k = (int) Math.floor(c.t * 6 + i * 1.7);
			// Every seventh petal is drawn white.
			boolean white = i % 7 == 0;
			petal(L, x, y, k, white ? new int[] {255, 246, 250} : body, white ? WHITE : lit, white ? lit : shade, rim);
		}
	}
	// </editor-fold>

	private static void senbonzakura(Texels L, C c) {
		halo(L, c, c.col, 18, 0.6 * c.power);
		// Only the back half of the ribbon is drawn here; paint adds the front half over the
		// panel.
		sakuraRibbon(L, c, false);
	}

	private static void zangetsu(Texels L, C c) {
		edgeFlame(L, c, new int[][] {{8, 8, 14}, {14, 16, 30}, {24, 34, 80}, {110, 170, 255}, {220, 238, 255}}, 17, 2.8, 0.2, c.power, 2);
	}

	private static void nozarashi(Texels L, C c) {
		edgeFlame(L, c, new int[][] {{120, 70, 8}, {210, 140, 20}, {255, 206, 70}, {255, 240, 170}}, 16, 3.4, 0.26, c.power, 2);
		for (int i = 0; i < 8; i++) {
			// Eight sparks loop once every 1/0.9 time units, each offset by its hash. They rise up
			// to 19 px above the top edge, fade as 1 - life, and sway ±2 px.
			double life = (c.t * 0.9 + ElementRollKit.hash(i, 4)) % 1;
			double x = c.x0 + ElementRollKit.hash(i, 5) * c.w + sin(c.t * 5 + i) * 2;
			double y = c.y0 - 2 - life * 19;
			L.dot(x, y, i % 2 != 0 ? new int[] {255, 236, 150} : WHITE, 1 - life, 4);
		}
	}

	private static void sakanade(Texels L, C c) {
		int[] pink = {255, 102, 184}, lav = {206, 176, 255}, pinkLit = lighten(pink, 0.35);
		for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
			double d = outside(x, y, c);
			if (d < -1 || d > 18) continue;
			// The angle of the pixel around the seal centre drives the pattern.
			double ang = StrictMath.atan2(y - c.cy, x - c.cx);
			// Sampling the noise at the cosine and sine of the angle, not at the raw angle, keeps
			// the pattern continuous where atan2 jumps between -π and π. Adding t × 0.5 to the
			// angle rotates the pattern.
			double n = ElementRollKit.fbm(cos(ang + c.t * 0.5) * 2 + d * 0.18, sin(ang + c.t * 0.5) * 2 + c.t * 0.4);
			// Noise below 0.28 shows nothing, and the strength fades to zero at 18 px out. max(0,
			// d) gives the one allowed inside pixel full strength.
			double v = (n - 0.28) * 2.6 * (1 - Math.max(0, d) / 18) * (0.5 + 0.5 * c.power);
			if (v <= 0) continue;
			L.dot(x, y, n > 0.6 ? pinkLit : (n > 0.48 ? pink : lav), Math.min(0.95, v), 4);
		}
	}

	private static void hyorinmaru(Texels L, C c) {
		for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
			double d = outside(x, y, c);
			// Only pixels outside the seal, out to 18 px, get the mist.
			if (d <= 0 || d > 18) continue;
			double n = ElementRollKit.fbm(x * 0.12 + c.t * 0.3, y * 0.12 - c.t * 0.5);
			// The mist falls off with the 1.5 power of distance; at 9 px, (0.5)^1.5 ≈ 0.35 before
			// the noise and power factors.
			double v = pow(1 - d / 18, 1.5) * (0.2 + n * 0.8) * (0.55 + 0.45 * c.power);
			L.dot(x, y, n > 0.58 ? new int[] {236, 250, 255} : new int[] {176, 226, 255}, v * 0.7, 5);
		}
		for (int i = 0; i < 12; i++) {
			// Each flake falls at its own hashed speed with its own hashed start row, and wraps
			// back to the top with modulo rows.
			double fall = (c.t * (5 + ElementRollKit.hash(i, 10) * 4) + ElementRollKit.hash(i, 11) * L.rows) % L.rows;
			double x = ElementRollKit.jsRound(ElementRollKit.hash(i, 12) * L.cols + sin(c.t * 1.5 + i) * 2);
			double y = ElementRollKit.jsRound(fall);
			// Flakes that land on the seal or within one pixel of it are skipped so snow never
			// covers the panel.
			if (outside(x, y, c) <= 1) continue;
			boolean big = i % 3 == 0;
			L.over(x, y, WHITE, 1);
			// Every third flake gets a pale plus around its white centre.
			if (big) for (int[] n : NEIGHBOURS) L.over(x + n[0], y + n[1], new int[] {200, 236, 255}, 0.9);
		}
	}

	/** One ice shard from (x, y) along {@code ang}, with a lit facet and a glint at fraction {@code glint} of its length. */
	private static void crystal(Texels L, double x, double y, double ang, double len, double width, double glint) {
		int[] iceDark = {52, 116, 176}, ice = {150, 214, 250}, iceLit = {226, 246, 255};
		// Unit vector along the shard, and a perpendicular half-width offset for the two base
		// corners.
		double ux = cos(ang), uy = sin(ang);
		double px = -uy * width / 2, py = ux * width / 2;
		double[] tip = {x + ux * len, y + uy * len};
		double[] left = {x + px, y + py};
		double[] right = {x - px, y - py};
		double[] mid = {x + ux * len * 0.25, y + uy * len * 0.25};
		// The full shard is a triangle from the two base corners to the tip, outlined in iceDark.
		L.poly(new double[][] {left, right, tip}, ice, 1, iceDark);
		// The lit facet covers the left half, from the left base corner through a point a quarter
		// of the way up the axis to the tip.
		L.poly(new double[][] {left, mid, tip}, iceLit, 1, null);
		// The glint is drawn only while its fraction lies in 0..1; callers feed phases that run
		// past that range, so the glint shows for part of each cycle.
		if (glint >= 0 && glint <= 1) {
			double gx = x + ux * len * glint, gy = y + uy * len * glint;
			L.over(ElementRollKit.jsRound(gx), ElementRollKit.jsRound(gy), WHITE, 1);
		}
	}

	/** Frost crust on the rim, shards at the corners, top and sides, and a turning star above the seal. */
	private static void frost(Texels L, C c) {
		int[][] crust = {{70, 140, 200}, {150, 214, 250}, {214, 242, 255}, {246, 252, 255}};
		for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
			double d = outside(x, y, c);
			// The crust band is at most 6 px wide, and a noise-driven depth decides how much of it
			// each spot fills.
			if (d < 0 || d > 6) continue;
			double depth = 1.2 + ElementRollKit.fbm(x * 0.35, y * 0.35) * 4.2 * (0.6 + 0.4 * c.power);
			if (d > depth) continue;
			double f = ElementRollKit.fbm(x * 0.55 + 7, y * 0.55 - 3);
			// The outermost pixel of the crust takes the darkest blue; the rest is split into
			// three lighter shades by a second noise.
			int k = d > depth - 1 ? 0 : (f > 0.62 ? 3 : (f > 0.47 ? 2 : 1));
			L.set(x, y, crust[k]);
		}
		double s = 0.55 + 0.45 * c.power;
		// Each corner's angle points diagonally outward from the seal; with y growing downward,
		// -π/4 at the top-right aims up and to the right.
		double[][] corners = {{c.x0, c.y0, -2.356194490192345}, {c.x0 + c.w, c.y0, -0.7853981633974483},
				{c.x0 + c.w, c.y0 + c.h, 0.7853981633974483}, {c.x0, c.y0 + c.h, 2.356194490192345}};
		for (int ci = 0; ci < corners.length; ci++) {
			double x = corners[ci][0], y = corners[ci][1], ang = corners[ci][2];
			for (int k = -1; k <= 1; k++) {
				// The centre shard of each corner fan is 20 px and the two flank shards 12 px plus
				// a hashed extra, all scaled by s; the bottom corners are 0.8 as long.
				double len = (k == 0 ? 20 : 12 + ElementRollKit.hash(ci * 3 + k, 40) * 5) * s * (ci >= 2 ? 0.8 : 1);
				// The glint phase spans -0.3 to 1.3, so each shard's glint is on for the in-range
				// part of its sweep and off for the rest.
				double glint = (c.t * 0.6 + ci * 0.3 + k * 0.17) % 1.6 - 0.3;
				crystal(L, x, y, ang + k * 0.45, len, k == 0 ? 9 : 6, glint);
			}
		}
		for (int i = 0; i < 4; i++) {
			// Four upward shards sit at 20, 40, 60 and 80 percent of the seal width, jittered by
			// ±2 px and tilted by a hashed angle.
			double x = c.x0 + c.w * (0.2 + 0.2 * i) + (ElementRollKit.hash(i, 41) - 0.5) * 4;
			double len = (8 + ElementRollKit.hash(i, 42) * 9) * s;
			crystal(L, x, c.y0, -PI / 2 + (ElementRollKit.hash(i, 43) - 0.5) * 0.7, len, 6, (c.t * 0.7 + i * 0.25) % 1.5 - 0.3);
		}
		double[][] sides = {{-1, c.x0}, {1, c.x0 + c.w}};
		for (double[] sd : sides) {
			double side = sd[0], sx = sd[1];
			double y = c.y0 + c.h * 0.36;
			for (int k = -1; k <= 1; k++) {
				// Left shards point near π and right shards near 0; the -0.2 × side term tilts
				// both fans slightly upward, and k spreads each fan by 0.5 rad.
				double ang = (side < 0 ? PI : 0) + k * 0.5 * side - 0.2 * side;
				crystal(L, sx, y + k * 4, ang, (k == 0 ? 13 : 8) * s, k == 0 ? 7 : 5, (c.t * 0.5 + side + k * 0.2) % 1.7 - 0.3);
			}
		}
		// A four-bladed star 9 px above the seal turns 0.25 rad per time unit; its blades are a
		// quarter turn apart.
		double fx = c.cx, fy = c.y0 - 9;
		int[] lav = {176, 160, 246}, lavLit = {224, 214, 255};
		double turn = c.t * 0.25;
		for (int q = 0; q < 4; q++) {
			double a = turn + q * PI / 2;
			double ux = cos(a), uy = sin(a);
			// Each blade is a kite: 3 px to either side of the centre, 10 px out to the tip, and
			// back to the centre.
			L.poly(new double[][] {{fx + -uy * 3, fy + ux * 3}, {fx + ux * 10, fy + uy * 10}, {fx + uy * 3, fy - ux * 3},
					{fx, fy}}, lav, 1, new int[] {92, 80, 170});
			L.over(ElementRollKit.jsRound(fx + ux * 4), ElementRollKit.jsRound(fy + uy * 4), lavLit, 1);
			L.over(ElementRollKit.jsRound(fx + ux * 5), ElementRollKit.jsRound(fy + uy * 5), lavLit, 1);
		}
		L.over(ElementRollKit.jsRound(fx), ElementRollKit.jsRound(fy), WHITE, 1);
	}

	private static void pantera(Texels L, C c) {
		int[][] fur = {{12, 44, 86}, {26, 110, 178}, {88, 214, 255}, {214, 248, 255}};
		halo(L, c, new int[] {88, 214, 255}, 12, 0.35 * c.power);
		// Forty-six spikes are spaced evenly round the perimeter by rimPoint, with a tiny hashed
		// shift.
		int spikes = 46;
		for (int i = 0; i < spikes; i++) {
			double u = ((double) i / spikes) + (ElementRollKit.hash(i, 50) - 0.5) * 0.01;
			// flick swings between 0.2 and 1 at a different phase for each spike, so the fur
			// ripples.
			double flick = 0.6 + 0.4 * sin(c.t * 7 + i * 2.3);
			double len = (4 + ElementRollKit.hash(i, 51) * 9) * flick * (0.6 + 0.4 * c.power);
			// Each spike is walked outward one pixel per step, with the offset equal to s2, and
			// leans along the perimeter by up to 0.006 of its length, in opposite directions for
			// odd and even spikes.
			for (int s2 = 0; s2 <= len; s2++) {
				double[] p = rimPoint(c, u + (i % 2 != 0 ? 1 : -1) * (s2 / len) * 0.006, s2);
				// The colour index is 3 at the base and falls toward 0 at the tip; at s2 = 0,
				// floor(4) = 4 is capped to 3.
				int k = (int) Math.min(3, Math.floor((1 - s2 / (len + 1)) * 4));
				L.over(ElementRollKit.jsRound(p[0]), ElementRollKit.jsRound(p[1]), fur[k], 1);
			}
		}
	}

	/** Five claw slashes raked across the seal, alternating direction each period, then fading. */
	private static void desgarron(Texels L, C c) {
		double period = 1.4;
		// Each 1.4-unit period has a 0.18 rake-in and a 0.9 fade, then 0.32 units with no slashes.
		double local = c.t % period;
		double rake = 0.18, fade = 0.9;
		if (local > rake + fade) return;
		// p grows the slashes from 0 to full length during the rake-in; after runs from 0 to 1
		// through the fade.
		double p = Math.min(1, local / rake);
		double after = local > rake ? (local - rake) / fade : 0;
		// The direction mirrors about the centre on every other period. At t = 1.5, local is 0.1,
		// p ≈ 0.56, and floor(1.5/1.4) = 1 is odd, so flip is -1.
		double flip = Math.floor(c.t / period) % 2 != 0 ? -1 : 1;
		int[] blue = {88, 214, 255};
		for (int b = 0; b < 5; b++) {
			// The five strokes are offset by -16, -8, 0, 8 and 16 px; the two outer ones are
			// three-quarters length and thinner.
			double off = (b - 2) * 8;
			boolean outer = b == 0 || b == 4;
			double len = (c.h + 20) * (outer ? 0.75 : 1);
			for (int s = 0; s < len * p; s++) {
				double q = s / len;
				double x = c.cx + flip * ((q - 0.5) * (c.w + 16) + off * 1.1);
				double y = c.cy - len / 2 + s + off * 0.25 * flip;
				// The stroke width tapers by sin(q π) to nothing at both ends.
				double width = sin(q * PI) * (outer ? 2.2 : 3.4);
				double a = after != 0 ? (1 - after) * 0.8 : 1;
				for (double w = -width; w <= width; w++) {
					// While raking, the outermost pixel across each stroke is blue and the core
					// white; during the fade the whole stroke turns blue at (1 - after) × 0.8.
					boolean edge = Math.abs(w) > width - 1;
					L.over(ElementRollKit.jsRound(x + w), ElementRollKit.jsRound(y), after != 0 ? blue : (edge ? blue : WHITE), a);
				}
			}
		}
	}

	private static void tiburon(Texels L, C c) {
		int[] deep = {36, 72, 142}, base = {46, 96, 172}, line = {88, 196, 236}, foam = {226, 250, 252};
		for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
			double d = outside(x, y, c);
			if (d <= 0 || d > 12) continue;
			// down is the fraction of the seal height measured from its top; swell is a waterline
			// near 0.25 that rolls with two sine waves over x and time.
			double down = (y - c.y0) / c.h;
			double swell = 0.25 + sin(x * 0.3 + c.t * 2.6) * 0.06 + sin(x * 0.11 - c.t * 1.4) * 0.05;
			// Pixels above the waterline get no water, so the wash covers only the lower part of
			// the rim.
			if (down < swell) continue;
			// The water reaches 5 px at the waterline and up to 11 px lower down, scaled by power.
			double reach = 5 + 6 * clamp01((down - swell) * 2.2) * (0.6 + 0.4 * c.power);
			if (d > reach) continue;
			// Foam marks the outer edge of the water and a thin band just under the waterline.
			boolean edge = (reach - d) < 1.2 || (down - swell) < 0.03;
			double web = ElementRollKit.fbm(x * 0.32 + c.t * 0.6, y * 0.32 - c.t * 0.4);
			// Noise near 0.5 draws bright web lines, and above or below that it picks the base or
			// deep blue.
			int[] col = edge ? foam : (Math.abs(web - 0.5) < 0.05 ? line : (web > 0.55 ? base : deep));
			L.set(x, y, col);
		}
		for (int i = 0; i < 7; i++) {
			// Seven droplets alternate sides; each arcs up to 12 px upward while drifting 3 to 12
			// px out from the seal edge, and fades as it goes.
			double life = (c.t * 0.7 + ElementRollKit.hash(i, 13)) % 1;
			double side = i % 2 != 0 ? 1 : -1;
			double x = c.cx + side * (c.w / 2 + 3 + life * 9);
			double y = c.y0 + c.h * 0.35 - sin(life * PI) * 12 + ElementRollKit.hash(i, 14) * 10;
			L.dot(x, y, i % 3 != 0 ? line : foam, 1 - life * 0.7, 4);
		}
	}

	private static void losLobos(Texels L, C c) {
		edgeFlame(L, c, new int[][] {{24, 26, 80}, {60, 70, 180}, {150, 160, 255}, {226, 230, 255}}, 11, 2, 0.2, c.power * 0.8, 2);
		// Each lane is [y, direction, phase]: one 8 px above the seal running right and one 8 px
		// below running left, half a cycle behind.
		double[][] lanes = {{c.y0 - 8, 1, 0}, {c.y0 + c.h + 8, -1, 0.5}};
		int[] trail = {150, 160, 255}, rimCol = {226, 232, 255};
		int[] light = {150, 160, 255}, mid = {90, 100, 220}, dark = {50, 56, 160};
		for (int i = 0; i < lanes.length; i++) {
			double lane = lanes[i][0];
			double dir = lanes[i][1];
			double phase = lanes[i][2];
			// A missing wolf model leaves the lane empty and does not stop the rest of the aura.
			Texels sprite = ElementRollModels.creature("wolf", 34, dir > 0 ? 90 : -90, "running", c.t + i * 0.13, null);
			if (sprite == null) continue;
			int sw = sprite.cols, sh = sprite.rows;
			double across = L.cols + sw;
			double p = (c.t * 0.3 + phase) % 1;
			// Over one cycle of p, which is 1/0.3 time units, a wolf travels from fully off one
			// edge to fully off the other, since across includes the sprite width.
			double x0 = ElementRollKit.jsRound(dir > 0 ? -sw + p * across : L.cols - p * across);
			double y0 = ElementRollKit.jsRound(lane - sh / 2.0);
			// Six trail dots sit behind the wolf, on the side opposite its direction, fading from
			// 0.47 to 0.07.
			for (int k = 1; k <= 6; k++) L.dot(x0 + sw / 2.0 - dir * (sw / 2.0 + k * 2), y0 + sh * 0.55, trail,
					0.55 - k * 0.08, 4);
			for (int y = 0; y < sh; y++) for (int x = 0; x < sw; x++) {
				int v = sprite.argb[y * sw + x];
				// Pixels with alpha below 128 count as transparent, the same test that solidAt
				// uses.
				if ((v >>> 24) < 128) continue;
				// The sprite's own colours are replaced: its average brightness picks one of three
				// blues, and pixels bordering transparency or the sprite edge take the rim colour.
				double lum = (((v >> 16) & 0xff) + ((v >> 8) & 0xff) + (v & 0xff)) / 765.0;
				boolean edge = false;
				for (int[] n : NEIGHBOURS) {
					int xx = x + n[0], yy = y + n[1];
					if (xx < 0 || yy < 0 || xx >= sw || yy >= sh || (sprite.argb[yy * sw + xx] >>> 24) < 128) {edge = true; break;}
				}
				int[] col = edge ? rimCol : (lum > 0.55 ? light : (lum > 0.3 ? mid : dark));
				L.over(x0 + x, y0 + y, col, 0.95);
			}
		}
		for (int i = 0; i < 6; i++) {
			// Six bursts are staggered a sixth of a cycle apart and fly out up to 18 px from
			// alternating sides.
			double life = (c.t * 1.1 + i / 6.0) % 1;
			double side = i % 2 != 0 ? 1 : -1;
			// Hashing the cycle count along with i gives each burst a new height, between 20 and
			// 80 percent of the seal, every time its life wraps.
			double y = c.y0 + c.h * (0.2 + 0.6 * ElementRollKit.hash(Math.floor(c.t * 1.1 + i / 6.0) * 6 + i, 52));
			double x = c.cx + side * (c.w / 2 + 2 + life * 16);
			// The radius shrinks as the burst ages, and three stacked discs give a dark halo, a
			// pale body and a white core.
			double r = 2.2 + (1 - life) * 1.6;
			L.disc(x, y, r + 1.5, new int[] {70, 90, 230}, (1 - life) * 0.8);
			L.disc(x, y, r, new int[] {180, 196, 255}, 1 - life);
			L.disc(x, y, r * 0.5, WHITE, 1 - life);
			for (int k = 1; k <= 5; k++) L.dot(x - side * k * 2, y, new int[] {120, 140, 255}, (1 - life) * (1 - k / 6.0),
					4);
		}
	}

	// <editor-fold defaultstate="collapsed" desc="weapon sprites">
	private static boolean solidAt(Texels sprite, int x, int y) {
		// Opaque means alpha of at least 128; an index outside the pixel array reads as empty.
		int i = y * sprite.cols + x;
		return i >= 0 && i < sprite.argb.length && (sprite.argb[i] >>> 24) >= 128;
	}

	/** Leftmost and rightmost opaque columns of the sprite. */
	private static int[] solidBox(Texels sprite) {
		// With no opaque pixel at all, the starting values survive and are clamped to {cols, 0}.
		int x0 = sprite.cols, x1 = -1;
		for (int y = 0; y < sprite.rows; y++) for (int x = 0; x < sprite.cols; x++) {
			if (!solidAt(sprite, x, y)) continue;
			if (x < x0) x0 = x;
			if (x > x1) x1 = x;
		}
		return new int[] {Math.max(0, x0), Math.max(0, x1)};
	}

	/** Copies the sprite's opaque pixels onto the card, optionally mirrored. */
	private static void blitSprite(Texels L, Texels sprite, double x, double y, boolean mirror) {
		int X = (int) ElementRollKit.jsRound(x), Y = (int) ElementRollKit.jsRound(y);
		for (int yy = 0; yy < sprite.rows; yy++) for (int xx = 0; xx < sprite.cols; xx++) {
			// Mirroring reads the source column from the far side, so the copy is flipped left to
			// right.
			int sx = mirror ? sprite.cols - 1 - xx : xx;
			int v = sprite.argb[yy * sprite.cols + sx];
			if ((v >>> 24) < 128) continue;
			L.set(X + xx, Y + yy, new int[] {(v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff});
		}
	}

	/** The first opaque pixel of the leftmost solid column: where the barrel ends. */
	private static int[] muzzleOf(Texels sprite, boolean mirror) {
		// The muzzle is taken as the top opaque pixel of the leftmost opaque column, reflected
		// when the sprite is mirrored; both gun sides therefore fire away from the seal.
		int[] box = solidBox(sprite);
		int col = box[0];
		for (int y = 0; y < sprite.rows; y++) {
			if (solidAt(sprite, col, y)) return new int[] {mirror ? sprite.cols - 1 - col : col, y};
		}
		// This fallback is used when that column has no opaque pixel, as for a fully transparent
		// sprite.
		return new int[] {mirror ? sprite.cols - 1 : 0, sprite.rows / 2};
	}

	private static Texels weaponSprite(String id, double h, double tilt) {
		return ElementRollModels.weapon(id, h, 0, tilt, false, null, 0);
	}
	// </editor-fold>

	/** [weapon, side (-1 left, 1 right), height along the seal (0 top - 1 bottom), firing phase]. */
	private static final Object[][] GUNS = {{"vis_ak47", -1, 0.22, 0.0}, {"vis_vss", -1, 0.55, 0.5}, {"vis_glock", -1, 0.84, 0.3}, {"vis_garand", 1, 0.3, 0.25}, {"vis_ak47", 1, 0.62, 0.75}};

	/** A starry void around the seal with a meteor, firing guns, a rising missile and a crumbling cookie. */
	private static void visionary(Texels L, C c) {
		int[] voidCol = {4, 4, 10}, starBlue = {170, 200, 255};
		// The void darkens everything out to 24 px; the 0.55 power times 1.3 keeps it at full
		// strength close to the seal.
		for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
			double d = outside(x, y, c);
			if (d <= 0 || d > 24) continue;
			double v = Math.min(1, pow(1 - d / 24, 0.55) * 1.3) * (0.75 + 0.25 * c.power);
			L.dot(x, y, voidCol, v, 5);
			double n = ElementRollKit.fbm(x * 0.08 + 3, y * 0.08 + c.t * 0.04);
			// Purple nebula patches appear only where a slow-drifting noise exceeds 0.62.
			if (n > 0.62) L.dot(x, y, n > 0.7 ? new int[] {70, 40, 130} : new int[] {30, 26, 80}, v * (n - 0.6) * 4, 5);
		}
		for (int i = 0; i < 50; i++) {
			double x = Math.floor(ElementRollKit.hash(i, 60) * L.cols);
			double y = Math.floor(ElementRollKit.hash(i, 61) * L.rows);
			double d = outside(x, y, c);
			// Stars are kept between 1 and 22 px from the seal, so they stay in the dark band.
			if (d <= 1 || d > 22) continue;
			double tw = 0.5 + 0.5 * sin(c.t * (2 + ElementRollKit.hash(i, 62) * 4) + i);
			L.over(x, y, tw > 0.7 ? WHITE : starBlue, 0.55 + tw * 0.45);
			// Every fourth star flares into a plus shape near the peak of its twinkle.
			if (tw > 0.93 && i % 4 == 0) for (int[] n : NEIGHBOURS) L.over(x + n[0], y + n[1], starBlue, 0.7);
		}
		// The meteor repeats every 2.2 units and is visible for the first 55 percent of each
		// cycle.
		double m = (c.t % 2.2) / 2.2;
		if (m < 0.55) {
			double p = m / 0.55;
			double sx = L.cols + 4, ex = -6, ey = c.y0 - 4;
			// The head runs from 4 px past the right edge at row 2 to x = -6, 4 px above the seal.
			double hx = sx + (ex - sx) * p, hy = 2 + (ey - 2) * p;
			for (int k = 0; k < 22; k++) {
				double q = k / 22.0;
				// Each of the 22 tail points steps back along the path by 1.8 percent of the full
				// travel, so the tail lengthens with k.
				double tx = hx - (ex - sx) * 0.018 * k;
				double ty = hy - (ey - 2) * 0.018 * k;
				// The tail and head are hidden wherever they cross the seal.
				if (outside(tx, ty, c) <= 0) continue;
				L.dot(tx, ty + 1, new int[] {200, 60, 30}, (1 - q) * 0.6, 4);
				L.dot(tx, ty, q < 0.2 ? new int[] {255, 240, 200} : (q < 0.5 ? new int[] {255, 160, 60} : new int[] {200, 60, 30}), 1 - q, 4);
			}
			if (outside(hx, hy, c) > 0) {
				L.disc(hx, hy, 3, new int[] {255, 160, 60}, 1);
				L.disc(hx, hy, 2, new int[] {255, 220, 140}, 1);
				L.over(ElementRollKit.jsRound(hx - 1), ElementRollKit.jsRound(hy - 1), WHITE, 1);
			}
		}
		for (int i = 0; i < GUNS.length; i++) {
			String id = (String) GUNS[i][0];
			// These casts depend on the literals in GUNS: -1 and 1 box as Integer, and the
			// fractions, including 0.0, box as Double.
			int side = (Integer) GUNS[i][1];
			double at = (Double) GUNS[i][2];
			double phase = (Double) GUNS[i][3];
			// The pistol is drawn 14 px tall and the others 24 px.
			Texels sprite = weaponSprite(id, id.equals("vis_glock") ? 14 : 24, 90);
			if (sprite == null) continue;
			// Each gun fires 1.5 times per time unit at its own phase.
			double fire = (c.t * 1.5 + phase) % 1;
			double bob = ElementRollKit.jsRound(sin(c.t * 2.2 + i * 1.7) * 1.2);
			// For the first 8 percent of each shot, the sprite shifts 1 px toward the seal as
			// recoil.
			double kick = fire < 0.08 ? -side : 0;
			int[] box = solidBox(sprite);
			int gw = box[1] - box[0] + 1;
			// The gun is placed so its opaque part ends 3 px clear of the seal. For a left gun
			// with gw = 10 and box[0] = 2, gx = x0 - 15, and the opaque pixels span x0 - 13 to x0
			// - 4.
			double gx = side < 0 ? c.x0 - 3 - gw - box[0] : c.x0 + c.w + 3 - (sprite.cols - 1 - box[1]);
			double gy = ElementRollKit.jsRound(c.y0 + c.h * at - sprite.rows / 2.0) + bob;
			blitSprite(L, sprite, gx + kick, gy, side > 0);
			int[] muzzle = muzzleOf(sprite, side > 0);
			// The muzzle point sits one pixel beyond the barrel, on the outward side.
			double mx = gx + kick + muzzle[0] + side;
			double my = gy + muzzle[1];
			// For the first 12 percent of a shot, a small flash has a white core, yellow
			// neighbours and orange outer pixels, chosen by distance from the muzzle.
			if (fire < 0.12) {
				int[][] flash = {
						{0, 0}, {side, 0}, {0, -1}, {0, 1}, {2 * side, 0}, {side, -1}, {side, 1}, {3 * side, 0}
				};
				for (int[] f : flash) {
					int dx = f[0], dy = f[1];
					L.over(mx + dx, my + dy, (Math.abs(dx) + Math.abs(dy)) > 1 ? new int[] {255, 160, 60} : (dx == 0
							&& dy == 0 ? WHITE : new int[] {255, 214, 90}), 1);
				}
			}
			// For the first 30 percent of a shot, a five-dot tracer flies outward from 4 to about
			// 11.8 px, and dots off the canvas are skipped.
			if (fire < 0.3) {
				double len = 4 + fire * 26;
				for (int k = 0; k < 5; k++) {
					double x = mx + side * (len + k);
					if (x < 0 || x >= L.cols) continue;
					L.dot(x, my, new int[] {255, 230, 150}, 1 - k / 5.0, 4);
				}
			}
		}
		// The missile repeats every 3 units and, during the first half, rises from 6 px below the
		// seal to 18 px above its top, trailing yellow then grey exhaust.
		double ml = (c.t % 3.0) / 3.0;
		if (ml < 0.5) {
			Texels missile = weaponSprite("vis_missile", 16, 180);
			if (missile != null) {
				double p = ml / 0.5;
				double mx = c.x0 + c.w + 6;
				double my = ElementRollKit.jsRound(c.y0 + c.h + 6 - p * (c.h + 24));
				blitSprite(L, missile, mx - missile.cols / 2.0, my - missile.rows / 2.0, false);
				for (int k = 1; k <= 6; k++)
					L.dot(mx + (ElementRollKit.hash(k, 85) - 0.5) * 2, my + missile.rows / 2.0 + k * 1.5, k < 3 ? new int[] {255, 214, 90} : new int[] {
							140, 130, 150}, (1 - k / 7.0) * 0.8, 4);
			}
		}
		// The cookie repeats every 4.5 units: it floats below-left until 0.8, and from 0.62 four
		// crumb lines grow out of it to 8 px.
		double ck = (c.t % 4.5) / 4.5;
		Texels cookie = weaponSprite("vis_cookie", 18, ElementRollKit.jsRound(c.t * 30));
		int[] crumb = {70, 40, 20};
		if (cookie != null && ck < 0.8) {
			double cx = c.x0 - 6;
			double cy = c.y0 + c.h + 4 + ElementRollKit.jsRound(sin(c.t * 1.6) * 1.5);
			blitSprite(L, cookie, ElementRollKit.jsRound(cx - cookie.cols / 2.0), ElementRollKit.jsRound(cy - cookie.rows / 2.0), false);
			if (ck > 0.62) {
				double q = (ck - 0.62) / 0.18;
				for (int k = 0; k < 4; k++) {
					double a = (k / 4.0) * TAU + 0.4;
					for (int r = 0; r < 8.0 * q; r++)
						L.over(ElementRollKit.jsRound(cx + cos(a) * r), ElementRollKit.jsRound(cy + sin(a) * r), crumb, 1);
				}
			}
		} else if (ck >= 0.8) {
			double q = (ck - 0.8) / 0.2;
			for (int k = 0; k < 10; k++) {
				double x = c.x0 - 6 + (ElementRollKit.hash(k, 86) - 0.5) * 14 * (1 + q);
				double y = c.y0 + c.h + 4 + (ElementRollKit.hash(k, 87) - 0.5) * 8 + q * q * 18;
				L.over(ElementRollKit.jsRound(x), ElementRollKit.jsRound(y), (k % 3 != 0 ? new int[] {196, 140, 70} : crumb), 1 - q * 0.6);
			}
		}
	}

	private static byte[] giftBadTexture() {
		// The flag is set before loading, so a failed or missing asset is tried only once; later
		// frames get the cached null until reload.
		if (slickTried) return slickTex;
		slickTried = true;
		// openAsset returning null means the asset is absent; the texture then stays null and the
		// slick aura is skipped.
		try (InputStream in = ElementRollKit.openAsset("element_roll/gift_bad_slick.json");) {
			if (in == null) return null;
			JsonObject root;
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);) {
				root = JsonParser.parseReader(reader).getAsJsonObject();
			}
			byte[] rgba = Base64.getDecoder().decode(root.get("rgba").getAsString());
			// The bytes are kept only for a 48 × 48 image with exactly 48 × 48 × 4 = 9216 RGBA
			// bytes; anything else leaves the cache null.
			if (root.get("w").getAsInt() == SLICK && root.get("h").getAsInt() == SLICK && rgba.length == SLICK * SLICK * 4)
				slickTex = rgba;
		} catch (Exception error) {
			// Any parse failure, missing key or bad Base64 ends up here, is logged, and leaves the
			// texture null.
			System.err.println("Element Bag: the Gift Bad slick did not load (" + error + ")");
		}
		return slickTex;
	}

	/** Drop the cached art; the next frame re-reads it. */
	public static void reload() {
		// After this, the next giftBadTexture call reads the asset again.
		slickTried = false;
		slickTex = null;
	}

	private static int fold(double v) {
		// The floored modulo maps any coordinate into 0..95, and the upper half is reflected, so
		// tiles mirror instead of repeating. For example, 50 gives 45 and -1 gives 95, which folds
		// to 0.
		double m = ((Math.floor(v) % 96) + 96) % 96;
		return (int) (m < 48 ? m : 95 - m);
	}

	private static int step(int v) {
		// Rounds to the nearest multiple of 24 and caps at 255: 250 becomes 240, while 254 rounds
		// to 264 and is capped to 255.
		return (int) Math.min(255, ElementRollKit.jsRound(v / 24.0) * 24);
	}

	/**
	 * Samples the slick with mirrored tiling and colour posterized to steps
	 * of 24; null where the texture is mostly transparent.
	 */
	private static int[] slickAt(byte[] tex, double u, double w) {
		// Row fold(w) and column fold(u) pick a texel, four bytes per texel in RGBA order; & 0xff
		// reads each signed byte as 0..255.
		int o = (fold(w) * SLICK + fold(u)) * 4;
		// Texels with alpha below 100 yield null, so callers draw nothing there.
		if ((tex[o + 3] & 0xff) < 100) return null;
		return new int[] {step(tex[o] & 0xff), step(tex[o + 1] & 0xff), step(tex[o + 2] & 0xff)};
	}

	/** Noise-banded purples with scattered white stars, for the inside of a galaxy orb. */
	private static int[] galaxy(double x, double y, double t) {
		// A hash of the pixel position turns the few pixels above 0.94 into fixed white stars.
		if (ElementRollKit.hash(x * 131 + y * 7, 95) > 0.94) return WHITE;
		double n = ElementRollKit.fbm(x * 0.35 + t * 0.2, y * 0.35 - t * 0.15);
		return n > 0.66 ? new int[] {236, 150, 255} : (n > 0.52 ? new int[] {150, 60, 200} : (n > 0.4 ? new int[] {82, 30, 130}
				: new int[] {34, 10, 64}));
	}

	/** A small galaxy sphere for the Gift Bad's orbiting orbs. */
	private static void giftBall(Texels L, double cx, double cy, double r, double t) {
		// The scan covers the ball's bounding box plus a one-pixel margin.
		for (double y = Math.floor(cy - r - 1); y <= cy + r + 1; y++) for (double x = Math.floor(cx - r - 1);
			 x <= cx + r + 1; x++) {
			// The distance is measured from the pixel centre, hence the 0.5 offsets.
			double d = ElementRollKit.hypot(x + 0.5 - cx, y + 0.5 - cy);
			if (d > r + 0.5) continue;
			// The outer 0.7 px is a pale rim, the next ring is mauve, and the inside shows the
			// galaxy pattern.
			L.set(x, y, d > r - 0.7 ? new int[] {255, 238, 255} : (d > r - 1.6 ? new int[] {190, 120, 240} : galaxy(
					x, y, t)));
		}
		// A single white highlight sits up and to the left of the centre.
		L.set(ElementRollKit.jsRound(cx - r / 2.0), ElementRollKit.jsRound(cy - r / 2.0), WHITE);
	}

	/** The Gift Bad's orbs: three per orbit, near ones bigger, so they circle the seal in depth. */
	private static void deathOrbits(Texels L, C c, boolean front) {
		// The orbit ellipse is A tall, half the seal height plus 12, and B wide, half the width
		// plus 7.
		double A = c.h / 2 + 12, B = c.w / 2 + 7;
		// Each orbit is [tilt in radians, angular speed]; the second orbit turns the opposite way.
		double[][] orbits = {{0.55, 0.55}, {-0.55, -0.45}, {0, 0.7}};
		double[] sizes = {6, 4.5, 5.2};
		for (int oi = 0; oi < orbits.length; oi++) {
			double cp = cos(orbits[oi][0]), sp = sin(orbits[oi][0]);
			double base = c.t * orbits[oi][1] + oi * 2.1;
			for (int b = 0; b < 3; b++) {
				// The three balls on an orbit are a third of a turn apart.
				double th = base + (b * TAU / 3);
				// cos(th) > 0 counts as the near side; as with the ribbon, each call draws one
				// side, back before the panel and front after it.
				boolean near = cos(th) > 0;
				if (near != front) continue;
				// The point is found on an upright ellipse, then rotated by the orbit's tilt about
				// the seal centre.
				double u = sin(th) * B, v = -cos(th) * A;
				double x = c.cx + u * cp - v * sp;
				double y = c.cy + u * sp + v * cp;
				double size = sizes[(b + oi) % 3];
				// Far balls are drawn at 78 percent of their size to suggest depth.
				giftBall(L, x, y, near ? size : size * 0.78, c.t);
			}
		}
		// The small rising orbs below belong only to the back pass.
		if (front) return;
		for (int i = 0; i < 5; i++) {
			double life = (c.t * (0.28 + ElementRollKit.hash(i, 74) * 0.15) + ElementRollKit.hash(i, 75)) % 1;
			double x = c.x0 + ElementRollKit.hash(i, 76) * c.w + sin(c.t * 1.4 + i) * 3;
			double y = c.y0 + c.h + 14 - life * (c.h + 34);
			// Rising orbs within 3 px of the seal are skipped so they never touch the panel.
			if (outside(x, y, c) < 3) continue;
			giftBall(L, x, y, 2.5 + ElementRollKit.hash(i, 77) * 1.5, c.t);
		}
	}

	/** The swirling Gift Bad slick around the seal, with the back half of the orbs. */
	private static void deathdealing(Texels L, C c) {
		byte[] slick = giftBadTexture();
		if (slick != null) for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
			double d = outside(x, y, c);
			// The slick covers the first pixel inside the seal out to 22 px beyond it.
			if (d <= -1 || d > 22) continue;
			// Strength is 1 near the seal (for d = 0 at full power, min(1, 1.2) = 1) and eases to
			// 0 at 22 px.
			double v = Math.min(1, pow(1 - Math.max(0, d) / 22, 0.7) * 1.2) * (0.7 + 0.3 * c.power);
			double ang = StrictMath.atan2(y - c.cy, x - c.cx) + c.t * 0.12;
			// Squashing y by 0.75 makes the radial bands elliptical around the seal.
			double r = ElementRollKit.hypot(x - c.cx, (y - c.cy) * 0.75);
			// u follows the radius and w the angle, times 10; sine terms in each twist the bands,
			// and the slow turn of ang makes the swirl rotate.
			double u = r * 0.7 + sin(ang * 2 + c.t * 0.5) * 3;
			double w = ang * 10 + sin(r * 0.15 - c.t * 0.8) * 2;
			int[] col = slickAt(slick, u, w);
			if (col != null) L.dot(x, y, col, v, 5);
		}
		deathOrbits(L, c, false);
	}

	/** Flame fringe plus blasts that flash, billow and leave a smoke ring at random points around the rim. */
	private static void explode(Texels L, C c) {
		edgeFlame(L, c, new int[][] {{90, 6, 24}, {180, 20, 46}, {255, 92, 120}, {255, 200, 210}}, 9, 3, 0.24, c.power * 0.7, 2);
		int blasts = 5;
		for (int i = 0; i < blasts; i++) {
			// The five blasts are staggered by a fifth of a cycle, and n counts completed cycles.
			double cycle = c.t * 0.9 + (double) i / blasts;
			double life = cycle % 1;
			double n = Math.floor(cycle);
			// Hashing n × blasts + i gives each blast a new rim point, offset and size every
			// cycle.
			double[] at = rimPoint(c, ElementRollKit.hash(n * blasts + i, 80), 3 + ElementRollKit.hash(n * blasts + i, 81) * 6);
			double x = at[0], y = at[1];
			double size = (8 + ElementRollKit.hash(n * blasts + i, 82) * 5) * (0.7 + 0.3 * c.power);
			// Each blast flashes white for the first 8 percent of its life, billows until 45
			// percent, then leaves a smoke ring until 85 percent.
			if (life < 0.08) {
				L.disc(x, y, size * 0.5, WHITE, 1);
			} else if (life < 0.45) {
				double p = (life - 0.08) / 0.37;
				// The billow radius grows from 0.5 to 1.1 times size; noise ruffles its edge, and
				// it cools as p rises.
				double r = size * (0.5 + p * 0.6);
				for (double yy = Math.floor(y - r); yy <= y + r; yy++) for (double xx = Math.floor(x - r); xx <= x + r; xx++) {
					double d = ElementRollKit.hypot(xx + 0.5 - x, yy + 0.5 - y) / r;
					if (d > 1) continue;
					double n2 = ElementRollKit.fbm(xx * 0.4 + i * 9, yy * 0.4 + c.t * 2);
					double v = 1 - d + (n2 - 0.5) * 0.5 - p * 0.35;
					if (v <= 0) continue;
					int[] col = v > 0.7 ? new int[] {255, 250, 210} : (v > 0.5 ? new int[] {255, 214, 90}
							: (v > 0.3 ? new int[] {255, 130, 40} : new int[] {210, 40, 50}));
					L.over(xx, yy, col, 1);
				}
			} else if (life < 0.85) {
				double p = (life - 0.45) / 0.4;
				// The smoke ring widens from 1.1 to 2 times size as it fades, with 24
				// noise-wobbled points.
				double r = size * (1.1 + p * 0.9);
				for (int a2 = 0; a2 < 24; a2++) {
					double q = a2 / 24.0 * TAU;
					double wob = ElementRollKit.fbm(a2 * 0.7 + i, c.t) * 1.5;
					L.dot(x + cos(q) * (r + wob), y + sin(q) * (r + wob), new int[] {110, 60, 70}, (1 - p) * 0.8, 4);
				}
			}
			// Sparks fly out from 8 to 60 percent of the life, at hashed angles, moving 18 px
			// outward over a full life.
			if (life > 0.08 && life < 0.6) {
				for (int k = 0; k < 5; k++) {
					double q = ElementRollKit.hash(n * 31 + i * 5 + k, 83) * TAU;
					double dd = size + life * 18;
					L.dot(x + cos(q) * dd, y + sin(q) * dd, k % 2 != 0 ? new int[] {255, 214, 90} : new int[] {255, 92, 120}, 1 - life, 4);
				}
			}
		}
	}

	/** Loads the weapon models, the wolf and the slick up front so the first card doesn't stall a frame. */
	public static void preload() {
		List<String> weapons = List.of("vis_ak47", "vis_garand", "vis_glock", "vis_vss", "vis_missile", "vis_cookie");
		// Requests every weapon model that visionary uses before any card is painted.
		ElementRollModels.preload(weapons);
		ElementRollModels.creature("wolf", 8, 90, "running", 0, null);
		// This fills the slick cache, so deathdealing does not read the asset during a frame.
		giftBadTexture();
	}

	// <editor-fold defaultstate="collapsed" desc="dispatch">
	private static void aura(String id, Texels L, C c) {
		// Any id not listed here, including the space id that paint checks, falls through to
		// visionary.
		switch (id) {
			case "senbonzakura" -> senbonzakura(L, c);
			case "zangetsu" -> zangetsu(L, c);
			case "nozarashi" -> nozarashi(L, c);
			case "sakanade" -> sakanade(L, c);
			case "hyorinmaru" -> hyorinmaru(L, c);
			case "pantera" -> pantera(L, c);
			case "tiburon" -> tiburon(L, c);
			case "los_lobos" -> losLobos(L, c);
			case "D" -> deathdealing(L, c);
			case "E" -> explode(L, c);
			default -> visionary(L, c);
		}
	}

	/**
	 * Paints the whole card. The seal is {@code w x h}, inset by
	 * {@link #AURA_PAD} on every side.
	 */
	public static void paint(Texels L, ElementRollData.Entry entry, int w, int h, double t, boolean focus,
			boolean still, boolean dim) {
		C c = new C();
		// The seal starts at AURA_PAD on both axes, which leaves the pad around it for the aura.
		// With w = 60, cx is 26 + 30 = 56.
		c.x0 = AURA_PAD;
		c.y0 = AURA_PAD;
		c.w = w;
		c.h = h;
		c.cx = AURA_PAD + w / 2.0;
		c.cy = AURA_PAD + h / 2.0;
		// A still card freezes the clock at 0.6, so every effect shows one fixed frame.
		c.t = still ? 0.6 : t;
		c.col = entry.colour();
		// dim takes priority over focus: 0.35 when dim, 1 when focused, 0.7 otherwise.
		c.power = dim ? 0.35 : (focus ? 1 : 0.7);

		// The aura is painted first; the panel bed then covers its middle.
		aura(entry.id(), L, c);

		/*
		 * The panel bed goes in ON TOP of the effect: the aura is a band
		 * around a dark field.
		 */
		int cut = 3;
		// The "V" id uses a fixed space palette instead of one derived from the entry's colours.
		boolean space = entry.id().equals("V");
		int[] ground = space ? new int[] {6, 6, 14} : mix(FIELD, entry.deep(), 0.15);
		int[] foot = space ? new int[] {26, 18, 56} : mix(FIELD, entry.deep(), 0.9);
		int[] pool = space ? new int[] {90, 70, 180} : entry.colour();
		// The bed leaves two pixels on each side for the rim. The inCut test is shifted by one and
		// uses cut - 1, so the bed follows the inner rim's clipped corners.
		for (int y = 2; y < h - 2; y++) for (int x = 2; x < w - 2; x++) {
			if (!inCut(x - 1, y - 1, w - 2, h - 2, cut - 1)) continue;
			double v = (double) y / h;
			// Comparing ClanRollArt.threshold against v² × 0.9 dithers from ground at the top
			// toward foot near the bottom.
			int[] base = (ClanRollArt.threshold(x, y) < v * v * 0.9) ? foot : ground;
			L.set(c.x0 + x, c.y0 + y, base);
			// r is an elliptical distance from a point 42 percent down the panel; r < 1 gets a
			// glow of the entry colour that fades with (1 - r)². For example, r = 0.5 on a normal
			// card gives 0.25 × 0.45 ≈ 0.11.
			double r = ElementRollKit.hypot(((x - w / 2.0) / (w * 0.5)), ((y - h * 0.42) / (h * 0.42)));
			if (r < 1) L.dot(c.x0 + x, c.y0 + y, pool, pow(1 - r, 2) * (dim ? 0.2 : (space ? 0.3 : 0.45)), 5);
		}
		// Eighteen hashed stars twinkle inside the space panel at their own rates.
		if (space) for (int i = 0; i < 18; i++) {
			double x = 3 + Math.floor(ElementRollKit.hash(i, 90) * (w - 6));
			double y = 3 + Math.floor(ElementRollKit.hash(i, 91) * (h - 6));
			double tw = 0.5 + 0.5 * sin(c.t * (1.5 + ElementRollKit.hash(i, 92) * 3) + i * 2);
			L.over(c.x0 + x, c.y0 + y, tw > 0.75 ? WHITE : new int[] {150, 180, 240}, 0.4 + tw * 0.6);
		}

		// A focused card gets the paper rim; others get a grey tinted 45 percent toward the
		// Element's colour.
		int[] rim = focus ? PAPER : mix(SILVER_DIM, entry.colour(), 0.45);
		int[] shadow = darken(rim, 0.55);
		// The shadow outline follows the full seal with the full cut, and the rim sits one pixel
		// inside it with a cut one smaller.
		edge(L, c, 0, 0, w, h, cut, shadow);
		edge(L, c, 1, 1, w - 2, h - 2, cut - 1, rim);
		int[] top = lighten(rim, 0.35);
		// The top highlight overwrites row 1 between the clipped corners, over the rim's top edge.
		for (int x = cut; x < w - cut; x++) L.set(c.x0 + x, c.y0 + 1, top);

		// Effects that are drawn over the panel.
		switch (entry.id()) {
			case "senbonzakura" -> sakuraRibbon(L, c, true);
			case "hyorinmaru" -> frost(L, c);
			case "pantera" -> desgarron(L, c);
			case "D" -> deathOrbits(L, c, true);
			default -> {}
		}
	}

	/** Outlines a clipped rect: only pixels whose cardinal neighbours leave it. */
	private static void edge(Texels L, C c, int ox, int oy, int ww, int hh, int k, int[] col) {
		// A pixel is drawn only if it is inside the clipped shape and at least one cardinal
		// neighbour is outside, which gives a one-pixel outline that follows the diagonal corners.
		for (int y = 0; y < hh; y++) for (int x = 0; x < ww; x++) {
			if (!inCut(x, y, ww, hh, k)) continue;
			if (inCut(x - 1, y, ww, hh, k) && inCut(x + 1, y, ww, hh, k) && inCut(x, y - 1, ww, hh, k) && inCut(
					x, y + 1, ww, hh, k)) continue;
			L.set(c.x0 + ox + x, c.y0 + oy + y, col);
		}
	}
	// </editor-fold>
}
