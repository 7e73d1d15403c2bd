package net.mcreator.bleachcraft.entity.yume;

/** Tuning numbers for Yume: body, combat timing, ranges, cooldowns and the stage
	around her. */
public final class YumeTuning {
	// body
	public static final float WIDTH = 0.6F;
	public static final float HEIGHT = 1.8F;
	public static final double HEALTH = 140.0;
	public static final double SPEED = 0.3;
	public static final double KNOCKBACK_RESISTANCE = 0.5;
	public static final double FOLLOW_RANGE = 48.0;
	/** Share of HEALTH remaining at which the pressed stage begins. */
	public static final float PRESSED_HEALTH_SHARE = 0.5F;

	// the tell: the warning before a swing.
	public static final int TELL_TICKS_CALM = 10;
	public static final int TELL_TICKS_PRESSED = 7;
	/** Tell for counter-steps. */
	public static final int TELL_TICKS_COUNTER = 5;
	public static final int REST_MIN_CALM = 14;
	public static final int REST_MAX_CALM = 26;
	public static final int REST_MIN_PRESSED = 9;
	public static final int REST_MAX_PRESSED = 18;
	public static final int RECOVER_TICKS = 6;

	// the swing's hit
	public static final double STRIKE_REACH = 3.3;
	public static final double STRIKE_HALF_ANGLE = 75.0;
	public static final int VICTIM_HITSTUN_TICKS = 6;

	// approach
	public static final double ENGAGE_DISTANCE = 2.9;
	public static final double CROWD_DISTANCE = 1.6;
	public static final double DASH_CUT_MIN = 3.6;
	public static final double DASH_CUT_MAX = 6.0;
	public static final double SHUNPO_DISTANCE = 7.5;
	public static final int SHUNPO_COOLDOWN = 70;
	public static final int SHUNPO_HIDDEN_TICKS = 3;
	/** Landing distance from the target, outside the crowd bubble and inside swing reach. */
	public static final double SHUNPO_LANDING = 2.4;

	// defense
	public static final float PARRY_CHANCE_CALM = 0.18F;
	/**
	 * Must stay below the matching GUARD_CHANCE, because defense() reads the block band as the
	 * range between the two.
	 */
	public static final float PARRY_CHANCE_PRESSED = 0.28F;
	public static final float GUARD_CHANCE_CALM = 0.4F;
	public static final float GUARD_CHANCE_PRESSED = 0.5F;
	/** The contact estimate used before any swing has been observed. */
	public static final double DEFAULT_CONTACT_TICKS = 5.0;
	/** Minimum ticks between two guards. */
	public static final int GUARD_COOLDOWN = 50;
	public static final int GUARD_MIN_TICKS = 12;
	public static final int GUARD_MAX_TICKS = 22;
	public static final double GUARD_DISTANCE = 4.5;
	public static final int PRESSURE_HITS = 3;
	public static final int PRESSURE_WINDOW = 60;
	public static final int STAGGER_TICKS = 16;
	public static final int HIT_STUN_TICKS = 8;
	/** Ticks after a thrust's cast during which it grants hyper armor. */
	public static final int THRUST_ARMOR_TICKS = 11;
	public static final double KENDO_STAT = 20.0;

	// pacing between moves
	public static final int MOVE_GAP_CALM = 64;
	public static final int MOVE_GAP_PRESSED = 44;
	/**
	 * gapOpen requires at least this many chains as well as the tick gap.
	 */
	public static final int MIN_CHAINS_BETWEEN_MOVES = 1;
	/** Chance a planned beat picks a move. */
	public static final double MOVE_CHANCE_CALM = 0.5;
	public static final double MOVE_CHANCE_PRESSED = 0.65;
	/** Extra tell ticks for big moves. */
	public static final int BIG_TELL_EXTRA = 4;

	// distance windows
	public static final double STRIKE_RANGE = 3.2;
	public static final double DEBANA_RANGE = 3.3;
	public static final double UCHIOTOSHI_REACH = 4.0;
	public static final double UCHIOTOSHI_AIR_HEIGHT = 2.4;
	/**
	 * The tobikomi and thrust windows leave a gap between 4.6 and 4.0 only in the sense that they
	 * overlap from 4.0 to 4.6. In that overlap both moves are candidates.
	 */
	public static final double TOBIKOMI_MIN = 2.5;
	public static final double TOBIKOMI_MAX = 4.6;
	/** Range within which an open thrust link allows a tobikomi follow-up. */
	public static final double TOBIKOMI_LINK_RANGE = 9.5;
	public static final double THRUST_MIN = 4.0;
	public static final double THRUST_MAX = 9.5;
	public static final double HARAI_MIN = 4.5;
	public static final double HARAI_MAX = 14.0;
	public static final double KAESHI_MIN = 3.0;
	public static final double KAESHI_MAX = 11.0;
	/** Recent owner swings that invite a suriage. */
	public static final int SURIAGE_SWINGS = 3;
	public static final int SWING_WINDOW = 60;
	public static final double SURIAGE_RANGE = 5.0;
	/** The empowered waza is only used at or beyond this distance. */
	public static final double WAZA_MIN_DISTANCE = 3.0;

