package net.mcreator.bleachcraft.client.overlay;

/**
 * Pure rendering constants + clamp/ease logic for the Quincy crosshair. Kept free of
 * any Minecraft/NeoForge client types; the drawing itself lives in
 * {@link QuincyCrosshairOverlayClient}.
 *
 * The reticle is driven from one marker:
 *  - <b>bracket</b> (rest): four corner brackets + short cross-hair arms;
 *  - <b>condensing</b> (drawing): the brackets tighten as the draw progresses
 *      (see {@link #ease});
 *  - <b>locked</b>: the tightest shape once the draw completes, with a brief flash
 *      (see {@link #LOCK_FLASH_MILLIS}).
 *
 * Releasing decays the reticle back to the resting bracket (see {@link #springBack}).
 * All lengths are in GUI pixels.
 */
public final class QuincyReticle {
    /** Bracket (resting) corner distance from centre, GUI pixels. */
    public static final int IDLE_RADIUS = 7;
    /** Smallest radius while drawing, before the lock. */
    public static final int CONDENSED_RADIUS = 6;
    /** Locked radius. */
    public static final int LOCKED_RADIUS = 5;
    /** Stroke thickness of the bracket arms. */
    public static final int THICKNESS = 2;

    /** Bracket arm length at rest. */
    public static final int IDLE_BRACKET = 4;
    /** Locked bracket arm length. */
    public static final int LOCKED_BRACKET = 2;

    /** Minimum clearance of the bracket corner from the centre so it doesn't visually merge. */
    public static final int BRACKET_CLEARANCE = 3;

    /** Cross-hair arm gap from centre at rest. */
    public static final int IDLE_CROSS_GAP = 3;
    /** Cross-hair arm gap when locked (visibly tighter). */
    public static final int LOCKED_CROSS_GAP = 2;
    /** Length of each cross-hair arm at rest. */
    public static final int IDLE_CROSS_LENGTH = 3;
    /** Cross-hair arms at rest are short; when locked they vanish entirely. */
    public static final int LOCKED_CROSS_LENGTH = 0;

    /** Maximum extra radius added by Spirit Bloom to the resting bracket. */
    public static final int BLOOM_RADIUS = 5;

    /** How long the post-lock flash holds at maximum before settling into breathing, ms. */
    public static final long LOCK_FLASH_MILLIS = 70L;
    /** Time-constant (ms) of the post-release exponential decay back to rest. */
    public static final double RELEASE_TAU_MILLIS = 45.0;

    /** Aim reticle corner distance from centre. */
    public static final int AIM_RADIUS = 5;
    /**
     * The aim bracket is floored at 2; shapeAimed caps it at LOCKED_BRACKET + 2 = 4.
     */
    public static final int AIM_BRACKET = 2;
    public static final int AIM_CROSS_GAP = 3;
    public static final int AIM_CROSS_LENGTH = 2;
    /**
     * Aiming in eases faster (55 ms) than aiming out (110 ms).
     */
    public static final double AIM_IN_TAU_MILLIS = 55.0;
    public static final double AIM_OUT_TAU_MILLIS = 110.0;

    private QuincyReticle() {
    }

    /** Resolved reticle geometry for one frame. */
    public record Shape(int radius, int bracket, int crossGap, int crossLength) {
    }

    /**
     * Advances the aim amount toward 1 (aiming) or 0 (not aiming) with an
     * exponential ease in both directions. Returns a clamped 0..1 amount.
     */
    public static float aimToward(float current, boolean aiming, double elapsedMillis) {
        float target = aiming ? 1.0F : 0.0F;
        double tau = aiming ? AIM_IN_TAU_MILLIS : AIM_OUT_TAU_MILLIS;
        // This is exponential: after one tau, 37% of the gap to the target remains; negative
        // elapsed time is treated as 0.
        float value = (float) (target + (clamp01(current) - target) * Math.exp(-Math.max(0.0, elapsedMillis) / tau));
        // Snapping to the target within 0.02 lets aimAmount reach exactly 0, which turns the aim
        // shape off.
        return Math.abs(value - target) < 0.02F ? target : clamp01(value);
    }

