/*
 * Holds the fixed tuning values for the Blut Vene effect, grouped by timing, radius, flow,
 * shading, range, colour and post-processing, plus two small helpers. BlutVeneClient uses SPREAD
 * as the spread of server hits, and MAX_HITS equals the twelve slots in BlutVeneHitRing. The
 * helpers are pure: srgbToLinear converts one colour channel, and fieldScale turns a body distance
 * into a bounded scale.
 */
package net.mcreator.bleachcraft.client.heilig.bluvene;

/**
 * The Blut Vene look: every tuning constant in one place.
 */
public final class BlutVeneLook {

    // ── Timing ──
    public static final int MAX_HITS = 12;

    public static final float GROW_BASE = 0.16F;
    public static final float GROW_PER_S = 0.22F;
    public static final float HOLD_BASE = 0.22F;
    public static final float HOLD_PER_S = 0.38F;
    public static final float FADE = 1.5F;

    // ── Radius ──
    public static final float RADIUS_BASE = 3.5F;
    public static final float RADIUS_PER_S = 13.0F;
    public static final float JUMP_K = 1.6F;
    public static final float HEAD_LEN = 0.35F;

    // ── Flow ──
    public static final float FLOW_SPEED = 0.35F;

    // ── Shading ──
    public static final float WHITE_PROB = 0.30F;
    public static final float FLICKER_RATE = 9.0F;
    public static final float BAND_ALPHA = 0.96F;
    public static final float HALO_STRENGTH = 0.55F;
    public static final float CYAN_CORE = 0.55F;
    public static final float RIM_BOOST = 1.0F;

    public static final float WIDTH_SCALE = 1.0F;
    public static final float SPREAD = 1.0F;

    // Four layers of eight parameters each.
    public static final float[][] LAYERS = {
            {90.0F, 0.44F, 0.016F, 0.85F, 0.160F, 0.60F, 0.09F, 1.0F},
            {90.0F, -0.64F, 0.0065F, 0.55F, 0.140F, 0.55F, 0.05F, 1.0F},
            {0.0F, 0.52F, 0.022F, 0.60F, 0.100F, 0.35F, 0.14F, 1.0F},
            {0.0F, -0.40F, 0.030F, 0.45F, 0.080F, 0.30F, 0.10F, 1.0F}};

    // ── Range scale ──
    public static final float RANGE_REF = 4.0F;
    public static final float RANGE_MIN = 0.6F;
    public static final float RANGE_MAX = 5.0F;

    public static final float FIELD_MODE = 0.0F;
    public static final float FIELD_MODEL_SCALE = 0.25F;
    public static final float FIELD_SOFT = 1.6F;
    public static final float FIELD_GAPS = 0.06F;
    public static final float DITHER_ON = 1.0F;
    public static final float DITHER_LEN = 0.4F;
    public static final float DITHER_CELL = 0.008F;
    public static final float DITHER_MODE = 0.0F;

    // ── Colour ──
    public static final int INDIGO = 0x0B2F4A;

    public static final int VIOLET = 0x1F93D6;
    public static final int STRIA = 0x8AE8FF;
    public static final int WHITE = 0xF2F6FF;
    public static final int CYAN = 0x9AF1FF;
    public static final int RIM = 0x8AE8FF;
    public static final int HALO = 0x2ECBFF;
    public static final int CAPTURE_TINT = 0x2ECBFF;

    /** The palette in a fixed order: {indigo, violet, stria, white, cyan, rim, halo, capture tint}. */
    public static final int[] COLOURS = {INDIGO, VIOLET, STRIA, WHITE, CYAN, RIM, HALO, CAPTURE_TINT};

    // ── Post — entity outline + bloom ──
    public static final float POST_OUTLINE = 0.5F;
    public static final float POST_BLOOM = 5.5F;
    public static final float POST_WIDTH = 0.071428575F;
    public static final float POST_RADIUS = 0.6F;

    public static final int GLOW_TINT = 0x2ECBFF;
    public static final float GLOW_FLOOR = 0.35F;
    public static final float GLOW_GAIN = 2.0F;

    /**
     * Constants and static helpers only, so no instance is ever made.
     */
    private BlutVeneLook() {}

    /** sRGB → linear for one channel. */
    public static float srgbToLinear(float c) {
        // The piecewise sRGB decode: 0.04 takes the linear branch and gives about 0.0031, while
        // 0.5 takes the power branch and gives about 0.214.
        return c <= 0.04045F ? c / 12.92F : (float) Math.pow((c + 0.055F) / 1.055F, 2.4F);
    }

    /**
     * Scale from body distance: distance / RANGE_REF clamped to [RANGE_MIN, RANGE_MAX]. Negative or non-finite
     * distances count as 0.
     */
    public static float fieldScale(double bodyDistance) {
        // NaN and infinities become 0, and negative distances are raised to 0, before the
        // division.
        float d = (float) (Double.isFinite(bodyDistance) ? Math.max(0.0, bodyDistance) : 0.0);
        // With RANGE_REF 4, a distance of 10 gives 2.5, while 1 gives 0.25 and is raised to 0.6,
        // and 40 gives 10 and is lowered to 5.
        return Math.clamp(d / RANGE_REF, RANGE_MIN, RANGE_MAX);
    }
}
