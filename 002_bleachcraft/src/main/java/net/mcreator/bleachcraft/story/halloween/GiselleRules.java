package net.mcreator.bleachcraft.story.halloween;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tuning numbers and pure rules for Giselle's fight, kept free of game state
 * so they can be read and adjusted in one place.
 */
public final class GiselleRules {
    private GiselleRules() {
    }

    // ---- health ----

    /** HP per point of the strongest fighter's own max health. */
    public static final double HEALTH_PER_STRONGEST = 2.6;
    /** The hard floor under the HP number. */
    public static final double HEALTH_FLOOR = 520.0;
    /** Each additional fighter, multiplying. */
    public static final double HEALTH_PER_EXTRA = 0.6;
    /** Fighters counted for scaling. */
    public static final int MAX_COUNTED = 6;

    // ---- the percent-hp clamp ----

    /** Light hits as a share of the target's max health. */
    public static final double LIGHT = 0.03;
    /** Medium hits as a share of the target's max health. */
    public static final double MEDIUM = 0.055;
    /** Heavy hits as a share of the target's max health. */
    public static final double HEAVY = 0.09;
    /** No single blow exceeds this share of the target's max health. */
    public static final double BLOW_CAP = 0.15;

    // ---- damage scaling ----

    public static final double DAMAGE_SOLO = 0.8;
    public static final double DAMAGE_PER_EXTRA = 0.1;

    public static final double STAGGER_DAMAGE = 1.25;
    public static final int STAGGER_BAMBIETTA = 60;
    public static final int STAGGER_HITSUGAYA = 40;

    public static final double FLESH_WOUND = 0.03;

    // ---- phase thresholds, keyed to the boss's health share ----

    public static final double P2_AT = 0.70;
    public static final double CALL_THE_DEAD_AT = 0.55;
    public static final double P3_AT = 0.35;
    public static final double LAST_RITES_AT = 0.10;
    public static final int LAST_RITES_TICKS = 240;
    public static final double LAST_RITES_SPEED = 0.30;

    // ---- the leash ----

    /** Distance past which the boss stops following. */
    public static final double LEASH = 40.0;
    public static final double LEASH_REGEN = 0.02;
    /** Share of the boss's max health a fighter must deal to count as a participant. */
    public static final double PARTICIPANT_SHARE = 0.05;

    // ---- summons ----

    public static final int SHINIGAMI_CAP = 9;
    public static final int SHINIGAMI_CAP_PER_EXTRA = 2;
    public static final int SHINIGAMI_CAP_MAX = 15;
    public static final int CORPSE_TICKS = 160;
    public static final int RAISE_MAX = 4;
    public static final double RAISE_RADIUS = 12.0;
    public static final double RAISE_HEALTH = 0.5;
    /** Total club weight allowed alive at once. */
    public static final double CLUB_CAP = 6.0;
    public static final int CLUB_LIFE = 120;
    public static final int MOVE_GAP_MIN = 45;
    public static final int MOVE_GAP_MAX = 80;

    // ---- zombification ----

    /** Stacks at which a player becomes a puppet. */
    public static final int STACK_CAP = 10;
    public static final int PUPPET_TICKS = 40;
    /** Ticks without a new hit before one stack wears off. */
    public static final int STACK_DECAY_TICKS = 80;

    public static final double BAMBIETTA_HEALTH = 0.3;
    public static final double BAMBIETTA_RERAISE_HEALTH = 0.25;
    public static final double BAMBIETTA_RELEASE_HEAL = 0.2;
    public static final double HITSUGAYA_HEALTH = 0.25;
    public static final int BAMBIETTA_SUMMONS = 2;

    /**
     * Example: strongest max health 100 gives 260, lifted to the 520 floor; three fighters add 2 ×
     * 0.6, so 520 × 2.2 = 1144. Fighters past 6 add nothing, and 0 or 1 fighter adds no bonus.
     */
    public static double maxHealth(double strongestMaxHealth, int fighters) {
        double base = Math.max(HEALTH_FLOOR, HEALTH_PER_STRONGEST * Math.max(0.0, strongestMaxHealth));
        int extra = Math.max(0, Math.min(MAX_COUNTED, fighters) - 1);
        return base * (1.0 + HEALTH_PER_EXTRA * extra);
    }

