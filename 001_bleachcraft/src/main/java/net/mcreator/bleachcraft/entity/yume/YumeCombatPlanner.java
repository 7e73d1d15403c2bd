package net.mcreator.bleachcraft.entity.yume;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * Pure planning model for Yume's melee duel: cut chains, special moves,
 * guarding, the guard-break counter and the lethal-damage checks.
 */
public final class YumeCombatPlanner {
    /** One cut: animation clip, its length, the tick its hit lands, the tick
     * the next cut may start, and its damage. */
    public record Strike(String clip, int durationTicks, int hitTick, int nextAt, float damage) {
    }

    /**
     * Fields are clip, duration, hit tick, next-cut tick and damage; the last cut's next tick
     * equals its duration, so nothing overlaps it.
     */
    static final Strike CUT_1 = new Strike("shikai_combo_1", 18, 5, 13, 4F);
    static final Strike CUT_2 = new Strike("shikai_combo_2", 19, 4, 13, 4F);
    static final Strike CUT_3 = new Strike("shikai_combo_3", 19, 4, 13, 3F);
    static final Strike CUT_4 = new Strike("shikai_combo_4", 17, 4, 12, 3F);
    static final Strike CUT_5 = new Strike("shikai_combo_5", 23, 6, 23, 5F);

    public static final double CLOSE_RANGE = 3.5D;
    static final float LETHAL_MARGIN = 2.0F;

    public enum Plan {
        CUT(List.of(CUT_1)),
        CUT_DASH(List.of(CUT_1, CUT_2)),
        DASH_CUT(List.of(CUT_2)),
        DASH_SLASH_PRESSED(List.of(CUT_2, CUT_3)),
        FLURRY(List.of(CUT_1, CUT_2, CUT_3)),
        TURNING(List.of(CUT_1, CUT_4, CUT_5)),
        /** Uses the shortest tell (see {@link #tellTicks}). */
        COUNTER(List.of(CUT_1)),
        AIR_CUT(List.of(CUT_1)),
        AIR_FINISH(List.of(CUT_5));

        private final List<Strike> strikes;

        Plan(List<Strike> strikes) {
            this.strikes = strikes;
        }

        public List<Strike> strikes() {
            return strikes;
        }
    }

    /** True once health is at or below half of max health. */
    public static boolean pressed(float health, float maxHealth) {
        // Zero or negative max health never counts as pressed.
        return maxHealth > 0F && health <= maxHealth * 0.5F;
    }

    /** Pick a cut chain for the distance, or null beyond six blocks. {@code roll}
     * is a uniform [0,1) draw from the caller's RNG. */
    public static Plan choose(boolean pressed, double distance, Plan previous, double roll) {
        // NaN or infinite distance yields no chain, same as out of range.
        if (!Double.isFinite(distance) || distance > 6.0D) {
            return null;
        }
        // Between 3.5 and 6 blocks only the dashing cut is used, and repeats are allowed.
        if (distance > CLOSE_RANGE) {
            return Plan.DASH_CUT;
        }
        Plan picked = pick(pressed, roll);
        if (picked == previous) {
            // On a repeat, rolls again half the range away; this may still return the same plan,
            // so repeats are only less likely.
            picked = pick(pressed, (roll + 0.5D) % 1D);
        }
        return picked;
    }

    private static Plan pick(boolean pressed, double roll) {
        if (!pressed) {
            return roll < 0.3D ? Plan.CUT : Plan.CUT_DASH;
        }
        // Pressed split: below 0.2 cut-dash, 0.2 to 0.6 flurry, the rest turning.
        if (roll < 0.2D) {
            return Plan.CUT_DASH;
        }
        return roll < 0.6D ? Plan.FLURRY : Plan.TURNING;
    }

    /** Special moves with their distance band and cooldown. */
    public enum Special {
        DASH_SLASH(4D, 10D, 90),
        LEAP_SLASH(3.5D, 8D, 120),
        BYAKURAI(3D, 5.6D, 170),
        SHAKKAHO(6D, 16D, 150);

        private final double min;
        private final double max;
        private final int cooldown;

        Special(double min, double max, int cooldown) {
            this.min = min;
            this.max = max;
            this.cooldown = cooldown;
        }

