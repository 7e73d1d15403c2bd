package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.renderer.base.BoneSnapshots;

import net.mcreator.bleachcraft.daten.DatenTimeline;

import org.jspecify.annotations.Nullable;

/**
 * How strongly the held Daten device or phone drives the player model's body and arm
 * bones, as a per-frame 0..1 weight for each.
 *
 * <p>At a weight of 1 the device pose owns the bone, at 0 the bone is left to the
 * movement animation, and values in between blend the two linearly. The weights ease in
 * and out with a smoothstep so the arms move into and out of the device pose instead of
 * snapping.
 */
public final class HeldDeviceArmMask {

	/** Seconds spent easing the body and right arm in on a draw and out on a holster. */
	static final double EDGE = 0.10;

	/** Seconds the Daten open clip spends raising the left arm. */
	static final double REACH = 0.15;

	/** Seconds spent easing the left arm back down. */
	static final double RELEASE = 0.25;

	/** Fraction of a phone press clip spent raising the left arm. */
	static final double PRESS_REACH = 0.25;

	/** Fraction of a phone press clip at which the left arm starts to ease back down. */
	static final double PRESS_RELEASE = 0.67;

	/** Seconds into the Daten draw over which the left arm is raised for an opening draw. */
	static final double DRAW_LEFT_FROM = 0.28;
	/**
	 * End of that range: the left arm is fully raised this many seconds into the draw.
	 */
	static final double DRAW_LEFT_TO = 0.52;

	/** Seconds into the Daten holster by which the left arm has been released. */
	static final double HOLSTER_LEFT_DROP = 0.40;

	/** Action prefix of the phone player clips. */
	private static final String PHONE = "animation.phone_player.";

	/**
	 * @param body  weight on the torso
	 * @param right weight on the right arm
	 * @param left  weight on the left arm
	 */
	public record Weights(double body, double right, double left) {
		/**
		 * All zero leaves every bone to the movement animation.
		 */
		static final Weights NONE = new Weights(0, 0, 0);
	}

	private HeldDeviceArmMask() {
	}

	/**
	 * Weights for a phone clip. The body and right arm ease in over the draw and out over
	 * the holster and are fully held otherwise; the left arm is only used by the press
	 * clips.
	 *
	 * @param action phone player animation action id
	 * @param seconds seconds into the clip
	 * @param length full clip length in seconds
	 * @return the eased weights, or {@link Weights#NONE} for a non-phone action
	 */
	public static Weights phone(@Nullable String action, double seconds, double length) {
		if (action == null || !action.startsWith(PHONE))
			return Weights.NONE;
		// Negative times count as the clip start, so every weight begins at its t = 0 value.
		double t = Math.max(0, seconds);
		// Floors the length so the press fractions below still give ordered ranges. A zero or
		// negative length collapses the press ranges to a near-step, and rise() treats an empty
		// range as a step at its end.
		double len = Math.max(0.0001, length);
		String name = action.substring(PHONE.length());
		double b = switch (name) {
			case "draw" -> rise(t, 0, EDGE);
			// The holster eases out over the last EDGE seconds. With len 0.5 the weight falls from
			// 0.4 to 0.5. With len below EDGE the start is negative, so the weight is already
			// partly down at t = 0.
			case "holster" -> fall(t, len - EDGE, len);
			default -> 1;
		};
		// The left arm rises over the loop start, stays up through the loop and falls over the
		// loop end; a single press raises it early and lowers it late in the clip.
		double l = switch (name) {
			case "press_loop_start" -> rise(t, 0, len);
			case "press_loop" -> 1;
			case "press_loop_end" -> fall(t, 0, len);
			case "press_top_left", "press_top_right", "press_bottom_left", "press_bottom_right" ->
				Math.min(rise(t, 0, len * PRESS_REACH), fall(t, len * PRESS_RELEASE, len));
			default -> 0;
		};
		// Body and right arm always share one weight.
		return new Weights(b, b, l);
	}

