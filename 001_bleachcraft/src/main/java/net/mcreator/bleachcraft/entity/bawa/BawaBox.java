/*
 * Models a box as a centre plus three half-edge vectors and answers the geometric queries used for
 * combat hit tests. Most queries rest on closestPoint, which projects the offset from the centre
 * onto each normalised axis and clamps it to that half length. Containment, distance, sphere and
 * cylinder tests build on it. intersects uses the separating-axis test over 15 candidate axes,
 * clip clips a segment against the slab of each axis, and the sector and sweep tests check sampled
 * points. A box never changes; moved returns a shifted copy with the same axes.
 */
package net.mcreator.bleachcraft.entity.bawa;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * A named oriented box: a centre and three half-edge vectors, which need not be axis aligned. Hit
 * regions, blades and sweep corridors are all tested with it.
 */
public record BawaBox(String name, Vec3 center, Vec3 x, Vec3 y, Vec3 z) {
	/**
	 * Tolerance for zero-length axes and for boundary comparisons. The axis loops skip a half-edge
	 * shorter than this instead of dividing by it.
	 */
	private static final double EPSILON = 1.0E-9D;

	/** The axis-aligned box as an oriented one. */
	public static BawaBox fromAabb(AABB box) {
		return fromAabb("aabb", box);
	}

	public static BawaBox fromAabb(String name, AABB box) {
		// The half sizes lie along the world axes, so an AABB from 0 to 2 on x gives x = (1,0,0).
		return new BawaBox(name, box.getCenter(), new Vec3(box.getXsize() / 2.0D, 0.0D, 0.0D),
				new Vec3(0.0D, box.getYsize() / 2.0D, 0.0D), new Vec3(0.0D, 0.0D, box.getZsize() / 2.0D));
	}

	/** A model-space box carried into the world by {@code transform}, which may rotate and scale. */
	public static BawaBox transformed(String name, AABB local, Matrix4d transform) {
		// transformPosition applies the matrix's translation and transformDirection does not, so
		// the half-edges carry only its rotation and scale.
		Vector3d c = transform.transformPosition(new Vector3d(local.getCenter().x, local.getCenter().y, local.getCenter().z));
		Vector3d hx = transform.transformDirection(new Vector3d(local.getXsize() / 2.0D, 0.0D, 0.0D));
		Vector3d hy = transform.transformDirection(new Vector3d(0.0D, local.getYsize() / 2.0D, 0.0D));
		Vector3d hz = transform.transformDirection(new Vector3d(0.0D, 0.0D, local.getZsize() / 2.0D));
		return new BawaBox(name, new Vec3(c.x, c.y, c.z), new Vec3(hx.x, hx.y, hx.z), new Vec3(hy.x, hy.y, hy.z),
				new Vec3(hz.x, hz.y, hz.z));
	}

	/** The point at fractions u, v, w along the three edges, 0 to 1 from one face to the other. */
	public Vec3 pointAt(double u, double v, double w) {
		// Each fraction maps to a factor from -1 to 1 on its half-edge: u = 0 gives center - x, u
		// = 0.5 the centre, and u = 1 center + x.
		return center.add(x.scale(2.0D * u - 1.0D)).add(y.scale(2.0D * v - 1.0D)).add(z.scale(2.0D * w - 1.0D));
	}

	/** The eight corners. */
	public List<Vec3> corners() {
		List<Vec3> corners = new ArrayList<>(8);
		for (int i = 0; i < 8; i++)
			corners.add(pointAt(i & 1, i >> 1 & 1, i >> 2 & 1));
		return corners;
	}

	/** The smallest axis-aligned box holding every corner. */
	public AABB bounds() {
		// Each world extent is the sum of the absolute components of the three half-edges along
		// that axis. For example, half-edges (0.5,0,0.5) and (-0.5,0,0.5) give ex = 1.
		double ex = Math.abs(x.x) + Math.abs(y.x) + Math.abs(z.x);
		double ey = Math.abs(x.y) + Math.abs(y.y) + Math.abs(z.y);
		double ez = Math.abs(x.z) + Math.abs(y.z) + Math.abs(z.z);
		return new AABB(center.x - ex, center.y - ey, center.z - ez, center.x + ex, center.y + ey, center.z + ez);
	}