    /**
     * The share is clamped to 0..BLOW_CAP and negative max health counts as 0. Example: 40 max
     * health with HEAVY gives 3.6; a share of 0.2 is cut to 0.15 and gives 6.0.
     */
    public static double blow(double targetMaxHealth, double share) {
        return Math.max(0.0, targetMaxHealth) * Math.min(BLOW_CAP, Math.max(0.0, share));
    }

    /**
     * Only lowers: any amount under 15% of the target's max health passes unchanged. Example: 20
     * max health caps at 3.0.
     */
    public static double capped(double amount, double targetMaxHealth) {
        return Math.min(amount, targetMaxHealth * BLOW_CAP);
    }

    /**
     * 1 fighter gives 0.8, 3 give 1.0, and 6 or more give 1.3.
     */
    public static double damageScale(int fighters) {
        int extra = Math.max(0, Math.min(MAX_COUNTED, fighters) - 1);
        return DAMAGE_SOLO + DAMAGE_PER_EXTRA * extra;
    }

    /**
     * Bounds are strict, so a share of exactly 0.70 is already phase 2 and exactly 0.35 is phase
     * 3. This matches due(), where P2 and P3 fire at <=.
     */
    public static int phase(double share) {
        if (share > P2_AT) {
            return 1;
        }
        if (share > P3_AT) {
            return 2;
        }
        return 3;
    }

    public enum Beat {
        P2,
        CALL_THE_DEAD,
        P3,
        LAST_RITES
    }

    /** Beats whose threshold has been crossed and that have not fired yet, in order. */
    public static List<Beat> due(double share, Set<Beat> done) {
        List<Beat> out = new ArrayList<>();
        if (share <= P2_AT && !done.contains(Beat.P2)) {
            out.add(Beat.P2);
        }
        if (share <= CALL_THE_DEAD_AT && !done.contains(Beat.CALL_THE_DEAD)) {
            out.add(Beat.CALL_THE_DEAD);
        }
        if (share <= P3_AT && !done.contains(Beat.P3)) {
            out.add(Beat.P3);
        }
        if (share <= LAST_RITES_AT && !done.contains(Beat.LAST_RITES)) {
            out.add(Beat.LAST_RITES);
        }
        return out;
    }

