package net.mcreator.bleachcraft.ability.quincy;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pure decisions for PFEIL STURM.
 *
 * Timing is stored as Minecraft ticks rather than seconds:
 *   - charge: 1,0 s;
 *   - the GIANT is loosed at FIRE_AGE, right after those 20 ticks;
 *   - barrage_start_age = max(RELEASE_END_AGE, giant_hit + 2 ticks).
 */
public final class PfeilSturmMath {

    /**
     * Ticks are 1/20 s, so CHARGE_TICKS = 20 is the 1.0 s charge.
     */
    public static final double TICKS_PER_SECOND = 20.0;

    // ---- Sequence ---------------------------------------------------------------------------

    /** Charge phase before the GIANT is loosed. */
    public static final int CHARGE_TICKS = 20;
    /** First loose frame. */
    public static final int FIRE_AGE = CHARGE_TICKS;
    /** Frames of the release after FIRE_AGE. */
    public static final int RELEASE_TICKS = 6;
    /** First age after the release frames. */
    public static final int RELEASE_END_AGE = FIRE_AGE + RELEASE_TICKS;
    /** Ticks between GIANT impact and start of the barrage. */
    public static final int BARRAGE_DELAY_AFTER_HIT = 2;
    public static final int STEPS = 8;
    public static final int STEP_TICKS = 6;
    /**
     * 8 steps of 6 ticks gives a 48-tick barrage.
     */
    public static final int BARRAGE_TICKS = STEPS * STEP_TICKS;
    public static final int LAND_TICKS = 6;

    /** Ticks into each step at which an arrow is released. */
    public static final int[] ARROW_RELEASE_TICKS = {1, 2, 3, 4, 5};
    /**
     * Five release ticks fall inside each six-tick step, so one step ends before the next step's
     * first arrow.
     */
    public static final int ARROWS_PER_STEP = ARROW_RELEASE_TICKS.length;

    public static final double GIANT_SPEED = 2.5; // blocks/tick
    public static final double GIANT_HIT_RADIUS = 0.6;
    public static final double GIANT_RANGE = 30.0;
    public static final double GIANT_LENGTH = 3.0;
    /**
     * At 2.5 blocks/tick, a 27-block flight takes 10.8 ticks, which rounds up to 11 ticks.
     */
    public static final int GIANT_MAX_FLIGHT_TICKS = (int) Math.ceil(10.8);
    /** Initial direct target hit. */
    public static final float GIANT_DAMAGE = 6.0F;

    /**
     * 8 steps of 5 arrows gives 40 barrage arrows.
     */
    public static final int TOTAL_ARROWS = STEPS * ARROWS_PER_STEP;
    /** How many of the barrage arrows deal a damage instance. */
    public static final int DAMAGE_ARROWS = 14;
    /** Total damage of the barrage, split evenly over the damaging arrows. */
    public static final float BARRAGE_DAMAGE = 20.0F;
    /**
     * 20 damage over 14 arrows is about 1.43 per damaging arrow.
     */
    public static final float ARROW_DAMAGE = BARRAGE_DAMAGE / DAMAGE_ARROWS;

    public static final double ARROW_SPEED = 4.0;
    public static final double ARROW_OVERSHOOT = 1.0;
    public static final double ARROW_HIT_INFLATE = 0.10;
    public static final int ARROW_MAX_TICKS = 4;

    /** Any landed hit at or above this amount interrupts the sequence. */
    public static final float CANCEL_DAMAGE = 10.0F;

    public static final double LEASH = 16.0;

    public static final float BLINK_VOLUME = 0.63F;
    public static final float BLINK_PITCH = 1.0F;
    public static final int FALL_TIMEOUT_TICKS = 60;

    // ---- Vertical-step geometry -------------------------------------------------------------

