package net.mcreator.bleachcraft.ability.underbelly;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * The Underbelly kit as pure functions and constants - no Minecraft types beyond
 * {@code Vec3}.
 *
 * <li><b>Animation beats</b> - given in seconds and resolved to ticks once.</li>
 * <li><b>Gameplay</b> - speeds are in blocks per second; the cast converts to
 * per-tick with {@link #perTick}.</li>
 */
public final class UnderbellyKitMath {
	private UnderbellyKitMath() {}

	/** Server ticks per second. */
	public static final int TPS = 20;

	/**
	 * Rounds to the nearest tick, with halves going up: 0.14s is 2.8 and becomes 3 ticks, and
	 * 0.42s is 8.4 and becomes 8.
	 */
	public static int ticks(double seconds) {
		return (int) Math.round(seconds * TPS);
	}

	/**
	 * An animation clip: every beat resolves to a tick, once.
	 */
	public record Clip(String name, int length, boolean loop, int armUp, int uAppear, int release, int settle) {
	}

	private static Clip clip(String name, double length, boolean loop, double armUp, double uAppear, double release, double settle) {
		// Only the beats go through beat(). The length always goes through ticks(), so a negative
		// length is not mapped to -1.
		return new Clip(name, ticks(length), loop, beat(armUp), beat(uAppear), beat(release), beat(settle));
	}

	/** A negative beat resolves to -1, meaning "never". */
	private static int beat(double seconds) {
		// -1 can never equal a non-negative age, so an `age == beat` check for this beat never
		// fires.
		return seconds < 0 ? -1 : ticks(seconds);
	}

	// ---------------------------------------------------------------- the clips ----------------------------------------------------------------
	/** Looping bow idle. */
	public static final Clip BOW_READY = clip("underbelly_bow_ready", 2.0, true, -1, -1, -1, -1);
	/**
	 * Release lands on 0.36s = 7 ticks, settle on 0.66s = 13 ticks, and the clip is 18 ticks long.
	 */
	public static final Clip BOW_SHOT = clip("underbelly_bow_shot", 0.9, false, -1, -1, 0.36, 0.66);
	/** Morphine / Lidocaine scan gesture. */
	public static final Clip PATTERN_SCAN = clip("underbelly_pattern_scan", 1.1, false, 0.15, 0.30, 0.47, 0.74);
	/** Morphine / Lidocaine send gesture. */
	public static final Clip PATTERN_SEND = clip("underbelly_pattern_send", 0.9, false, 0.15, 0.30, 0.45, 0.68);
	/** Looping aim hold. */
	public static final Clip BLIND_SPOT_AIM = clip("underbelly_blind_spot_aim", 1.0, true, 0.00, 0.15, -1, -1);
	public static final Clip BLIND_SPOT_RELEASE = clip("underbelly_blind_spot_release", 0.75, false, 0.00, -1, 0.22, 0.45);
	public static final Clip WEAKNESS_POLICY = clip("underbelly_weakness_policy", 1.05, false, 0.15, 0.30, 0.47, 0.72);

	/** Opium charge and release. */
	public static final Clip OPIUM_CHARGE = clip("underbelly_opium_charge", 1.5, false, 0.15, 0.30, -1, -1);
	/**
	 * Release lands on 0.27s = 5 ticks into this clip. Opium adds G_CHARGE to this to get its fire
	 * tick.
	 */
	public static final Clip OPIUM_RELEASE = clip("underbelly_opium_release", 0.9, false, 0.00, -1, 0.27, 0.55);

	/** Hirenkyaku dash. */
	public static final Clip HIRENKYAKU_DASH = clip("underbelly_hirenkyaku_dash", 0.55, false, -1, -1, -1, 0.42);
	/** Dash beats, in ticks. */
	public static final int DASH_TRAVEL = ticks(0.14);
	/**
	 * 0.42s = 8 ticks, the same tick as HIRENKYAKU_DASH's settle beat.
	 */
	public static final int DASH_ARRIVE = ticks(0.42);

	/**
	 * 0.52s resolves to 10 ticks.
	 */
	public static final int OPIUM_FRAME = ticks(0.52);

	/**
	 * clipNamed searches only this array, so a new clip must also be listed here.
	 */
	public static final Clip[] CLIPS = {
			BOW_READY, BOW_SHOT, PATTERN_SCAN, PATTERN_SEND, BLIND_SPOT_AIM,
			BLIND_SPOT_RELEASE, WEAKNESS_POLICY, OPIUM_CHARGE, OPIUM_RELEASE, HIRENKYAKU_DASH
	};

	/**
	 * Linear search. An unknown or null name returns null.
	 */
	public static Clip clipNamed(String name) {
		for (Clip c : CLIPS) {
			if (c.name().equals(name)) return c;
		}
		return null;
	}

	// ---------------------------------------------------------------- flight ----------------------------------------------------------------
	/** Flight speeds in blocks per second. */
	public static final double SPEED_C = 52.0;
	public static final double SPEED_X = 72.0;
	public static final double SPEED_Z = 60.0;
	public static final double SPEED_G = 44.0;
	/** Lidocaine: outgoing and homing speed. */
	public static final double SPEED_R = 60.0;
	public static final double SPEED_R_HOME = 36.0;

	/** Visual scale by projectile body. */
	public static final double SCALE_U = 1.0;
	public static final double SCALE_Z = 1.5;
	public static final double SCALE_G = 2.6;

	/** Hit radii by projectile body. */
	public static final double HIT_RADIUS_U = 0.5;
	public static final double HIT_RADIUS_Z = 0.75;
	public static final double HIT_RADIUS_G = 1.2;

	/** Grid reach. */
	public static final double GRID_RADIUS = 32.0;
	public static final double GRID_WAVE_SECONDS = 0.6;

	public static final double C_TARGET_RANGE = 32.0;

	public static final double X_RANGE = 24;
	public static final double Z_RANGE = 24;
	public static final double G_RANGE = 24;
	public static final double R_RANGE = 32;

	/** Converts blocks per second to blocks per tick. */
	public static double perTick(double blocksPerSecond) {
		// 52 blocks/s becomes 2.6 blocks/tick.
		return blocksPerSecond / TPS;
	}

	// ---------------------------------------------------------------- cooldowns ----------------------------------------------------------------
	public static final int C_COOLDOWN = ticks(26.0 * 0.5);
	public static final int X_COOLDOWN = ticks(30.0 * 0.5);
	public static final int Z_COOLDOWN = ticks(40.0 * 0.5);
	public static final int G_COOLDOWN = ticks(28.0 * 0.5);
	public static final int R_COOLDOWN = ticks(60.0 * 0.5);

	// ---------------------------------------------------------------- damage ----------------------------------------------------------------
	public static final double C_DAMAGE = 15.0;
	public static final double X_DAMAGE = 20.0;
	public static final double G_DAMAGE = 30.0;

	public static final double G_BURST_RADIUS = 4.0;
	/** Opium's shake radius, strength and duration. */
	public static final double G_SHAKE_RADIUS = 24.0;
	public static final double G_SHAKE = 0.9;
	public static final int G_SHAKE_TICKS = ticks(0.45);
	public static final double G_CRATER_RADIUS = 3.5;
	public static final int G_CRATER_DEPTH = 2;
	public static final String G_DESTRUCTION_MOVE = "underbelly_opium";

	/** Holes added by an Opium burst. */
	public static final int G_BURST_HOLES = 2;
	/** Holes added by an X hit. */
	public static final int X_HIT_HOLES = 1;

	// ---------------------------------------------------------------- G CHARGE ----------------------------------------------------------------
	public static final int G_CHARGE = OPIUM_CHARGE.length();
	/**
	 * 30 charge ticks plus 18 release ticks gives a 48-tick root. G_CHARGE is 30.
	 */
	public static final int G_ROOT = OPIUM_CHARGE.length() + OPIUM_RELEASE.length();

	// ---------------------------------------------------------------- roots and timings ----------------------------------------------------------------
	public static final int C_ROOT = ticks(2.0);
	public static final int R_ENEMY_ROOT = ticks(2.0);
	public static final int C_MAX_FLY = ticks(3.0);
	public static final int X_HOVER = ticks(6.0);
	public static final int X_DISSIPATE_AFTER_ARRIVAL = ticks(0.4);
	public static final double X_PICKUP_RADIUS = 1.2;
	public static final int X_SLOW_AFTER_RELEASE = ticks(0.6);
	public static final int X_MAX_AIM = ticks(10.0);

	/** X root: 1s + 1s per hole, capped at 5s. */
	public static int rootTicksX(int holes) {
		// 0 holes gives 20 ticks, 3 holes gives 80, and 4 or more holes cap at 100. A negative
		// count counts as 0.
		return ticks(Math.min(5, 1 + Math.max(0, holes)));
	}

	/** Number of slots locked for a hole count: 1, 2 or 3. */
	public static int lockCount(int holes) {
		int h = Math.max(0, holes);
		// 0–1 holes lock 1 slot, 2–3 holes lock 2, and 4 or more lock 3. Negative counts count as
		// 0.
		return h <= 1 ? 1 : h <= 3 ? 2 : 3;
	}

	// ---------------------------------------------------------------- Z ----------------------------------------------------------------
	public static final int Z_LOCK = ticks(10.0);
	/** 2.5% of max Reiryoku per hole. */
	public static final double Z_REI_PER_HOLE = 0.025;
	/** The cap, reached at 5 holes. */
	public static final double Z_REI_CAP = 0.125;
	public static final int R_SENDS = 3;

	/** The Reiryoku fraction at n holes. */
	public static double zReiFraction(int holes) {
		// 3 holes give 0.075. 5 or more holes cap at 0.125. A negative count gives 0.
		return Math.min(Z_REI_CAP, Z_REI_PER_HOLE * Math.max(0, holes));
	}

	/** The Reiryoku damage for a hole count against a max Reiryoku. */
	public static double zReiDamage(int holes, double maxRei) {
		// With max 400 and 3 holes the damage is 400 * 0.075 = 30. A negative max gives 0.
		return Math.max(0.0, maxRei) * zReiFraction(holes);
	}

	// ---------------------------------------------------------------- R ----------------------------------------------------------------
	public static final int R_SEND_GAP = ticks(3.0);
	public static final int R_WINDOW = ticks(15.0);
	public static final int R_HOVER = ticks(8.0);
	public static final double R_PICKUP_RADIUS = 3.0;

	/**
	 * Heal step by redirect count: first +0.10/+0.07, second +0.05/+0.05, third
	 * +0.03/+0.03 (fractions of max Reiryoku / HP). The caster gets half.
	 */
	private static final double[] R_HEAL_REI = {0.10, 0.05, 0.03};
	private static final double[] R_HEAL_HP = {0.07, 0.05, 0.03};
	public static final double HOLE_CHANCE = 0.25;
	public static final int MAX_HOLES = 5;

	public static double[] healStep(int n, boolean self) {
		// n is the 0-based redirect index. Any index outside 0..2 heals nothing.
		if (n < 0 || n >= R_HEAL_REI.length) return new double[]{0, 0};
		// For the caster's first redirect, self halves the step to {0.05, 0.035}.
		double k = self ? 0.5 : 1.0;
		return new double[]{R_HEAL_REI[n] * k, R_HEAL_HP[n] * k};
	}

	// ---------------------------------------------------------------- weak spots ----------------------------------------------------------------
	public static final int WEAKSPOT_TICKS = ticks(30.0);
	public static final int SCAN_HOLES_MAX = 4;
	public static final double BONUS_MIN = 0.01;
	public static final double BONUS_MAX = 0.05;
	/** Max Reiryoku range over which the per-hole bonus scales. */
	public static final double BONUS_REI_LOW = 100.0;
	public static final double BONUS_REI_CAP = 500.0;
	public static final double REI_READ_RANGE = 32.0;
	public static final int REI_READ_EVERY = 10;

	/** Per-hole bonus from the target's max Reiryoku, scaled between 1% and 5%. */
	public static double holeBonus(double maxRei) {
		// A max of 300 gives t = 0.5 and a bonus of 0.03. Anything at or below 100 gets 0.01, and
		// anything at or above 500 gets 0.05.
		double t = (maxRei - BONUS_REI_LOW) / (BONUS_REI_CAP - BONUS_REI_LOW);
		// A NaN ratio is treated as 0, which gives the 1% floor.
		t = Math.max(0, Math.min(1, Double.isFinite(t) ? t : 0));
		return BONUS_MIN + (BONUS_MAX - BONUS_MIN) * t;
	}

	/**
	 * Damage multiplier, hole count capped at 5:
	 * {@code 1 + holes * holeBonus(victimMaxRei)}.
	 */
	public static double damageMultiplier(int holes, double maxRei) {
		// With 3 holes at max 300 the multiplier is 1 + 3 * 0.03 = 1.09. Holes above 5 count as 5,
		// and negative holes count as 0.
		return 1.0 + Math.max(0, Math.min(MAX_HOLES, holes)) * holeBonus(maxRei);
	}

	// ---------------------------------------------------------------- INSCRIBE ----------------------------------------------------------------
	public static final int INSCRIBE_TICKS = ticks(10.0);
	public static final double SLOW_MODIFIER = -0.5;

	// ---------------------------------------------------------------- cues ----------------------------------------------------------------
	public static final double CUE_RADIUS = 160.0;
	public static final String SOUND_CAST = "underbelly_morphine_pattern_cast";
	public static final String SOUND_IMPACT = "underbelly_morphine_pattern_impact";
	public static final String SOUND_SHIMMER = "kido_sfx_shimmer";

	// ---------------------------------------------------------------- motion ----------------------------------------------------------------
	/**
	 * Constant-speed straight motion; a zero direction falls back to +Z.
	 */
	public static Vec3 straightStep(Vec3 pos, Vec3 dir, double speedPerTick) {
		// A squared length below 1e-12 means a length below 1e-6, too short to normalize reliably.
		Vec3 d = dir.lengthSqr() < 1.0E-12 ? new Vec3(0, 0, 1) : dir.normalize();
		return pos.add(d.scale(speedPerTick));
	}

	/**
	 * Constant-speed step toward a goal.
	 *
	 * @return the new position, landing exactly on the goal when close enough
	 */
	public static Vec3 homingStep(Vec3 pos, Vec3 goal, double speedPerTick) {
		Vec3 to = goal.subtract(pos);
		double dist = to.length();
		// Within one step the position snaps onto the goal instead of overshooting. The 1e-9 guard
		// stops the division below from dividing by zero.
		if (dist <= speedPerTick || dist < 1.0E-9) return goal;
		return pos.add(to.scale(speedPerTick / dist));
	}

	/** Clamp an aim to reach: a point further than {@code range} is pulled back to {@code range}. */
	public static Vec3 clampRange(Vec3 origin, Vec3 aim, double range) {
		Vec3 to = aim.subtract(origin);
		double len = to.length();
		// An aim 40 blocks out with range 32 lands 32 blocks along the same direction. A
		// zero-length vector is returned unchanged, which avoids dividing by zero.
		if (len <= range || len < 1.0E-9) return aim;
		return origin.add(to.scale(range / len));
	}

	/**
	 * Per-move sound layout; {@code cast} is null for moves without a dedicated cast sound.
	 */
	public record Sounds(String cast, String glitch, float glitchPitch, float impactPitch, float shimmerPitch) {
	}

	/**
	 * The keys match the skill ids the casts pass to their superclass. Map.of is immutable and
	 * rejects null keys and values, although fields inside a Sounds may be null.
	 */
	public static final Map<String, Sounds> SOUNDS = Map.of(
			"underbelly_c", new Sounds(SOUND_CAST, "underbelly_glitch_sfx_1_c", 1.0f, 1.0f, 1.4f),
			"underbelly_x", new Sounds(null, "underbelly_glitch_sfx_1_b", 1.0f, 1.08f, 1.5f),
			"underbelly_z", new Sounds(null, "underbelly_glitch_sfx_1_d", 0.92f, 0.92f, 1.3f),
			"underbelly_g", new Sounds(null, "underbelly_glitch_sfx_1_f", 0.85f, 0.80f, 1.2f),
			"underbelly_r", new Sounds(null, "underbelly_glitch_sfx_1_a", 1.08f, 1.15f, 1.6f)
	);
}
