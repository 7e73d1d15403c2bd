/*
 * Vector, quaternion and colour helpers for the cero renderers, working on plain double arrays.
 * Pts is a growable builder for strip polylines that stores five doubles per point; done() hands
 * out the trimmed array that line() adds to a strip list. Quaternion products and axis-angle turns
 * are delegated to HollowCeroModel, and hashing, clamping and smoothing to HollowArtsMath.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;

/**
 * Vector, quaternion and shaping helpers shared by the cero renderers. Vectors
 * are {@code double[3]}, quaternions {@code double[4]} (x, y, z, w) and tints
 * {@code double[4]} (linear rgb and alpha), as {@link HollowArtsPixelFx} takes
 * them. Every vector helper returns a new array.
 */
final class HollowCeroXMath {
	private HollowCeroXMath() {
	}

	static final double[] UP = {0, 1, 0};

	/** Points of one strip polyline: position, width and brightness per point. */
	static final class Pts {
		/**
		 * Room for eight points at first; size counts doubles, not points.
		 */
		private double[] data = new double[40];
		private int size;

		/** Appends a point {@code width} wide at brightness {@code a}. */
		Pts add(double[] p, double width, double a) {
			// Doubles the capacity whenever the next five doubles would not fit.
			if (size + 5 > data.length)
				data = java.util.Arrays.copyOf(data, data.length * 2);
			data[size++] = p[0];
			data[size++] = p[1];
			data[size++] = p[2];
			data[size++] = width;
			data[size++] = a;
			return this;
		}

		/** A copy with every width {@code w * k + plus} and every brightness {@code a * ak}. */
		Pts map(double k, double plus, double ak) {
			Pts out = new Pts();
			// At least five slots, so a copy of an empty builder still holds a usable array; the
			// loop only touches the first size entries.
			out.data = java.util.Arrays.copyOf(data, Math.max(size, 5));
			out.size = size;
			for (int o = 0; o < size; o += 5) {
				out.data[o + 3] = data[o + 3] * k + plus;
				out.data[o + 4] = data[o + 4] * ak;
			}
			return out;
		}

		/** The polyline as the strips take it: five doubles per point. */
		double[] done() {
			// A trimmed copy, so points added later do not change polylines already handed out.
			return java.util.Arrays.copyOf(data, size);
		}
	}

	/** Adds the points as one polyline of {@code lines}. */
	static void line(List<double[]> lines, Pts pts) {
		lines.add(pts.done());
	}

	static double hash(double n) {
		return HollowArtsMath.hash(n);
	}

	static double clamp01(double x) {
		return HollowArtsMath.clamp01(x);
	}

	static double smooth(double e0, double e1, double x) {
		return HollowArtsMath.smooth(e0, e1, x);
	}

	/** Floored modulo: always in [0, m) for positive m. */
	static double mod(double x, double m) {
		// mod(-1, 4) = -1 - 4 * floor(-0.25) = -1 + 4 = 3.
		return x - m * Math.floor(x / m);
	}

	static double[] v(double x, double y, double z) {
		return new double[] {x, y, z};
	}

	static double[] add(double[] a, double[] b) {
		return v(a[0] + b[0], a[1] + b[1], a[2] + b[2]);
	}

	/** {@code a + b * s}. */
	static double[] adds(double[] a, double[] b, double s) {
		return v(a[0] + b[0] * s, a[1] + b[1] * s, a[2] + b[2] * s);
	}