    public static final double CLEARANCE = 2.0;
    /**
     * A 1.8-tall target puts air steps 0.6 * 1.8 + 1.0 = 2.08 above its feet.
     */
    public static final double AIR_HEIGHT_FACTOR = 0.60;
    public static final double AIR_HEIGHT_ADD = 1.0;
    /**
     * Adding 135 degrees each step lets consecutive points skip a ring neighbour; 8 steps cover
     * 1080 degrees, which is three full turns.
     */
    public static final double STEP_DEG = 135.0;
    public static final int FIRST_OFFSET_STEPS = 1;
    /**
     * Offsets alternate outward from the nominal bearing, so the closest safe bearing wins; 180
     * appears once because -180 is the same bearing.
     */
    public static final double[] SAFE_SEARCH_DEG = {
            0.0, 15.0, -15.0, 30.0, -30.0, 45.0, -45.0,
            60.0, -60.0, 75.0, -75.0, 90.0, -90.0, 105.0, -105.0,
            120.0, -120.0, 135.0, -135.0, 150.0, -150.0,
            165.0, -165.0, 180.0
    };
    public static final double RADIUS_STEP = 0.25;
    public static final double MIN_RADIUS_CLEARANCE = 0.75;
    public static final double CASTER_WIDTH = 0.6;
    public static final double CASTER_HEIGHT = 1.8;

    /** Fan across the target's width and height; the target is only the middle arrow. */
    public static final double[] FAN_LATERAL = {-0.30, -0.15, 0.0, 0.15, 0.30};
    /**
     * Index i pairs with FAN_LATERAL[i]; both arrays need ARROWS_PER_STEP entries.
     */
    public static final double[] FAN_HEIGHT = {0.55, 0.38, 0.70, 0.45, 0.62};

    // ---- Bow model ----------------------------------------------------------------------------

    public static final double BIND_AUTHORED_HALF_SPAN = 0.6875D;
    public static final double BIND_AUTHORED_HEIGHT = 1.8D;
    /**
     * Must be strictly increasing and match CHARGE_NOCK_PX and CHARGE_GRIP_PX row for row; equal
     * neighbours would divide by zero in chargeLine.
     */
    public static final double[] CHARGE_LINE_T = {0.32D, 0.62D, 0.90D, 1.0D};
    /** Sampled nock and grip points, in pixels, at the times in CHARGE_LINE_T. */
    public static final double[][] CHARGE_NOCK_PX = {
            {5.235D, 20.368D, -3.038D}, {5.652D, 20.183D, -2.702D},
            {5.372D, 19.882D, -2.825D}, {4.808D, 20.080D, -2.838D}
    };
    public static final double[][] CHARGE_GRIP_PX = {
            {5.236D, 20.606D, -7.573D}, {5.646D, 20.638D, -9.185D},
            {5.312D, 20.614D, -11.164D}, {4.761D, 20.936D, -11.757D}
    };
    /** Shoulder pivot height in pixels used by aimedChargePx. */
    public static final double SHOULDER_PIVOT_Y_PX = 22.0D;
    /** Grip points per released arrow, for ground and air steps. */
    public static final double[][] VOLLEY_GRIP_GROUND_PX = {
            {6.229D, 20.389D, -9.507D}, {5.646D, 20.368D, -9.837D},
            {5.042D, 20.346D, -10.130D}, {4.418D, 20.324D, -10.385D},
            {3.777D, 20.302D, -10.600D}
    };
    public static final double[][] VOLLEY_GRIP_AIR_PX = {
            {5.944D, 15.887D, -16.748D}, {5.331D, 15.610D, -17.027D},
            {4.692D, 15.355D, -17.258D}, {4.032D, 15.123D, -17.443D},
            {3.355D, 14.915D, -17.579D}
    };

    /**
     * Order follows the fallback order in resolve.
     */
    public enum Tier { NOMINAL, AROUND_RING, OTHER_HEIGHT, SMALLER_RADIUS, PREVIOUS_POINT }

    /** Target bottom centre, width and height. */
    public record Hitbox(Vec3 bottom, double width, double height) {
        /**
         * Width takes the larger horizontal side, so the ring clears both axes.
         */
        public static Hitbox of(AABB box) {
            Vec3 centre = box.getCenter();
            return new Hitbox(
                    new Vec3(centre.x, box.minY, centre.z),
                    Math.max(box.getXsize(), box.getZsize()),
                    box.getYsize());
        }

        public Vec3 centre() {
            return bottom.add(0.0, height * 0.5, 0.0);
        }
    }

