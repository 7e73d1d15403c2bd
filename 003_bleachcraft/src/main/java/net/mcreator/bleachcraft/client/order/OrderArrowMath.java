package net.mcreator.bleachcraft.client.order;

import java.util.List;

import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;

import org.jspecify.annotations.Nullable;

/**
 * Pure policy and orientation math for {@link OrderArrowClient}'s HUD navigator.
 *
 * <p>Keeping this decision layer independent of the Minecraft client makes it straightforward
 * to verify without a live world.
 */
public final class OrderArrowMath {
	public static final double AHEAD = 3.2;
	public static final double WAIST = 0.30;
	public static final double OVERHEAD = 0.45;
	public static final double OVERHEAD_AHEAD = 0.60;
	public static final double BOB = 0.05;
	public static final double BOB_PERIOD_S = 2.0;
	/** At and beyond this distance the arrow has its full size and length. */
	public static final double FAR = 12.0;
	/** The arrow is only shown for targets farther away than this. */
	public static final double NEAR = 3.5;
	/** Size at the near edge; the scale reaches 1.0 at {@link #FAR}. */
	public static final float NEAR_SCALE = 0.70f;
	/** Tuned for a readable 3D marker without occupying the player's viewport. */
	public static final float MODEL_SCALE = 1.10f;
	public static final int SEGMENTS = 6;
	public static final float MAX_TILT = (float) Math.toRadians(20.0);
	/** First-person cues sit ahead of and below the player's eyes. */
	public static final double VIEW_AHEAD = 2.2;
	public static final double VIEW_BELOW = 0.75;
	/** Beyond this pitch the arrow points straight up or down. */
	public static final float STEEP = (float) Math.toRadians(62.0);
	public static final float PRESENCE_IN_S = 0.30f;
	public static final float PRESENCE_OUT_S = 0.25f;
	private static final String SEGMENT = "segment_";

	private OrderArrowMath() {}

	/**
	 * Returns the accepted entry whose quest id equals the tracked quest, or else the first
	 * accepted entry in list order, or null when none is accepted.
	 */
	public static OrderBoardPayload.@Nullable Entry pick(List<OrderBoardPayload.Entry> entries,
			@Nullable String trackedQuest) {
		OrderBoardPayload.Entry first = null;
		for (OrderBoardPayload.Entry e : entries) {
			if (!e.accepted()) continue;
			// An empty or null tracked id matches nothing, which falls back to the first accepted
			// entry.
			if (trackedQuest != null && !trackedQuest.isEmpty() && trackedQuest.equals(e.questId()))
				return e;
			if (first == null) first = e;
		}
		return first;
	}

	public static boolean shown(double distance) {
		// NaN and infinite distances are never shown, and neither is a distance of exactly NEAR.
		return Double.isFinite(distance) && distance > NEAR;
	}

	/** 0 at the near edge, 1 at {@link #FAR} and beyond. */
	static double closeness(double distance) {
		// Example: a distance of 7.75 lies halfway between 3.5 and 12, which gives 0.5.
		return Math.clamp((distance - NEAR) / (FAR - NEAR), 0.0, 1.0);
	}

	/** 1..6 tail bones: a compact arrow up close, the full serpent body far away. */
	public static int segments(double distance) {
		// Example: closeness 0.5 gives 1 + round(2.5) = 4 segments.
		return 1 + (int) Math.round(closeness(distance) * (SEGMENTS - 1));
	}

	/** Fixed near size, then grow monotonically with the pursuit distance. */
	public static float scale(double distance) {
		// Example: closeness 0.5 gives 0.70 + 0.30 * 0.5 = 0.85.
		return (float) (NEAR_SCALE + (1f - NEAR_SCALE) * closeness(distance));
	}

	/** Minecraft yaw for a horizontal delta; the returned value is radians. */
	public static float yaw(double dx, double dz) {
		// Both arguments are negated, so a target straight along -Z gives yaw 0 and one along +X
		// gives -PI/2.
		return (float) Math.atan2(-dx, -dz);
	}

	/** Radian elevation toward the target; steep angles snap to straight up or down. */
	public static float pitch(double dy, double horizontal) {
		if (!Double.isFinite(dy)) return 0f;
		double h = Math.max(horizontal, 0.0);
		// A zero offset has no direction; avoid the atan2(0,0) ambiguity.
		if (h < 1.0e-6 && Math.abs(dy) < 1.0e-6) return 0f;
		float p = (float) Math.atan2(dy, h);
		// Snapping to exactly +/-PI/2 makes the arrow point vertically once the target is steeper
		// than 62 degrees.
		if (p > STEEP) return (float) (Math.PI * 0.5);
		if (p < -STEEP) return (float) (-Math.PI * 0.5);
		return p;
	}

	public static float tilt(double dy, double distance) {
		if (!Double.isFinite(dy) || !(distance > 1.0e-6)) return 0f;
		// Unlike pitch, this is clamped to +/-20 degrees rather than snapped.
		return (float) Math.clamp(Math.atan2(dy, distance), -MAX_TILT, MAX_TILT);
	}

	/** A calm vertical oscillation, continuous across game ticks and render partial ticks. */
	public static double bob(double seconds) {
		return BOB * Math.sin(seconds * Math.PI * 2.0 / BOB_PERIOD_S);
	}

	/** Asymmetric presence timing: fading in takes slightly longer than fading out. */
	public static float approach(float presence, boolean target, float dtSeconds) {
		// A single frame longer than 0.25 s counts as 0.25 s, so one stall cannot finish a whole
		// fade.
		float dt = Math.clamp(dtSeconds, 0f, 0.25f);
		return target
				? Math.min(1f, presence + dt / PRESENCE_IN_S)
				: Math.max(0f, presence - dt / PRESENCE_OUT_S);
	}

	public static float ease(float presence) {
		float p = Math.clamp(presence, 0f, 1f);
		// Smoothstep: 0.5 gives 0.5, and 0.25 gives 0.156, so the start and end are softened.
		return p * p * (3f - 2f * p);
	}

	/** Parses {@code segment_0} ... {@code segment_9} bone names; anything else yields MAX_VALUE. */
	public static int tailIndex(String bone) {
		// Only single-digit suffixes match, so segment_10 yields MAX_VALUE.
		if (!bone.startsWith(SEGMENT) || bone.length() != SEGMENT.length() + 1) return Integer.MAX_VALUE;
		char c = bone.charAt(SEGMENT.length());
		return c >= '0' && c <= '9' ? c - '0' : Integer.MAX_VALUE;
	}
}
