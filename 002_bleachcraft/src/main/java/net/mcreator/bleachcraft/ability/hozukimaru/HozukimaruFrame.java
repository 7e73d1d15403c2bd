/*
 * An origin plus three axis vectors that map model coordinates to world ones. `at` computes origin
 * + x·a + y·b + z·c, `dir` drops the origin, and `toModel`/`dirToModel` invert these with a linear
 * solve. The axes carry scale, which `px` reads from the length of the y axis.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

public record HozukimaruFrame(double[] origin, double[][] axes) {

	/**
	 * Zero origin with axes of length 1/16 along each world axis, so one model unit spans 1/16 of
	 * a world unit.
	 */
	public static final HozukimaruFrame NONE = new HozukimaruFrame(new double[3], new double[][]{{1 / 16.0, 0, 0}, {0, 1 / 16.0, 0}, {0, 0, 1 / 16.0}});

	public double[] at(double x, double y, double z) {
		double[] a = axes[0], b = axes[1], c = axes[2];
		return new double[]{origin[0] + x * a[0] + y * b[0] + z * c[0], origin[1] + x * a[1] + y * b[1] + z * c[1], origin[2] + x * a[2] + y * b[2] + z * c[2]};
	}

	public double[] at(double[] p) {
		return at(p[0], p[1], p[2]);
	}

	public double[] dir(double[] d) {
		double[] a = axes[0], b = axes[1], c = axes[2];
		return new double[]{d[0] * a[0] + d[1] * b[0] + d[2] * c[0], d[0] * a[1] + d[1] * b[1] + d[2] * c[1], d[0] * a[2] + d[1] * b[2] + d[2] * c[2]};
	}

	public double px() {
		return HozukimaruMath.len(axes[1]);
	}

	public double[] toModel(double[] w) {
		return HozukimaruMath.solve(axes, HozukimaruMath.sub(w, origin));
	}

	public double[] dirToModel(double[] w) {
		return HozukimaruMath.solve(axes, w);
	}

	public HozukimaruFrame copy() {
		return new HozukimaruFrame(origin.clone(), new double[][]{axes[0].clone(), axes[1].clone(), axes[2].clone()});
	}

	public static HozukimaruFrame lerp(HozukimaruFrame a, HozukimaruFrame b, double u) {
		// At either end the input frame itself is returned, not a copy. Linearly mixed axes can
		// shrink or skew in between.
		if (u >= 1 || a == b) return b;
		if (u <= 0) return a;
		return new HozukimaruFrame(HozukimaruMath.lerp(a.origin, b.origin, u), new double[][]{HozukimaruMath.lerp(a.axes[0], b.axes[0], u), HozukimaruMath.lerp(a.axes[1], b.axes[1], u), HozukimaruMath.lerp(a.axes[2], b.axes[2], u)});
	}

	public static HozukimaruFrame aimed(double[] dir, double[] zHint, double px, double[] anchor, double[] where) {
		double[] y = HozukimaruMath.norm(dir);
		// Removes the part of `zHint` along y and normalizes it; x = z × y then completes the
		// basis.
		double[] z = HozukimaruMath.norm(HozukimaruMath.sub(zHint, HozukimaruMath.scl(y, HozukimaruMath.dot(zHint, y))));
		double[] x = HozukimaruMath.cross(z, y);
		double[][] axes = {HozukimaruMath.scl(x, px), HozukimaruMath.scl(y, px), HozukimaruMath.scl(z, px)};
		double[] o = new double[3];
		for (int i = 0; i < 3; i++)
			o[i] = where[i] - (anchor[0] * axes[0][i] + anchor[1] * axes[1][i] + anchor[2] * axes[2][i]);
		return new HozukimaruFrame(o, axes);
	}
}
