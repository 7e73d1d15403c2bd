package net.mcreator.bleachcraft.client.menu;

/**
 * Paints a boss bar into an ARGB pixel array: the fill tube, the trail of lost health, the
 * empty track, moving motes and notches.
 */
final class BossBarPainter {

	private static final int[] INK = {6, 7, 10};
	private static final int[] WHITE = {255, 255, 255};

	private BossBarPainter() {}

	/**
	 * Row-major w by h pixels. Columns outside a row's inset are never painted and stay 0.
	 */
	static int[] paint(BossFrame frame, double health, double trail, int notches,
	                   double t, boolean flash, double healFrom, double heal, boolean low) {
		int w = frame.slot().w(), h = frame.slot().h();
		int[] out = new int[w * h];
		int grain = frame.grain();
		int cap = grain > 1 ? 2 : 3; // Width of the lightened tip.

		// Six steps from deep to light for the fill tube.
		int[][] tube = {mix(frame.fillDeep(), INK, .35), frame.fillDeep(), mix(frame.fillDeep(), frame.fillMid(), .5),
				frame.fillMid(), mix(frame.fillMid(), frame.fillLight(), .5), frame.fillLight()};
		int[] core = mix(frame.fillLight(), WHITE, .75);
		// The trail of lost health, from dark to light.
		int[][] trailRamp = {mix(frame.trail(), INK, .45), mix(frame.trail(), INK, .2), frame.trail(),
				mix(frame.trail(), WHITE, .6)};
		// The empty track, tinted slightly toward the fill.
		int[][] trackRamp = {mix(frame.track(), INK, .5), frame.track(), mix(frame.track(), frame.fillMid(), .18),
				mix(frame.track(), WHITE, .1)};

		int fillTip = (int) Math.round(BossBarPainter.clamp01(health) * w);
		// The trail never ends before the fill.
		int trailTip = Math.max(fillTip, (int) Math.round(BossBarPainter.clamp01(trail) * w));
		// A heal start above the current health is clamped to it.
		int healTip = (int) Math.round(BossBarPainter.clamp01(Math.min(healFrom, health)) * w);

		// Shimmer phase, stepped every 80 ms.
		double shimmer = StrictMath.floor(t / 0.08);

		// A bright core row near the top of the tube.
		int coreRow = Math.max(1, (int) Math.round(h * 0.22));

		int[] fillEnds = new int[h];
		// The wave depends only on the column, so it is computed once per column and shared by all rows.
		double[] columnWaves = null;
		boolean[] columnWaveReady = null;
		for (int y = 0; y < h; y++) {
			double v = (y + 0.5) / h;
			// Brightness across the rows: rising to a peak near the top, then falling off.
			double profile = v < 0.28 ? 0.62 + v / 0.28 * 0.38 : 1.0 - (v - 0.28) / 0.72 * 0.95;
			int inset = inset(frame, y);
			// E.g. w = 100, health 0.5 and inset 2 give fillEnd 48, so the fill spans columns 2 to
			// 47.
			int fillEnd = Math.min(w - inset, fillTip - inset);
			int trailEnd = Math.min(w - inset, Math.max(fillEnd, trailTip - inset));
			int healEdge = healTip - inset;
			fillEnds[y] = fillEnd;

			for (int x = inset; x < w - inset; x++) {
				int[] colour;
				if (x < fillEnd) {
					if (columnWaves == null) {
						columnWaves = new double[w];
						columnWaveReady = new boolean[w];
					}
					if (!columnWaveReady[x]) {
						double fx = x * grain;
						columnWaves[x] = StrictMath.sin((fx - shimmer * 3.0) / 9.0) * 0.07
						                + StrictMath.sin((fx + shimmer * 2.0) / 23.0) * 0.05;
						columnWaveReady[x] = true;
					}
					double wave = columnWaves[x];
					double level = clamp01(profile + wave + (low ? 0.18 : 0.0));
					// While healing, columns past the heal edge brighten by up to 0.6 at heal 0,
					// fading out as heal nears 1.
					if (healFrom < health && heal < 1.0 && x >= healEdge)
						level = clamp01(level + (1.0 - heal) * 0.6);
					// Ribs darken the lower half every frame.ribs() columns.
					if (frame.ribs() > 0 && y > h / 2.0 && (x + inset) % frame.ribs() == 0) level -= 0.22;
					colour = y == coreRow ? core : pick(tube, level);

					// The fill's leading edge is lightened toward white.
					int back = fillEnd - 1 - x;
					// With cap 3 the last column mixes 3 / 3.5 ≈ 0.86 toward white, and the third
					// from the end 1 / 3.5 ≈ 0.29.
					if (back < cap) colour = mix(colour, WHITE, (cap - back) / (cap + 0.5));
					if (flash) colour = mix(colour, WHITE, 0.7);
				} else if (x < trailEnd) {
					colour = flash ? WHITE : pick(trailRamp, clamp01(profile));
				} else {
					colour = pick(trackRamp, clamp01(1.0 - v) * 0.85);
				}
				out[y * w + x] = argb(255, colour);
			}
		}

		// White motes in the upper part of the fill, moving every 350 ms.
		long beat = (long) StrictMath.floor(t / 0.35);
		// At least two motes, and about one per 60 columns on wider bars.
		for (int i = 0; i < Math.max(2, (int) Math.round(w / 60.0)); i++) {
			int x = (int) Math.floor(hash(i, beat, 41) * w);
			int y = 1 + (int) Math.floor(hash(i, beat, 43) * Math.max(1, h * 0.45));
			// Motes stay inside the row's inset and at least two columns behind the fill's end.
			if (x >= inset(frame, y) && x < fillEnds[y] - 2) out[y * w + x] = argb(255, WHITE);
		}

		// Notches: a dark line with a faint white one beside it.
		for (int i = 1; i < notches; i++) {
			// notches splits the bar into equal parts, so 1 or fewer draws no notch.
			int x = (int) Math.round(i / (double) notches * w);
			for (int y = 0; y < h; y++) {
				if (x < inset(frame, y) || x >= w - inset(frame, y)) continue;
				blend(out, w, h, x, y, INK, 230);
				blend(out, w, h, x + 1, y, WHITE, 60);
			}
		}
		return out;
	}