	/** The point of the box nearest to {@code point}; the point itself when it lies inside. */
	public Vec3 closestPoint(Vec3 point) {
		Vec3 d = point.subtract(center);
		Vec3 result = center;
		for (Vec3 axis : new Vec3[] { x, y, z }) {
			double length = axis.length();
			if (length < EPSILON)
				continue;
			Vec3 unit = axis.scale(1.0D / length);
			// Clamping the projection to plus or minus the half length keeps each step on or
			// inside the box along that axis.
			double along = Math.max(-length, Math.min(length, d.dot(unit)));
			result = result.add(unit.scale(along));
		}
		return result;
	}

	public boolean contains(Vec3 point) {
		// Any point within EPSILON in squared distance counts as inside, so points on the surface
		// are contained.
		return closestPoint(point).distanceToSqr(point) <= EPSILON;
	}

	/** Separating-axis test against another oriented box. */
	public boolean intersects(BawaBox other) {
		Vec3[] a = { x, y, z };
		Vec3[] b = { other.x, other.y, other.z };
		List<Vec3> axes = new ArrayList<>(15);
		for (Vec3 v : a)
			axes.add(v);
		for (Vec3 v : b)
			axes.add(v);
		// The nine edge cross products complete the 15 axes. Parallel edges give near-zero cross
		// products, and the loop below skips them.
		for (Vec3 u : a)
			for (Vec3 v : b)
				axes.add(u.cross(v));
		Vec3 between = other.center.subtract(center);
		for (Vec3 axis : axes) {
			if (axis.lengthSqr() < EPSILON)
				continue;
			// The axes are not normalised, but the centre distance and both projected radii all
			// scale by the same axis length, so comparing them gives the same answer.
			double distance = Math.abs(between.dot(axis));
			double reach = radius(a, axis) + radius(b, axis);
			if (distance > reach + EPSILON)
				return false;
		}
		return true;
	}

	public boolean intersects(AABB box) {
		return intersects(fromAabb(box));
	}

	/** The full edge lengths along the box's own three axes. */
	public Vec3 axisLengths() {
		return new Vec3(2.0D * x.length(), 2.0D * y.length(), 2.0D * z.length());
	}

	public BawaBox moved(Vec3 delta) {
		return new BawaBox(name, center.add(delta), x, y, z);
	}

	/** Squared distance from the point to the box, 0 inside it. */
	public double distanceToSqr(Vec3 point) {
		return closestPoint(point).distanceToSqr(point);
	}

	/** Squared horizontal distance from the point to the box, measured at the box centre's height. */
	public double horizontalDistanceToSqr(Vec3 point) {
		// Raising or lowering the point to the centre's height removes the vertical gap, so a box
		// far above or below still reports only its horizontal distance.
		Vec3 level = new Vec3(point.x, center.y, point.z);
		Vec3 nearest = closestPoint(level);
		double dx = nearest.x - point.x;
		double dz = nearest.z - point.z;
		return dx * dx + dz * dz;
	}

	public boolean intersectsSphere(Vec3 centre, double radius) {
		return distanceToSqr(centre) <= radius * radius;
	}

	/** Whether the box reaches into the upright cylinder around {@code centre} between the two heights. */
	public boolean intersectsCylinder(Vec3 centre, double radius, double bottom, double top) {
		// The query point is the cylinder axis at the box centre's height, clamped between bottom
		// and top. The nearest box point must then lie within that height range, with EPSILON of
		// slack, and within the radius horizontally.
		Vec3 axisPoint = new Vec3(centre.x, Math.max(bottom, Math.min(top, center.y)), centre.z);
		Vec3 nearest = closestPoint(axisPoint);
		if (nearest.y < bottom - EPSILON || nearest.y > top + EPSILON)
			return false;
		double dx = nearest.x - centre.x;
		double dz = nearest.z - centre.z;
		return dx * dx + dz * dz <= radius * radius;
	}

