package net.mcreator.bleachcraft.ability.zombie;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure decisions for driving the zombie kit: the movement bitmask for the tick, facing, which
 * slot to press, the mode press and melee intent, all from the observed {@link View}.
 * A press is verified afterwards; a refused slot is backed off before it is tried again.
 */
public final class ZombieDrivePlanner {
    /** One keypress per this many ticks (0.4 s). */
    public static final int PRESS_EVERY = 8;
    /** A press is judged accepted or refused this long (0.3 s) after it was made. */
    public static final int VERIFY_AFTER = 6;
    /** A refused slot is skipped for this long (3.0 s). */
    public static final int REFUSED_BACKOFF = 60;
    /** No new press this long after an accepted press (1.0 s). */
    public static final int SETTLE = 20;
    /** Melee swing cadence while a target is in reach. */
    public static final int MELEE_EVERY = 10;
    public static final double MELEE_REACH = 3.2;
    public static final double MELEE_NEAR = 2.2;
    public static final double RANGED_NEAR = 6.0;
    public static final double RANGED_FAR = 10.0;
    public static final double SPRINT_OVER = 8.0;

    /** Maximum target distance for a press, for melee and ranged kits. */
    public static final double PRESS_RANGE_MELEE = 16.0;
    public static final double PRESS_RANGE_RANGED = 24.0;
    /** The mode move is pressed only within this target distance. */
    public static final double ENGAGE = 12.0;
    /** Past this master distance, following sprints. */
    public static final double FOLLOW_SPRINT_OVER = 12.0;
    /** Drift detection: deviation beyond this (blocks) from the commanded heading counts. */
    public static final double DRIFT_LIMIT = 1.5;
    public static final int DRIFT_TICKS = 10;
    /** Expected progress per tick along the heading. */
    public static final double MIN_PROGRESS = 0.1;

    private ZombieDrivePlanner() {}

    /** Kit slot state as seen by the planner. */
    public record Slot(int slot, boolean hasMove, boolean usable, int cooldownTicks,
                       boolean formGated, boolean mode) {
        public static Slot ready(int slot) {
            return new Slot(slot, true, true, 0, false, false);
        }
    }

    /** Everything the planner reads. */
    public record View(long now, boolean canAct, boolean canMelee, boolean movementLocked,
                       boolean busy, boolean held, boolean hasTarget, double targetDistance,
                       double targetDy, boolean blocked, double masterDistance, boolean ranged,
                       boolean inForm, boolean vpGranted, boolean hasMode, List<Slot> slots) {}

    public enum Face { KEEP, TARGET, MASTER }

    /**
     * @param moveBits forward (1) | back (2) | jump (0x10) | sprint (0x20)
     * @param press    slot to press this tick, or -1
     * @param melee    swing this tick?
     * @param modePress press the mode move (done once per state)
     */
    public record Plan(int moveBits, Face face, int press, boolean melee, boolean modePress) {
        public boolean has(int bit) {
            return (moveBits & bit) != 0;
        }
    }

    /** The planner's memory between ticks. */
    public static final class State {
        /** Per slot: don't press again before this tick. */
        final Map<Integer, Long> backoff = new HashMap<>();
        int pendingSlot = -1;
        long pendingAt;
        /**
         * A quarter of the minimum, so adding SETTLE can't overflow and the first press is never
         * held back.
         */
        long lastAccepted = Long.MIN_VALUE / 4;
        long nextPress;
        long nextMelee;
        int cursor;
        boolean following;
        boolean modeDone;
        /** Activity counters. */
        public int presses;
        public int accepted;
        public int refused;
        public int melees;

        /** When this slot comes off backoff (Long.MIN_VALUE = eligible now). */
        public long backoffUntil(int slot) {
            Long until = backoff.get(slot);
            return until == null ? Long.MIN_VALUE : until;
        }

        public boolean modeDone() {
            return modeDone;
        }

        public int pendingSlot() {
            return pendingSlot;
        }
    }