	/**
	 * Weights for a Daten frame. The body and right arm ease in over the draw and out over
	 * the holster; the left arm depends on the clip and on the action being played.
	 *
	 * @param action the Daten action being played
	 * @param frame the current clip and time into it
	 * @return the eased weights, or {@link Weights#NONE} when either is missing
	 */
	public static Weights daten(DatenTimeline.@Nullable Action action, DatenTimeline.@Nullable Frame frame) {
		if (action == null || frame == null)
			return Weights.NONE;
		double t = Math.max(0, frame.seconds());
		// A fixed Daten clip length is used here, not one read from the frame. The holster body
		// weight therefore falls over 0.55..0.65 s.
		double len = 0.65;
		double b = switch (frame.clip()) {
			case "daten_draw" -> rise(t, 0, EDGE);
			case "daten_holster" -> fall(t, len - EDGE, len);
			default -> 1;
		};
		// The left arm is held while the book is open and eased in or out on the clips that
		// open or close it.
		double l = switch (frame.clip()) {
			// Only an opening draw raises the left arm, between 0.28 and 0.52 s; any other draw
			// leaves it down.
			case "daten_draw" -> action == DatenTimeline.Action.DRAW_OPEN ? rise(t, DRAW_LEFT_FROM, DRAW_LEFT_TO) : 0;
			// A CLOSE lowers the left arm at the start of the closed hold.
			case "daten_hold_closed" -> action == DatenTimeline.Action.CLOSE ? fall(t, 0, RELEASE) : 0;
			// Other actions reaching the open clip find the arm already raised, so it is held at
			// 1.
			case "daten_open" -> action == DatenTimeline.Action.OPEN ? rise(t, 0, REACH) : 1;
			// Only PUT_AWAY eases the arm down; other holster frames keep it at 0.
			case "daten_holster" -> action == DatenTimeline.Action.PUT_AWAY ? fall(t, 0, HOLSTER_LEFT_DROP) : 0;
			case "daten_turn_page" -> 1;
			case "daten_close" -> 1;
			case "daten_hold_open" -> 1;
			default -> 0;
		};
		return new Weights(b, b, l);
	}

	/**
	 * Looks up the weight for one player-model bone, or {@code -1} for a bone that is not a
	 * body or arm bone.
	 */
	static double of(Weights weights, String boneName) {
		// -1 marks a bone this mask does not govern, which is distinct from weight 0.
		return switch (boneName) {
			case "bipedBody" -> weights.body();
			case "bipedRightArm", "rightNormal", "rightItem" -> weights.right();
			case "bipedLeftArm", "leftNormal", "leftItem" -> weights.left();
			default -> -1;
		};
	}

	/** Smoothstep over {@code [from,to]}; a step at {@code to} when the range is empty. */
	static double rise(double t, double from, double to) {
		// An empty range becomes a step, which avoids dividing by zero.
		if (to <= from)
			return t >= to ? 1 : 0;
		double x = Math.clamp((t - from) / (to - from), 0, 1);
		// Smoothstep 3x² − 2x³ has zero slope at both ends. For example, x = 0.25 gives 0.15625
		// and x = 0.5 gives 0.5.
		return x * x * (3 - 2 * x);
	}

	/** The mirror of {@link #rise}: holds 1 until {@code from}, then eases down to 0 at {@code to}. */
	static double fall(double t, double from, double to) {
		return 1 - rise(t, from, to);
	}

	/**
	 * Blend one bone of the target toward the given pose by {@code weight}; a weight of 0
	 * leaves the bone unchanged, a weight of 1 or more replaces it.
	 */
	static void blend(BoneSnapshots target, String boneName, double weight, float rotX, float rotY,
			float rotZ, float translateX, float translateY, float translateZ, float scaleX, float scaleY,
			float scaleZ) {
		if (weight <= 0)
			return;
		// Weights above 1 are capped, so a weight never overshoots the target pose.
		float w = (float) Math.min(1, weight);
		target.ifPresent(boneName, destination -> {
			// Full weight writes the pose exactly, skipping the lerp and its float rounding.
			if (w >= 1) {
				destination.setRotation(rotX, rotY, rotZ).setTranslation(translateX, translateY, translateZ)
						.setScale(scaleX, scaleY, scaleZ);
				return;
			}
			destination
					.setRotation(
							lerp(w, destination.getRotX(), rotX),
							lerp(w, destination.getRotY(), rotY),
							lerp(w, destination.getRotZ(), rotZ))
					.setTranslation(
							lerp(w, destination.getTranslateX(), translateX),
							lerp(w, destination.getTranslateY(), translateY),
							lerp(w, destination.getTranslateZ(), translateZ))
					.setScale(
							lerp(w, destination.getScaleX(), scaleX),
							lerp(w, destination.getScaleY(), scaleY),
							lerp(w, destination.getScaleZ(), scaleZ));
		});
	}

	/** Blends a source {@link BoneSnapshot}, offset in Y and Z, into the target at the given weight. */
	static void blend(BoneSnapshots target, String boneName, double weight, BoneSnapshot pose,
			float translateYBase, float translateZBase) {
		// The base offsets shift only the Y and Z translation; rotation and scale pass through
		// unchanged.
		blend(target, boneName, weight,
				pose.getRotX(), pose.getRotY(), pose.getRotZ(),
				pose.getTranslateX(), pose.getTranslateY() + translateYBase, pose.getTranslateZ() + translateZBase,
				pose.getScaleX(), pose.getScaleY(), pose.getScaleZ());
	}

	private static float lerp(float w, float from, float to) {
		return from + (to - from) * w;
	}
}