    public record Point(int k, Vec3 feet, boolean air, Tier tier, double bearingDeg, double radius,
                        double offsetDeg) {
    }

    /** Tells whether a candidate feet position is free. */
    @FunctionalInterface
    public interface SafeQuery {
        boolean safe(Vec3 feet);
    }

    private PfeilSturmMath() {
    }

    // ---- Sequence and damage -----------------------------------------------------------------

    /** First barrage age, never before RELEASE_END_AGE. */
    public static int barrageStartAge(int ageAtHit) {
        // With a GIANT hit at age 21, this gives max(23, 26) = 26, so the barrage never overlaps
        // the release frames.
        return Math.max(ageAtHit + BARRAGE_DELAY_AFTER_HIT, RELEASE_END_AGE);
    }

    public static int stepAge(int barrageStartAge, int step) {
        return barrageStartAge + step * STEP_TICKS;
    }

    public static int barrageEndAge(int barrageStartAge) {
        return barrageStartAge + BARRAGE_TICKS;
    }

    /** Cumulative releases `stepOffset` ticks into a step, in [0, ARROWS_PER_STEP]. */
    public static int arrowsDue(int stepOffset) {
        // Example: an offset of 3 gives 3, and an offset of 0 gives 0.
        int due = 0;
        for (int releaseTick : ARROW_RELEASE_TICKS) {
            if (stepOffset >= releaseTick) {
                due++;
            }
        }
        return due;
    }

    /** Even floor spacing picks exactly DAMAGE_ARROWS of the TOTAL_ARROWS arrows. */
    public static boolean isDamageArrow(int index) {
        if (index < 0 || index >= STEPS * ARROWS_PER_STEP) {
            return false;
        }
        // This counts how often floor(index * 14 / 40) steps up; exactly 14 indices in 0..39 do,
        // spread as evenly as the ratio allows.
        return Math.floorDiv((index + 1) * DAMAGE_ARROWS, STEPS * ARROWS_PER_STEP)
                > Math.floorDiv(index * DAMAGE_ARROWS, STEPS * ARROWS_PER_STEP);
    }

    /** Latest possible barrage end, after the longest GIANT flight, plus two ticks of margin. */
    public static int maxSequenceTicks() {
        // Loosing at 20 with an 11-tick flight gives a hit at 31, a start at 33, an end at 81, and
        // 83 in total.
        int latestLoose = FIRE_AGE + GIANT_MAX_FLIGHT_TICKS;
        return barrageEndAge(barrageStartAge(latestLoose)) + 2;
    }

    /** Ticks the target stays locked from the GIANT hit until just after the barrage ends. */
    public static int targetLockTicks(int directGiantAge, int barrageStartAge) {
        // The floor of 1 keeps the lock positive even if the inputs give zero or less.
        return Math.max(1, barrageEndAge(barrageStartAge) - directGiantAge + 2);
    }

    public static boolean interrupts(float taken) {
        // NaN and infinite damage never interrupt.
        return Float.isFinite(taken) && taken >= CANCEL_DAMAGE;
    }

    // ---- Geometry -----------------------------------------------------------------------------

    public static double ringRadius(double width) {
        return width / 2.0 + CLEARANCE;
    }

    public static double airHeight(double height) {
        return AIR_HEIGHT_FACTOR * height + AIR_HEIGHT_ADD;
    }

    public static boolean isAir(int k) {
        // Even steps are air steps and odd steps are ground steps; a negative odd k gives -1,
        // which is still ground.
        return k % 2 == 0;
    }

    public static double bearingDeg(int k, double bearing0Deg) {
        return bearing0Deg + STEP_DEG * (k + FIRST_OFFSET_STEPS);
    }

    public static double bearingTo(Vec3 centre, Vec3 feet) {
        // atan2(x, z) matches ringOffset's sin for x and cos for z, so bearingTo inverts
        // ringOffset.
        return Math.toDegrees(Math.atan2(feet.x - centre.x, feet.z - centre.z));
    }

    public static Vec3 ringOffset(double radius, double y, double bearingDeg) {
        double yaw = Math.toRadians(bearingDeg);
        return new Vec3(radius * Math.sin(yaw), y, radius * Math.cos(yaw));
    }