	// slipping behind the owner
	public static final double BEHIND_MIN = 2.5;
	/**
	 * Both BEHIND bounds are inclusive in flashBehind.
	 */
	public static final double BEHIND_MAX = 12.0;
	public static final double BEHIND_CHANCE_CALM = 0.35;
	public static final double BEHIND_CHANCE_PRESSED = 0.5;
	public static final int BEHIND_COOLDOWN = 50;
	/** How far behind the owner the step lands. */
	public static final double BEHIND_DISTANCE = 1.9;
	public static final int TELL_TICKS_BEHIND = 8;
	public static final int GAP_SHUNPO_COOLDOWN = 32;

	/** Idle ticks after which a decision is forced. */
	public static final int IDLE_FORCE_CALM = 40;
	public static final int IDLE_FORCE_PRESSED = 28;
	public static final double PATH_PROGRESS = 0.6;
	public static final int PATH_STUCK_TICKS = 20;
	public static final int STALL_TELL = 40;
	public static final int STALL_STRIKE = 90;
	public static final int STALL_KENDO = 160;
	public static final int STALL_AIR = 260;
	public static final int STALL_SPECIAL = 140;
	public static final int STALL_GUARD = 60;

	// the air state machine's tempo
	public static final int AIR_CUT_GAP = 14;
	public static final int AIR_CUTS_BEFORE_FINISH = 1;
	/** Finish only when this many or fewer hold ticks remain. */
	public static final int AIR_FINISH_WINDOW = 14;
	/** Extend the hang when this many or fewer hold ticks remain. */
	public static final int AIR_EXTEND_WINDOW = 20;

	// the special move roll
	public static final int SPECIAL_GAP_CALM = 56;
	public static final int SPECIAL_GAP_PRESSED = 36;
	public static final double SPECIAL_CHANCE_CALM = 0.4;
	public static final double SPECIAL_CHANCE_PRESSED = 0.55;

	// per-move cooldowns (ticks)
	public static final int DASH_SLASH_COOLDOWN = 80;
	public static final int LEAP_SLASH_COOLDOWN = 100;
	public static final int BYAKURAI_COOLDOWN = 130;
	public static final int SHAKKAHO_COOLDOWN = 120;

	// per-move ranges
	public static final double DASH_SLASH_MIN = 4.0;
	public static final double DASH_SLASH_MAX = 10.0;
	public static final double LEAP_SLASH_MIN = 3.5;
	public static final double LEAP_SLASH_MAX = 8.0;
	public static final double BYAKURAI_MIN = 3.0;
	public static final double BYAKURAI_MAX = 5.6;
	public static final double SHAKKAHO_MIN = 6.0;
	public static final double SHAKKAHO_MAX = 16.0;

	// per-move cadence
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
	public static final float LEAP_SLASH_DAMAGE = 5.0F;
	public static final int SHAKKAHO_CHANT_CALM = 24;
	public static final int SHAKKAHO_CHANT_PRESSED = 18;
	public static final int BYAKURAI_CHANT_CALM = 18;
	public static final int BYAKURAI_CHANT_PRESSED = 14;
	public static final double BYAKURAI_HALF_WIDTH = 0.85;
	public static final double BYAKURAI_LENGTH = 6.0;
	public static final double KIDO_POWER = 5.88235294117647;
	public static final int REIATSU_RGB = 0xAA96DC;
	/** Afterimage lifetime. */
	public static final float AFTERIMAGE_LIFE = 0.32F;

	// pressure stage
	public static final int PRESSURE_INTRO_TICKS = 140;
	public static final int PRESSURE_PHASE_TICKS = 120;
	public static final float PRESSURE_INTRO_STRENGTH = 0.8F;
	public static final float PRESSURE_PHASE_STRENGTH = 0.9F;

	// navigation and the bout's edges.
	public static final double ARRIVE_DISTANCE = 5.0;
	public static final double ARRIVE_RUN_UP = 7.0;
	public static final double BOSS_BAR_RANGE = 64.0;
	public static final double DEFEAT_KNOCKBACK_DISTANCE = 2.0;
	public static final int DEFEAT_KNOCKBACK_TICKS = 10;
	public static final double BLADE_LANDING_DISTANCE = 3.6;
	public static final double BLADE_LANDING_ANGLE = 52.0;
	public static final int BLADE_FLIGHT_TICKS = 16;
	public static final double BLADE_ARC_HEIGHT = 1.9;

	private YumeTuning() {
	}
}
