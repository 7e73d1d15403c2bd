/*
 * Gathers the boss fight's numbers as public static final constants on a class whose only
 * constructor is private, so it is only ever read and never built. Tick counts convert to seconds
 * by dividing by 20, so 10 ticks is 0.5 s. Each value is a primitive compile-time constant, so
 * javac copies it into every class that reads it, and a changed value only takes effect in classes
 * recompiled against it.
 */
package net.mcreator.bleachcraft.entity.yume;

/**
 * The fight, in numbers. Everything Yume-shaped that is a number lives here.
 * All tick values run at 20 ticks per second.
 */
public final class YumeTuning {

	/**
	 * Private and empty so the holder cannot be constructed; every field here is static.
	 */
	private YumeTuning() {}

	// ── Cosmetics ────────────────────────────────────────────────────────────────
	public static final float WIDTH = 0.6F;
	/**
	 * 0.6 by 1.8 matches the vanilla player's hitbox width and height.
	 */
	public static final float HEIGHT = 1.8F;

	// ── Core stats ───────────────────────────────────────────────────────────────
	public static final double HEALTH = 140.0;
	public static final double SPEED = 0.30;
	public static final double KNOCKBACK_RESISTANCE = 0.5;
	public static final double FOLLOW_RANGE = 48.0;
	/**
	 * As a fraction, 0.5 of the 140.0 in HEALTH works out to 70 health points.
	 */
	public static final float PRESSED_HEALTH_SHARE = 0.5F;

	// ── Pacing beats & melee tuning ──────────────────────────────────────────────
	public static final int TELL_TICKS_CALM = 10;            // 0.5 s
	public static final int TELL_TICKS_PRESSED = 7;          // 0.35 s
	public static final int TELL_TICKS_COUNTER = 5;          // 0.25 s
	/**
	 * Calm rests span 14 to 26 ticks, while the pressed pair below narrows to 9 to 18 ticks, so
	 * each pressed bound is lower than its calm one.
	 */
	public static final int REST_MIN_CALM = 14;              // 0.7 s
	public static final int REST_MAX_CALM = 26;              // 1.3 s
	public static final int REST_MIN_PRESSED = 9;            // 0.45 s
	public static final int REST_MAX_PRESSED = 18;           // 0.9 s
	public static final int RECOVER_TICKS = 6;
	public static final double STRIKE_REACH = 3.3;
	public static final double STRIKE_HALF_ANGLE = 75.0;     // 150° slash arc
	public static final int VICTIM_HITSTUN_TICKS = 6;        // victim pause per landed hit

	/**
	 * 2.9 sits 0.4 inside STRIKE_REACH of 3.3, and CROWD_DISTANCE at 1.6 sits below both.
	 */
	public static final double ENGAGE_DISTANCE = 2.9;
	public static final double CROWD_DISTANCE = 1.6;

	// ── Shunpo ───────────────────────────────────────────────────────────────────
	public static final double DASH_CUT_MIN = 3.6;
	public static final double DASH_CUT_MAX = 6.0;
	public static final double SHUNPO_DISTANCE = 7.5;
	/**
	 * 70 ticks is 3.5 s.
	 */
	public static final int SHUNPO_COOLDOWN = 70;
	public static final int SHUNPO_HIDDEN_TICKS = 3;         // 0.15 s
	public static final double SHUNPO_LANDING = 2.4;

	// ── Parry / guard ────────────────────────────────────────────────────────────
	public static final float PARRY_CHANCE_CALM = 0.18F;
	public static final float PARRY_CHANCE_PRESSED = 0.28F;
	public static final float GUARD_CHANCE_CALM = 0.4F;
	public static final float GUARD_CHANCE_PRESSED = 0.5F;
	public static final double DEFAULT_CONTACT_TICKS = 5.0;
	/**
	 * 50 ticks is 2.5 s; the guard lengths that follow run from 12 to 22 ticks, which is 0.6 to
	 * 1.1 s.
	 */
	public static final int GUARD_COOLDOWN = 50;
	public static final int GUARD_MIN_TICKS = 12;
	public static final int GUARD_MAX_TICKS = 22;
	public static final double GUARD_DISTANCE = 4.5;