    public static Point nominal(Hitbox hitbox, int k, double bearing0Deg) {
        double radius = ringRadius(hitbox.width());
        boolean air = isAir(k);
        double bearing = bearingDeg(k, bearing0Deg);
        Vec3 feet = hitbox.bottom().add(ringOffset(radius, air ? airHeight(hitbox.height()) : 0.0, bearing));
        return new Point(k, feet, air, Tier.NOMINAL, wrap360(bearing), radius, 0.0);
    }

    /**
     * Preserves parity and the non-adjacent 135 degree order. Bearing searches around the ring are
     * tried before changing altitude, then before shrinking the radius; if nothing is safe the
     * previous point (or the nominal ground point) is kept.
     */
    public static Point resolve(Hitbox hitbox, int k, double bearing0Deg, SafeQuery query,
                                Vec3 previous) {
        double hAir = airHeight(hitbox.height());
        boolean nominalAir = isAir(k);
        // The nominal altitude is tried first, then the opposite one, then halfway between.
        double[] heights = nominalAir
                ? new double[]{hAir, 0.0, hAir / 2.0}
                : new double[]{0.0, hAir, hAir / 2.0};
        double rMax = ringRadius(hitbox.width());
        double rMin = hitbox.width() / 2.0 + MIN_RADIUS_CLEARANCE;
        double nominalBearing = bearingDeg(k, bearing0Deg);

        int radiusIndex = 0;
        // The 1e-9 slack keeps rMin itself despite floating drift. Radius is recomputed from the
        // index, not by subtracting, so error does not pile up. Example: width 0.6 tries 2.3 down
        // to 1.05, which is 6 radii.
        for (double radius = rMax; radius >= rMin - 1.0E-9; radiusIndex++, radius = rMax - RADIUS_STEP * radiusIndex) {
            for (int hi = 0; hi < heights.length; hi++) {
                for (double offset : SAFE_SEARCH_DEG) {
                    double bearing = nominalBearing + offset;
                    Vec3 candidate = hitbox.bottom().add(ringOffset(radius, heights[hi], bearing));
                    if (query.safe(candidate)) {
                        Tier tier;
                        if (radiusIndex == 0 && hi == 0) {
                            tier = offset == 0.0 ? Tier.NOMINAL : Tier.AROUND_RING;
                        } else if (radiusIndex == 0) {
                            tier = Tier.OTHER_HEIGHT;
                        } else {
                            tier = Tier.SMALLER_RADIUS;
                        }
                        // Air is set by the height actually chosen, so a ground step placed at
                        // half height is reported as air.
                        return new Point(k, candidate, heights[hi] > 1.0E-6, tier, wrap360(bearing),
                                radius, offset);
                    }
                }
            }
        }

        // With no previous point, it falls back to the nominal ground point at full radius, even
        // if that point is not safe.
        Vec3 held = previous == null ? hitbox.bottom().add(ringOffset(rMax, 0.0, nominalBearing)) : previous;
        // Bearing and radius are recomputed from the held point so they describe where the caster
        // really stands.
        return new Point(k, held, held.y - hitbox.bottom().y > 0.05, Tier.PREVIOUS_POINT,
                wrap360(bearingTo(hitbox.bottom(), held)), horizontalDistance(hitbox.bottom(), held), 0.0);
    }

    public static Vec3[] fanAimPoints(Hitbox hitbox, double bearingDeg) {
        double yaw = Math.toRadians(bearingDeg);
        // The tangent runs perpendicular to the ring offset (sin, cos), so the fan spreads across
        // the target as the caster sees it.
        double tangentX = Math.cos(yaw);
        double tangentZ = -Math.sin(yaw);
        Vec3[] points = new Vec3[ARROWS_PER_STEP];
        for (int i = 0; i < ARROWS_PER_STEP; i++) {
            double lateral = FAN_LATERAL[i] * hitbox.width();
            points[i] = hitbox.bottom().add(tangentX * lateral,
                    FAN_HEIGHT[i] * hitbox.height(),
                    tangentZ * lateral);
        }
        return points;
    }

