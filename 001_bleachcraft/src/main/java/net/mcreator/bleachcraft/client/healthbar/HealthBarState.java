package net.mcreator.bleachcraft.client.healthbar;

/**
 * The render-side animation state of one overhead bar: an eased alpha plus the
 * shown fill and the lagging chip, driven by observed health fractions.
 *
 * <p>Health is taken as a fraction (0..1) rather than being stored raw.
 *
 * <p>The easing rules live in {@link HealthBarRules}. This class is only the
 * clock: seed, then step once per client tick with the raw observation.
 */
public final class HealthBarState {

    /** Sentinel tick for "never happened". */
    private static final long NEVER = Long.MIN_VALUE;

    /**
     * Alpha and the two lanes each keep the previous tick's value so the render can interpolate by
     * partial tick.
     */
    private float alpha;
    private float prevAlpha;
    /** Negative until the first observation seeds it, so the bar never sweeps in from zero. */
    private float shown = -1F;
    private float prevShown;
    private float chip;
    private float prevChip;
    /**
     * Ticks left before the chip may start settling; set to 12 on a drop and counted down once per
     * tick.
     */
    private int chipHold;

    /** Last observed fraction; {@code -1} until seeded. */
    private float lastTarget = -1F;

    /** Game tick of the last damage seen here. */
    private long lastDamageTick = NEVER;
    /** Game tick of the last time the entity was looked at. */
    private long lastLookTick = NEVER;

    /** Game tick of the last {@link #observe}. */
    private long lastSeenTick = NEVER;

    /**
     * One observation: the health fraction to draw, whether a hurt flash is showing,
     * and whether the entity is being looked at.
     */
    public void observe(float targetFraction, boolean hurtFlash, boolean lookedAt, long now) {
        float target = HealthBarRules.clamp01(targetFraction);
        this.lastSeenTick = now;

        // Only true before the first observation, since every later value comes from clamp01 or
        // the rules and is not negative.
        if (this.shown < 0F) {
            // First observation: seed both lanes at the real value and leave the
            // chip nothing to do.
            this.prevChip = target;
            this.chip = target;
            this.prevShown = target;
            this.shown = target;
        } else if (this.lastTarget >= 0F && target < this.lastTarget - 1.0E-4F) {
            // A drop: the chip stays up for a few ticks before it starts to settle.
            //
            // Only a drop beyond a small epsilon counts, so tiny fluctuations neither
            // refresh lastDamageTick nor re-pump the chip every tick.
            this.lastDamageTick = now;
            // The chip is raised to where the fill is drawn now, never lowered, so a second hit
            // during a fall keeps the higher chip.
            this.chip = Math.max(this.chip, this.shown);
            this.chipHold = 12;
        }

        // A hurt flash also counts as recent damage.
        if (hurtFlash) {
            this.lastDamageTick = now;
        }
        if (lookedAt) {
            this.lastLookTick = now;
        }

        // Stored after the drop test so the comparison is always against the previous observation.
        this.lastTarget = target;
    }

    /** One client tick: snapshot for interpolation, then ease both lanes toward the target. */
    public void tick(boolean wanted) {
        // The snapshot is taken before stepping; swapping the order would make the interpolated
        // values jump a tick ahead.
        this.prevAlpha = this.alpha;
        this.prevShown = this.shown;
        this.prevChip = this.chip;

        this.alpha = HealthBarRules.stepAlpha(this.alpha, wanted);
        // Before the first observe() the values are unseeded; treat them as zero.
        float target = Math.max(0F, this.lastTarget);
        this.shown = HealthBarRules.followHealth(Math.max(0F, this.shown), target);
        // The chip is stepped after shown so it chases this tick's fill, not last tick's.
        this.chip = HealthBarRules.stepChip(this.chip, this.shown, this.chipHold);
        if (this.chipHold > 0) {
            this.chipHold--;
        }
    }

    /** Ticks since the last damage seen, or {@code -1} if none ever. */
    public long ticksSinceDamage(long now) {
        // With NEVER as the sentinel the subtraction is never run for an unset tick, which would
        // otherwise overflow.
        return this.lastDamageTick == NEVER ? -1L : now - this.lastDamageTick;
    }

    /** Ticks since the last look, or {@code -1} if none ever. */
    public long ticksSinceLooked(long now) {
        return this.lastLookTick == NEVER ? -1L : now - this.lastLookTick;
    }

    /**
     * Game tick of the last {@link #observe}, or {@link Long#MIN_VALUE} if this
     * entity has never been observed. Not interpolated.
     */
    public long lastSeenTick() {
        return this.lastSeenTick;
    }

    /** Fully faded on both this and the previous tick. */
    public boolean faded() {
        // Both ticks must be zero so an interpolated frame between them cannot still be partly
        // visible.
        return this.alpha <= 0F && this.prevAlpha <= 0F;
    }

    public float alpha(float partialTick) {
        return HealthBarRules.lerp(this.prevAlpha, this.alpha, partialTick);
    }

    public float shown(float partialTick) {
        // Clamped because shown is -1 until seeded; an unseeded bar draws as empty rather than
        // negative.
        return HealthBarRules.lerp(Math.max(0F, this.prevShown), Math.max(0F, this.shown), partialTick);
    }

    public float chip(float partialTick) {
        return HealthBarRules.lerp(this.prevChip, this.chip, partialTick);
    }
}
