package net.mcreator.bleachcraft.entity.hollow.combat;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Movement contact tests. The point test uses ternary search, which is valid
 *  because the squared distance from a point moving along a segment to a box is
 *  convex in the motion parameter. */
public final class SweptContact {
	private SweptContact() {}

	/** Whether a sphere of {@code radius} moving from {@code from} to {@code to}
	 *  touches {@code target}. */
	public static boolean intersects(Vec3 from, Vec3 to, double radius, AABB target) {
		if (radius < 0.0) return false;
		double left = 0.0;
		double right = 1.0;
		// 40 rounds shrink the interval by a factor of (2/3)^40, which is about 1e-7.
		for (int i = 0; i < 40; i++) {
			double first = (2.0 * left + right) / 3.0;
			double second = (left + 2.0 * right) / 3.0;
			if (distanceSquared(from.lerp(to, first), target) <= distanceSquared(from.lerp(to, second), target)) {
				right = second;
			} else {
				left = first;
			}
		}
		// The endpoints are checked explicitly in case the minimum falls at a segment end.
		double best = Math.min(Math.min(distanceSquared(from, target),
				distanceSquared(to, target)), distanceSquared(from.lerp(to, (left + right) / 2.0), target));
		// The small epsilon counts exact tangency as contact despite rounding.
		return best <= radius * radius + 1.0E-9;
	}

	public static Vec3 closest(Vec3 point, AABB target) {
		return new Vec3(Math.clamp(point.x, target.minX, target.maxX),
				Math.clamp(point.y, target.minY, target.maxY),
				Math.clamp(point.z, target.minZ, target.maxZ));
	}

	private static double distanceSquared(Vec3 point, AABB target) {
		Vec3 nearest = closest(point, target);
		return point.distanceToSqr(nearest);
	}

	/** First intersection time in {@code [0,1]}, or NaN when there is none or the
	 *  motion needs too many samples. */
	public static double firstIntersection(BawaBox from, BawaBox to, AABB target) {
		double travel = 0.0;
		for (int i = 0; i < 8; i++) travel = Math.max(travel,
				from.corners().get(i).distanceTo(to.corners().get(i)));
		// Sampling every 0.05 of the largest corner travel, with at most 256 samples, meaning
		// about 12.8 blocks of travel.
		int samples = Math.max(1, (int) Math.ceil(travel / 0.05));
		if (samples > 256) return Double.NaN;
		if (from.intersects(target)) return 0.0;
		for (int i = 1; i <= samples; i++) {
			double upper = (double) i / samples;
			double lower = (double) (i - 1) / samples;
			if (!interpolate(from, to, upper).intersects(target)) continue;
			// Ten halvings narrow the first hit down to 1/1024 of a sample interval. The upper,
			// intersecting bound is the one returned.
			for (int refine = 0; refine < 10; refine++) {
				double middle = (lower + upper) * 0.5;
				if (interpolate(from, to, middle).intersects(target)) upper = middle;
				else lower = middle;
			}
			return upper;
		}
		return Double.NaN;
	}

	static BawaBox interpolate(BawaBox from, BawaBox to, double amount) {
		Vec3 origin = from.corners().get(0).lerp(to.corners().get(0), amount);
		// The half-axes are rebuilt from the interpolated corners 1, 2 and 4 relative to corner 0.
		return new BawaBox("swept_contact", from.center().lerp(to.center(), amount),
				from.corners().get(1).lerp(to.corners().get(1), amount).subtract(origin).scale(0.5),
				from.corners().get(2).lerp(to.corners().get(2), amount).subtract(origin).scale(0.5),
				from.corners().get(4).lerp(to.corners().get(4), amount).subtract(origin).scale(0.5));
	}

	public static boolean intersects(BawaBox from, BawaBox to, AABB target) {
		double travel = 0.0;
		for (int i = 0; i < 8; i++) travel = Math.max(travel, from.corners().get(i).distanceTo(to.corners().get(i)));
		// This is a coarser 0.15 sampling than firstIntersection. Motion longer than about 19.2
		// blocks reports no contact instead of being tested.
		int samples = Math.max(1, (int) Math.ceil(travel / 0.15));
		if (samples > 128) return false; // bounds the number of box tests per call
		for (int i = 0; i <= samples; i++) {
			double amount = (double) i / samples;
			Vec3 origin = from.corners().get(0).lerp(to.corners().get(0), amount);
			BawaBox frame = new BawaBox("swept_head", from.center().lerp(to.center(), amount),
					from.corners().get(1).lerp(to.corners().get(1), amount).subtract(origin).scale(0.5),
					from.corners().get(2).lerp(to.corners().get(2), amount).subtract(origin).scale(0.5),
					from.corners().get(4).lerp(to.corners().get(4), amount).subtract(origin).scale(0.5));
			if (frame.intersects(target)) return true;
		}
		return false;
	}
}
