package net.mcreator.bleachcraft.client.clanroll;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Procedurally painted hell butterfly sprite, drawn frame by frame for every
 * wing-beat angle and bank angle.
 *
 * <p>Each frame is built in layers: hind and fore wing fills with a mottled
 * shade, veins, eye-spot crescents, an edge rim (highlight on the upper
 * edges, darker rim elsewhere), then the body and antennae on top. Shapes are
 * rasterised through a supersampled coverage buffer and thresholded into
 * hard, fully opaque masks.</p>
 */
public final class HellButterfly {

	private HellButterfly() {
	}

	/** Wing-beat angles (degrees), one per animation frame. */
	public static final int[] BEAT = { -18, 0, 30, 58, 80, 58, 30, 0 };
	/** Bank (roll) angles in degrees; one full beat cycle is drawn per angle. */
	public static final int[] BANKS = { -24, -12, 0, 12, 24 };

	// --- cel palette ---------------------------------------------------------
	public static final int[] WING = { 0x0b, 0x0c, 0x12 };          // wing fill
	public static final int[] WING_SHADE = { 0x12, 0x14, 0x1e };   // painted mottling inside the wing
	public static final int[] VEIN = { 0x2c, 0x30, 0x40 };
	public static final int[] RIM = { 0x3a, 0x42, 0x60 };          // rim on the non-leading edges
	public static final int[] LEADING = { 0x6e, 0x7a, 0xa8 };      // leading-edge rim = the highlight
	public static final int[] CRESCENT = { 0xc8, 0x18, 0x4a };     // eye-spot crescent
	public static final int[] CRESCENT_LIGHT = { 0xff, 0x56, 0x96 }; // eye-spot highlight
	public static final int[] BODY = { 0x14, 0x15, 0x1c };
	public static final int[] BODY_LIGHT = { 0x34, 0x38, 0x4a };
	public static final int[] ANTENNA = { 0x46, 0x4a, 0x5c };

	private static final double[][] FOREWING = {
			{ 1.5, -3 }, { 5, -9 }, { 11, -15 }, { 18, -20 }, { 24, -23 }, { 27.5, -23.5 }, { 28, -21 }, { 27, -17 },
			{ 26.2, -14 }, { 25, -11 }, { 23, -8 }, { 21, -5 }, { 18.5, -2.5 }, { 15, -0.5 }, { 11, 0.5 }, { 7, 0.8 },
			{ 3, 0.3 } };
	private static final double[][] HINDWING = {
			{ 2, -0.5 }, { 7, 0.5 }, { 12, 1.5 }, { 16.5, 3.5 }, { 19.5, 7 }, { 20, 10 }, { 18.5, 12 }, { 18.8, 14.5 },
			{ 16.5, 16.5 }, { 15, 19 }, { 12.5, 20 }, { 11.5, 22.5 }, { 11, 27 }, { 10.4, 31.5 }, { 9.6, 33.5 },
			{ 8.6, 32 }, { 8.8, 27 }, { 8.5, 23 }, { 6.5, 19.5 }, { 4.5, 15 }, { 3, 10 }, { 2, 5 } };
	private static final double[][][] VEINS = {
			{ { 2.5, -3 }, { 20, -19 } }, { { 3, -2 }, { 24.5, -15 } }, { { 3.5, -1 }, { 23, -8 } },
			{ { 3.5, 0 }, { 17, -2 } }, { { 3, 1 }, { 18, 9 } }, { { 3, 2 }, { 15, 16 } }, { { 3, 3 }, { 10.4, 26 } } };
	private static final double[][] CRESCENTS = { { 9.4, 9.8, 2.9 }, { 10.4, 14.6, 2.7 }, { 11.2, 19.2, 2.4 } };

	/** Frames indexed {@code [bankIndex][beatIndex]}, drawn at the given scale. */
	public static Texels[][] makeButterfly(double scale) {
		Texels[][] frames = new Texels[BANKS.length][BEAT.length];
		for (int b = 0; b < BANKS.length; b++)
			for (int f = 0; f < BEAT.length; f++)
				frames[b][f] = drawFrame(BEAT[f], BANKS[b], scale);
		return frames;
	}

	/** Index of the bank frame nearest to the clamped, scaled speed. */
	public static int bankFor(double speed) {
		// Speed is scaled by 0.9 and clamped to the outermost bank angles. For example, speed 10
		// gives 9, and the nearest bank is 12, at index 3.
		double target = Math.max(-24, Math.min(24, speed * 0.9));
		int best = 0;
		for (int i = 0; i < BANKS.length; i++)
			if (Math.abs(BANKS[i] - target) < Math.abs(BANKS[best] - target))
				best = i;
		return best;
	}