	// ── Pressure / stagger ───────────────────────────────────────────────────────
	/** Landed hits inside PRESSURE_WINDOW that trigger the stagger. */
	public static final int PRESSURE_HITS = 3;
	public static final int PRESSURE_WINDOW = 60;            // 3 s
	/**
	 * STAGGER_TICKS of 16 is 0.8 s, HIT_STUN_TICKS of 8 is 0.4 s and THRUST_ARMOR_TICKS of 11 is
	 * 0.55 s.
	 */
	public static final int STAGGER_TICKS = 16;
	public static final int HIT_STUN_TICKS = 8;
	public static final int THRUST_ARMOR_TICKS = 11;

	// ── Combat arts ──────────────────────────────────────────────────────────────
	public static final double KENDO_STAT = 20.0;
	/** Gap between moves; tighter when pressed. */
	public static final int MOVE_GAP_CALM = 80;              // 4 s
	public static final int MOVE_GAP_PRESSED = 56;           // 2.8 s
	/** Chains before a move is eligible. */
	public static final int MIN_CHAINS_BETWEEN_MOVES = 1;
	/**
	 * Pressed raises the chance from 0.5 to 0.65.
	 */
	public static final double MOVE_CHANCE_CALM = 0.5;
	public static final double MOVE_CHANCE_PRESSED = 0.65;
	/**
	 * 4 extra ticks adds 0.2 s.
	 */
	public static final int BIG_TELL_EXTRA = 4;

	// Reach / timing.
	public static final double STRIKE_RANGE = 3.2;
	public static final double DEBANA_RANGE = 3.3;
	public static final double UCHIOTOSHI_REACH = 4.0;
	public static final double UCHIOTOSHI_AIR_HEIGHT = 2.4;
	public static final double TOBIKOMI_MIN = 2.5;
	public static final double TOBIKOMI_MAX = 4.6;
	public static final double TOBIKOMI_LINK_RANGE = 9.5;
	/**
	 * THRUST_MIN to THRUST_MAX covers 4.0 to 9.5, the same upper bound as TOBIKOMI_LINK_RANGE.
	 */
	public static final double THRUST_MIN = 4.0;
	public static final double THRUST_MAX = 9.5;

	public static final double HARAI_MIN = 4.5;
	public static final double HARAI_MAX = 14.0;
	public static final double KAESHI_MIN = 3.0;
	public static final double KAESHI_MAX = 11.0;
	public static final int SURIAGE_SWINGS = 3;
	/**
	 * 60 ticks is 3 s, the same length as PRESSURE_WINDOW.
	 */
	public static final int SWING_WINDOW = 60;
	public static final double SURIAGE_RANGE = 5.0;
	public static final double WAZA_MIN_DISTANCE = 3.0;

	// ── Behind-strike ────────────────────────────────────────────────────────────
	public static final double BEHIND_MIN = 2.5;
	public static final double BEHIND_MAX = 12.0;
	/**
	 * Chance rises from 0.35 calm to 0.5 pressed; BEHIND_COOLDOWN of 50 ticks is 2.5 s and
	 * GAP_SHUNPO_COOLDOWN of 40 ticks is 2 s.
	 */
	public static final double BEHIND_CHANCE_CALM = 0.35;
	public static final double BEHIND_CHANCE_PRESSED = 0.5;
	public static final int BEHIND_COOLDOWN = 50;
	public static final double BEHIND_DISTANCE = 1.9;
	public static final int TELL_TICKS_BEHIND = 8;           // 0.4 s
	public static final int GAP_SHUNPO_COOLDOWN = 40;

	// ── Air cuts ─────────────────────────────────────────────────────────────────
	/** Gap between air cuts. */
	public static final int AIR_CUT_GAP = 14;
	/** Cuts before the finishing blow. */
	public static final int AIR_CUTS_BEFORE_FINISH = 1;
	/**
	 * AIR_FINISH_WINDOW of 14 ticks, 0.7 s, equals AIR_CUT_GAP; AIR_EXTEND_WINDOW of 20 ticks is 1
	 * s.
	 */
	public static final int AIR_FINISH_WINDOW = 14;
	public static final int AIR_EXTEND_WINDOW = 20;