    /**
     * Settles the previous press first, so backoff and lastAccepted are current before picking
     * again.
     */
    public static Plan plan(State s, View v) {
        long now = v.now();
        settlePending(s, v);

        int bits = moveBits(s, v);
        Face face = v.held() ? Face.KEEP
                : v.hasTarget() ? Face.TARGET : s.following ? Face.MASTER : Face.KEEP;

        // The mode move is pressed once, when a target is close enough.
        boolean modePress = false;
        if (v.vpGranted() && v.hasMode() && !s.modeDone && v.hasTarget()
                && v.targetDistance() <= ENGAGE && v.canAct() && !v.busy() && !v.held()) {
            // Never reset here; a fresh State is needed to press the mode move again.
            s.modeDone = true;
            modePress = true;
        }

        int press = -1;
        if (!modePress && mayPress(s, v)) {
            press = pickSlot(s, v);
            // Set even when no slot qualifies, so the slot scan runs at most once per PRESS_EVERY
            // ticks.
            s.nextPress = now + PRESS_EVERY;
            if (press >= 0) {
                s.pendingSlot = press;
                s.pendingAt = now;
                s.presses++;
            }
        }

        // Melee only when nothing was pressed, never while held, and with a target in reach.
        boolean melee = false;
        if (press < 0 && !modePress && v.canMelee() && !v.held() && v.hasTarget()
                && v.targetDistance() <= MELEE_REACH && now >= s.nextMelee) {
            melee = true;
            s.nextMelee = now + MELEE_EVERY;
            s.melees++;
        }
        return new Plan(bits, face, press, melee, modePress);
    }

    /** After VERIFY_AFTER ticks a press counts as accepted if its slot is cooling down or the
     *  caster is busy; otherwise it is refused and the slot is backed off. */
    static void settlePending(State s, View v) {
        if (s.pendingSlot < 0 || v.now() < s.pendingAt + VERIFY_AFTER) return;
        // A slot missing from the view is judged only by whether the caster is busy.
        boolean accepted = v.busy();
        for (Slot slot : v.slots()) {
            if (slot.slot() != s.pendingSlot) continue;
            accepted = slot.cooldownTicks() > 0 || v.busy();
        }
        if (accepted) {
            // The press tick, not the verify tick, so SETTLE counts from when the key went down.
            s.lastAccepted = s.pendingAt;
            s.accepted++;
        } else {
            s.backoff.put(s.pendingSlot, v.now() + REFUSED_BACKOFF);
            s.refused++;
        }
        s.pendingSlot = -1;
    }

    static boolean mayPress(State s, View v) {
        // Only one unverified press at a time; a new one waits for the last to settle.
        if (!v.canAct() || v.busy() || v.held() || !v.hasTarget() || s.pendingSlot >= 0) return false;
        if (v.now() < s.nextPress || v.now() < s.lastAccepted + SETTLE) return false;
        return v.targetDistance() <= (v.ranged() ? PRESS_RANGE_RANGED : PRESS_RANGE_MELEE);
    }

    /** Round-robin from the cursor over the eligible slots. */
    static int pickSlot(State s, View v) {
        List<Slot> slots = v.slots();
        int n = slots.size();
        for (int i = 0; i < n; i++) {
            // floorMod wraps a cursor left at n back to 0; an empty slot list returns -1.
            int index = Math.floorMod(s.cursor + i, n);
            Slot slot = slots.get(index);
            if (!eligible(s, v, slot)) continue;
            // The next scan starts after the picked slot, so ready slots take turns.
            s.cursor = index + 1;
            return slot.slot();
        }
        return -1;
    }

    static boolean eligible(State s, View v, Slot slot) {
        if (!slot.hasMove() || !slot.usable() || slot.mode() || slot.cooldownTicks() > 0) return false;
        if (slot.formGated() && !v.inForm()) return false;
        return s.backoffUntil(slot.slot()) <= v.now();
    }

    // -- movement ---------------------------------------------------------------------------

