package net.mcreator.bleachcraft.entity.hollow.combat;

/** Timing helpers for duo punches and beams, plus the shared movement modes. */
public final class DuoActionClock {
    public enum Movement { APPROACH, STRIKE, RETREAT, POSITION, RECOVER, BRACE, STOP }

    private DuoActionClock() {}

    /**
     * The first half second of the punch clip is stretched over the anticipation; after that the clip
     * plays on at the given recovery rate.
     */
    public static double punchSeconds(double age, int anticipation, float recoveryRate) {
        // Example: with an anticipation of 10, age 5 maps to 0.25 s; age 14 at rate 1.0 maps to
        // 0.5 + 4/20 = 0.7 s. An anticipation of zero divides by zero when age is zero or less.
        return age <= anticipation
                ? Math.max(0.0, age) * 0.5 / anticipation
                : 0.5 + (age - anticipation) * recoveryRate / 20.0;
    }

    /** Measure from actual start, keeping contacts at least 14 ticks apart. */
    public static long contactDeadline(long start, int anticipation, long previousContact) {
        // Example: start 100, anticipation 8, previous contact 95 gives 109, because the 14-tick
        // spacing wins over 108.
        return Math.max(start + anticipation, previousContact + 14L);
    }

    /** Start regrouping beyond 8 blocks; once regrouping, keep going until within 5. */
    public static boolean regroup(double distance, boolean regrouping) {
        // The gap between 5 and 8 blocks is hysteresis, so a distance near one threshold does not
        // flip the state every tick.
        return distance > (regrouping ? 5.0 : 8.0);
    }

    /** A beam may land only well before the punch contact or after the punch window has ended. */
    public static boolean beamCanContact(long now, long punchContact, long punchWindowEnd) {
        // Example: with the punch contact at 120, a beam may land up to tick 106, then not again
        // until the window has ended.
        return now + 14L <= punchContact || now > punchWindowEnd;
    }
}
