/*
 * Eases one player's rendered height over a step instead of letting it snap. Each tick, update
 * compares the new Y with the stored one; a large enough change while moving starts a ramp whose
 * progress advances by horizontal distance over its length. Stopping switches to a fixed settle of
 * a few ticks, and other vertical motion shifts the whole ramp. offset then interpolates progress
 * within the tick and returns the gap between the eased Y and the drawn Y.
 */
package net.mcreator.bleachcraft.client.movement;

final class StepRamp {
    private static final double MIN_SPEED = 0.026D;
    private static final double EDGE = 0.15D;
    private static final int SETTLE_TICKS = 4;
    /**
     * Integer.MIN_VALUE means the first update never looks continuous, so it always resets.
     */
    private int tick = Integer.MIN_VALUE;
    private boolean allowed;
    private boolean active;
    private boolean settling;
    private double rawY;
    private double fromY;
    private double targetY;
    private double length;
    private double startSlope;
    private double progress;
    private double frameStart;
    private double frameEnd;
    private double lastDistance;
    private double frameBaseShift;

    void update(int tick, double previousY, double y, double dx, double dz, boolean allowed, boolean assistedStepDown) {
        // Repeated calls within one tick are ignored.
        if (this.tick == tick) {
            return;
        }
        double distance = Math.hypot(dx, dz);
        // Continuous only if this is the next tick and the stored Y matches the previous Y
        // reported for the player.
        boolean continuous = this.tick == tick - 1 && Math.abs(rawY - previousY) < 1.0E-3D;
        boolean wasAllowed = this.allowed;
        this.tick = tick;
        this.allowed = allowed;
        this.rawY = y;
        this.frameBaseShift = 0.0D;
        // Moves over 2 blocks horizontally or 1.22 vertically, and any tick where ramps were not
        // allowed now or last tick, drop the ramp.
        if (!continuous || !allowed || !wasAllowed || distance > 2.0D || Math.abs(y - previousY) > 1.22D) {
            reset(y);
            return;
        }
        // A finished ramp must not keep its old progress, so the next ramp
        // starts from the actual terrain edge.
        if (this.progress >= 1.0D) this.active = false;
        double height = y - previousY;
        // Server-assisted step-downs use a lower trigger than regular steps.
        double minimumSnap = assistedStepDown && height < 0.0D ? 0.38D : 0.62D;
        // E.g. a 1.0 rise while moving 0.2 per tick is a step; a 0.5 rise is not, though a 0.5
        // assisted drop is.
        boolean step = Math.abs(height) >= minimumSnap && Math.abs(height) <= 1.22D && distance >= MIN_SPEED;
        double visualY = this.active ? value(this.progress) : previousY;
        // Current slope per unit of horizontal distance, carried into a new ramp so a step taken
        // mid-ramp continues smoothly.
        double slope = this.active && !this.settling ? derivative(this.progress) / this.length : 0.0D;
        if (step) {
            // Length equals the height, so a 1.0 step at 0.25 blocks per tick takes four ticks.
            begin(visualY, y, Math.abs(height), slope, false);
        } else if (this.active && Math.abs(height) > 1.0E-4D) {
            // Other vertical movement shifts the whole ramp by the same amount,
            // so an in-progress ramp is kept instead of discarded.
            this.fromY += height;
            this.targetY += height;
            this.frameBaseShift = height;
        }
        if (!this.active) return;

        boolean stopped = distance < MIN_SPEED;
        if (stopped && !this.settling) {
            // Settle length is in ticks and the slope becomes per tick via the last distance; each
            // settling tick adds 1/4 progress.
            begin(value(this.progress), this.targetY, SETTLE_TICKS,
                    derivative(this.progress) * this.lastDistance / this.length, true);
        } else if (!stopped && this.settling) {
            double currentY = value(this.progress);
            // Moving again restarts a normal ramp over the remaining height, with a minimum length
            // of 0.05.
            begin(currentY, this.targetY, Math.max(0.05D, Math.abs(this.targetY - currentY)), 0.0D, false);
        }
        // frameStart and frameEnd bracket this tick's progress for offset.
        this.frameStart = this.progress;
        this.frameEnd = Math.min(1.0D, this.progress + (this.settling ? 1.0D : distance) / this.length);
        this.progress = this.frameEnd;
        this.lastDistance = distance;
    }

    double offset(double partialTick, double interpolatedY) {
        if (!this.active) return 0.0D;
        double alpha = Math.clamp(partialTick, 0.0D, 1.0D);
        // Interpolate progress within the tick and undo the part of this
        // tick's base shift that is not yet rendered.
        return value(this.frameStart + (this.frameEnd - this.frameStart) * alpha)
                - this.frameBaseShift * (1.0D - alpha) - interpolatedY;
    }

    private void reset(double y) {
        this.active = false;
        this.settling = false;
        this.targetY = y;
        this.fromY = y;
        // Progress 1 makes value return targetY, the real Y, so offset becomes zero.
        this.frameStart = this.frameEnd = this.progress = 1.0D;
        this.lastDistance = 0.0D;
    }

    private void begin(double from, double to, double length, double slope, boolean settling) {
        if (Math.abs(to - from) < 1.0E-7D) {
            reset(to);
            return;
        }
        this.fromY = from;
        this.targetY = to;
        this.length = length;
        // Converts slope to eased units per progress; clamping to 0..2 makes a reversed slope
        // start flat and keeps cruise between 1.0 and about 1.18.
        this.startSlope = Math.clamp(slope * length / (to - from), 0.0D, 2.0D);
        this.settling = settling;
        this.progress = 0.0D;
        this.active = true;
    }

    /**
     * The rate rises from startSlope to cruise over the first 15%, holds cruise, then falls to
     * zero over the last 15%; cruise makes eased(1) = 1, e.g. startSlope 0 gives cruise 1/0.85 and
     * eased(0.5) = 0.5.
     */
    private double value(double p) {
        if (p >= 1.0D) return this.targetY;
        double cruise = (1.0D - this.startSlope * EDGE / 2.0D) / (1.0D - EDGE);
        double eased;
        if (p < EDGE) {
            eased = this.startSlope * p + (cruise - this.startSlope) * p * p / (2.0D * EDGE);
        } else if (p <= 1.0D - EDGE) {
            eased = this.startSlope * EDGE / 2.0D + cruise * (p - EDGE / 2.0D);
        } else {
            double remaining = 1.0D - p;
            eased = 1.0D - cruise * remaining * remaining / (2.0D * EDGE);
        }
        return this.fromY + (this.targetY - this.fromY) * eased;
    }

    /**
     * Rate of value with respect to progress, matching value piece by piece.
     */
    private double derivative(double p) {
        if (p >= 1.0D) return 0.0D;
        double cruise = (1.0D - this.startSlope * EDGE / 2.0D) / (1.0D - EDGE);
        double slope = p < EDGE ? this.startSlope + (cruise - this.startSlope) * p / EDGE
                : p <= 1.0D - EDGE ? cruise : cruise * (1.0D - p) / EDGE;
        return (this.targetY - this.fromY) * slope;
    }
}