    static int moveBits(State s, View v) {
        // Held or locked bots send no movement at all, not even jump.
        if (v.movementLocked() || v.held()) return 0;
        int bits = 0;
        if (v.hasTarget()) {
            s.following = false;
            double d = v.targetDistance();
            if (v.ranged()) {
                // Ranged kits keep between 6 and 10 blocks: forward beyond 10, back inside 6,
                // still in between.
                if (d > RANGED_FAR) bits |= 1; // forward
                else if (d < RANGED_NEAR) bits |= 2; // back
            } else if (d > MELEE_NEAR) {
                bits |= 1;
            }
            // Long approaches sprint.
            if ((bits & 1) != 0 && d > SPRINT_OVER) {
                bits |= 0x20;
            }
            if ((bits & 1) != 0
                    && (v.blocked() || (v.targetDy() > 1.2 && d < 4.0))) {
                bits |= 0x10; // jump: blocked, or the target stands higher close by
            }
            return bits;
        }
        // The current following flag is passed in so the decision can depend on whether following
        // is already under way.
        s.following = ZombieTargeting.follow(v.masterDistance(), s.following);
        if (s.following) {
            bits |= 1;
            if (v.masterDistance() > FOLLOW_SPRINT_OVER) bits |= 0x20;
            if (v.blocked()) bits |= 0x10;
        }
        return bits;
    }

    // -- aim ----------------------------------------------------------------------------

    /** Vanilla yaw (degrees) facing along (dx, dz). */
    public static float yaw(double dx, double dz) {
        // Degrees per radian; the -90 turns atan2's angle into vanilla yaw: dx 0, dz 1 gives 90 -
        // 90 = 0.
        return (float) (Math.atan2(dz, dx) * 57.29577951308232) - 90.0F;
    }

    public static float pitch(double dy, double horizontal) {
        float p = (float) -(Math.atan2(dy, horizontal) * 57.29577951308232);
        // Pitch is held within ±75 degrees so the bot never aims straight up or down.
        return Math.max(-75.0F, Math.min(75.0F, p));
    }

    // -- drift ----------------------------------------------------------------------------

    /**
     * Detects sustained drift off the commanded heading. A heading change past ~30° or 40 ticks
     * restarts the window; {@link #DRIFT_TICKS} samples in a row beyond {@link #DRIFT_LIMIT}
     * sideways or behind the expected progress count as drift.
     */
    public static final class Drift {
        private boolean active;
        private double ax, az, dx, dz;
        private int ticks, off;
        public int drifts;

        /** @return true once when drift is detected. */
        public boolean update(boolean moving, double x, double z, double dirX, double dirZ) {
            double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
            if (!moving || len < 1.0E-6) {
                active = false;
                off = 0;
                return false;
            }
            double ux = dirX / len;
            double uz = dirZ / len;
            // 0.866 is the cosine of 30 degrees; a sharper turn or 40 ticks on one heading resets
            // the anchor.
            if (!active || (ux * dx + uz * dz) < 0.866 || ticks >= 40) {
                active = true;
                ax = x;
                az = z;
                dx = ux;
                dz = uz;
                ticks = 0;
                off = 0;
                return false;
            }
            ticks++;
            double rx = x - ax;
            double rz = z - az;
            double along = rx * dx + rz * dz;
            // Cross product with the unit heading, giving the sideways distance from the anchor
            // line.
            double lateral = Math.abs(rx * dz - rz * dx);
            // Expected progress is 0.1 blocks per tick: after 20 ticks, 2.0 is expected, so 0.4
            // covered is 1.6 behind and counts.
            double behind = ticks * 0.1 - along;
            off = lateral > DRIFT_LIMIT || behind > DRIFT_LIMIT ? off + 1 : 0;
            // Any sample back within limits resets the run, so only ten off-course ticks in a row
            // count.
            if (off >= DRIFT_TICKS) {
                active = false;
                off = 0;
                drifts++;
                return true;
            }
            return false;
        }
    }
}
