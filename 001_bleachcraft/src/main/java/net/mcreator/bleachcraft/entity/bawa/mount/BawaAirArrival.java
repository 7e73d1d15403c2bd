/*
 * Plans a mount's flying arrival beneath its owner and decides when it has caught them. make
 * builds a Path whose feetAt, interceptAt and orientationAt share one smoothstepped progress over
 * APPROACH_TICKS. canCatch tests one tick of downward motion against CATCH_RADIUS. FallTracker
 * keeps a descent flag alive through short level stretches, for use with the second canCatch
 * overload.
 */
package net.mcreator.bleachcraft.entity.bawa.mount;

import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BawaAirArrival {

    public static final int APPROACH_TICKS = 30;
    public static final int APPROACH_TIMEOUT = 100;
    public static final double APPROACH_SPEED = 6.0;
    public static final int APPEAR_TICKS = 6;

    public static final double START_SIDE = 64.0;
    public static final double START_BEHIND = 24.0;
    public static final double START_BELOW = 32.0;
    private static final double ORIGINAL_SIDE = 32.0;
    private static final double ORIGINAL_BEHIND = 12.0;
    private static final double JOIN_TICKS = 15.0;
    public static final double HOVER_SIDE = 0.0;
    public static final double HOVER_BELOW = 12.0;
    public static final double CATCH_RADIUS = 1.5;

    private static final double DESCENT_EPSILON = 1.0E-5;
    private static final int DESCENT_MEMORY_TICKS = 2;

    private BawaAirArrival() {
    }

    /**
     * Throws unless side is 1 or -1. With yaw 0 and side 1, the sideways axis is (1, 0, 0) and
     * forward is (0, 0, 1). That gives a start at feet + (64, -32, -24), a curve start at feet +
     * (32, -32, -12), controls at feet + (20, -32, -8) and feet + (8, -24, 0), and a hover point
     * at feet + (0, -12, 0).
     */
    public static Path make(Vec3 ownerFeet, float ownerYaw, int side) {
        if (side != 1 && side != -1) throw new IllegalArgumentException("Expected left or right side");
        double radians = Math.toRadians(ownerYaw);
        Vec3 horizontalRight = new Vec3(Math.cos(radians), 0.0, Math.sin(radians)).scale(side);
        Vec3 horizontalForward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
        Vec3 start = ownerFeet.add(horizontalRight.scale(START_SIDE))
                .add(horizontalForward.scale(-START_BEHIND))
                .add(0.0, -START_BELOW, 0.0);
        Vec3 original = ownerFeet.add(horizontalRight.scale(ORIGINAL_SIDE))
                .add(horizontalForward.scale(-ORIGINAL_BEHIND))
                .add(0.0, -START_BELOW, 0.0);
        Vec3 hover = ownerFeet.add(horizontalRight.scale(HOVER_SIDE)).add(0.0, -HOVER_BELOW, 0.0);
        Vec3 control = original.add(horizontalRight.scale(-12.0)).add(horizontalForward.scale(4.0));
        Vec3 approachControl = hover.add(horizontalRight.scale(8.0)).add(0.0, -12.0, 0.0);
        return new Path(start, control, approachControl, hover, ownerYaw, side, original);
    }

    public record Path(Vec3 startFeet, Vec3 firstControl, Vec3 secondControl, Vec3 hoverFeet, float yaw, int sideSign,
            Vec3 curveStartFeet) {
        /**
         * Evaluates a cubic Bezier from curveStartFeet to hoverFeet at the smoothed progress, so
         * the curve ends exactly at hoverFeet. Before JOIN_TICKS, the offset from curveStartFeet
         * to startFeet is added with a weight that falls from 1 to 0, so the path begins at
         * startFeet without a jump. At 7.5 ticks that weight is 0.5.
         */
        public Vec3 feetAt(double elapsedTicks) {
            if (elapsedTicks <= 0.0) return startFeet;
            double progress = progress(elapsedTicks);
            double inverse = 1.0 - progress;
            Vec3 original = curveStartFeet.scale(inverse * inverse * inverse)
                    .add(firstControl.scale(3.0 * inverse * inverse * progress))
                    .add(secondControl.scale(3.0 * inverse * progress * progress))
                    .add(hoverFeet.scale(progress * progress * progress));
            if (elapsedTicks >= JOIN_TICKS) return original;
            // Fade the offset between the far start and the curve's own start over the first ticks
            double join = Math.clamp(elapsedTicks / JOIN_TICKS, 0.0, 1.0);
            join = join * join * (3.0 - 2.0 * join);
            double remaining = 1.0 - join;
            return original.add(startFeet.subtract(curveStartFeet).scale(remaining));
        }

        /**
         * The lead is 12 ticks of owner velocity up to tick 19, then falls by one per tick to 1 at
         * tick 30. The correction toward that prediction is weighted by a smoothstep of the
         * already smoothed progress. At the end feetAt equals hoverFeet, so the result is the
         * predicted owner feet itself, not the hover point.
         */
        public Vec3 interceptAt(double elapsedTicks, Vec3 ownerFeet, Vec3 ownerVelocity) {
            double progress = progress(elapsedTicks);
            double smooth = progress * progress * (3.0 - 2.0 * progress);
            double lead = Math.clamp(APPROACH_TICKS - elapsedTicks + 1.0, 1.0, 12.0);
            Vec3 predicted = ownerFeet.add(ownerVelocity.scale(lead));
            Vec3 correction = predicted.subtract(hoverFeet);
            return feetAt(elapsedTicks).add(correction.scale(smooth));
        }

        /**
         * rotLerp turns the mount from side-on to the owner's yaw across the plus or minus 180
         * degree wrap. Pitch and roll follow sin(pi * progress), peaking halfway at -18 and at 12
         * times side, and returning to zero at both ends.
         */
        public BawaPose.Orientation orientationAt(double elapsedTicks) {
            double progress = progress(elapsedTicks);
            double arc = Math.sin(Math.PI * progress);
            float approachYaw = (float) Mth.rotLerp(progress, yaw + sideSign * 90, yaw);
            return new BawaPose.Orientation(approachYaw, (float) (-18.0 * arc), (float) (sideSign * 12 * arc));
        }
    }

    /**
     * A NaN age gives full size; otherwise the scale rises from 0 at age 0 to 1 at APPEAR_TICKS.
     */
    public static float appearanceScale(double ageTicks) {
        if (Double.isNaN(ageTicks)) return 1.0F;
        double progress = Math.clamp(ageTicks / APPEAR_TICKS, 0.0, 1.0);
        return (float) (progress * progress * (3.0 - 2.0 * progress));
    }

    /**
     * Smoothstep of elapsed over APPROACH_TICKS, so 7.5 ticks gives 0.15625 and 15 ticks gives
     * 0.5.
     */
    private static double progress(double elapsedTicks) {
        double value = Math.clamp(elapsedTicks / APPROACH_TICKS, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }

    public static boolean canCatch(Vec3 previousBawaFeet, Vec3 bawaFeet, Vec3 previousOwnerFeet, Vec3 ownerFeet) {
        boolean descending = finite(previousBawaFeet) && finite(bawaFeet)
                && bawaFeet.y - previousBawaFeet.y < -DESCENT_EPSILON;
        return canCatch(previousBawaFeet, bawaFeet, previousOwnerFeet, ownerFeet, descending);
    }

    /**
     * Rejects non-finite points, any rise beyond DESCENT_EPSILON, and any step longer than 16
     * blocks.
     */
    public static boolean canCatch(
            Vec3 previousBawaFeet,
            Vec3 bawaFeet,
            Vec3 previousOwnerFeet,
            Vec3 ownerFeet,
            boolean physicallyDescending
    ) {
        if (!physicallyDescending || !finite(previousBawaFeet) || !finite(bawaFeet)
                || !finite(previousOwnerFeet) || !finite(ownerFeet)) return false;
        Vec3 movement = bawaFeet.subtract(previousBawaFeet);
        if (movement.y > DESCENT_EPSILON || movement.lengthSqr() > 256.0) return false;
        // Closest approach of the relative motion segment to the owner within this tick
        Vec3 relativeStart = previousBawaFeet.subtract(previousOwnerFeet);
        Vec3 relativeEnd = bawaFeet.subtract(ownerFeet);
        Vec3 relativeMovement = relativeEnd.subtract(relativeStart);
        double lengthSqr = relativeMovement.lengthSqr();
        // With a relative start of (0, 2, 0) and end of (0, -2, 0), t is 0.5 and the closest point
        // is the owner. So a mount that passes through the owner within one tick is caught, even
        // though both ends are 2 blocks away. Near-zero relative motion just tests the start.
        double t = lengthSqr < 1.0E-12 ? 0.0
                : Math.clamp(-relativeStart.dot(relativeMovement) / lengthSqr, 0.0, 1.0);
        Vec3 closest = relativeStart.add(relativeMovement.scale(t));
        return closest.lengthSqr() <= CATCH_RADIUS * CATCH_RADIUS;
    }

    public static final class FallTracker {
        private Vec3 previousPosition;
        private Vec3 velocity = Vec3.ZERO;
        private long previousTick;
        private long descentTick;
        private boolean hasDescent;

        /**
         * Starts in a descending state only for a finite position and a finite, downward initial
         * velocity of at most 16 blocks per tick.
         */
        public FallTracker(Vec3 position, Vec3 initialVelocity, long tick) {
            this.previousPosition = finite(position) ? position : null;
            this.previousTick = tick;
            if (previousPosition != null && finite(initialVelocity)
                    && initialVelocity.lengthSqr() <= 256.0
                    && initialVelocity.y < -DESCENT_EPSILON) {
                this.velocity = initialVelocity;
                this.descentTick = tick;
                this.hasDescent = true;
            }
        }

        /**
         * Position and tick are stored before any check, so even a rejected sample becomes the
         * base for the next call. A drop records velocity averaged over the elapsed ticks, with at
         * least one tick. Level movement then keeps returning true until DESCENT_MEMORY_TICKS
         * after that drop: a drop at tick 10 still counts at tick 12 and resets at tick 13.
         */
        public boolean update(Vec3 position, long tick, boolean physicallySupported) {
            Vec3 previous = previousPosition;
            long elapsed = tick - previousTick;
            previousPosition = finite(position) ? position : null;
            previousTick = tick;
            if (physicallySupported || previous == null || previousPosition == null || elapsed < 0) {
                return reset();
            }
            Vec3 movement = position.subtract(previous);
            if (movement.lengthSqr() > 256.0 || movement.y > DESCENT_EPSILON) return reset();
            if (movement.y < -DESCENT_EPSILON) {
                velocity = movement.scale(1.0 / Math.max(1L, elapsed));
                descentTick = tick;
                hasDescent = true;
            }
            if (hasDescent && tick - descentTick <= DESCENT_MEMORY_TICKS) return true;
            return reset();
        }

        public Vec3 velocity() {
            return velocity;
        }

        private boolean reset() {
            hasDescent = false;
            velocity = Vec3.ZERO;
            return false;
        }
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
