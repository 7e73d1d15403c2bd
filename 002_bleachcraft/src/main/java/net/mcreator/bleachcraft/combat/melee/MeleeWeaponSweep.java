/*
 * Samples a weapon swing's pose over a time range and derives collision volumes from it. sample
 * evaluates the pose at eight segments per unit of time, and subdivide bisects any step where a
 * box corner moves more than MAX_CORNER_STEP, up to MAX_DEPTH levels. bounds merges every sampled
 * box into one AABB. The other helpers reshape single boxes: contactBox pads every half edge,
 * extendedFromGrip and reachedFromGrip lengthen the longest axis away from the hand, and
 * strikeStart and strikeEnd give the window around a hit frame.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleFunction;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MeleeWeaponSweep {
	/**
	 * Largest corner movement allowed between neighbouring samples before a step is split.
	 */
	private static final double MAX_CORNER_STEP = 0.04D;
	/**
	 * Caps the recursion, so one step splits into at most 128 pieces.
	 */
	private static final int MAX_DEPTH = 7;

	private MeleeWeaponSweep() {
	}

	/**
	 * Each box pairs with the grip at the same index; both lists are copied and must be the same
	 * size.
	 */
	public record Pose(List<BawaBox> boxes, List<Vec3> grips) {
		public Pose {
			boxes = List.copyOf(boxes);
			grips = List.copyOf(grips);
			if (boxes.size() != grips.size())
				throw new IllegalArgumentException("Every weapon volume needs its own hand origin");
		}

		public Pose(List<BawaBox> boxes, Vec3 grip) {
			this(boxes, Collections.nCopies(boxes.size(), grip));
		}
	}

	public record Sample(double tick, Pose pose) {
	}

	/**
	 * Non-finite or reversed ranges give an empty list. For from 0 and to 1.5, segments is
	 * ceil(12) = 12 steps of 0.125 before refinement; the start sample is added once, and each
	 * subdivide call appends later samples in time order.
	 */
	public static List<Sample> sample(double from, double to, DoubleFunction<Pose> evaluator) {
		if (!Double.isFinite(from) || !Double.isFinite(to) || to < from)
			return List.of();
		List<Sample> samples = new ArrayList<>();
		int segments = Math.max(1, (int) Math.ceil((to - from) * 8.0D));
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

	private static void subdivide(Sample a, Sample b, DoubleFunction<Pose> evaluator, List<Sample> samples, int depth) {
		// Only the end sample is appended, because the start was already added, which keeps the
		// samples ordered without repeats.
		if (depth >= MAX_DEPTH || cornerTravel(a.pose(), b.pose()) <= MAX_CORNER_STEP) {
			samples.add(b);
			return;
		}
		double midpoint = (a.tick() + b.tick()) * 0.5D;
		Sample middle = new Sample(midpoint, evaluator.apply(midpoint));
		subdivide(a, middle, evaluator, samples, depth + 1);
		subdivide(middle, b, evaluator, samples, depth + 1);
	}

	/**
	 * Gives the largest distance any single corner moves, matched by box index and corner index;
	 * both poses need the same box count.
	 */
	static double cornerTravel(Pose a, Pose b) {
		if (a.boxes().size() != b.boxes().size())
			throw new IllegalArgumentException("Weapon shape changed during swing");
		double squared = 0.0D;
		for (int i = 0; i < a.boxes().size(); i++)
			for (int corner = 0; corner < 8; corner++)
				squared = Math.max(squared, a.boxes().get(i).corners().get(corner)
						.distanceToSqr(b.boxes().get(i).corners().get(corner)));
		return Math.sqrt(squared);
	}

	public static AABB bounds(List<Sample> samples) {
		AABB result = null;
		for (Sample sample : samples)
			for (BawaBox box : sample.pose().boxes())
				result = result == null ? box.bounds() : result.minmax(box.bounds());
		return result;
	}

	/**
	 * Half edges are measured from the center to the face midpoints, and each grows by 0.025 along
	 * its own direction, so every full edge gains 0.05.
	 */
	public static BawaBox contactBox(BawaBox box) {
		Vec3 x = box.pointAt(1, 0.5, 0.5).subtract(box.center());
		Vec3 y = box.pointAt(0.5, 1, 0.5).subtract(box.center());
		Vec3 z = box.pointAt(0.5, 0.5, 1).subtract(box.center());
		return new BawaBox(box.name(), box.center(), padded(x), padded(y), padded(z));
	}

	/**
	 * Only the longest axis grows, and all of the growth is on the side away from the grip: the
	 * center shifts extra/2 and the half length grows by extra/2. A half length of 1 with extra
	 * 0.5 becomes 1.25, with the center moved 0.25. Boxes under 0.25 half length, or non-positive
	 * extra, come back unchanged.
	 */
	public static BawaBox extendedFromGrip(BawaBox box, Vec3 grip, double extra) {
		Vec3[] half = { box.pointAt(1, 0.5, 0.5).subtract(box.center()),
				box.pointAt(0.5, 1, 0.5).subtract(box.center()), box.pointAt(0.5, 0.5, 1).subtract(box.center()) };
		int longest = 0;
		for (int i = 1; i < 3; i++)
			if (half[i].lengthSqr() > half[longest].lengthSqr())
				longest = i;
		double length = half[longest].length();
		if (length < 0.25D || extra <= 0.0D)
			return box;
		Vec3 axis = half[longest].scale(1.0D / length);
		// Flips the axis to point from the grip toward the box center; a null grip keeps the box's
		// own direction.
		if (grip != null && axis.dot(box.center().subtract(grip)) < 0.0D)
			axis = axis.reverse();
		half[longest] = axis.scale(length + extra / 2.0D);
		return new BawaBox(box.name(), box.center().add(axis.scale(extra / 2.0D)), half[0], half[1], half[2]);
	}

	/**
	 * Extends the box by share times the horizontal distance from origin to the far tip; share 0.5
	 * with a tip 4 away adds 2.
	 */
	public static BawaBox reachedFromGrip(BawaBox box, Vec3 grip, Vec3 origin, double share) {
		if (share <= 0.0D || origin == null)
			return box;
		Vec3[] half = { box.pointAt(1, 0.5, 0.5).subtract(box.center()),
				box.pointAt(0.5, 1, 0.5).subtract(box.center()), box.pointAt(0.5, 0.5, 1).subtract(box.center()) };
		int longest = 0;
		for (int i = 1; i < 3; i++)
			if (half[i].lengthSqr() > half[longest].lengthSqr())
				longest = i;
		double length = half[longest].length();
		if (length < 0.25D)
			return box;
		Vec3 axis = half[longest].scale(1.0D / length);
		if (grip != null && axis.dot(box.center().subtract(grip)) < 0.0D)
			axis = axis.reverse();
		Vec3 tip = box.center().add(axis.scale(length));
		return extendedFromGrip(box, grip, share * Math.hypot(tip.x - origin.x, tip.z - origin.z));
	}

	private static Vec3 padded(Vec3 halfEdge) {
		return halfEdge.scale(1.0D + 0.025D / halfEdge.length());
	}

	/**
	 * The window starts one tick before the hit frame, never below 0, and ends two ticks after it,
	 * capped at the duration.
	 */
	public static double strikeStart(MeleeProfile.HitFrame frame) {
		return Math.max(0, frame.tick() - 1);
	}

	public static double strikeEnd(MeleeProfile.HitFrame frame, int duration) {
		return Math.min(duration, frame.tick() + 2);
	}
}