	static int inset(BossFrame f, int row) {
		// Pointed frames narrow toward the top and bottom rows; the 0.01 slack keeps whole
		// distances from rounding up a column.
		return f.pointed() ? (int) Math.ceil(Math.abs(row - (f.slot().h() - 1) / 2.0) - 0.01) : 0;
	}

	static double hash(long a, long b, long c) {
		int h = (int) (a * 374761393L + b * 668265263L + c * 2147483647L);
		h = (h ^ (h >>> 13)) * 1274126177;
		h ^= h >>> 16;
		// Dividing by 2^32 maps the hash into [0, 1).
		return Integer.toUnsignedLong(h) / 4294967296.0;
	}

	static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

	static int[] mix(int[] a, int[] b, double f) {
		return new int[] {(int) Math.round(a[0] + (b[0] - a[0]) * f),
				(int) Math.round(a[1] + (b[1] - a[1]) * f),
				(int) Math.round(a[2] + (b[2] - a[2]) * f)};
	}

	static int argb(int a, int[] rgb) {
		// Channels are masked to 8 bits; a is expected to be 0 to 255.
		return (a << 24) | ((rgb[0] & 0xFF) << 16) | ((rgb[1] & 0xFF) << 8) | (rgb[2] & 0xFF);
	}

	private static int[] pick(int[][] ramp, double v) {
		// Rounds to the nearest step, e.g. six steps and v = 0.5 picks index round(2.5) = 3.
		return ramp[(int) Math.round(clamp01(v) * (ramp.length - 1))];
	}

	// Composites the colour at the given alpha over the pixel; out-of-range points are ignored.
	private static void blend(int[] out, int w, int h, int x, int y, int[] rgb, int alpha) {
		if (x < 0 || y < 0 || x >= w || y >= h) return;
		int dest = out[y * w + x];
		int da = dest >>> 24;
		// Translucent over something already drawn: source-over with both alphas. An opaque
		// colour or an empty pixel just takes the colour.
		if (alpha < 255 && da != 0) {
			// E.g. alpha 60 over an opaque pixel: s ≈ 0.235, d ≈ 0.765 and the result stays
			// opaque.
			double s = alpha / 255.0, d = da / 255.0 * (1 - s), oa = s + d;
			int r = (int) Math.round((rgb[0] * s + (dest >> 16 & 0xFF) * d) / oa);
			int gg = (int) Math.round((rgb[1] * s + (dest >> 8 & 0xFF) * d) / oa);
			int b = (int) Math.round((rgb[2] * s + (dest & 0xFF) * d) / oa);
			out[y * w + x] = ((int) Math.round(oa * 255) << 24) | (r << 16) | (gg << 8) | b;
			return;
		}
		out[y * w + x] = argb(alpha, rgb);
	}
}
