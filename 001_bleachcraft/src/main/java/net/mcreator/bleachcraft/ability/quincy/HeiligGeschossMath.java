/*
 * Computes the deterministic rules of a four-orb volley: where each orb orbits the caster, the
 * sideways parabolic arc a launched orb follows, which damage events count as qualifying hits, and
 * the per-volley Orbs state. Orbs moves each orb from ORBITING to FLYING on launch and to SPENT on
 * resolve or on expiry, with launches taken in lowest-index order; cooldownDue and finished are
 * derived by counting those states.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

/**
 * Pure rules for Heilig Geschoss orb volleys.
 *
 * <p>The orbit has no random component, so orb positions follow from the slot,
 * the summon yaw and the ticks since summoning alone.
 */
public final class HeiligGeschossMath {
    public static final int ORBS = 4;
    public static final int DURATION_TICKS = 400;   // 20 s.
    public static final int AMBIENT_INTERVAL_TICKS = 20;
    public static final double RANGE = 24.0;
    public static final float ORB_DAMAGE = 4.5F;    // 9 hearts across four orbs.

    public static final double ORBIT_RADIUS = 1.2;
    public static final double ORBIT_HEIGHT = 1.3;
    /**
     * At 0.08 rad per tick an orb completes a turn in about 78.5 ticks, roughly five turns over
     * the volley's 400 ticks.
     */
    public static final double ORBIT_RAD_PER_TICK = 0.08;
    public static final double SLOT_BASE_DEG = 45.0;
    public static final double SLOT_STEP_DEG = 90.0;
    public static final double SIDE_BOW = 0.6;

    public static final int SUMMON_CLIP_TICKS = 10;
    public static final int FLOURISH_CLIP_TICKS = 10;
    public static final int CAST_STUN_TICKS = 20;    // one second.

    public enum HitSource { NONE, SPIRIT_ARROW, QUINCY_ABILITY, GESCHOSS_ORB }

    private HeiligGeschossMath() {}

    /** Flight time scaled by distance. */
    public static float flightSeconds(double distance) {
        double d = sanitizeDistance(distance);
        // E.g. 12 blocks gives 0.22 + 12/34 = 0.573 s; distances under about 1 block hit the 0.25
        // s floor, and the 0.95 s cap lies past RANGE, so within range it peaks near 0.926 s at 24
        // blocks.
        return (float) Math.clamp(0.22 + d / 34.0, 0.25, 0.95);
    }

    /** Arc apex height scaled by distance. */
    public static float apexHeight(double distance) {
        double d = sanitizeDistance(distance);
        // E.g. 12 blocks gives 0.9 + 2.64 = 3.54; the 1.0 floor covers distances under about 0.45
        // block and the 5.5 cap applies from about 20.9 blocks.
        return (float) Math.clamp(0.9 + 0.22 * d, 1.0, 5.5);
    }

    public static int flightTicks(float seconds) {
        float safe = Float.isFinite(seconds) ? seconds : 0.25F;
        // Non-finite input falls back to 0.25 s (5 ticks), and at least one tick is returned; e.g.
        // 0.573 s rounds to 11 ticks.
        return Math.max(1, Math.round(safe * 20F));
    }

    /** Even and odd launches bow to opposite sides of the aim ray. */
    public static float sideForLaunch(int launchIndex) {
        return (launchIndex & 1) == 0 ? (float) SIDE_BOW : (float) -SIDE_BOW;
    }

    /** A lateral parabolic short-throw: start and target match exactly. */
    public static Vec3 arcPoint(Vec3 start, Vec3 aim, double s, double apex, double side) {
        // A NaN or infinite progress snaps to the end of the arc.
        double t = Double.isFinite(s) ? Math.clamp(s, 0.0, 1.0) : 1.0;
        // The bump is 0 at both ends and 1 at t = 0.5, so the arc starts and ends exactly on the
        // straight line and peaks midway.
        double bump = 4.0 * t * (1.0 - t);
        Vec3 line = start.lerp(aim, t);
        Vec3 delta = aim.subtract(start);
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Unit vector perpendicular to the horizontal direction of travel; a purely vertical throw
        // has none, so it gets no sideways bow.
        Vec3 lateral = horizontal < 1.0e-6
                ? Vec3.ZERO
                : new Vec3(-delta.z / horizontal, 0.0, delta.x / horizontal);
        // E.g. from (0,0,0) to (0,0,10) at t = 0.5 with apex 3.54 and side 0.6, the line point
        // (0,0,5) shifts to (-0.6, 3.54, 5).
        return line.add(0.0, apex * bump, 0.0).add(lateral.scale(side * bump));
    }

    /** Deterministic azimuth, starting at slots 45, 135, 225, 315 degrees. */
    public static double orbitAzimuth(int slot, double ticksSinceSummon) {
        double ticks = Double.isFinite(ticksSinceSummon) ? Math.max(0.0, ticksSinceSummon) : 0.0;
        // floorMod wraps any slot onto 0 to 3, so slot -1 and slot 3 both start at 315 degrees.
        return Math.toRadians(SLOT_BASE_DEG + SLOT_STEP_DEG * Math.floorMod(slot, ORBS))
                + ORBIT_RAD_PER_TICK * ticks;
    }