	// --- wing-beat and bank geometry ----------------------------------------

	private static double[] turnWing(double[] p, double beat) {
		double rad = beat * Math.PI / 180.0;
		double c = StrictMath.cos(rad);
		// The wing's span shrinks by cos(beat), and the tip lifts by 0.22 * sin(beat) * x, giving
		// a little height as the wing folds.
		return new double[] { p[0] * c, p[1] - StrictMath.sin(rad) * p[0] * 0.22 };
	}

	private static double[] rotate(double x, double y, double bank) {
		double rad = bank * Math.PI / 180.0;
		double c = StrictMath.cos(rad), s = StrictMath.sin(rad);
		return new double[] { x * c - y * s, x * s + y * c };
	}

	/** One frame at the given wing-beat and bank angle. */
	static Texels drawFrame(double beat, double bank, double scale) {
		// The frame is 72 x 68 texels at scale 1, rounded up. The body centre sits at 42% of the
		// height, leaving room for the long hind-wing tails.
		int cols = (int) Math.ceil(72 * scale), rows = (int) Math.ceil(68 * scale);
		double cx = cols / 2.0, cy = rows * 0.42;
		Texels out = new Texels(cols, rows);
		int[] px = out.argb;

		// 1. Wing fills with a mottled shade pattern; every covered pixel is
		//    recorded in wingMask for the later layers.
		boolean[] wingMask = new boolean[cols * rows];
		// side is -1 or +1 and mirrors the outline across the body axis, giving the left and right
		// wings from one table.
		for (int side = -1; side <= 1; side += 2) { // hind first (drawn under)
			Coverage c = new Coverage(cols, rows);
			c.fill(points(HINDWING, side, beat, bank, scale, cx, cy));
			// Both the hind wings and the fore wings record into wingMask, so veins, crescents and
			// rim are later limited to the union of all four wings.
			layer(px, cols, c.mask(110), (x, y) -> ((x + y) % 7 == 0 ? WING_SHADE : WING), wingMask);
		}
		for (int side = -1; side <= 1; side += 2) { // fore on top
			Coverage c = new Coverage(cols, rows);
			c.fill(points(FOREWING, side, beat, bank, scale, cx, cy));
			layer(px, cols, c.mask(110), (x, y) -> ((x * 3 + y) % 9 == 0 ? WING_SHADE : WING), wingMask);
		}

		// 2. Veins, recoloured only where they lie on a wing.
		double vw = Math.max(0.9, 0.9 * scale);
		for (int side = -1; side <= 1; side += 2) {
			Coverage c = new Coverage(cols, rows);
			for (double[][] v : VEINS) {
				double[] a = point(v[0], side, true, beat, bank, scale, cx, cy);
				double[] b = point(v[1], side, true, beat, bank, scale, cx, cy);
				c.stroke(new double[][] { a, b }, vw);
			}
			// Veins are stroked as whole segments and then clipped to wingMask, so any part of a
			// vein that reaches past the wing outline is never painted.
			boolean[] veinMask = c.mask(140);
			for (int i = 0; i < veinMask.length; i++)
				if (veinMask[i] && wingMask[i]) {
					px[i] = recolour(px[i], VEIN);
				}
		}

		// 3. Eye-spot crescents, narrowed with the wing's foreshortening and
		//    skipped when the wings are close to edge-on.
		if (beat < 72) for (int side = -1; side <= 1; side += 2) {
			Coverage c = new Coverage(cols, rows);
			double ring = Math.max(1.3, 1.8 * scale);
			for (double[] cr : CRESCENTS) {
				double[] mid = point(new double[] { cr[0], cr[1] }, side, true, beat, bank, scale, cx, cy);
				double r = cr[2], foreshorten = StrictMath.cos(beat * Math.PI / 180.0);
				// rx shrinks with the wing's x foreshortening but never falls below 0.6, which
				// keeps the stroke from collapsing.
				double rx = Math.max(0.6, r * scale * foreshorten), ry = r * scale;
				// The arcs are mirrored per side so that each crescent opens toward the same side
				// of its wing in both halves.
				double a0 = side > 0 ? 0.55 * Math.PI : -0.45 * Math.PI;
				double a1 = side > 0 ? 1.45 * Math.PI : 0.45 * Math.PI;
				c.stroke(ellipse(mid[0], mid[1], rx, ry, bank * Math.PI / 180.0, a0, a1, 48), ring);
			}
			boolean[] crescentMask = c.mask(120);
			for (int i = 0; i < crescentMask.length; i++)
				if (crescentMask[i] && wingMask[i]) {
					int x = i % cols, y = i / cols;
					px[i] = recolour(px[i], (x + y) % 3 == 0 ? CRESCENT_LIGHT : CRESCENT);
				}
		}

		// 4. Edge rim: exposed top edges above the body centre get the
		//    leading highlight, all other edges the darker rim. Crescent
		//    pixels are left untouched.
		for (int y = 0; y < rows; y++) for (int x = 0; x < cols; x++) {
			int i = y * cols + x;
			// Crescent pixels are recognised by their red channel alone; 0xc8 and 0xff appear in
			// no other wing colour, so any new palette entry that reuses either red value would
			// also escape the rim pass.
			if (!wingMask[i] || (px[i] >> 16 & 0xff) == CRESCENT[0] || (px[i] >> 16 & 0xff) == CRESCENT_LIGHT[0]) continue;
			// The short-circuit on the frame border keeps the i-1, i+1, i-cols and i+cols lookups
			// inside the array; pixels on the border always count as edges.
			boolean edge = x == 0 || y == 0 || x == cols - 1 || y == rows - 1
					|| !wingMask[i - 1] || !wingMask[i + 1] || !wingMask[i - cols] || !wingMask[i + cols];
			if (!edge) continue;
			// A pixel counts as an upper edge when the pixel above it is not wing; together with y
			// < cy this gives the highlight only to top edges above the body centre, and every
			// other edge gets RIM.
			boolean above = y == 0 || !wingMask[i - cols];
			px[i] = recolour(px[i], above && y < cy ? LEADING : RIM);
		}

		// 5. Body + antennae — on top of everything.
		Coverage c = new Coverage(cols, rows);
		double ra = bank * Math.PI / 180.0;
		c.fill(transform(ellipse(0, -1 * scale, 2.2 * scale, 4.0 * scale, 0, 0, 2 * Math.PI, 64), cx, cy, ra));
		c.fill(transform(new double[][] {
				{ -1.8 * scale, 2.0 * scale }, { 1.8 * scale, 2.0 * scale },
				{ 0.7 * scale, 17.0 * scale }, { -0.7 * scale, 17.0 * scale } }, cx, cy, ra));
		c.fill(transform(ellipse(0, -6.0 * scale, 1.9 * scale, 1.9 * scale, 0, 0, 2 * Math.PI, 48), cx, cy, ra));
		// The body is painted last and without a record into wingMask, so it covers wing pixels
		// and is never given a rim.
		layer(px, cols, c.mask(110), (x, y) -> {
			double along = (y - cy) / scale;
			// along is measured in unscaled body units from the centre row, so the spacing of the
			// abdomen rings stays the same at every scale.
			if (along > 3.0 && Math.round(along) % 3 == 0) return BODY_LIGHT; // abdomen ringing
			if (along < -1.0 && along > -5.0 && Math.abs(x - cols / 2.0) < 0.8) return BODY_LIGHT; // thorax stripe
			return BODY;
		}, null);
		for (int side = -1; side <= 1; side += 2) {
			c = new Coverage(cols, rows);
			// Antenna points skip turnWing, so the antennae follow the bank angle but not the wing
			// beat.
			double[] base = point(new double[] { 0.8, -7.5 }, side, false, beat, bank, scale, cx, cy);
			double[] via = point(new double[] { 3.5, -13 }, side, false, beat, bank, scale, cx, cy);
			double[] tip = point(new double[] { 6.5, -15.5 }, side, false, beat, bank, scale, cx, cy);
			double[][] hook = new double[25][];
			for (int i = 0; i <= 24; i++) {
				double t = i / 24.0, u = 1 - t;
				// The antenna is a quadratic Bezier through base, via and tip, sampled at 25
				// points.
				hook[i] = new double[] { u * u * base[0] + 2 * u * t * via[0] + t * t * tip[0],
						u * u * base[1] + 2 * u * t * via[1] + t * t * tip[1] };
			}
			c.stroke(hook, Math.max(0.8, 0.8 * scale));
			double dot = Math.max(0.8, 1.1 * scale);
			c.fill(ellipse(tip[0], tip[1], dot, dot, 0, 0, 2 * Math.PI, 32));
			layer(px, cols, c.mask(120), (x, y) -> ANTENNA, null);
		}
		return out;
	}