	/**
	 * Whether the box reaches into the flat pie slice at {@code centre} facing {@code forward}:
	 * within {@code radius} horizontally, within the half-angle whose cosine is given, between the
	 * two heights. The nearest point, the centre and the corners are tried.
	 */
	public boolean intersectsHorizontalSector(Vec3 centre, Vec3 forward, double radius, double cosHalfAngle, double minY,
			double maxY) {
		Vec3 flat = new Vec3(forward.x, 0.0D, forward.z);
		// A vertical or zero forward vector has no horizontal facing, so nothing can be hit.
		if (flat.lengthSqr() < EPSILON)
			return false;
		Vec3 facing = flat.normalize();
		List<Vec3> samples = new ArrayList<>(corners());
		samples.add(center);
		samples.add(closestPoint(centre));
		for (Vec3 p : samples) {
			if (p.y < minY || p.y > maxY)
				continue;
			Vec3 d = new Vec3(p.x - centre.x, 0.0D, p.z - centre.z);
			double length = d.length();
			if (length > radius)
				continue;
			// A sample exactly at the apex has no direction and counts as a hit. Otherwise its
			// flat direction must lie within the half-angle: a cosHalfAngle of 0.5 accepts up to
			// 60 degrees on either side.
			if (length < EPSILON || d.scale(1.0D / length).dot(facing) >= cosHalfAngle)
				return true;
		}
		return false;
	}

	/**
	 * Whether a disk swept along {@code direction} from {@code start}, between the two distances
	 * and with a radius that varies with the distance travelled, touches the box. The sweep is
	 * sampled every quarter block.
	 */
	public boolean intersectsDiskSweep(Vec3 start, Vec3 direction, double from, double to, DoubleUnaryOperator radiusAt) {
		if (direction.lengthSqr() < EPSILON)
			return false;
		Vec3 unit = direction.normalize();
		// Four samples per block: a sweep from 0 to 3 takes 12 steps and checks 13 distances, both
		// ends included.
		int steps = Math.max(1, (int) Math.ceil(Math.abs(to - from) * 4.0D));
		for (int i = 0; i <= steps; i++) {
			double along = from + (to - from) * i / steps;
			double radius = radiusAt.applyAsDouble(along);
			if (distanceToSqr(start.add(unit.scale(along))) <= radius * radius)
				return true;
		}
		return false;
	}

	/** Where the segment enters the box, if it does; a segment starting inside hits at its start. */
	public Optional<Vec3> clip(Vec3 from, Vec3 to) {
		return clip(from, to, 0.0D);
	}

	/** As {@link #clip(Vec3, Vec3)} against the box grown by {@code radius} on every face. */
	public Optional<Vec3> clip(Vec3 from, Vec3 to, double radius) {
		double enter = 0.0D;
		double exit = 1.0D;
		Vec3 segment = to.subtract(from);
		Vec3 start = from.subtract(center);
		for (Vec3 axis : new Vec3[] { x, y, z }) {
			double length = axis.length();
			if (length < EPSILON)
				continue;
			Vec3 unit = axis.scale(1.0D / length);
			double extent = length + radius;
			double origin = start.dot(unit);
			double speed = segment.dot(unit);
			// A segment parallel to this axis never crosses the slab's faces, so it misses unless
			// its start already lies within the slab.
			if (Math.abs(speed) < EPSILON) {
				if (Math.abs(origin) > extent)
					return Optional.empty();
				continue;
			}
			// t1 and t2 are where the segment meets the two faces of this slab. enter keeps the
			// latest entry and exit the earliest exit, both kept within 0 to 1.
			double t1 = (-extent - origin) / speed;
			double t2 = (extent - origin) / speed;
			enter = Math.max(enter, Math.min(t1, t2));
			exit = Math.min(exit, Math.max(t1, t2));
			if (enter > exit)
				return Optional.empty();
		}
		// enter stays 0 when the start already lies in every slab, so the hit point is the start
		// itself.
		return Optional.of(from.add(segment.scale(enter)));
	}

	private static double radius(Vec3[] halves, Vec3 axis) {
		// The box's projected half-extent on the axis is the sum of the absolute projections of
		// its half-edges.
		return Math.abs(halves[0].dot(axis)) + Math.abs(halves[1].dot(axis)) + Math.abs(halves[2].dot(axis));
	}
}
