/*
 * Acidwire's fixed constants; the private constructor prevents instances. Durations are in ticks
 * unless a name says seconds, distances are in blocks, and turn limits are in degrees.
 */
package net.mcreator.bleachcraft.entity.hollow;

import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;

/// Acidwire's sizes, AI ranges, timings and combat values.
public final class AcidwireTuning {
    private AcidwireTuning() {
    }

    public static final float WIDTH = 3.0F;
    public static final float HEIGHT = 8.0F;
    public static final float HEALTH = 200.0F;
    public static final float CLAW_DAMAGE = 4.0F;
    public static final float BITE_DAMAGE = 8.0F;
    public static final float RUSH_DAMAGE = 4.0F;
    public static final double MOVEMENT_SPEED = 0.25;
    public static final double PURSUIT_SPEED = 1.5;
    public static final double ROAM_SPEED = 1.0;
    public static final double CLAW_RADIUS = 0.85;
    // Extra margins around the body for rush contact.
    public static final double RUSH_CONTACT_HORIZONTAL_MARGIN = 0.45;
    public static final double RUSH_CONTACT_VERTICAL_MARGIN = 0.9;
    public static final double RUSH_RADIUS = 5.0;
    public static final double RUSH_SPEED = 0.6;
    public static final double GRAB_RADIUS = 2.0;
    public static final int SPAWN_TICKS = 76;
    public static final int DEATH_TICKS = 72;
    public static final int CLAW_TICKS = 29;
    /**
     * Claw contact runs from tick 6 to tick 11, both inside the 29-tick claw.
     */
    public static final int CLAW_FIRST = 6;
    public static final int CLAW_LAST = 11;
    public static final int HITSTUN_TICKS = 6;
    public static final int OWNER_STUN_TICKS = 16;

    /**
     * The start, loop and stop phases add up to 13 + 72 + 10 = 95 ticks.
     */
    public static final int RUSH_START_TICKS = 13;
    public static final int RUSH_LOOP_TICKS = 72;
    public static final int RUSH_STOP_TICKS = 10;
    public static final int RUSH_INTERRUPT_TICKS = 16;
    /**
     * A pulse every 4 ticks fits 18 pulses into the 72-tick loop.
     */
    public static final int RUSH_PULSE_INTERVAL = 4;
    public static final int RUSH_INTERRUPT_DAMAGE = 12;
    public static final int RUSH_TURN_DEGREES = 2;

    public static final int GRAB_START_TICKS = 22;
    /**
     * Contact at tick 12 falls inside the 22-tick grab start.
     */
    public static final int GRAB_CONTACT_TICK = 12;
    public static final int GRAB_HOLD_TICKS = 4;
    public static final int GRAB_EAT_TICKS = 60;
    /**
     * The bite at tick 46 and the drop at tick 50 both fall inside the 60-tick eat.
     */
    public static final int GRAB_BITE_TICK = 46;
    public static final int GRAB_DROP_TICK = 50;
    public static final int GRAB_MISS_TICKS = 12;
    public static final int GRAB_RELEASE_TICKS = 14;
    public static final int GRAB_BLEND_TICKS = 4;

    /**
     * The forget range of 48 is wider than the acquire range of 32.
     */
    public static final int ACQUIRE_RANGE = 32;
    public static final int FORGET_RANGE = 48;
    public static final int UNSEEN_TICKS = 200;
    public static final int RUSH_COOLDOWN = 100;
    public static final int GRAB_COOLDOWN = 160;
    public static final int RECOVERY_TICKS = 12;
    public static final int GRAB_RECOVERY_TICKS = 24;

    // Recovery adjustments.
    public static final float RUSH_RECOVERY_TURN_DEGREES = 24.0F;
    /**
     * Three seconds at the standard 20 ticks per second equals the 60 ticks of GRAB_EAT_TICKS.
     */
    public static final double GRAB_EAT_LAST_SECONDS = 3.0;

    // Grab breakout.
    public static final int BREAKOUT_GRAB_PERCENT = 20;
    public static final int BREAKOUT_GRAB_LOCK_TICK = 8;
    public static final int BREAKOUT_GRAB_LAST_CONTACT = 15;
    public static final float BREAKOUT_GRAB_TURN_DEGREES = 6.0F;
    /**
     * These are the same six values that DuoTuning.pressure returns for any definition other than
     * Pesche.
     */
    public static final MeleePressure.Tuning BREAKOUT_PRESSURE =
            new MeleePressure.Tuning(0.8, 0.2, 3, 3, 2, 80);

    // Breakout movement and retreat.
    public static final int BREAKOUT_TRAVEL_TICKS = 28;
    public static final int BREAKOUT_RECOVERY_TICKS = 10;
    public static final int BREAKOUT_WAIT_LIMIT = 240;
    public static final int BREAKOUT_RETREAT_TICKS = 20;
    public static final int BREAKOUT_LOCK_TICK = 7;
    public static final double BREAKOUT_RETREAT_DISTANCE = 10.0;
    public static final double BREAKOUT_SPEED = 1.1;

    public static final double RUSH_PASS_THROUGH_DISTANCE = 10.0;
}