    /** Caster-local offset transformed into world x/z by the summon yaw. */
    public static Vec3 orbitOffset(int slot, double ticksSinceSummon, float summonYawDeg) {
        double yaw = Math.toRadians(Float.isFinite(summonYawDeg) ? summonYawDeg : 0F);
        double phi = orbitAzimuth(slot, ticksSinceSummon);
        double forward = Math.cos(phi) * ORBIT_RADIUS;
        double right = Math.sin(phi) * ORBIT_RADIUS;
        // Rotates the caster-local forward/right pair by yaw; at yaw 0 forward maps to +z and
        // right to -x, so slot 0 at tick 0 sits at about (-0.85, 1.3, 0.85).
        double x = -Math.sin(yaw) * forward - Math.cos(yaw) * right;
        double z = Math.cos(yaw) * forward - Math.sin(yaw) * right;
        return new Vec3(x, ORBIT_HEIGHT, z);
    }

    public static HitSource classify(boolean attackerIsCaster,
                                     boolean directIsOwnedSpiritArrow,
                                     QuincyAbilityDamage.Kind scope) {
        // Orb-scoped damage is classed as an orb hit before the attacker is checked; an owned
        // spirit arrow then takes precedence over the ability scope.
        if (scope == QuincyAbilityDamage.Kind.GESCHOSS_ORB) return HitSource.GESCHOSS_ORB;
        if (!attackerIsCaster) return HitSource.NONE;
        if (directIsOwnedSpiritArrow) return HitSource.SPIRIT_ARROW;
        return scope == QuincyAbilityDamage.Kind.ABILITY
                ? HitSource.QUINCY_ABILITY : HitSource.NONE;
    }

    public static boolean qualifies(HitSource source, float damageDealt, boolean targetIsCaster,
                                    boolean targetAlive, boolean targetFriendly,
                                    double distanceSqr) {
        // Orb hits never qualify, only spirit-arrow and ability hits; the range test compares
        // squares, so distanceSqr up to 576 (24 blocks) passes.
        return (source == HitSource.SPIRIT_ARROW || source == HitSource.QUINCY_ABILITY)
                && damageDealt > 0F && !targetIsCaster && targetAlive && !targetFriendly
                && Double.isFinite(distanceSqr) && distanceSqr <= RANGE * RANGE;
    }

    private static double sanitizeDistance(double distance) {
        return Double.isFinite(distance) ? Math.max(0.0, distance) : 0.0;
    }

    /** Per-volley orb state. */
    public static final class Orbs {
        public enum Status { ORBITING, FLYING, SPENT }

        private final Status[] status = new Status[ORBS];
        private final long summonTick;
        private int launches;
        private boolean expired;

        public Orbs(long summonTick) {
            this.summonTick = summonTick;
            Arrays.fill(status, Status.ORBITING);
        }

        public long summonTick() { return summonTick; }
        /**
         * No bounds check here: an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
         */
        public Status status(int orb) { return status[orb]; }

        /** The lowest-index orbiting orb launches next. */
        public int nextLaunchable() {
            if (expired) return -1;
            for (int i = 0; i < ORBS; i++) {
                if (status[i] == Status.ORBITING) return i;
            }
            return -1;
        }

        public int launch(int orb) {
            // Returns the running launch count, 0 for the first, whose parity suits sideForLaunch;
            // -1 means the orb could not launch.
            if (expired || orb < 0 || orb >= ORBS || status[orb] != Status.ORBITING) return -1;
            status[orb] = Status.FLYING;
            return launches++;
        }

        public boolean resolve(int orb) {
            // Expiry does not block resolving, so orbs already in flight when the volley expires
            // can still land.
            if (orb < 0 || orb >= ORBS || status[orb] != Status.FLYING) return false;
            status[orb] = Status.SPENT;
            return true;
        }

        public boolean isExpiryDue(long now) {
            // True only before expire has run; e.g. summoned at tick 1000, expiry is due from tick
            // 1400.
            return !expired && now - summonTick >= DURATION_TICKS;
        }

        /** Expires once, spending any orbs still orbiting; returns whether any were. */
        public boolean expire() {
            if (expired) return false;
            expired = true;
            boolean any = false;
            for (int i = 0; i < ORBS; i++) {
                // Only orbiting orbs are spent; flying ones stay FLYING until resolved.
                if (status[i] == Status.ORBITING) { status[i] = Status.SPENT; any = true; }
            }
            return any;
        }

        public boolean expired() { return expired; }

        public int count(Status wanted) {
            int count = 0;
            for (Status value : status) {
                if (value == wanted) count++;
            }
            return count;
        }

        public boolean anyOrbiting() { return count(Status.ORBITING) > 0; }
        public boolean cooldownDue() {
            // Due once expired, or once no orb is left orbiting or in flight.
            return expired || (count(Status.ORBITING) == 0 && count(Status.FLYING) == 0);
        }
        /**
         * After expiry this stays false while any orb is still FLYING, even though cooldownDue is
         * already true.
         */
        public boolean finished() { return count(Status.SPENT) == ORBS; }
    }
}