    public static Shape shapeAimed(float aim, float bloom) {
        float a = clamp01(aim);
        Shape rest = shape(0.0F, false, bloom);
        // The aim radius blends from the resting radius (bloom included) down to AIM_RADIUS and
        // never drops below it.
        int radius = Math.max(AIM_RADIUS, Math.round(lerp(rest.radius(), AIM_RADIUS, a)));
        int bracket = Math.max(AIM_BRACKET, Math.min(LOCKED_BRACKET + 2, radius - BRACKET_CLEARANCE));
        int gap = Math.round(lerp(rest.crossGap(), AIM_CROSS_GAP, a));
        int length = Math.round(lerp(rest.crossLength(), AIM_CROSS_LENGTH, a));
        return new Shape(radius, bracket, gap, length);
    }

    /**
     * Cubic ease-out of the raw draw fraction (0..1). Applied to the
     * <em>build</em> only, not the spring-back.
     */
    public static float ease(float charge) {
        float t = clamp01(charge);
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    /**
     * Interpolates reticle geometry for the given condense amount (0 = rest,
     * 1 = fully condensed) and lock state. {@code bloom} (0..1) widens the
     * <em>resting</em> bracket and fades out as the reticle condenses.
     */
    public static Shape shape(float condense, boolean locked, float bloom) {
        float c = clamp01(condense);
        if (locked) {
            return new Shape(LOCKED_RADIUS, LOCKED_BRACKET, LOCKED_CROSS_GAP, LOCKED_CROSS_LENGTH);
        }
        // The bloom widening fades as the reticle condenses; with full bloom at rest the radius is
        // 7 + 5 = 12.
        float rest = IDLE_RADIUS + BLOOM_RADIUS * clamp01(bloom) * (1.0F - c);
        int radius = Math.max(CONDENSED_RADIUS, Math.round(lerp(rest, CONDENSED_RADIUS, c)));
        // The bracket is radius minus 3, held between 2 and 4; for example, radius 6 gives 3.
        int bracket = Math.max(LOCKED_BRACKET, Math.min(IDLE_BRACKET, radius - BRACKET_CLEARANCE));
        int gap = Math.round(lerp(IDLE_CROSS_GAP, LOCKED_CROSS_GAP, c));
        int length = Math.round(lerp(IDLE_CROSS_LENGTH, LOCKED_CROSS_LENGTH, c));
        // The floors keep the rounded lerps from going below the locked gap and length.
        return new Shape(radius, bracket, Math.max(LOCKED_CROSS_GAP, gap),
                Math.max(LOCKED_CROSS_LENGTH, length));
    }

    /**
     * The bowstring relaxing once the draw is released: an exponential decay from the
     * last condense amount toward the resting (0) bracket, time-constant
     * {@link #RELEASE_TAU_MILLIS}. Quantised to exactly 0 once it is imperceptible so
     * the reticle settles cleanly.
     */
    public static float springBack(float from, double elapsedMillis) {
        if (elapsedMillis <= 0.0) {
            return clamp01(from);
        }
        float value = (float) (clamp01(from) * Math.exp(-elapsedMillis / RELEASE_TAU_MILLIS));
        // Below 0.01 the value snaps to 0; from 1.0 that takes about 45 * ln(100), roughly 207 ms.
        return value < 0.01F ? 0.0F : value;
    }

    /**
     * Maps the player's current bow-use ticks to a 0..1 draw fraction. Divisions
     * by zero/negative full-draw are guarded so a bad sync cannot NaN the HUD.
     */
    public static float drawProgress(float useTicks, float fullDrawTicks) {
        // The divisor is at least 1, so a full draw of 0 or less counts as complete after one
        // tick; clamp01 also maps NaN to 0.
        return clamp01(useTicks / Math.max(1.0F, fullDrawTicks));
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    private static float clamp01(float value) {
        // NaN maps to 0, so a bad input yields the resting geometry.
        return Float.isNaN(value) ? 0.0F : Math.max(0.0F, Math.min(1.0F, value));
    }
}
