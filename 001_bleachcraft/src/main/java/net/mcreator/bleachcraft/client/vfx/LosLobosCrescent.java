/*
 * Turns a sampled blade-tip path, or an explicit centre, normal and mid direction, into a flat
 * circular arc, then breaks that arc into textured quads for drawing a crescent slash. fitCut and
 * crescentFit each build a Fit in pixel space. show and draw split each Fit into equal wedges and
 * animate each wedge by how long ago the arc passed its middle. Each wedge shares a greyscale Tile
 * cached in TILES by radius, wedge angle and band. corner turns the scaled quad corners back into
 * block units.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Los Lobos crescent vfx math + style. Works internally in pixel space (16 units per block).
 */
public final class LosLobosCrescent {
	/**
	 * BAND and the ring radii are in pixels. HOLD and FADE are in seconds, because draw divides
	 * tick differences by TPS. FAST is compared against fitCut's speed measure. ECHO sets both the
	 * grey and the ring inset of the echo pass.
	 */
	public static final class Style {
		public static final double BAND = 15;
		public static final double WEDGE_DEG = 13;
		public static final double HOLD = 0.07, FADE = 0.1, FAST = 2.6, PIXEL_GLOW = 0.7, ECHO = 0.55;

		private Style() {
		}
	}

	/**
	 * PX converts blocks to pixels and back. TPS turns tick differences into seconds in draw.
	 */
	static final double PX = 16, TPS = 20;
	static final double DEG = Math.PI / 180;

	/**
	 * Any null field falls back to the Style default. drift is only read from crescentFit.
	 */
	public record Opts(Double band, Double hold, Double fade, Boolean echo, double[] drift) {
		public static final Opts NONE = new Opts(null, null, null, null, null);
	}

	public record PathPt(double t, double phi, double r) {
	}

	/**
	 * C is the centre in pixels. e2 is n×e1, so each path angle phi runs from e1 toward e2. The
	 * arc covers phi0 to phi0+span. A NaN born turns drift off in draw.
	 */
	public record Fit(double[] C, double[] e1, double[] e2, double[] n,
			List<PathPt> path, double phi0, double span,
			double rOut, double band, double hold, double fade, boolean echo, double[] drift, double born) {
		/**
		 * Clears echo so the echo copy drawn by show does not spawn another echo.
		 */
		Fit withRing(double rOut, double band) {
			return new Fit(C, e1, e2, n, path, phi0, span, rOut, band, hold, fade, false, drift, born);
		}
	}

	private LosLobosCrescent() {
	}

