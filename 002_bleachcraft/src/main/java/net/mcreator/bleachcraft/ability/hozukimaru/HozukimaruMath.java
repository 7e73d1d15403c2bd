/*
 * Stateless three-component vector arithmetic on plain double arrays. Each operation returns a new
 * array and leaves its inputs unchanged. norm and solve fall back to a zero vector rather than
 * dividing by a near-zero length or determinant.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

/** Vector helpers for Hozukimaru's frames and staff poses. */
public final class HozukimaruMath {
	private HozukimaruMath() {
	}

	public static double[] add(double[] a, double[] b) {
		return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
	}

	public static double[] sub(double[] a, double[] b) {
		return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	public static double[] scl(double[] a, double s) {
		return new double[] {a[0] * s, a[1] * s, a[2] * s};
	}

	public static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	public static double len(double[] a) {
		return Math.sqrt(dot(a, a));
	}

	/** Unit length; a zero vector stays zero. */
	public static double[] norm(double[] a) {
		double l = len(a);
		// Below 1e-12 the reciprocal would blow up, so a fresh zero vector is returned instead.
		return l < 1e-12 ? new double[3] : scl(a, 1 / l);
	}

	public static double[] lerp(double[] a, double[] b, double u) {
		return new double[] {a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u};
	}

	/** Smoothstep of {@code u} clamped to 0..1. */
	public static double smooth(double u) {
		double t = Math.max(0, Math.min(1, u));
		// Examples: u = 0.5 gives 0.25 * 2 = 0.5, and u = 1.3 clamps to 1 and gives 1.
		return t * t * (3 - 2 * t);
	}

	/** The coefficients c with c[0]·axes[0] + c[1]·axes[1] + c[2]·axes[2] = v (Cramer's rule). */
	public static double[] solve(double[][] axes, double[] v) {
		double det = dot(axes[0], cross(axes[1], axes[2]));
		// Coplanar or nearly coplanar axes give all-zero coefficients instead of infinities.
		if (Math.abs(det) < 1e-18) return new double[3];
		return new double[] {dot(v, cross(axes[1], axes[2])) / det, dot(axes[0], cross(v, axes[2])) / det,
				dot(axes[0], cross(axes[1], v)) / det};
	}
}
