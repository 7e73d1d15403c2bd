/*
 * Gathers the spirit's tuning numbers as static constants with no logic, grouped by concern: body
 * stats, parry tempers, melee spacing, kendo and ability ranges, wind-ups, cooldowns, pressure,
 * arrival and defeat. Most quantities come as a _CALM and _PRESSED pair, and in every such pair
 * the pressed value is the shorter tick count or the higher chance, so a pressed temper acts
 * sooner and more often. Where a quantity has both _MIN and _MAX ends, the minimum sits below the
 * maximum.
 */
package net.mcreator.bleachcraft.entity.yume;

/**
 * Every number that shapes the spirit's feel, in one place. Durations are
 * game ticks.
 */
public final class YumeTuning {
    /**
     * The private constructor keeps the class from being instantiated from outside; it holds only
     * constants.
     */
    private YumeTuning() {
    }

    // --- body ---
    public static final float WIDTH = 0.6f;
    public static final float HEIGHT = 1.8f;
    public static final double HEALTH = 140.0;
    public static final double SPEED = 0.30;

    public static final double KNOCKBACK_RESISTANCE = 0.5;
    public static final double FOLLOW_RANGE = 48.0;
    public static final float PRESSED_HEALTH_SHARE = 0.5f;

    // --- parry tempers ---
    public static final int TELL_TICKS_CALM = 10;
    public static final int TELL_TICKS_PRESSED = 7;
    public static final int TELL_TICKS_COUNTER = 5;
    /**
     * Calm rest spans 14 to 26 ticks, a 12-tick band; pressed rest spans 9 to 18, a 9-tick band,
     * so both the floor and the ceiling drop under pressure.
     */
    public static final int REST_MIN_CALM = 14;
    public static final int REST_MAX_CALM = 26;
    public static final int REST_MIN_PRESSED = 9;
    public static final int REST_MAX_PRESSED = 18;
    public static final int RECOVER_TICKS = 6;
    // --- melee ---
    public static final double STRIKE_REACH = 3.3;
    public static final double STRIKE_HALF_ANGLE = 75.0;
    public static final int VICTIM_HITSTUN_TICKS = 6;
    public static final double ENGAGE_DISTANCE = 2.9;
    public static final double CROWD_DISTANCE = 1.6;
    public static final double DASH_CUT_MIN = 3.6;
    public static final double DASH_CUT_MAX = 6.0;
    /**
     * The 7.5 shunpo distance is more than three times the 2.4 landing distance, and the 70-tick
     * cooldown lasts three and a half seconds.
     */
    public static final double SHUNPO_DISTANCE = 7.5;
    public static final int SHUNPO_COOLDOWN = 70;
    public static final int SHUNPO_HIDDEN_TICKS = 3;
    public static final double SHUNPO_LANDING = 2.4;
    /**
     * Parry and guard chances are floats between 0 and 1; pressure raises parry from 0.40 to 0.55
     * and guard from 0.6 to 0.7.
     */
    public static final float PARRY_CHANCE_CALM = 0.40f;
    public static final float PARRY_CHANCE_PRESSED = 0.55f;
    public static final float GUARD_CHANCE_CALM = 0.6f;
    public static final float GUARD_CHANCE_PRESSED = 0.7f;
    public static final double DEFAULT_CONTACT_TICKS = 5.0;
    public static final int GUARD_COOLDOWN = 30;
    public static final int GUARD_MIN_TICKS = 12;
    public static final int GUARD_MAX_TICKS = 22;
    public static final double GUARD_DISTANCE = 4.5;
    public static final int PRESSURE_HITS = 3;
    public static final int PRESSURE_WINDOW = 60;
    public static final int STAGGER_TICKS = 16;
    public static final int HIT_STUN_TICKS = 8;
    public static final int THRUST_ARMOR_TICKS = 11;
    // --- kendo kits ---
    public static final double KENDO_STAT = 20.0;
    // --- identity-kit combo tuning ---
    public static final int MOVE_GAP_CALM = 64;
    public static final int MOVE_GAP_PRESSED = 44;
    public static final int MIN_CHAINS_BETWEEN_MOVES = 1;
    public static final double MOVE_CHANCE_CALM = 0.5;
    public static final double MOVE_CHANCE_PRESSED = 0.65;
    public static final int BIG_TELL_EXTRA = 4;
    public static final double STRIKE_RANGE = 3.2;
    public static final double DEBANA_RANGE = 3.3;
    public static final double UCHIOTOSHI_REACH = 4.0;
    public static final double UCHIOTOSHI_AIR_HEIGHT = 2.4;

    /**
     * Tobikomi's 2.5 to 4.6 band, 2.1 wide, is the narrowest range in this group; harai's 4.5 to
     * 14.0 and behind's 2.5 to 12.0 are the widest, both 9.5.
     */
    public static final double TOBIKOMI_MIN = 2.5;
    public static final double TOBIKOMI_MAX = 4.6;
    public static final double TOBIKOMI_LINK_RANGE = 9.5;
    public static final double THRUST_MIN = 4.0;
    public static final double THRUST_MAX = 9.5;
    public static final double HARAI_MIN = 4.5;
    public static final double HARAI_MAX = 14.0;
    public static final double KAESHI_MIN = 3.0;
    public static final double KAESHI_MAX = 11.0;
    public static final int SURIAGE_SWINGS = 3;
    public static final int SWING_WINDOW = 60;
    public static final double SURIAGE_RANGE = 5.0;
    public static final double WAZA_MIN_DISTANCE = 3.0;
    public static final double BEHIND_MIN = 2.5;
    public static final double BEHIND_MAX = 12.0;
    public static final double BEHIND_CHANCE_CALM = 0.35;
    public static final double BEHIND_CHANCE_PRESSED = 0.5;
    public static final int BEHIND_COOLDOWN = 50;
    public static final double BEHIND_DISTANCE = 1.9;
    public static final int TELL_TICKS_BEHIND = 8;

