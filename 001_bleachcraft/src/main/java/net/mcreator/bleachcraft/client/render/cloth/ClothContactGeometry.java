/*
 * Decides whether a triangle overlaps an axis-aligned box using the separating axis test. The box
 * is first shrunk by epsilon on each side, and all comparisons treat equality as separation, so a
 * triangle that only touches the box does not count as a contact. After a quick bounds check on
 * the three box axes, the vertices are moved so the box is centred at the origin. The triangle
 * normal and the nine edge-by-axis cross products are then each tried as separating axes. Null or
 * non-finite input, a degenerate triangle or a box that the shrink collapses all give false.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import org.joml.Vector3dc;

public final class ClothContactGeometry {
	public static final double DEFAULT_CONTACT_EPSILON = 1.0E-7D;
	/**
	 * A normal below this squared length (a cross product of about 1e-12) marks the triangle as
	 * degenerate.
	 */
	private static final double MIN_NORMAL_SQUARED = 1.0E-24D;

	private ClothContactGeometry() {
	}

	public static boolean intersectsTriangle(Vector3dc a, Vector3dc b, Vector3dc c, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		return intersectsTriangle(a, b, c, minX, minY, minZ, maxX, maxY, maxZ, DEFAULT_CONTACT_EPSILON);
	}

	// Separating axis test of a triangle against a box shrunk by epsilon on every side
	public static boolean intersectsTriangle(Vector3dc a, Vector3dc b, Vector3dc c, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double epsilon) {
		// Null vertices, a negative or non-finite epsilon, or non-finite bounds mean no contact.
		if (a == null || b == null || c == null || !Double.isFinite(epsilon) || epsilon < 0.0D || !Double.isFinite(minX) || !Double.isFinite(minY)
				|| !Double.isFinite(minZ) || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ))
			return false;
		double ax = a.x(), ay = a.y(), az = a.z();
		double bx = b.x(), by = b.y(), bz = b.z();
		double cx = c.x(), cy = c.y(), cz = c.z();
		if (!Double.isFinite(ax) || !Double.isFinite(ay) || !Double.isFinite(az) || !Double.isFinite(bx) || !Double.isFinite(by)
				|| !Double.isFinite(bz) || !Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cz)) {
			return false;
		}
		minX += epsilon;
		minY += epsilon;
		minZ += epsilon;
		maxX -= epsilon;
		maxY -= epsilon;
		maxZ -= epsilon;
		// Shrinking can collapse a thin box: a width of 1e-7 with epsilon 1e-7 leaves min equal to
		// max.
		if (minX >= maxX || minY >= maxY || minZ >= maxZ)
			return false;

		// Rejects on the box's own three axes. Because it uses <= and >=, a triangle lying exactly
		// on a shrunk face counts as separate.
		if (Math.max(ax, Math.max(bx, cx)) <= minX || Math.min(ax, Math.min(bx, cx)) >= maxX
				|| Math.max(ay, Math.max(by, cy)) <= minY || Math.min(ay, Math.min(by, cy)) >= maxY
				|| Math.max(az, Math.max(bz, cz)) <= minZ || Math.min(az, Math.min(bz, cz)) >= maxZ) {
			return false;
		}

		// Move into box-centred coordinates
		double ox = minX * 0.5D + maxX * 0.5D;
		double oy = minY * 0.5D + maxY * 0.5D;
		double oz = minZ * 0.5D + maxZ * 0.5D;
		double hx = maxX * 0.5D - minX * 0.5D;
		double hy = maxY * 0.5D - minY * 0.5D;
		double hz = maxZ * 0.5D - minZ * 0.5D;
		ax -= ox;
		ay -= oy;
		az -= oz;
		bx -= ox;
		by -= oy;
		bz -= oz;
		cx -= ox;
		cy -= oy;
		cz -= oz;

		double abx = bx - ax, aby = by - ay, abz = bz - az;
		double acx = cx - ax, acy = cy - ay, acz = cz - az;
		double nx = aby * acz - abz * acy;
		double ny = abz * acx - abx * acz;
		double nz = abx * acy - aby * acx;
		double normalSquared = nx * nx + ny * ny + nz * nz;
		if (!Double.isFinite(normalSquared) || normalSquared <= MIN_NORMAL_SQUARED)
			return false;
		// Tests the triangle normal as a separating axis.
		if (separates(nx, ny, nz, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz))
			return false;
		// Uses the edges a→b, b→c and c→a, the last one given as the negated a→c vector.
		return !edgeSeparates(abx, aby, abz, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz)
				&& !edgeSeparates(cx - bx, cy - by, cz - bz, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz)
				&& !edgeSeparates(-acx, -acy, -acz, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz);
	}

	// Tests the cross products of the edge with the three box axes
	private static boolean edgeSeparates(double ex, double ey, double ez, double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, double hx, double hy, double hz) {
		// These are the edge crossed with the x, y and z unit axes.
		return separates(0.0D, ez, -ey, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz)
				|| separates(-ez, 0.0D, ex, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz)
				|| separates(ey, -ex, 0.0D, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz);
	}

	private static boolean separates(double x, double y, double z, double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, double hx, double hy, double hz) {
		// An edge parallel to a box axis gives a zero cross product, and a zero axis cannot
		// separate.
		if (x == 0.0D && y == 0.0D && z == 0.0D)
			return false;
		double radius = hx * Math.abs(x) + hy * Math.abs(y) + hz * Math.abs(z);
		double pa = x * ax + y * ay + z * az;
		double pb = x * bx + y * by + z * bz;
		double pc = x * cx + y * cy + z * cz;
		// Overflowed projections count as separating, so such input reports no contact.
		if (!Double.isFinite(radius) || !Double.isFinite(pa) || !Double.isFinite(pb) || !Double.isFinite(pc))
			return true;
		// For example, with axis (1,0,0), hx 0.5 and vertex projections 0.5, 0.7 and 0.9, the
		// minimum 0.5 is >= 0.5, so the axis separates.
		return Math.min(pa, Math.min(pb, pc)) >= radius || Math.max(pa, Math.max(pb, pc)) <= -radius;
	}
}
