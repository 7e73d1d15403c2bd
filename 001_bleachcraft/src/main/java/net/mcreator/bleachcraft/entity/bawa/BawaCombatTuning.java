/*
 * Holds the fixed combat numbers for this mob (health, headbutt, flight, lunge, sweep, burrow and
 * stall values) as constants in a class that is never instantiated.
 */
package net.mcreator.bleachcraft.entity.bawa;

import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;

public final class BawaCombatTuning {
    public static final float HEALTH = 400.0F;

    public static final double GROUND_FACING_ENTER = 40.0;
    public static final double GROUND_FACING_EXIT = 48.0;
    public static final double HEADBUTT_RECOIL = 8.0;
    /**
     * BawaCombatFlight.protectedPhase adds 6 to this, keeping a breakout dive protected for its
     * first 12 ticks.
     */
    public static final int HEADBUTT_RECOIL_TICKS = 6;
    /**
     * Added on every side of the target box by BawaCombatReach.hitVolume, so a 0.6-wide target
     * becomes 7.6 wide for the head-overlap test.
     */
    public static final double HEADBUTT_HIT_INFLATE = 3.5;
    public static final double HEADBUTT_REACH_BONUS = 3.0;
    public static final int GROUND_BREAKOUT_RECOVERY = 24;
    public static final MeleePressure.Tuning BREAKOUT_PRESSURE =
            new MeleePressure.Tuning(1.8, 0.20, 3, 7, 0, 80);

    public static final double RETREAT_DISTANCE = 30.0;
    public static final double RETREAT_HEIGHT = 50.0;
    public static final double FLIGHT_SPEED = 3.6;
    public static final double TAKEOFF_HEIGHT = 20.0;
    /**
     * BawaCombatFlight.takeoffClear checks this rise in 48 steps of 0.25 blocks each.
     */
    public static final double LIFT_HEIGHT = 12.0;
    public static final int LIFT_TICKS = 4;
    public static final int TAKEOFF_TICKS = 16;
    public static final float TAKEOFF_RATE = 1.5F;
    public static final int RETREAT_TICKS = 40;
    /**
     * Breakout flights may last this long; ordinary flights get BawaCombatFlight.MAX_AIR_TICKS, 80
     * ticks less.
     */
    public static final int MAX_FLIGHT_TICKS = 180;
    public static final int WAIT_TICKS = 240;

    public static final int LUNGE_SURGE_START = 6, LUNGE_SURGE_END = 14;
    public static final int LUNGE_CONTACT_START = 9, LUNGE_CONTACT_END = 15;
    public static final double LUNGE_DISTANCE = 14.0;
    public static final double LUNGE_HIT_INFLATE = 2.5;
    public static final double LUNGE_MIN_RANGE = 22.0, LUNGE_MAX_RANGE = 36.0;
    public static final float LUNGE_DAMAGE_SCALE = 1.2F;
    public static final int SWEEP_CONTACT_START = 10, SWEEP_CONTACT_END = 19;
    public static final double SWEEP_HIT_INFLATE = 2.5;
    public static final double SWEEP_RANGE = 10.0;

    public static final int BURROW_DIG_TICKS = 24;
    public static final int BURROW_MAX_TRAVEL_TICKS = 120;
    public static final int BURROW_SURFACE_TICKS = 14;
    public static final int ERUPT_TICKS = 35;
    public static final int ERUPT_CONTACT_START = 5, ERUPT_CONTACT_END = 10;
    public static final int BURROW_RECOVERY = 16;
    public static final double BURROW_SPEED = 1.15;
    public static final double ERUPT_RADIUS = 6.5;
    public static final double ERUPT_KNOCKUP = 1.25;
    public static final float ERUPT_DAMAGE_SCALE = 1.6F;

    public static final int STALL_TICKS = 60;
    public static final double STALL_PROGRESS = 2.0;
    public static final double FAR_RANGE = 44.0;
    public static final double VERTICAL_RANGE = 6.0;
    public static final int CRITICAL_STAGGER_TICKS = 30;
    public static final int CRITICAL_COOLDOWN = 240;

    /**
     * The private constructor keeps the class from being instantiated, so the values are only read
     * as statics.
     */
    private BawaCombatTuning() {
    }
}