    /** Horizontal yaw facing from `from` to `to`; 0 when both are at the same spot. */
    public static float facingYaw(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // The threshold stops atan2 from giving a jittery yaw when the points are almost at the
        // same spot.
        if (dx * dx + dz * dz < 1.0E-10) {
            return 0.0F;
        }
        // atan2(dz, dx) - 90 turns the math angle into yaw, where 0 faces +z.
        return SchattenMath.wrapDegrees((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }

    public static double[] bindScale(double playerWidth, double playerHeight) {
        // This is half the diagonal of the square body footprint. Width 0.6 gives about 0.424,
        // then (0.424 + 0.15) / 0.6875 ≈ 0.835, which clamps to 1.
        double bodyAxis = Math.sqrt(2.0) * playerWidth / 2.0;
        double horizontal = Math.max(1.0, (bodyAxis + 0.15) / BIND_AUTHORED_HALF_SPAN);
        return new double[]{horizontal, Math.max(1.0, playerHeight / BIND_AUTHORED_HEIGHT)};
    }

    public static double[][] chargeLine(double timeSeconds) {
        // NaN and infinite time give the first sample. Times outside the sampled range hold the
        // nearest end value.
        double fraction = Double.isFinite(timeSeconds) ? timeSeconds : 0.0;
        if (fraction <= CHARGE_LINE_T[0]) {
            // The tables are cloned so callers cannot change them.
            return new double[][]{CHARGE_NOCK_PX[0].clone(), CHARGE_GRIP_PX[0].clone()};
        }
        for (int i = 1; i < CHARGE_LINE_T.length; i++) {
            if (fraction <= CHARGE_LINE_T[i]) {
                double value = (fraction - CHARGE_LINE_T[i - 1])
                        / (CHARGE_LINE_T[i] - CHARGE_LINE_T[i - 1]);
                return new double[][]{
                        lerp(CHARGE_NOCK_PX[i - 1], CHARGE_NOCK_PX[i], value),
                        lerp(CHARGE_GRIP_PX[i - 1], CHARGE_GRIP_PX[i], value)
                };
            }
        }
        int last = CHARGE_LINE_T.length - 1;
        return new double[][]{CHARGE_NOCK_PX[last].clone(), CHARGE_GRIP_PX[last].clone()};
    }

    /** Rotates a charge point about the shoulder pivot by the look pitch. */
    public static double[] aimedChargePx(double[] restCharge, float pitch) {
        // Non-finite pitch counts as level, and pitch is clamped to straight up or straight down.
        double clampedPitch = Float.isFinite(pitch) ? Math.clamp(pitch, -90.0F, 90.0F) : 0.0;
        double radians = Math.toRadians(-clampedPitch);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        // The bow model's forward axis is -z, so z is negated before rotating and negated back
        // afterwards.
        double forward = -restCharge[2];
        double relativeY = restCharge[1] - SHOULDER_PIVOT_Y_PX;
        double rotatedForward = forward * cosine - relativeY * sine;
        double rotatedY = forward * sine + relativeY * cosine;
        return new double[]{
                restCharge[0],
                SHOULDER_PIVOT_Y_PX + rotatedY,
                -rotatedForward
        };
    }

    public static double[] volleyGripPx(boolean air, int arrowIndex) {
        double[][] endpoints = air ? VOLLEY_GRIP_AIR_PX : VOLLEY_GRIP_GROUND_PX;
        // An out-of-range index is clamped to the first or last grip instead of throwing.
        return endpoints[Math.clamp(arrowIndex, 0, endpoints.length - 1)].clone();
    }

    public static Vec3 rigPoint(Vec3 feet, float bodyYaw, double[] point) {
        return SchattenMath.rigPoint(feet, bodyYaw, point);
    }

    public static double wrap360(double degrees) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up. For
        // example, -90 becomes 270.
        double value = degrees % 360.0;
        return value < 0.0 ? value + 360.0 : value;
    }

    static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double[] lerp(double[] a, double[] b, double value) {
        double q = Math.clamp(value, 0.0, 1.0);
        return new double[]{
                a[0] + (b[0] - a[0]) * q,
                a[1] + (b[1] - a[1]) * q,
                a[2] + (b[2] - a[2]) * q
        };
    }
}
