package net.mcreator.bleachcraft.client.order;

import java.util.List;

import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;

import org.jspecify.annotations.Nullable;

/** Geometry and easing of the order arrow: target selection, the show/hide decision, yaw, surface
 *  tilt, hover and the presence envelope. */
public final class OrderArrowMath {

    /** Metres ahead of the player at which the arrow floats in first person. */
    public static final double AHEAD = 3.2;
    /** Metres above the player's feet in first person. */
    public static final double WAIST = 0.30;
    /** Metres above the top of the player's bounding box in third person. */
    public static final double OVERHEAD = 0.45;
    /** Metres ahead of the player in third person. */
    public static final double OVERHEAD_AHEAD = 0.6;

    /** Vertical hover amplitude and period. */
    public static final double BOB = 0.05;
    public static final double BOB_PERIOD_S = 2.0;

    /** Band on the horizontal player-to-target distance, in blocks, over which size and tail vary. */
    public static final double FAR = 12.0;
    public static final double NEAR = 3.5;
    /** Scale at {@link #NEAR}; the arrow grows to full size at {@link #FAR}. */
    public static final float NEAR_SCALE = 0.7f;

    /** Base model scale and the number of tail segments in the model. */
    public static final float MODEL_SCALE = 1.1f;
    public static final int SEGMENTS = 6;

    /** Pitch clamp toward the destination surface. */
    public static final float MAX_TILT = (float) Math.toRadians(20.0);

    /** Presence fade-in and fade-out durations, seconds. */
    public static final float PRESENCE_IN_S = 0.30f;
    public static final float PRESENCE_OUT_S = 0.25f;

    private static final String SEGMENT = "segment_";

    private OrderArrowMath() {
    }

    /** Target selection: the accepted entry matching {@code trackedQuest}, else the first accepted
     *  entry. {@code null} = nothing to point at. */
    public static OrderBoardPayload.@Nullable Entry pick(List<OrderBoardPayload.Entry> entries, @Nullable String trackedQuest) {
        OrderBoardPayload.Entry first = null;
        for (OrderBoardPayload.Entry e : entries) {
            if (!e.accepted()) {
                continue;
            }
            // A match returns at once even if an earlier accepted entry was seen; an empty tracked
            // id never matches.
            if (trackedQuest != null && !trackedQuest.isEmpty() && trackedQuest.equals(e.questId())) {
                return e;
            }
            if (first == null) {
                first = e;
            }
        }
        return first;
    }

    /** Shown while the horizontal distance is finite and beyond {@link #NEAR}. */
    public static boolean shown(double distance) {
        // NaN marks a target in another dimension, so it is never shown there.
        return Double.isFinite(distance) && distance > NEAR;
    }

    /** Normalised {@code [0,1]} position within the band: 0 at or inside {@link #NEAR}, 1 at or beyond {@link #FAR}. */
    static double closeness(double distance) {
        // Example: 7.75 blocks is (7.75 - 3.5) / 8.5 = 0.5.
        return Math.clamp((distance - NEAR) / (FAR - NEAR), 0.0, 1.0);
    }

    /** Revealed tail segments, 1..{@link #SEGMENTS}: a short arrow near the target, the full tail
     *  far away. */
    public static int segments(double distance) {
        // Rounding the 0..5 span: closeness 0.5 gives 1 + round(2.5) = 4 segments.
        return 1 + (int) Math.round(closeness(distance) * (SEGMENTS - 1));
    }

    /** Scale factor: {@link #NEAR_SCALE} at {@link #NEAR}, full size at {@link #FAR} and beyond. */
    public static float scale(double distance) {
        return (float) (NEAR_SCALE + (1f - NEAR_SCALE) * closeness(distance));
    }

    /** Yaw of the horizontal direction toward the target. */
    public static float yaw(double dx, double dz) {
        // Negated components so the yaw matches the model's forward direction under the renderer's
        // Y rotation; the client places the arrow at minus sin and cos of this yaw.
        return (float) Math.atan2(-dx, -dz);
    }

    /** Pitch toward the destination surface, clamped to {@link #MAX_TILT} both ways. An unknown
     *  height difference or a non-positive distance reads level. */
    public static float tilt(double drop, double horizontal) {
        // The negated comparison also rejects a NaN distance.
        if (!Double.isFinite(drop) || !(horizontal > 1.0e-6)) {
            return 0f;
        }
        return (float) Math.clamp(Math.atan2(drop, horizontal), -MAX_TILT, MAX_TILT);
    }

    /** Hover offset for the given game time in seconds. */
    public static double bob(double gameSeconds) {
        return BOB * Math.sin(gameSeconds * (2.0 * Math.PI) / BOB_PERIOD_S);
    }

    /** Frame-rate independent approach of presence toward the desired show/hide: linear over
     *  {@link #PRESENCE_IN_S}/{@link #PRESENCE_OUT_S}, {@code dt} clamped to a quarter second so a
     *  stalled frame cannot snap the envelope. */
    public static float approach(float presence, boolean target, float dtSeconds) {
        // At 60 fps fade-in takes about 18 frames; a one-second stall advances only 0.25 s, i.e.
        // 0.83 of the fade-in.
        float dt = Math.clamp(dtSeconds, 0f, 0.25f);
        return target
                ? Math.min(1f, presence + dt / PRESENCE_IN_S)
                : Math.max(0f, presence - dt / PRESENCE_OUT_S);
    }

    /** Smoothstep ease of presence. */
    public static float ease(float presence) {
        float p = Math.clamp(presence, 0f, 1f);
        // Smoothstep: 0.5 maps to 0.5, 0.25 to about 0.156, with zero slope at both ends.
        return p * p * (3f - 2f * p);
    }

    /** The single-digit {@code N} of a {@code segment_N} bone name, {@code Integer.MAX_VALUE} for
     *  every other bone. */
    public static int tailIndex(String bone) {
        // Only names exactly one character past the prefix qualify, so segment_10 is treated as a
        // non-tail bone.
        if (!bone.startsWith(SEGMENT) || bone.length() != SEGMENT.length() + 1) {
            return Integer.MAX_VALUE;
        }
        char c = bone.charAt(SEGMENT.length());
        return c >= '0' && c <= '9' ? c - '0' : Integer.MAX_VALUE;
    }

}
