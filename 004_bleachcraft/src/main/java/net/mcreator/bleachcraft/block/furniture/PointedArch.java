package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.List;

/**
 * The geometry of the pointed arch, kept in one place so every user derives
 * its shape from the same {@link #params}.
 */
public final class PointedArch {

	private PointedArch() {}

	/**
	 * {@code [span, rise, radius, n]}: the span S = 16w, the rise
	 * He = min(√3/2·S, 16h − 1), the radius r = (He² + S²/4)/S, and
	 * n = 8 + 2w facets.
	 */
	public static double[] params(int w, int h) {
		double s = 16.0 * w;
		// The rise is capped at the equilateral height and one sixteenth below the top of h
		// blocks. For w = 1 and h = 1, S = 16, He ≈ 13.86 and r = 16.
		double he = Math.min(Math.sqrt(3) / 2.0 * s, 16.0 * h - 1);
		double r = (he * he + s * s / 4.0) / s;
		return new double[]{ s, he, r, 8 + 2 * w };
	}

	/**
	 * The left extrados arc as {x, y} points, from the foot (x = 0, y = 0) to
	 * the tip (x = S/2, y = He), following x = r + r·cos(t), y = r·sin(t).
	 */
	public static List<double[]> leftExtrados(int w, int h) {
		double[] p = params(w, h);
		double s = p[0], r = p[2];
		int n = (int) p[3];
		// This is the angle at which the arc reaches the midline x = S/2.
		double ta = Math.acos((s / 2.0 - r) / r);
		ArrayList<double[]> out = new ArrayList<>();
		for (int k = 0; k <= n; k++) {
			double t = Math.PI - (Math.PI - ta) * k / n;
			// The last x is pinned to S/2 so both halves meet exactly despite acos/cos rounding.
			out.add(new double[]{ k == n ? s / 2.0 : r + r * Math.cos(t), r * Math.sin(t) });
		}
		return out;
	}
}