    // --- approach fighting ---
    public static final int GAP_SHUNPO_COOLDOWN = 32;
    /**
     * Idle force drops from 40 ticks calm to 28 pressed, two seconds down to 1.4.
     */
    public static final int IDLE_FORCE_CALM = 40;
    public static final int IDLE_FORCE_PRESSED = 28;
    public static final double PATH_PROGRESS = 0.6;
    public static final int PATH_STUCK_TICKS = 20;

    // --- stalls ---
    public static final int STALL_TELL = 40;
    public static final int STALL_STRIKE = 90;
    public static final int STALL_KENDO = 160;
    public static final int STALL_AIR = 260;
    public static final int STALL_SPECIAL = 140;
    public static final int STALL_GUARD = 60;

    // --- air cuts ---
    public static final int AIR_CUT_GAP = 14;
    public static final int AIR_CUTS_BEFORE_FINISH = 1;
    public static final int AIR_FINISH_WINDOW = 14;
    public static final int AIR_EXTEND_WINDOW = 20;

    // --- specials ---
    public static final int SPECIAL_GAP_CALM = 56;
    public static final int SPECIAL_GAP_PRESSED = 36;
    public static final double SPECIAL_CHANCE_CALM = 0.4;
    public static final double SPECIAL_CHANCE_PRESSED = 0.55;

    // --- ability cooldowns ---
    public static final int DASH_SLASH_COOLDOWN = 80;
    public static final int LEAP_SLASH_COOLDOWN = 100;
    public static final int BYAKURAI_COOLDOWN = 130;
    public static final int SHAKKAHO_COOLDOWN = 120;

    // --- ability ranges ---
    public static final double DASH_SLASH_MIN = 4.0;
    public static final double DASH_SLASH_MAX = 10.0;
    public static final double LEAP_SLASH_MIN = 3.5;
    public static final double LEAP_SLASH_MAX = 8.0;
    public static final double BYAKURAI_MIN = 3.0;
    public static final double BYAKURAI_MAX = 5.6;
    public static final double SHAKKAHO_MIN = 6.0;
    public static final double SHAKKAHO_MAX = 16.0;

    // --- wind-ups and ability shapes ---
    public static final int DASH_SLASH_TELL_CALM = 14;
    public static final int DASH_SLASH_TELL_PRESSED = 11;
    public static final int DASH_SLASH_TRAVEL = 4;
    public static final double DASH_SLASH_STOP = 2.4;
    public static final double DASH_SLASH_HALF_WIDTH = 0.9;
    public static final double DASH_SLASH_OVERRUN = 1.2;

    public static final int LEAP_SLASH_TELL_CALM = 12;
    public static final int LEAP_SLASH_TELL_PRESSED = 9;
    public static final int LEAP_SLASH_AIR = 9;
    public static final double LEAP_SLASH_HEIGHT = 3.0;
    public static final double LEAP_SLASH_RADIUS = 2.2;
    public static final double LEAP_SLASH_STOP = 0.9;
    public static final float LEAP_SLASH_DAMAGE = 5.0f;

    // --- kido ---
    public static final int SHAKKAHO_CHANT_CALM = 24;
    public static final int SHAKKAHO_CHANT_PRESSED = 18;
    public static final int BYAKURAI_CHANT_CALM = 18;
    public static final int BYAKURAI_CHANT_PRESSED = 14;
    public static final double BYAKURAI_HALF_WIDTH = 0.85;
    public static final double BYAKURAI_LENGTH = 6.0;
    public static final double KIDO_POWER = 5.88235294117647;
    /** Reiatsu particle colour. */
    public static final int REIATSU_RGB = 0xAA96DC;
    public static final float AFTERIMAGE_LIFE = 0.32f;

    // --- pressure ---
    public static final int PRESSURE_INTRO_TICKS = 140;
    public static final int PRESSURE_PHASE_TICKS = 120;
    public static final float PRESSURE_INTRO_STRENGTH = 0.8f;
    public static final float PRESSURE_PHASE_STRENGTH = 0.9f;

    // --- arrival and boss bar ---
    public static final double ARRIVE_DISTANCE = 5.0;
    public static final double ARRIVE_RUN_UP = 7.0;
    public static final double BOSS_BAR_RANGE = 64.0;

    // --- defeat ---
    public static final double DEFEAT_KNOCKBACK_DISTANCE = 2.0;
    public static final int DEFEAT_KNOCKBACK_TICKS = 10;
    public static final double BLADE_LANDING_DISTANCE = 3.6;
    public static final double BLADE_LANDING_ANGLE = 52.0;
    public static final int BLADE_FLIGHT_TICKS = 16;
    public static final double BLADE_ARC_HEIGHT = 1.9;
    /**
     * At 0.0125 per point, 80 points add up to a share of 1.0.
     */
    public static final float OWNER_SHARE_PER_POINT = 0.0125f;
}
