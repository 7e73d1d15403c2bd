package net.mcreator.bleachcraft.client.underbelly;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.ability.underbelly.UnderbellyKitMath;
import net.minecraft.world.phys.Vec3;

/**
 * A flight sampled one point per tick toward a goal, optionally homing on a
 * goal that moves. Positions between samples are interpolated.
 */
public final class UnderbellyFlightPath {
	/** Most samples a flight keeps. */
	static final int MAX_STEPS = 400;

	private final double startTick;
	private final double speedPerTick;
	private final boolean homing;
	private Vec3 goal;

	private final List<Vec3> samples = new ArrayList<>();
	private double endTick = Double.POSITIVE_INFINITY;
	private boolean arrived;

	public UnderbellyFlightPath(double startTick, Vec3 from, Vec3 goal, double speedPerTick, boolean homing) {
		this.startTick = startTick;
		// The speed floor keeps a flight moving even when given zero or a negative speed.
		this.speedPerTick = Math.max(1e-4, speedPerTick);
		this.homing = homing;
		this.goal = goal;
		this.samples.add(from);
	}

	public double startTick() {
		return startTick;
	}

	public double endTick() {
		return endTick;
	}

	/** True once the flight has arrived or been stopped. */
	public boolean ended() {
		return endTick < Double.POSITIVE_INFINITY;
	}

	public void advance(double tick, Supplier<Vec3> homingGoal) {
		if (ended()) return;
		// Sample k is the position at startTick + k, and sampling stops at MAX_STEPS.
		int want = (int) Math.min(MAX_STEPS, Math.floor(tick - startTick));
		// Catches up several steps at once when ticks were skipped.
		while (samples.size() - 1 < want) {
			// A homing flight follows the latest goal
			if (homing && homingGoal != null) {
				Vec3 refreshed = homingGoal.get();
				if (refreshed != null) goal = refreshed;
			}
			Vec3 at = samples.get(samples.size() - 1);
			Vec3 to = UnderbellyKitMath.homingStep(at, this.goal, speedPerTick);
			samples.add(to);

			// A non-homing flight ends once it reaches its goal
			if (!homing && to.distanceToSqr(this.goal) < 1e-9) {
				arrived = true;
				endTick = startTick + samples.size() - 1.0;
				return;
			}
		}
	}

	public boolean arrived() {
		return arrived;
	}

	/** End the flight at this elapsed tick, with its last point at {@code at} when given. */
	public void stopAt(double tick, Vec3 at) {
		// ceil keeps the sample after a fractional tick. The path is trimmed past k or padded with
		// its last point up to k.
		int k = (int) Math.max(0, Math.min(MAX_STEPS, Math.ceil(tick - startTick)));
		while (samples.size() - 1 > k) samples.remove(samples.size() - 1);
		while (samples.size() - 1 < k) samples.add(samples.get(samples.size() - 1));
		if (at != null) samples.set(samples.size() - 1, at);
		endTick = startTick + samples.size() - 1.0;
	}

	public Vec3 at(double tick) {
		// Times before the start give the first point; times past the last sample give the last.
		double f = Math.max(0.0, Math.min(samples.size() - 1, tick - startTick));
		if (ended()) f = Math.min(f, endTick - startTick);
		int i = (int) Math.floor(f);
		if (i >= samples.size() - 1) return samples.get(samples.size() - 1);
		Vec3 a = samples.get(i), b = samples.get(i + 1);
		return a.lerp(b, f - i);
	}

	/** Unit travel direction at {@code tick}. Zero-length segments are
	 * skipped by walking back to the last segment with travel; failing that,
	 * the direction toward the goal, or +Z. */
	public Vec3 dir(double tick) {
		int n = samples.size();
		if (n < 2) {
			Vec3 travel = goal.subtract(samples.get(0));
			return travel.lengthSqr() < 1e-12 ? new Vec3(0, 0, 1) : travel.normalize();
		}
		// Clamped so that sample k + 1 always exists.
		int i = (int) Math.max(0, Math.min(n - 2, Math.floor(tick - startTick)));
		for (int k = i; k >= 0; k--) {
			Vec3 seg = samples.get(k + 1).subtract(samples.get(k));
			if (seg.lengthSqr() > 1e-10) return seg.normalize();
		}
		Vec3 travel = goal.subtract(samples.get(0));
		return travel.lengthSqr() < 1e-12 ? new Vec3(0, 0, 1) : travel.normalize();
	}

	/** Number of steps sampled so far, and access to a sample by index. */
	int steps() {
		return samples.size() - 1;
	}

	Vec3 sample(int k) {
		return samples.get(k);
	}
}