	// ── Special attacks ──────────────────────────────────────────────────────────
	/** Gap between special-attack picks. */
	public static final int SPECIAL_GAP_CALM = 70;           // 3.5 s
	public static final int SPECIAL_GAP_PRESSED = 45;        // 2.25 s
	public static final double SPECIAL_CHANCE_CALM = 0.4;
	public static final double SPECIAL_CHANCE_PRESSED = 0.55;
	// Per-attack cooldowns.
	public static final int DASH_SLASH_COOLDOWN = 90;
	public static final int LEAP_SLASH_COOLDOWN = 120;
	public static final int BYAKURAI_COOLDOWN = 170;
	public static final int SHAKKAHO_COOLDOWN = 150;
	// Ranges.
	public static final double DASH_SLASH_MIN = 4.0;
	public static final double DASH_SLASH_MAX = 10.0;
	public static final double LEAP_SLASH_MIN = 3.5;
	public static final double LEAP_SLASH_MAX = 8.0;
	public static final double BYAKURAI_MIN = 3.0;
	public static final double BYAKURAI_MAX = 5.6;
	/**
	 * The SHAKKAHO band from 6.0 to 16.0 starts past BYAKURAI_MAX of 5.6, so the two ranges do not
	 * overlap.
	 */
	public static final double SHAKKAHO_MIN = 6.0;
	public static final double SHAKKAHO_MAX = 16.0;
	// Tells.
	public static final int DASH_SLASH_TELL_CALM = 14;       // 0.7 s
	public static final int DASH_SLASH_TELL_PRESSED = 11;
	public static final int DASH_SLASH_TRAVEL = 4;           // 0.2 s
	public static final double DASH_SLASH_STOP = 2.4;
	public static final double DASH_SLASH_HALF_WIDTH = 0.9;
	public static final double DASH_SLASH_OVERRUN = 1.2;
	/**
	 * Leap tells of 12 and 9 ticks are 0.6 s and 0.45 s.
	 */
	public static final int LEAP_SLASH_TELL_CALM = 12;
	public static final int LEAP_SLASH_TELL_PRESSED = 9;
	public static final int LEAP_SLASH_AIR = 9;              // ~0.45 s
	public static final double LEAP_SLASH_HEIGHT = 3.0;
	public static final double LEAP_SLASH_RADIUS = 2.2;
	public static final double LEAP_SLASH_STOP = 0.9;
	public static final float LEAP_SLASH_DAMAGE = 5.0F;      // 2.5 hearts
	public static final int SHAKKAHO_CHANT_CALM = 24;        // 1.2 s
	/**
	 * The pressed chant of 18 ticks is 0.9 s; BYAKURAI_CHANT_CALM matches it at 18, and its
	 * pressed value of 14 is 0.7 s.
	 */
	public static final int SHAKKAHO_CHANT_PRESSED = 18;
	public static final int BYAKURAI_CHANT_CALM = 18;
	public static final int BYAKURAI_CHANT_PRESSED = 14;
	public static final double BYAKURAI_HALF_WIDTH = 0.85;
	public static final double BYAKURAI_LENGTH = 6.0;
	public static final double KIDO_POWER = 5.88235294117647;
	/** Reiatsu tint colour (RGB) for his blasts/pillars. */
	public static final int REIATSU_RGB = 0xAA96DC;
	public static final float AFTERIMAGE_LIFE = 0.32F;

	// ── Pressure phases ──────────────────────────────────────────────────────────
	public static final int PRESSURE_INTRO_TICKS = 140;      // 7 s
	public static final int PRESSURE_PHASE_TICKS = 120;      // 6 s
	public static final float PRESSURE_INTRO_STRENGTH = 0.8F;
	/**
	 * Both strengths lie between 0 and 1, with the phase value of 0.9 above the intro's 0.8.
	 */
	public static final float PRESSURE_PHASE_STRENGTH = 0.9F;

	// ── Arrival / boss bar / defeat ──────────────────────────────────────────────
	public static final double ARRIVE_DISTANCE = 5.0;
	public static final double ARRIVE_RUN_UP = 7.0;
	public static final double BOSS_BAR_RANGE = 64.0;
	public static final double DEFEAT_KNOCKBACK_DISTANCE = 2.0;
	public static final int DEFEAT_KNOCKBACK_TICKS = 10;     // 0.5 s
	public static final double BLADE_LANDING_DISTANCE = 3.6;
	public static final double BLADE_LANDING_ANGLE = 52.0;

	// ── Blade flight ─────────────────────────────────────────────────────────────
	public static final int BLADE_FLIGHT_TICKS = 16;
	/**
	 * BLADE_FLIGHT_TICKS above is 16 ticks, or 0.8 s.
	 */
	public static final double BLADE_ARC_HEIGHT = 1.9;
}
