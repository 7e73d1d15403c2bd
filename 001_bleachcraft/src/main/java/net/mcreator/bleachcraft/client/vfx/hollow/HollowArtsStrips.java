/*
 * Builds camera-facing ribbon strips from polylines and defines the colour styles used to draw
 * them. Style is immutable: glow, dark and solid give starting values, and each setter returns a
 * new Style with one field changed while sharing the same arrays. palette(rgb) derives four
 * colours as 12 doubles, three per colour, in the order deep, body, hot, core. build walks the
 * input lines, skips unusable ones, stops at the point budget, and sends each accepted line to a
 * Sink as one begin call followed by two vertex calls per point.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.List;

public final class HollowArtsStrips {

	private HollowArtsStrips() {
	}

	public enum Mode {
		GLOW,
		DARK,
		SOLID
	}

	public enum GlowPass {
		AS_IS,
		BLACK,
		HIDDEN
	}

	public static final class Style {
		public final double[] palette;
		public final Mode mode;
		public final double[] dark;
		public final double soft;
		public final double gain;
		public final double order;
		public final int maxPoints;
		public final GlowPass glowPass;

		/**
		 * Stores the arrays as given, so Style copies made by the setters refer to the same
		 * palette and dark arrays.
		 */
		Style(double[] palette, Mode mode, double[] dark, double soft, double gain, double order, int maxPoints,
				GlowPass glowPass) {
			this.palette = palette;
			this.mode = mode;
			this.dark = dark;
			this.soft = soft;
			this.gain = gain;
			this.order = order;
			this.maxPoints = maxPoints;
			this.glowPass = glowPass;
		}

		public static Style glow(int rgb) {
			return new Style(HollowArtsStrips.palette(rgb), Mode.GLOW, col(0x030305), 1.4, 1.8, 7.0, 600,
					GlowPass.AS_IS);
		}

		public static Style dark(int darkHex) {
			return new Style(HollowArtsStrips.palette(0xFF2A3A), Mode.DARK, col(darkHex), 1.4, 1.8, 6.0, 600,
					GlowPass.AS_IS);
		}

		public static Style solid(int rgb) {
			return new Style(HollowArtsStrips.palette(rgb), Mode.SOLID, col(0x030305), 0.6, 1.8, 7.0, 600,
					GlowPass.BLACK);
		}

		/**
		 * Colour i is written to offsets i*3 to i*3+2, so deep, body, hot and core fill offsets 0,
		 * 3, 6 and 9.
		 */
		public Style palette(int deep, int body, int hot, int core) {
			double[] p = new double[12];
			int[] hex = { deep, body, hot, core };
			for (int i = 0; i < 4; i++)
				System.arraycopy(col(hex[i]), 0, p, i * 3, 3);
			return new Style(p, mode, dark, soft, gain, order, maxPoints, glowPass);
		}

		public Style rgb(int rgb) {
			return new Style(HollowArtsStrips.palette(rgb), mode, dark, soft, gain, order, maxPoints, glowPass);
		}

		public Style soft(double v) {
			return new Style(palette, mode, dark, v, gain, order, maxPoints, glowPass);
		}

		public Style gain(double v) {
			return new Style(palette, mode, dark, soft, v, order, maxPoints, glowPass);
		}

		public Style order(double v) {
			return new Style(palette, mode, dark, soft, gain, v, maxPoints, glowPass);
		}

		public Style max(int points) {
			return new Style(palette, mode, dark, soft, gain, order, points, glowPass);
		}

		public Style glowPass(GlowPass v) {
			return new Style(palette, mode, dark, soft, gain, order, maxPoints, v);
		}
	}

	interface Sink {
		void begin(int count);

		void vertex(double x, double y, double z, double u, double v);
	}

	/**
	 * Works in linear space. Colour 0 scales each channel by 0.22, colour 1 keeps it (k is 0), and
	 * colours 2 and 3 blend it 45% and 90% toward white. For a linear channel of 0.5 this gives
	 * 0.11, 0.5, 0.725 and 0.95.
	 */
	public static double[] palette(int rgb) {
		double[] c = { HollowArtsPixelFx.srgbToLinear(((rgb >> 16) & 0xFF) / 255.0),
				HollowArtsPixelFx.srgbToLinear(((rgb >> 8) & 0xFF) / 255.0),
				HollowArtsPixelFx.srgbToLinear((rgb & 0xFF) / 255.0) };
		int[] hex = new int[4];
		double[] k = { 0.22, 0.0, 0.45, 0.90 };
		for (int i = 0; i < 4; i++) {
			int out = 0;
			for (int ch = 0; ch < 3; ch++) {
				double v = i == 0 ? c[ch] * k[0] : c[ch] + (1.0 - c[ch]) * k[i];
				// The clamp keeps each channel in 0..255; a larger value would spill into the next
				// channel's bits when it is shifted and packed.
				int b = (int) Math.round(Math.max(0.0, Math.min(255.0, HollowArtsPixelFx.linearToSrgb(v) * 255.0)));
				out = out << 8 | b;
			}
			hex[i] = out;
		}
		double[] p = new double[12];
		for (int i = 0; i < 4; i++)
			System.arraycopy(col(hex[i]), 0, p, i * 3, 3);
		return p;
	}

	public static double[] col(int hex) {
		// Only the first three values of the tint result are kept.
		double[] t = HollowArtsPixelFx.tint(hex, 1.0);
		return new double[] { t[0], t[1], t[2] };
	}

	// Each line holds 5 doubles per point (x, y, z, width, v); emits two camera-facing vertices per point.
	static void build(List<double[]> lines, double[] eye, int maxPoints, Sink out) {
		// Counts the points of lines already emitted and is checked against maxPoints.
		int v = 0;
		double[] side = new double[3];
		double[] dir = new double[3];
		double[] view = new double[3];
		for (double[] line : lines) {
			if (line == null)
				continue;
			int n = line.length / 5;
			// This check runs before the other skips and stops the whole build. With maxPoints 600
			// and 590 points already emitted, a 20-point line ends the loop, so all later lines
			// are dropped too.
			if (v + n > maxPoints)
				break;
			if (n < 2)
				continue;
			boolean finite = true;
			// The five values are summed, so any NaN or infinity makes the sum non-finite and the
			// line is skipped, as is a sum that overflows.
			for (int i = 0, o = 0; i < n && finite; i++, o = i * 5)
				finite = Double.isFinite(line[o] + line[o + 1] + line[o + 2] + line[o + 3] + line[o + 4]);
			if (!finite)
				continue;
			int last = (n - 1) * 5;
			double dx = line[0] - line[last], dy = line[1] - line[last + 1], dz = line[2] - line[last + 2];
			// Skips lines whose first and last points are within 1e-4 of each other, and that
			// includes closed loops.
			if (dx * dx + dy * dy + dz * dz < 1e-8)
				continue;
			out.begin(n);
			for (int i = 0; i < n; i++) {
				// Takes the tangent from the neighbouring points, which is one-sided at the ends:
				// point 0 uses points 0 and 1.
				int a = Math.max(0, i - 1) * 5;
				int b = Math.min(n - 1, i + 1) * 5;
				int o = i * 5;
				dir[0] = line[b] - line[a];
				dir[1] = line[b + 1] - line[a + 1];
				dir[2] = line[b + 2] - line[a + 2];
				// When the neighbouring points coincide, the tangent falls back to +y so the cross
				// product still has an input.
				if (dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2] < 1e-12) {
					dir[0] = 0.0;
					dir[1] = 1.0;
					dir[2] = 0.0;
				}
				normalize(dir);
				view[0] = eye[0] - line[o];
				view[1] = eye[1] - line[o + 1];
				view[2] = eye[2] - line[o + 2];
				// When the eye sits on the point, the view direction falls back to +z.
				if (view[0] * view[0] + view[1] * view[1] + view[2] * view[2] < 1e-12) {
					view[0] = 0.0;
					view[1] = 0.0;
					view[2] = 1.0;
				}
				normalize(view);
				// Uses side = dir × view, which is perpendicular to both, so the strip faces the
				// eye. When the tangent is parallel to the view the product is zero and side falls
				// back to +x.
				side[0] = dir[1] * view[2] - dir[2] * view[1];
				side[1] = dir[2] * view[0] - dir[0] * view[2];
				side[2] = dir[0] * view[1] - dir[1] * view[0];
				if (side[0] * side[0] + side[1] * side[1] + side[2] * side[2] < 1e-12) {
					side[0] = 1.0;
					side[1] = 0.0;
					side[2] = 0.0;
				}
				normalize(side);
				// A negative width becomes zero, and half of the width goes to each side. u is 0
				// on the minus side and 1 on the plus side, and the fifth value is used as v.
				double half = Math.max(0.0, line[o + 3]) * 0.5;
				double sx = side[0] * half, sy = side[1] * half, sz = side[2] * half;
				double h = line[o + 4];
				out.vertex(line[o] - sx, line[o + 1] - sy, line[o + 2] - sz, 0.0, h);
				out.vertex(line[o] + sx, line[o + 1] + sy, line[o + 2] + sz, 1.0, h);
			}
			v += n;
		}
	}

	/**
	 * Leaves a zero vector unchanged by dividing by 1 instead of 0.
	 */
	private static void normalize(double[] a) {
		double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
		if (l == 0.0)
			l = 1.0;
		a[0] /= l;
		a[1] /= l;
		a[2] /= l;
	}
}