	static double[] sub(double[] a, double[] b) {
		return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	static double[] add(double[] a, double[] b) {
		return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
	}

	static double[] sc(double[] a, double k) {
		return new double[] {a[0] * k, a[1] * k, a[2] * k};
	}

	static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static double len(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	/**
	 * A zero vector is returned as is rather than turning into NaN.
	 */
	static double[] norm(double[] a) {
		double l = len(a);
		return sc(a, 1 / (l == 0 ? 1 : l));
	}

	static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	/**
	 * Classical Jacobi method: each pass rotates away the largest off-diagonal entry, for at most
	 * 50 passes or until it drops below 1e-12. v collects the rotations, so its columns are
	 * eigenvectors, and the one under the smallest diagonal is returned. fitCut uses this as the
	 * normal of the best-fit plane.
	 */
	static double[] smallestEigen(double[][] m) {
		double[][] a = {m[0].clone(), m[1].clone(), m[2].clone()};
		double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
		int[][] pairs = {{0, 1}, {0, 2}, {1, 2}};
		for (int it = 0; it < 50; it++) {
			int p = 0, q = 1;
			for (int[] ij : pairs) if (Math.abs(a[ij[0]][ij[1]]) > Math.abs(a[p][q])) {
				p = ij[0];
				q = ij[1];
			}
			if (Math.abs(a[p][q]) < 1e-12) break;
			double th = 0.5 * Math.atan2(2 * a[p][q], a[q][q] - a[p][p]), c = Math.cos(th), s = Math.sin(th);
			for (int k = 0; k < 3; k++) {
				double x = a[k][p], y = a[k][q];
				a[k][p] = c * x - s * y;
				a[k][q] = s * x + c * y;
			}
			for (int k = 0; k < 3; k++) {
				double x = a[p][k], y = a[q][k];
				a[p][k] = c * x - s * y;
				a[q][k] = s * x + c * y;
			}
			for (int k = 0; k < 3; k++) {
				double x = v[k][p], y = v[k][q];
				v[k][p] = c * x - s * y;
				v[k][q] = s * x + c * y;
			}
		}
		int i = 0;
		for (int k = 0; k < 3; k++) if (a[k][k] < a[i][i]) i = k;
		return norm(new double[] {v[0][i], v[1][i], v[2][i]});
	}

	private static double det(double[][] m) {
		return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
				- m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
	}

	/**
	 * Algebraic least squares for x²+y² = r0·x + r1·y + r2, solved by Cramer's rule. The centre is
	 * (r0/2, r1/2) and the radius is √(r2+cx²+cy²). It needs at least three points that are not
	 * collinear, or D1 is zero.
	 */
	static double[] circleFit(List<double[]> pts) {
		double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0, sxz = 0, syz = 0, sz = 0;
		for (var p : pts) {
			double x = p[0], y = p[1];
			double z = x * x + y * y;
			sx += x;
			sy += y;
			sxx += x * x;
			syy += y * y;
			sxy += x * y;
			sxz += x * z;
			syz += y * z;
			sz += z;
		}
		double n = pts.size();
		double[][] M = {{sxx, sxy, sx}, {sxy, syy, sy}, {sx, sy, n}};
		double[] b = {sxz, syz, sz};
		double D1 = det(M);
		double[] r = new double[3];
		for (int k = 0; k < 3; k++) {
			double[][] col = new double[3][3];
			for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) col[i][j] = j == k ? b[i] : M[i][j];
			r[k] = det(col) / D1;
		}
		double cx = r[0] / 2, cy = r[1] / 2;
		return new double[] {cx, cy, Math.sqrt(r[2] + cx * cx + cy * cy)};
	}

	/**
	 * t holds tick times and tip holds block positions. The method returns null unless it finds a
	 * run of at least three fast samples that sweeps at least 0.35 rad.
	 */
	public static Fit fitCut(double[] t, double[][] tip, Opts o) {
		int N = t.length;
		double[][] p = new double[N][];
		for (int i = 0; i < N; i++) p[i] = sc(tip[i], PX);
		boolean[] fast = new boolean[N];
		for (int i = 0; i < N; i++) {
			// The first sample always has speed 0, so it is never fast. Equal timestamps give
			// infinite speed and count as fast.
			double sp = i > 0 ? len(sub(p[i], p[i - 1])) / ((t[i] - t[i - 1]) * 5) : 0;
			fast[i] = sp >= Style.FAST;
		}
		int b0 = -1, b1 = -1;
		for (int i = 0; i < N; i++) if (fast[i]) {
			int j = i;
			while (j + 1 < N && fast[j + 1]) j++;
			// Only a strictly longer run replaces the current one, so the earliest of equal runs
			// wins.
			if (b0 < 0 || j - i > b1 - b0) {
				b0 = i;
				b1 = j;
			}
			i = j;
		}
		if (b0 < 0 || b1 - b0 < 2) return null;
		// Takes one sample before the run; to is exclusive. Example: fast samples 3..7 give
		// from=2, to=8, n=6.
		int from = Math.max(0, b0 - 1), to = b1 + 1, n = to - from;
		double[] mean = {0, 0, 0};
		for (int i = from; i < to; i++) mean = add(mean, p[i]);
		mean = sc(mean, 1.0 / n);
		double[][] cov = new double[3][3];
		for (int i = from; i < to; i++) {
			double[] d = sub(p[i], mean);
			for (int a = 0; a < 3; a++) for (int c = 0; c < 3; c++) cov[a][c] += d[a] * d[c];
		}
		double[] nn = smallestEigen(cov);
		// e1 later points at p[from], so the first unwrapped angle is 0.
		double[] u = norm(sub(p[from], mean));
		u = norm(sub(u, sc(nn, dot(u, nn))));
		double[] w = cross(nn, u);
		List<double[]> flat = new ArrayList<>();
		for (int i = from; i < to; i++) {
			double[] d = sub(p[i], mean);
			flat.add(new double[] {dot(d, u), dot(d, w)});
		}
		double[] cf = circleFit(flat);
		double[] C = add(mean, add(sc(u, cf[0]), sc(w, cf[1])));
		double[] d0 = sub(p[from], C);
		double[] e1 = norm(sub(d0, sc(nn, dot(d0, nn))));
		double[] e2 = cross(nn, e1);
		// If the sample two steps in lies at a negative angle, the normal is flipped, which flips
		// e2. The sweep then always increases phi.
		if (ang(p[from + Math.min(2, n - 1)], C, e1, e2) < 0) {
			nn = sc(nn, -1);
			e2 = cross(nn, e1);
		}
		double last = 0;
		List<PathPt> path = new ArrayList<>();
		double rSum = 0;
		for (int i = from; i < to; i++) {
			double phi = ang(p[i], C, e1, e2);
			while (phi < last - Math.PI) phi += 2 * Math.PI;
			while (phi > last + Math.PI) phi -= 2 * Math.PI;
			last = phi;
			double r = len(sub(p[i], C));
			rSum += r;
			path.add(new PathPt(t[i], phi, r));
		}
		double span = path.getLast().phi() - path.getFirst().phi();
		if (span < 0.35) return null;
		// Mean radius plus one pixel, rounded. band is capped at rOut−2 so the inner radius stays
		// at least 2 px.
		double rOut = Math.round(rSum / path.size() + 1);
		double band = Math.min(o.band() != null ? o.band() : Style.BAND, rOut - 2);
		return new Fit(C, e1, e2, nn, path, path.getFirst().phi(), span, rOut, band,
				o.hold() != null ? o.hold() : Style.HOLD,
				o.fade() != null ? o.fade() : Style.FADE,
				o.echo() != null ? o.echo() : true,
				null, Double.NaN);
	}

	private static double ang(double[] p, double[] C, double[] e1, double[] e2) {
		double[] d = sub(p, C);
		return Math.atan2(dot(d, e2), dot(d, e1));
	}

	/**
	 * c is in blocks, and r is in blocks before the PX scaling. e1 is turned back by half the span
	 * so the arc is centred on mid. The path is a synthetic set of 9 points, evenly spaced from
	 * born to born+dur, with r unused.
	 */
	public static Fit crescentFit(double[] c, double[] n, double[] mid, double r, double span, double born,
			double dur, Opts o) {
		double[] N = norm(n);
		double[] M0 = norm(sub(mid, sc(N, dot(mid, N))));
		double[] T = norm(cross(N, M0));
		double a0 = -span / 2;
		double[] e1 = add(sc(M0, Math.cos(a0)), sc(T, Math.sin(a0)));
		double[] e2 = cross(N, e1);
		List<PathPt> path = new ArrayList<>();
		for (int k = 0; k <= 8; k++) path.add(new PathPt(born + dur * k / 8, span * k / 8, 0));
		double rOut = Math.max(4, Math.round(r * PX));
		// Example: r=1 gives rOut 16, and the band becomes min(15, max(4, round(6.4))) = 6.
		double band = Math.min(o.band() != null ? o.band() : Style.BAND, Math.max(4, Math.round(rOut * 0.4)));
		return new Fit(sc(c, PX), e1, e2, N, path, 0, span, rOut, band,
				o.hold() != null ? o.hold() : Style.HOLD,
				o.fade() != null ? o.fade() : Style.FADE,
				o.echo() != null && o.echo(), o.drift(), born);
	}

	/**
	 * Linear interpolation of time over phi, which assumes phi is ascending. Angles past the last
	 * point return the last time.
	 */
	static double timeAt(List<PathPt> path, double phi) {
		for (int i = 1; i < path.size(); i++) {
			if (path.get(i).phi() >= phi) {
				PathPt a = path.get(i - 1), b = path.get(i);
				double dp = b.phi() - a.phi();
				return a.t() + (b.t() - a.t()) * (phi - a.phi()) / (dp == 0 ? 1 : dp);
			}
		}
		return path.getLast().t();
	}

	/**
	 * grey is row-major with tw×th entries. -1 marks an empty pixel. Other values are multiples of
	 * 8, or 255 after clamping.
	 */
	public record Tile(String key, int tw, int th, int[] grey) {
	}

	private static final Map<String, Tile> TILES = new ConcurrentHashMap<>();

	private static final int[][] BAYER = {
			{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}
	};

	/**
	 * 4×4 ordered-dither threshold in the range [0, 15/16].
	 */
	static double bayer(int x, int y) {
		return BAYER[y & 3][x & 3] / 16.0;
	}

	/**
	 * Deterministic value in [0,1) from integer coordinates. The mask reads h as unsigned.
	 */
	static double hash(int x, int y) {
		int h = x * 374761393 + y * 668265263 ^ 0x5bd1e995;
		h = (h ^ (h >>> 13)) * 1274126177;
		h ^= h >>> 16;
		return (h & 0xffffffffL) / 4294967296.0;
	}

	/**
	 * deg is rounded to two decimals so nearly equal angles share one tile. Example: 16, 13, 6
	 * gives "16:13.00:6".
	 */
	static String key(double rOut, double deg, double band) {
		return num(rOut) + ":" + String.format(Locale.ROOT, "%.2f", deg) + ":" + num(band);
	}

	private static String num(double v) {
		return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
	}

	public static Tile tile(double rOut, double deg, double band) {
		return TILES.computeIfAbsent(key(rOut, deg, band), k -> makeTile(k, rOut, deg, band));
	}

	/**
	 * Bounding box of one ring segment, with row 0 at the outer radius. Example: rOut 16, deg 13,
	 * band 15 gives tw = ceil(3.62)+2 = 6 and th = ceil(15.006)+1 = 17.
	 */
	static Tile makeTile(String key, double rOut, double deg, double band) {
		double half = deg / 2 * DEG;
		double rIn = rOut - band;
		int tw = (int) Math.ceil(2 * rOut * Math.sin(half)) + 2;
		int th = (int) Math.ceil(rOut - rIn * Math.cos(half)) + 1;
		int[] grey = new int[tw * th];
		Arrays.fill(grey, -1);
		final double RIM_ANGLE = 1.6; // extra arc length in pixels allowed past the wedge edges
		for (int ty = 0; ty < th; ty++) {
			for (int tx = 0; tx < tw; tx++) {
				double x = -tw / 2.0 + tx + 0.5, y = rOut + 0.5 - (ty + 0.5);
				double r = Math.hypot(x, y), a = Math.abs(Math.atan2(x, y));
				// Dividing the rim allowance by r turns pixels of arc length into radians.
				if (r > rOut + 0.5 || r < rIn || a > half + RIM_ANGLE / r) continue;
				double u = (r - rIn) / band;
				// Bayer thinning drops some pixels in the inner half of the band, so the inner
				// edge looks ragged.
				if (u < 0.5 && u < bayer(tx, ty) * 0.5) continue;
				double grain = 0.06 * (hash(tx >> 1, ty >> 1) - 0.5);
				// The outer 16% is full white. Below that, brightness rises from 0.42 to 0.88,
				// with ±0.03 grain shared by each 2×2 block.
				double v = u > 0.84 ? 1 : 0.42 + 0.46 * Math.pow(u, 1.3) + grain;
				// Snaps brightness to steps of 8. At v=1 this gives 256, which is clamped to 255.
				grey[ty * tw + tx] = (int) Math.max(0, Math.min(255, Math.round(v * 255 / 8) * 8));
			}
		}
		return new Tile(key, tw, th, grey);
	}

	public record Wedge(double[][] p, Tile tile, double grey) {
	}

	/**
	 * The echo is an inner ring drawn 0.6 ticks later at grey ECHO. Example: band 15 moves rOut in
	 * by 8 and gives a band of 8.
	 */
	public static List<Wedge> show(List<Fit> fits, double t) {
		List<Wedge> out = new ArrayList<>();
		for (Fit f : fits) {
			draw(out, f, t, 1);
			if (f.echo())
				draw(out, f.withRing(f.rOut() - Math.round(f.band() * Style.ECHO),
						Math.max(4, Math.round(f.band() * 0.5))), t - 0.6, Style.ECHO);
		}
		return out;
	}

	static void draw(List<Wedge> out, Fit f, double t, double grey) {
		// Wedges are at most WEDGE_DEG wide, with at least 3 of them. Example: a 90° span gives 7
		// wedges of about 12.86°.
		int nW = (int) Math.max(3, Math.ceil(f.span() / DEG / Style.WEDGE_DEG));
		double deg = f.span() / DEG / nW;
		Tile tile = tile(f.rOut(), deg, f.band());
		// Drift is offset in blocks per tick since born, converted to pixels.
		double[] drift = f.drift() != null && !Double.isNaN(f.born())
				? sc(f.drift(), Math.max(0, t - f.born()) * PX)
				: new double[] {0, 0, 0};
		int q = 0;
		// q counts only the wedges actually emitted, capped at 64.
		for (int k = 0; k < nW && q < 64; k++) {
			double mid = f.phi0() + (k + 0.5) * deg * DEG, tp = timeAt(f.path(), mid);
			double age = (t - tp) / TPS;
			if (age < 0) continue;
			double sx, sy;
			// Pop-in lasts 0.035 s, shrinking from 1.12×1.3 to normal size. Then the wedge holds.
			// During the fade its width drops to 0.75 and its height to 0, and it is skipped once
			// the fade ends.
			if (age < 0.035) {
				double u = age / 0.035;
				sx = 1.12 + (1 - 1.12) * u;
				sy = 1.3 + (1 - 1.3) * u;
			} else if (age < 0.035 + f.hold()) {
				sx = 1;
				sy = 1;
			} else {
				double u = (age - 0.035 - f.hold()) / f.fade();
				if (u >= 1) continue;
				sx = 1 - 0.25 * u;
				sy = 1 - u;
			}
			double[] rad = add(sc(f.e1(), Math.cos(mid)), sc(f.e2(), Math.sin(mid)));
			double[] tan = add(sc(f.e1(), -Math.sin(mid)), sc(f.e2(), Math.cos(mid)));
			// top matches the y of row 0 in makeTile, so the quad lines up with the tile's pixels.
			double top = f.rOut() + 0.5, bot = top - tile.th();
			double[] base = add(f.C(), drift);
			// Corners run top-left, top-right, bottom-right, bottom-left in tile space.
			double[][] cs = {
					corner(base, rad, tan, f.rOut(), -tile.tw() / 2.0, top, sx, sy),
					corner(base, rad, tan, f.rOut(), tile.tw() / 2.0, top, sx, sy),
					corner(base, rad, tan, f.rOut(), tile.tw() / 2.0, bot, sx, sy),
					corner(base, rad, tan, f.rOut(), -tile.tw() / 2.0, bot, sx, sy),
			};
			out.add(new Wedge(cs, tile, grey));
			q++;
		}
	}

	private static double[] corner(double[] base, double[] rad, double[] tan, double rOut,
			double x, double rr, double sx, double sy) {
		// Radial scaling is about the outer rim, so shrinking sy collapses the wedge onto its
		// outer edge. The final division turns pixels back into blocks.
		double rs = rOut + (rr - rOut) * sy, xs = x * sx;
		double[] p = add(add(base, sc(rad, rs)), sc(tan, xs));
		return new double[] {p[0] / PX, p[1] / PX, p[2] / PX};
	}
}
