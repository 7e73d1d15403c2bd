/*
 * Produces time-ordered weapon poses across a swing for continuous hit tests, plus helpers that
 * reshape single BawaBox volumes. sample evaluates the caller's pose function at fixed steps and
 * recursively halves any interval in which the boxes move too far. cornerTravel measures that
 * movement, and bounds merges every sampled box. Boxes are paired by index between poses, so a
 * swing must keep the same number of boxes throughout.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleFunction;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Samples a swing's weapon volumes over time for continuous hit detection. */
public final class MeleeWeaponSweep {
	/**
	 * Largest corner displacement allowed between consecutive samples before an interval is split.
	 */
	private static final double MAX_CORNER_STEP = 0.04;
	/**
	 * Limits recursion, so one base segment yields at most 2^7 = 128 samples even when motion
	 * stays above MAX_CORNER_STEP.
	 */
	private static final int MAX_DEPTH = 7;

	private MeleeWeaponSweep() {
	}

	/** Weapon volumes at one instant, each paired with its hand origin. */
	public record Pose(List<BawaBox> boxes, List<Vec3> grips) {
		/**
		 * Copies both lists and requires exactly one grip per box.
		 */
		public Pose {
			boxes = List.copyOf(boxes);
			grips = List.copyOf(grips);
			if (boxes.size() != grips.size())
				throw new IllegalArgumentException("Every weapon volume needs its own hand origin");
		}

		/**
		 * Gives every box the same grip.
		 */
		public Pose(List<BawaBox> boxes, Vec3 grip) {
			this(boxes, Collections.nCopies(boxes.size(), grip));
		}
	}

	public record Sample(double tick, Pose pose) {
	}

	/** Samples at least every eighth tick, subdividing until no box corner moves more than MAX_CORNER_STEP. */
	public static List<Sample> sample(double from, double to, DoubleFunction<Pose> evaluator) {
		if (!Double.isFinite(from) || !Double.isFinite(to) || to < from)
			return List.of();
		List<Sample> samples = new ArrayList<>();
		// Makes one base segment per eighth of a tick, rounded up, and at least one when from
		// equals to; from 2 to 3.3 gives ceil(10.4) = 11.
		int segments = Math.max(1, (int) Math.ceil((to - from) * 8.0));
		// The start sample is added once, and subdivide appends only interval end points, so ticks
		// come out ascending without duplicates.
		Sample previous = new Sample(from, evaluator.apply(from));
		samples.add(previous);
		for (int i = 1; i <= segments; i++) {
			double time = from + (to - from) * i / segments;
			Sample next = new Sample(time, evaluator.apply(time));
			subdivide(previous, next, evaluator, samples, 0);
			previous = next;
		}
		return List.copyOf(samples);
	}

	/**
	 * Recurses on the left half before the right, which keeps appended ticks in order.
	 */
	private static void subdivide(Sample a, Sample b, DoubleFunction<Pose> evaluator, List<Sample> samples, int depth) {
		if (depth < MAX_DEPTH && cornerTravel(a.pose(), b.pose()) > MAX_CORNER_STEP) {
			double midpoint = (a.tick() + b.tick()) * 0.5;
			Sample middle = new Sample(midpoint, evaluator.apply(midpoint));
			subdivide(a, middle, evaluator, samples, depth + 1);
			subdivide(middle, b, evaluator, samples, depth + 1);
		} else {
			samples.add(b);
		}
	}

	/**
	 * Returns the largest distance any of the first eight corners moves between index-paired
	 * boxes; it throws if the box count differs.
	 */
	static double cornerTravel(Pose a, Pose b) {
		if (a.boxes().size() != b.boxes().size())
			throw new IllegalArgumentException("Weapon shape changed during swing");
		double squared = 0.0;
		for (int box = 0; box < a.boxes().size(); box++)
			for (int corner = 0; corner < 8; corner++)
				squared = Math.max(squared,
						a.boxes().get(box).corners().get(corner).distanceToSqr(b.boxes().get(box).corners().get(corner)));
		return Math.sqrt(squared);
	}

	/**
	 * Returns null when there are no samples or no boxes.
	 */
	public static AABB bounds(List<Sample> samples) {
		AABB result = null;
		for (Sample sample : samples)
			for (BawaBox box : sample.pose().boxes())
				result = result == null ? box.bounds() : result.minmax(box.bounds());
		return result;
	}

	/** Pads every half-edge of the box by 0.025. */
	public static BawaBox contactBox(BawaBox box) {
		Vec3 x = box.pointAt(1, 0.5, 0.5).subtract(box.center());
		Vec3 y = box.pointAt(0.5, 1, 0.5).subtract(box.center());
		Vec3 z = box.pointAt(0.5, 0.5, 1).subtract(box.center());
		return new BawaBox(box.name(), box.center(), padded(x), padded(y), padded(z));
	}

	/** Lengthens the longest axis by extra, away from the grip, keeping the grip-side face in place. */
	public static BawaBox extendedFromGrip(BawaBox box, Vec3 grip, double extra) {
		Vec3[] half = {
			box.pointAt(1, 0.5, 0.5).subtract(box.center()),
			box.pointAt(0.5, 1, 0.5).subtract(box.center()),
			box.pointAt(0.5, 0.5, 1).subtract(box.center())
		};
		int longest = 0;
		for (int i = 1; i < 3; i++)
			if (half[i].lengthSqr() > half[longest].lengthSqr())
				longest = i;
		double length = half[longest].length();
		// Boxes whose longest half-length is under 0.25, and calls with non-positive extra, return
		// the box unchanged.
		if (length < 0.25 || extra <= 0.0)
			return box;
		Vec3 axis = half[longest].scale(1.0 / length);
		// Flips the axis to point away from the grip; with a null grip it keeps the box's own
		// positive direction.
		if (grip != null && axis.dot(box.center().subtract(grip)) < 0.0)
			axis = axis.reverse();
		// With a half-length of 0.5 and extra 0.4, the half-length becomes 0.7 and the center
		// moves 0.2 outward, so the grip face stays put and the far face moves 0.4.
		half[longest] = axis.scale(length + extra / 2.0);
		return new BawaBox(box.name(), box.center().add(axis.scale(extra / 2.0)), half[0], half[1], half[2]);
	}

	private static Vec3 padded(Vec3 halfEdge) {
		// Grows the half-edge's length by 0.025 in absolute terms, so 0.5 becomes 0.525.
		return halfEdge.scale(1.0 + 0.025 / halfEdge.length());
	}

	/** One tick of margin before the hit frame. */
	public static double strikeStart(MeleeProfile.HitFrame frame) {
		// Clamped at zero: a frame tick of 0 gives 0, and a tick of 5 gives 4.
		return Math.max(0, frame.tick() - 1);
	}

	/** Two ticks after the hit frame, capped at the animation duration. */
	public static double strikeEnd(MeleeProfile.HitFrame frame, int duration) {
		// A frame tick of 9 with a duration of 10 gives 10 rather than 11.
		return Math.min(duration, frame.tick() + 2);
	}
}