        public boolean fits(double distance) {
            return Double.isFinite(distance) && distance >= min && distance <= max;
        }

        public boolean kido() {
            return this == BYAKURAI || this == SHAKKAHO;
        }

        public int cooldown(boolean pressed) {
            // Pressed cooldowns are 70% rounded; 170 becomes 119.
            return pressed ? Math.round(cooldown * 0.7F) : cooldown;
        }
    }

    /** Minimum gap between specials: 45 ticks when pressed, 70 otherwise. */
    public static boolean specialGapOpen(boolean pressed, long now, long lastSpecialAt) {
        return now - lastSpecialAt >= (pressed ? 45 : 70);
    }

    /** Choose a ready special that fits the distance. The previous one is only
     * avoided when another choice exists; {@code roll} is uniform [0,1). */
    public static Special chooseSpecial(double distance, Special previous, double roll, Predicate<Special> ready) {
        List<Special> fits = new ArrayList<>();
        for (Special special : Special.values()) {
            if (special.fits(distance) && ready.test(special)) {
                fits.add(special);
            }
        }
        // The previous special is dropped only if another remains, so a lone fit can repeat.
        if (fits.size() > 1) {
            fits.remove(previous);
        }
        if (fits.isEmpty()) {
            return null;
        }
        // Roll is clamped below 1 so the index stays within the list; with three fits a roll of
        // 0.5 picks index 1.
        return fits.get(Math.min(fits.size() - 1, (int) Math.floor(Math.clamp(roll, 0D, 0.999999D) * fits.size())));
    }

    /** Ticks between announcement and blade; the counter's tell is shortest. */
    public static int tellTicks(boolean pressed, Plan plan) {
        if (plan == Plan.COUNTER) {
            return 5;
        }
        return pressed ? 7 : 10;
    }

    /** Random rest between move decisions; shorter when pressed. */
    public static int restTicks(boolean pressed, double roll) {
        int min = pressed ? 9 : 14;
        int max = pressed ? 18 : 26;
        // Inclusive range: unpressed gives 14 to 26, pressed 9 to 18.
        return min + (int) Math.floor(Math.clamp(roll, 0D, 0.999999D) * (max - min + 1));
    }

    /** Whether to guard a frontal attack in range ({@code roll} uniform [0,1)),
     * at most once every 50 ticks. */
    public static boolean shouldGuard(boolean pressed, double distance, boolean frontal, long ticksSinceLastGuard, double roll) {
        if (!frontal || distance > 4.5D || ticksSinceLastGuard < 50L) {
            return false;
        }
        return roll < (pressed ? 0.5F : 0.4F);
    }

    /** Refuses a health change to zero or below unless it bypasses invulnerability. */
    public static boolean refusesLethal(float requestedHealth, boolean bypassesInvulnerability) {
        // Written as not-greater-than-zero so NaN health is also refused.
        return !bypassesInvulnerability && !(requestedHealth > 0F);
    }

    /** Whether the incoming damage, doubled plus half a point, reaches the
     * remaining health and absorption. */
    public static boolean mayBeLethal(float incomingDamage, float healthAndAbsorption) {
        // A conservative check: damage 5 counts as possibly lethal up to 10.5 health plus
        // absorption.
        return incomingDamage > 0F && incomingDamage * 2F + 0.5F >= healthAndAbsorption;
    }

    /** Three deflected hits within 60 ticks break the guard. */
    public static final class Pressure {
        private final Deque<Long> hits = new ArrayDeque<>();

        /** Record one deflected hit; returns whether it breaks the guard. */
        public boolean hit(long now) {
            expire(now);
            hits.addLast(now);
            // The third hit inside the window breaks the guard and resets the count, so a fourth
            // hit starts over.
            if (hits.size() >= 3) {
                hits.clear();
                return true;
            }
            return false;
        }

        public void expire(long now) {
            // A hit exactly 60 ticks old still counts; only older ones expire.
            while (!hits.isEmpty() && now - hits.peekFirst() > 60L) {
                hits.removeFirst();
            }
        }

        public void clear() {
            hits.clear();
        }

        public int count() {
            return hits.size();
        }
    }

    private YumeCombatPlanner() {
    }
}