	/** Pack a paint into the frame; optionally record which pixels it covered. */
	private static void layer(int[] px, int cols, boolean[] mask, Paint paint, boolean[] into) {
		for (int i = 0; i < mask.length; i++) if (mask[i]) {
			if (into != null) into[i] = true;
			int[] c = paint.at(i % cols, i / cols);
			// Every painted layer is fully opaque: alpha 255, overwriting what was there before.
			px[i] = Texels.pack(c[0], c[1], c[2], 255);
		}
	}

	/** Same coverage, new colour — keeps alpha exactly intact. */
	private static int recolour(int argb, int[] c) {
		// Only the RGB channels change, so the pixel's alpha is kept as it was.
		return (argb & 0xff000000) | c[0] << 16 | c[1] << 8 | c[2];
	}

	@FunctionalInterface
	private interface Paint {
		int[] at(int x, int y);
	}

	// --- geometry helpers ----------------------------------------------------

	private static double[] point(double[] p, int side, boolean wing, double beat, double bank,
			double scale, double cx, double cy) {
		double[] turned = wing ? turnWing(p, beat) : p;
		double[] xy = rotate(turned[0] * side, turned[1], bank);
		return new double[] { cx + xy[0] * scale, cy + xy[1] * scale };
	}

	private static double[][] points(double[][] outline, int side, double beat, double bank,
			double scale, double cx, double cy) {
		double[][] out = new double[outline.length][];
		for (int i = 0; i < outline.length; i++) out[i] = point(outline[i], side, true, beat, bank, scale, cx, cy);
		return out;
	}