	static double[] sub(double[] a, double[] b) {
		return v(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
	}

	static double[] mul(double[] a, double s) {
		return v(a[0] * s, a[1] * s, a[2] * s);
	}

	static double[] lerp(double[] a, double[] b, double t) {
		return adds(a, sub(b, a), t);
	}

	static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static double[] cross(double[] a, double[] b) {
		return v(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
	}

	static double lenSq(double[] a) {
		return dot(a, a);
	}

	static double len(double[] a) {
		return Math.sqrt(lenSq(a));
	}

	static double dist(double[] a, double[] b) {
		return len(sub(a, b));
	}

	/** Unit length; a zero vector stays zero. */
	static double[] norm(double[] a) {
		double l = len(a);
		return l > 1e-12 ? mul(a, 1 / l) : v(0, 0, 0);
	}

	/** The unit direction at angle {@code th} in the plane of u and w. */
	static double[] around(double[] u, double[] w, double th) {
		// The result has unit length when u and w are perpendicular unit vectors, as basis gives.
		return adds(mul(u, Math.cos(th)), w, Math.sin(th));
	}

	/**
	 * An orthonormal frame along {@code dir}: {@code [0]} the axis, {@code [1]} and {@code [2]}
	 * two unit directions across it.
	 */
	static double[][] basis(double[] dir) {
		double[] a = norm(dir);
		// The helper axis is swapped when the beam is close to vertical, so the cross product
		// never collapses.
		double[] ref = Math.abs(a[1]) < 0.9 ? UP : v(1, 0, 0);
		double[] u = norm(cross(a, ref));
		// The third axis needs no normalising, since a and u are perpendicular unit vectors.
		return new double[][] {a, u, cross(a, u)};
	}

	/** The rotation by {@code angle} about the unit {@code axis}. */
	static double[] axisAngle(double[] axis, double angle) {
		return HollowCeroModel.axisAngle(axis[0], axis[1], axis[2], angle);
	}

	static double[] qmul(double[] a, double[] b) {
		return HollowCeroModel.qmul(a, b);
	}

	/** The shortest rotation taking unit {@code from} onto unit {@code to}. */
	static double[] fromUnitVectors(double[] from, double[] to) {
		// r is 1 plus the cosine of the angle between the vectors: 2 when they match, 0 when they
		// point opposite ways.
		double r = dot(from, to) + 1;
		double[] q;
		// Near-opposite vectors would leave the general formula with a near-zero quaternion; for
		// from = (1, 0, 0) this branch gives (0, 1, 0, 0), a half turn about Y.
		if (r < 1e-6) {
			// Opposite vectors: any axis across {@code from} turns it half way round.
			q = Math.abs(from[0]) > Math.abs(from[2]) ? new double[] {-from[1], from[0], 0, 0}
					: new double[] {0, -from[2], from[1], 0};
		} else {
			double[] c = cross(from, to);
			// The unnormalised quaternion (from x to, 1 + from·to); from X to Y gives (0, 0, 1,
			// 1), which normalises to a quarter turn about Z.
			q = new double[] {c[0], c[1], c[2], r};
		}
		double l = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
		return new double[] {q[0] / l, q[1] / l, q[2] / l, q[3] / l};
	}

	/** {@code p} turned by the unit quaternion {@code q}. */
	static double[] rotate(double[] q, double[] p) {
		double[] u = {q[0], q[1], q[2]};
		// Rotation as t = 2(u x p), then p + w t + u x t; the formula holds only for a unit q.
		double[] t = mul(cross(u, p), 2);
		return add(adds(p, t, q[3]), cross(u, t));
	}

	/** The same tint with alpha {@code a}. */
	static double[] withA(double[] tint, double a) {
		return new double[] {tint[0], tint[1], tint[2], a};
	}

	/** The caster's colour pushed {@code k} of the way to white, as a tint of alpha 1. */
	static double[] hotTint(int rgb, double k) {
		int out = 0;
		// Walks red, green and blue at shifts 16, 8 and 0; the alpha byte is ignored. A channel of
		// 64 at k = 0.5 becomes round(64 + 191 * 0.5) = 160.
		for (int shift = 16; shift >= 0; shift -= 8) {
			int c = rgb >> shift & 0xFF;
			out |= (int) Math.round(c + (255 - c) * clamp01(k)) << shift;
		}
		return HollowArtsPixelFx.tint(out, 1.0);
	}
}
