package net.mcreator.bleachcraft.entity.hollow.combat;

import net.minecraft.world.phys.Vec3;

/**
 * Tracks progress along a route: it counts as stalled once the remaining distance has not improved
 * by more than a quarter block for 40 ticks.
 */
public final class GroundRouteProgress {

	private double best = Double.POSITIVE_INFINITY;
	private long improved;

	public void reset(long now) {
		best = Double.POSITIVE_INFINITY;
		improved = now;
	}

	/**
	 * Only drops of more than 0.25 reset the timer, so jitter around the best distance still ends
	 * up stalled after 40 ticks.
	 */
	public boolean stalled(double remaining, long now) {
		if (remaining < best - 0.25) {
			best = remaining;
			improved = now;
		}
		return now - improved >= 40;
	}

	public static boolean passed(Vec3 previous, Vec3 waypoint, Vec3 here, double tolerance) {
		Vec3 segment = waypoint.subtract(previous).multiply(1.0, 0.0, 1.0);
		// Segments shorter than about 0.03 blocks or a waypoint more than a block above or below
		// never count as passed.
		if (segment.lengthSqr() < 1.0e-3 || Math.abs(here.y - waypoint.y) > 1.0)
			return false;
		Vec3 beyond = here.subtract(waypoint).multiply(1.0, 0.0, 1.0);
		// Projection is measured from the waypoint, so any value of 0 or more means the body is at
		// or past it along the segment.
		double projection = beyond.dot(segment) / segment.lengthSqr();
		Vec3 lateral = beyond.subtract(segment.scale(projection));
		return projection >= 0.0 && lateral.lengthSqr() <= tolerance * tolerance;
	}
}