	private static double[][] ellipse(double cx, double cy, double rx, double ry, double tilt,
			double from, double to, int n) {
		double[][] out = new double[n + 1][];
		double c = StrictMath.cos(tilt), s = StrictMath.sin(tilt);
		for (int i = 0; i <= n; i++) {
			double a = from + (to - from) * i / n, ex = rx * StrictMath.cos(a), ey = ry * StrictMath.sin(a);
			out[i] = new double[] { cx + ex * c - ey * s, cy + ex * s + ey * c };
		}
		return out;
	}

	private static double[][] transform(double[][] pts, double cx, double cy, double rad) {
		double c = StrictMath.cos(rad), s = StrictMath.sin(rad);
		double[][] out = new double[pts.length][];
		for (int i = 0; i < pts.length; i++) out[i] = new double[] {
				cx + pts[i][0] * c - pts[i][1] * s, cy + pts[i][0] * s + pts[i][1] * c };
		return out;
	}

	static final class Coverage {
		/**
		 * Sub-samples per texel side: a texel's coverage from a shape is the
		 * fraction of its SUB x SUB samples that the shape marks.
		 */
		static final int SUB = 8;
		final int cols, rows;
		final double[] alpha;

		Coverage(int cols, int rows) {
			this.cols = cols;
			this.rows = rows;
			this.alpha = new double[cols * rows];
		}

		private void lay(int x, int y, double ink) {
			// The !(ink > 0) test also drops NaN ink, along with zero and negative ink.
			if (x < 0 || y < 0 || x >= cols || y >= rows || !(ink > 0)) return;
			int idx = y * cols + x;
			// Coverage builds up as an "over" composite, so repeated ink approaches 1 without
			// going past it. Two half-strength deposits give 0.5 + 0.5 * 0.5 = 0.75, not 1.0.
			alpha[idx] += Math.min(1, ink) * (1 - alpha[idx]);
		}

		/**
		 * Supersampled patch: lets {@code mark} set samples inside the clipped
		 * box, then adds each texel's marked fraction to its coverage.
		 */
		private void draw(int sx0, int sx1, int sy0, int sy1, Consumer<Samples> mark) {
			sx0 = Math.max(0, sx0);
			sy0 = Math.max(0, sy0);
			sx1 = Math.min(cols * SUB - 1, sx1);
			sy1 = Math.min(rows * SUB - 1, sy1);
			// A box lying entirely outside the buffer clamps to an empty range, and nothing gets
			// drawn.
			if (sx1 < sx0 || sy1 < sy0) return;
			Samples s = new Samples(sx0, sy0, sx1 - sx0 + 1, sy1 - sy0 + 1);
			mark.accept(s);
			int tx0 = sx0 / SUB, ty0 = sy0 / SUB, tx1 = sx1 / SUB, ty1 = sy1 / SUB;
			int[] inked = new int[(tx1 - tx0 + 1) * (ty1 - ty0 + 1)];
			for (int y = 0; y < s.h; y++) for (int x = 0; x < s.w; x++)
				if (s.on[y * s.w + x]) inked[((sy0 + y) / SUB - ty0) * (tx1 - tx0 + 1) + (sx0 + x) / SUB - tx0]++;
			for (int ty = ty0; ty <= ty1; ty++) for (int tx = tx0; tx <= tx1; tx++)
				lay(tx, ty, inked[(ty - ty0) * (tx1 - tx0 + 1) + tx - tx0] / (double) (SUB * SUB));
		}