    /**
     * The threshold is inclusive and null totals are skipped. Example: 1144 max health needs at
     * least 57.2 dealt. Output order follows the map's iteration order.
     */
    public static List<UUID> participants(Map<UUID, Double> dealt, double maxHealth) {
        List<UUID> out = new ArrayList<>();
        double need = PARTICIPANT_SHARE * Math.max(0.0, maxHealth);
        for (Map.Entry<UUID, Double> e : dealt.entrySet()) {
            if (e.getValue() != null && e.getValue() >= need) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /** Horde kinds with their alive cap and the phase they unlock in. */
    public enum Horde {
        SHAMBLER(6, 1), RUNNER(3, 1), BRUTE(2, 2), KIDO(2, 2);
        public final int cap;
        public final int fromPhase;

        Horde(int cap, int fromPhase) {
            this.cap = cap;
            this.fromPhase = fromPhase;
        }
    }

    /**
     * 1 fighter gives 9, 3 give 13, and 4 or more hit the cap of 15. Zero fighters counts as one.
     */
    public static int shinigamiCap(int fighters) {
        return Math.min(SHINIGAMI_CAP_MAX, SHINIGAMI_CAP + SHINIGAMI_CAP_PER_EXTRA * Math.max(0, fighters - 1));
    }

    /** Picks the dead to raise; locked or capped kinds fall back to shamblers. */
    public static List<Horde> massGraveDead(int phase, Map<Horde, Integer> alive, int room) {
        List<Horde> wanted = phase <= 1 ? List.of(Horde.SHAMBLER, Horde.SHAMBLER, Horde.RUNNER)
                : List.of(Horde.SHAMBLER, Horde.BRUTE, Horde.KIDO);
        List<Horde> out = new ArrayList<>();
        EnumMap<Horde, Integer> count = new EnumMap<>(Horde.class);
        for (Horde h : Horde.values()) {
            count.put(h, alive.getOrDefault(h, 0));
        }
        for (Horde h : wanted) {
            if (out.size() >= room) {
                break;
            }
            Horde pick = h;
            // A kind that is still locked or already at its cap is swapped for a shambler.
            if (phase < pick.fromPhase || count.get(pick) >= pick.cap) {
                pick = Horde.SHAMBLER;
            }
            // If shamblers are also at their cap, this slot is dropped rather than retried.
            if (count.get(pick) >= pick.cap) {
                continue;
            }
            count.merge(pick, 1, Integer::sum);
            out.add(pick);
        }
        return out;
    }

    public enum Club {
        RUNT(0.62, 25.0, 4.5, 2.5, 0.03, 10, false),
        BOY(1.0, 70.0, 3.2, 4.0, 0.055, 12, false),
        BRUTE(1.8, 160.0, 2.4, 6.0, 0.09, 22, true);

        public final double scale;
        public final double health;
        public final double speed;
        public final double burstRadius;
        public final double share;
        public final int tell;
        public final boolean knockback;

        Club(double scale, double health, double speed, double burstRadius, double share, int tell, boolean knockback) {
            this.scale = scale;
            this.health = health;
            this.speed = speed;
            this.burstRadius = burstRadius;
            this.share = share;
            this.tell = tell;
            this.knockback = knockback;
        }

        /** Weight counted against {@link #CLUB_CAP}. */
        public double weight() {
            return this == RUNT ? 0.5 : 1.0;
        }
    }

    public static List<Club> clubMix(int phase) {
        switch (phase) {
            case 1:
                return List.of(Club.BOY, Club.BOY, Club.RUNT, Club.RUNT, Club.RUNT);
            case 2:
                return List.of(Club.BRUTE, Club.BOY, Club.BOY, Club.RUNT, Club.RUNT);
            default:
                return List.of(Club.BRUTE, Club.BRUTE, Club.BOY, Club.BOY, Club.RUNT, Club.RUNT);
        }
    }

    /** The part of the mix that fits under the club weight cap. */
    public static List<Club> clubRoom(List<Club> mix, double aliveWeight) {
        List<Club> out = new ArrayList<>();
        double w = aliveWeight;
        for (Club c : mix) {
            // CLUB_CAP with a small tolerance for floating-point sums
            if (w + c.weight() > 6.000000001) {
                continue;
            }
            w += c.weight();
            out.add(c);
        }
        return out;
    }

    /** Moves with cooldown, unlock phase and usable distance range. */
    public enum Move {
        BARRAGE(180, 1, 5.0, 24.0),
        PIERCING_LINE(280, 1, 6.0, 28.0),
        ARROW_RAIN(320, 2, 4.0, 30.0),
        SEVERANCE(240, 1, 0.0, 7.0),
        GRAVEROBBER(360, 1, 3.0, 22.0),
        RAISE(400, 1, 0.0, 64.0),
        MASS_GRAVE(700, 1, 0.0, 64.0),
        DDBC(280, 1, 0.0, 40.0),
        POINT(320, 2, 0.0, 64.0),
        SWAP(280, 2, 0.0, 64.0),
        RED_RAIN(400, 2, 0.0, 28.0),
        MUNCHY(260, 3, 3.0, 16.0);

        public final int cooldown;
        public final int fromPhase;
        public final double min;
        public final double max;

        Move(int cooldown, int fromPhase, double min, double max) {
            this.cooldown = cooldown;
            this.fromPhase = fromPhase;
            this.min = min;
            this.max = max;
        }

        /**
         * DDBC alone gets a shorter 160-tick cooldown from phase 3 on.
         */
        public int cooldown(int phase) {
            return this == DDBC && phase >= 3 ? 160 : cooldown;
        }

        /**
         * Both distance bounds are inclusive.
         */
        public boolean fits(int phase, double distance) {
            return phase >= fromPhase && distance >= min && distance <= max;
        }
    }

    /** New stack count, or -1 once the stack cap is reached. */
    public static int addStacks(int stacks, int add) {
        int now = Math.max(0, stacks) + Math.max(0, add);
        return now >= STACK_CAP ? -1 : now;
    }
}
