package net.mcreator.bleachcraft.story.npc.human;

/**
 * The Shinigami patrol brain's decisions with no Minecraft dependency: every input is a scalar
 * or flag about the npc and its target, every output is an {@link Action}.
 */
public final class ShinigamiPatrolPlanner {
    /** Health fraction at or below which they break off and retreat. */
    public static final double RETREAT_AT = 0.30;
    /** While recovering, keep retreating until health is back to this fraction. */
    public static final double RECOVER_AT = 0.60;

    /** How far a call for help reaches. */
    public static final double CALL_RADIUS = 16.0;
    /** Guard only against a swinging target this close. */
    public static final double GUARD_RANGE = 3.5;
    public static final double GUARD_CHANCE = 0.4;

    /** FLASHSTEP band: beyond thrust range, up to this far. */
    public static final double FLASH_MIN = 7.0;
    public static final double FLASH_MAX = 20.0;
    public static final double FLASH_CHANCE = 0.5;
    /** Where the FLASHSTEP leaves them: this far short of the target. */
    public static final double FLASH_LAND = 2.2;

    /** KENDO THRUST band. */
    public static final double THRUST_MIN = 3.5;
    public static final double THRUST_MAX = 7.0;

    /** KENDO STRIKE: only this close. */
    public static final double STRIKE_RANGE = 3.0;
    public static final double STRIKE_CHANCE = 0.5;

    /** The CUT: only this close. */
    public static final double CUT_RANGE = 2.6;
    /** Sight range and patrol radius handed to the fighter brain. */
    public static final double SIGHT = 16.0;
    public static final double PATROL_RADIUS = 10.0;
    public static final int CUT_COOLDOWN = 22;
    public static final int GUARD_COOLDOWN = 60;
    public static final int GUARD_TICKS = 24;
    public static final int FLASH_COOLDOWN = 80;
    public static final float CUT_DAMAGE = 4.0f;

    /** What the npc knows about itself and its target — scalars only, no Minecraft types. */
    public record Situation(boolean hasTarget, double distance, boolean lineOfSight,
                            double healthFraction, boolean recovering, boolean alliesCalled,
                            boolean targetSwinging) {
    }

    /** Which moves are off cooldown. */
    public record Ready(boolean strike, boolean thrust, boolean cut, boolean guard, boolean flash) {
        public static final Ready ALL = new Ready(true, true, true, true, true);
    }

    public enum Action {
        PATROL, RETREAT, CALL_ALLIES, GUARD, FLASHSTEP_IN, THRUST, STRIKE, CUT, APPROACH
    }

    private ShinigamiPatrolPlanner() {
    }

    public static Action decide(Situation s, Ready ready, double r) {
        if (!s.hasTarget()) return Action.PATROL; // no target: nothing to fight

        // 1. Worn down, or still recovering: break off and go home to heal.
        if (s.healthFraction() <= RETREAT_AT || (s.recovering() && s.healthFraction() < RECOVER_AT)) {
            return Action.RETREAT;
        }

        // 2. Call nearby allies first, then pick the move that fits the distance.
        if (!s.alliesCalled()) return Action.CALL_ALLIES;
        double d = s.distance();

        // Parry a close target that is swinging.
        if (s.targetSwinging() && d <= GUARD_RANGE && ready.guard() && r < GUARD_CHANCE) {
            return Action.GUARD;
        }
        // Close a long gap with a flash step.
        if (d > FLASH_MIN && d <= FLASH_MAX && s.lineOfSight()
                && ready.flash() && r < FLASH_CHANCE) {
            return Action.FLASHSTEP_IN;
        }
        // KENDO THRUST: mid range with line of sight, not gated by the roll.
        if (d >= THRUST_MIN && d <= THRUST_MAX && s.lineOfSight() && ready.thrust()) return Action.THRUST;
        // KENDO STRIKE: close range, on part of the rolls.
        if (d <= STRIKE_RANGE && ready.strike() && r < STRIKE_CHANCE) return Action.STRIKE;
        // The cut: at arm's length, whenever it is ready.
        if (d <= CUT_RANGE && ready.cut()) {
            return Action.CUT;
        }
        // APPROACH also covers targets beyond FLASH_MAX, out of sight, or with every fitting move
        // on cooldown.
        return Action.APPROACH;
    }

    /** Fallen back AND back above the recover line — ready to press again. */
    public static boolean recovered(double healthFraction) {
        // Matches the RECOVER_AT bound in decide, so a fraction of exactly 0.60 both stops retreat
        // and counts as recovered.
        return healthFraction >= RECOVER_AT;
    }
}