		private static final class Samples {
			final int sx0, sy0, w, h;
			final boolean[] on;

			Samples(int sx0, int sy0, int w, int h) {
				this.sx0 = sx0;
				this.sy0 = sy0;
				this.w = w;
				this.h = h;
				this.on = new boolean[w * h];
			}
		}

		/** Coverage of a polygon (non-zero winding), evaluated at sub-sample centres. */
		void fill(double[][] polygon) {
			int n = polygon.length;
			if (n < 3) return;
			double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
			double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
			for (double[] p : polygon) {
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]);
				maxY = Math.max(maxY, p[1]);
			}
			// The box is padded by one sample on each side so that samples whose centres sit on
			// the outline are still tested.
			draw((int) Math.floor(minX * SUB) - 1, (int) Math.ceil(maxX * SUB) + 1,
					(int) Math.floor(minY * SUB) - 1, (int) Math.ceil(maxY * SUB) + 1, s -> {
						List<double[]> hits = new ArrayList<>();
						for (int y = 0; y < s.h; y++) {
							double sy = (s.sy0 + y + 0.5) / SUB;
							hits.clear();
							// A scanline crosses an edge only when exactly one endpoint lies at or
							// below it. This half-open test counts a shared vertex once and skips
							// horizontal edges, so the division below never divides by zero.
							for (int i = 0, j = n - 1; i < n; j = i++) {
								double[] a = polygon[j], b = polygon[i];
								if ((a[1] <= sy) != (b[1] <= sy))
									hits.add(new double[] {
											a[0] + (sy - a[1]) * (b[0] - a[0]) / (b[1] - a[1]),
											b[1] > a[1] ? 1 : -1 });
							}
							hits.sort((p, q) -> Double.compare(p[0], q[0]));
							int winding = 0;
							// The interval between two consecutive crossings is filled while the
							// running winding is non-zero, so overlapping or self-crossing
							// outlines stay solid.
							for (int k = 0; k < hits.size() - 1; k++) {
								winding += (int) hits.get(k)[1];
								if (winding == 0) continue;
								// A sample is inside when its centre (index + 0.5) lies at or past
								// the crossing. For example, a crossing at x = 2.3 with SUB = 8
								// gives ceil(18.4 - 0.5) = 18, the first sample centre at or
								// beyond 18.4.
								int x0 = Math.max(0, (int) Math.ceil(hits.get(k)[0] * SUB - 0.5) - s.sx0);
								int x1 = Math.min(s.w - 1, (int) Math.ceil(hits.get(k + 1)[0] * SUB - 0.5) - 1 - s.sx0);
								for (int x = x0; x <= x1; x++) s.on[y * s.w + x] = true;
							}
						}
					});
		}

		/** Stroke a polyline at exact width: per-sample distance to the joined segments. */
		void stroke(double[][] pts, double width) {
			// Strokes narrower than one texel go to the area-weighted hairline, because hard
			// sample coverage would break thin lines into gaps.
			if (width < 1) {
				hairline(pts, width);
				return;
			}
			double half = width / 2;
			double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
			double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
			for (double[] p : pts) {
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]);
				maxY = Math.max(maxY, p[1]);
			}
			draw((int) Math.floor((minX - half) * SUB) - 1, (int) Math.ceil((maxX + half) * SUB) + 1,
					(int) Math.floor((minY - half) * SUB) - 1, (int) Math.ceil((maxY + half) * SUB) + 1, s -> {
						double half2 = half * half;
						for (int k = 1; k < pts.length; k++) {
							double ax = pts[k - 1][0], ay = pts[k - 1][1];
							double dx = pts[k][0] - ax, dy = pts[k][1] - ay;
							double len2 = dx * dx + dy * dy;
							int x0 = Math.max(0, (int) Math.floor((Math.min(ax, ax + dx) - half) * SUB) - s.sx0);
							int x1 = Math.min(s.w - 1, (int) Math.ceil((Math.max(ax, ax + dx) + half) * SUB) - s.sx0);
							int y0 = Math.max(0, (int) Math.floor((Math.min(ay, ay + dy) - half) * SUB) - s.sy0);
							int y1 = Math.min(s.h - 1, (int) Math.ceil((Math.max(ay, ay + dy) + half) * SUB) - s.sy0);
							for (int y = y0; y <= y1; y++) {
								double sy = (s.sy0 + y + 0.5) / SUB;
								for (int x = x0; x <= x1; x++) {
									double sx = (s.sx0 + x + 0.5) / SUB;
									// A zero-length segment projects onto its start point, so it
									// draws a round dot of the stroke width.
									double t = len2 > 0 ? ((sx - ax) * dx + (sy - ay) * dy) / len2 : 0;
									// Clamping t to 0..1 gives each segment round caps and round
									// joins.
									t = t < 0 ? 0 : t > 1 ? 1 : t;
									double ex = sx - (ax + dx * t), ey = sy - (ay + dy * t);
									if (ex * ex + ey * ey <= half2) s.on[y * s.w + x] = true;
								}
							}
						}
					});
		}

		/**
		 * Draw a sub-texel-wide polyline as an area-weighted hairline whose ink
		 * strength is the width. Both ends are extended by a fixed cap length
		 * along their direction.
		 */
		private void hairline(double[][] pts, double width) {
			if (pts.length < 2) return;
			double[][] loop = new double[pts.length][];
			// The ends are extended on copies of the points, so the caller's array is never
			// modified.
			for (int i = 0; i < pts.length; i++) loop[i] = pts[i].clone();
			double cap = Math.PI / 8;
			extend(loop[0], loop[1], cap);
			extend(loop[loop.length - 1], loop[loop.length - 2], cap);
			for (int k = 1; k < loop.length; k++)
				segment(loop[k - 1][0], loop[k - 1][1], loop[k][0], loop[k][1], width);
		}

		private static void extend(double[] end, double[] toward, double by) {
			double dx = end[0] - toward[0], dy = end[1] - toward[1];
			double len = Math.sqrt(dx * dx + dy * dy);
			if (len > 0) {
				end[0] += dx / len * by;
				end[1] += dy / len * by;
			}
		}

		/**
		 * One hairline segment via a major-axis sweep: walk the dominant axis
		 * texel by texel, split the perpendicular footprint (sqrt(1 + slope^2)
		 * tall) at every texel boundary and deposit overlap x run x strength.
		 */
		private void segment(double ax, double ay, double bx, double by, double strength) {
			// "vertical" is true when the x extent dominates; the sweep then steps across x
			// columns and spreads ink over y rows.
			boolean vertical = Math.abs(bx - ax) >= Math.abs(by - ay);
			double major0 = vertical ? ax : ay, minor0 = vertical ? ay : ax;
			double major1 = vertical ? bx : by, minor1 = vertical ? by : bx;
			if (major1 < major0) {
				double t = major0;
				major0 = major1;
				major1 = t;
				t = minor0;
				minor0 = minor1;
				minor1 = t;
			}
			// A segment with zero length along the major axis gets slope 0, which avoids dividing
			// by zero.
			double slope = major1 > major0 ? (minor1 - minor0) / (major1 - major0) : 0;
			for (int column = (int) Math.floor(major0); column <= (int) Math.floor(major1); column++) {
				double a = Math.max(major0, column), b = Math.min(major1, column + 1);
				double run = b - a;
				if (run <= 0) continue;
				double minor = minor0 + ((a + b) / 2 - major0) * slope;
				// A line one texel thick, cut perpendicular to the major axis, spans sqrt(1 +
				// slope^2) texels. At slope 1 that is about 1.41.
				double thickness = Math.sqrt(1 + slope * slope);
				double top = minor - thickness / 2;
				int first = (int) Math.floor(top);
				for (int row = first; row <= (int) Math.floor(top + thickness); row++) {
					double height = Math.min(top + thickness, row + 1) - Math.max(top, row);
					if (height > 0)
						if (vertical) lay(column, row, height * run * strength);
						else lay(row, column, height * run * strength);
				}
			}
		}

		boolean[] mask(int minAlpha255) {
			boolean[] out = new boolean[cols * rows];
			// The threshold is compared in 0..255 units. For example, mask(110) accepts texels
			// whose coverage rounds to at least 110/255, about 0.43.
			for (int i = 0; i < out.length; i++) out[i] = Math.round(alpha[i] * 255) >= minAlpha255;
			return out;
		}
	}
}
