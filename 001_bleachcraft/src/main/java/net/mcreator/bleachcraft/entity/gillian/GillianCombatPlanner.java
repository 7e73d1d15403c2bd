package net.mcreator.bleachcraft.entity.gillian;

import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.minecraft.world.phys.Vec3;

/**
 * Gillian's server-side combat scheduling: cooldowns and choice between stomp,
 * barrage and Cero, plus the timing and geometry helpers used by the entity.
 *
 *  - Each move has its own cooldown; a forced barrage fires once at or below
 *    {@link #FORCED_BARRAGE_HEALTH_FRACTION} ({@link #choose}).
 *  - {@link #stompDamage}/{@link #barrageDamage} scale the attack damage by the
 *    named multipliers and the optional tutorial scale.
 *  - The barrage is one contact per entry in {@link #BARRAGE_CONTACTS_IN_CLIP};
 *    the last of the {@link #BARRAGE_COUNT} strikes is the finisher.
 *  - {@link #rejectsControl}: which control effects Gillian ignores.
 */
public final class GillianCombatPlanner {
	public static final double WALK_SPEED_MODIFIER = 1.6;

	/** Max body yaw per tick while walking. */
	public static final float WALK_TURN_DEGREES = 3.5F;

	/** Tight track for plants, casts and attacks. */
	public static final float PLANTED_TURN_DEGREES = 2.5F;

	/** Outside this the walk cycle stops. */
	public static final float WALK_ALIGN_DEGREES = 70.0F;

	/** Walk stop distance (server blocks). */
	public static final double STOP_DISTANCE = 6.5;

	/** Ordinary targeting cadence. */
	public static final int RETARGET_INTERVAL_TICKS = 20;

	/** Ordinary path planning cadence. */
	public static final int PATH_REFRESH_TICKS = 10;

	/** Ground contact radius of the stomp. */
	public static final double STOMP_RADIUS = 9.1;

	/** Vertical contact grace for shockwaves. */
	public static final double STOMP_VERTICAL_REACH = 3.5;

	/** Clips fade in over two ticks. */
	public static final int CLIP_BLEND_TICKS = 2;

	/** Ticks a telegraph leads its contact. */
	public static final int TELL_LEAD_TICKS = 14;

	/** Telegraph lead for the barrage finisher. */
	public static final int FINISHER_TELL_LEAD_TICKS = 20;

	/** Contact frame within the stomp clip. */
	public static final int STOMP_CONTACT_IN_CLIP = 11;

	/**
	 * The stomp clip starts three ticks after the action, so contact lands on tick 3 + 11 = 14.
	 */
	public static final int STOMP_CLIP_DELAY_TICKS = 3;

	public static final int STOMP_IMPACT_TICK = STOMP_CLIP_DELAY_TICKS + STOMP_CONTACT_IN_CLIP;

	/**
	 * Whole stomp action length in ticks.
	 */
	public static final int STOMP_ACTION_TICKS = 43;

	public static final int STOMP_SOUND_LEAD_TICKS = 1;

	/**
	 * Stomp cooldown, set when a stomp starts.
	 */
	public static final int STOMP_INTERVAL_TICKS = 70;

	public static final float STOMP_DAMAGE_MULTIPLIER = 1.0F;

	public static final int STOMP_HITSTUN_TICKS = 4;

	public static final float TUTORIAL_STOMP_DAMAGE_SCALE = 0.35F;

	public enum CeroPhase {
		CHARGE, BEAM, END, DONE
	}

	/** Contact frames within the barrage clip. */
	private static final int[] BARRAGE_CONTACTS_IN_CLIP = {11, 21, 31, 41, 51, 73};

	/** One strike per contact; the last is the finisher. */
	public static final int BARRAGE_COUNT = BARRAGE_CONTACTS_IN_CLIP.length;

	/**
	 * Shifts the barrage clip so its first contact lands on the same tick as the stomp: 14 - 11 =
	 * 3.
	 */
	public static final int BARRAGE_CLIP_DELAY_TICKS = STOMP_IMPACT_TICK - BARRAGE_CONTACTS_IN_CLIP[0];

	/** Clip delay, clip length and the blend-in. */
	public static final int BARRAGE_ACTION_TICKS = BARRAGE_CLIP_DELAY_TICKS + 90 + CLIP_BLEND_TICKS;

	/**
	 * The finisher uses BARRAGE_FINISHER_RADIUS instead.
	 */
	public static final double BARRAGE_RADIUS = 7.0;

	public static final double BARRAGE_FINISHER_RADIUS = 11.0;

	public static final float BARRAGE_DAMAGE_MULTIPLIER = 0.6F;

	public static final float BARRAGE_FINISHER_DAMAGE_MULTIPLIER = 1.25F;

	/** Cooldown after the barrage action ends. */
	public static final int BARRAGE_INTERVAL_TICKS = 600;

	/** Barrage delay after first engaging. */
	public static final int BARRAGE_FIRST_DELAY_TICKS = 400;

	/** Health fraction at or below which one barrage is forced. */
	public static final float FORCED_BARRAGE_HEALTH_FRACTION = 0.25F;

	/** Stomp rest after a barrage. */
	public static final int BARRAGE_STOMP_REST_TICKS = 30; // 1.5s

	/** Cero cooldown after it finishes. */
	public static final int CERO_INTERVAL_TICKS = 300;

	/**
	 * Cero delay after first engaging.
	 */
	public static final int CERO_FIRST_DELAY_TICKS = 100;

	public static final double CERO_MAX_RANGE = 64.0;

	public static final float CERO_AIM_TOLERANCE_DEGREES = 12.0F;

	/** Minimum length of the Cero end phase (0.8 seconds). */
	public static final int CERO_END_TICKS = 16;

	public static final double CERO_BEAM_RADIUS = 11.4;

	public static final double CERO_BEAM_LENGTH = 123.2;

	public static final float CERO_PITCH_MIN = -64.0F;

	public static final float CERO_PITCH_MAX = 80.0F;

	/** Ticks between Cero damage procs (0.2 seconds). */
	public static final int CERO_DAMAGE_INTERVAL_TICKS = 4;

	/**
	 * 1.5 damage per proc before the tutorial scale.
	 */
	public static final float CERO_DAMAGE_PER_PROC = 0.5F * 3.0F;

	public static final float TUTORIAL_CERO_DAMAGE_SCALE = 0.5F;

	/**
	 * Added to four ticks to give the stomp rest after a Cero finishes.
	 */
	public static final int CERO_HOLD_TICKS = 6;

	/** Grace after a hard CC: three seconds. */
	public static final int HARD_CC_GRACE_TICKS = 60;

	/** Mouth pose, model pixels. */
	public static final double MOUTH_HEIGHT_PX = 58.6;

	public static final double MOUTH_FORWARD_PX = 6.0;

	/** Foot offsets, model pixels. */
	public static final double FOOT_SIDE_PX = 4.5;

	public static final double FOOT_FORWARD_PX = 5.67;

	public static final double FINISHER_FOOT_FORWARD_PX = 5.2;

	private int stompCooldown;

	private int barrageCooldown;

	private int ceroCooldown;

	private boolean engaged;

	private boolean forcedBarrageDone;

	private boolean ceroRunning;

	/**
	 * Call once per tick. The Cero cooldown is frozen while a Cero runs; counters never drop below
	 * zero.
	 */
	public void tick() {
		if (stompCooldown > 0) {
			stompCooldown--;
		}
		if (barrageCooldown > 0) {
			barrageCooldown--;
		}
		if (ceroCooldown > 0 && !ceroRunning) {
			ceroCooldown--;
		}
	}

	/**
	 * Only the first call sets the opening delays; Math.max keeps any longer cooldown already set.
	 */
	public void engage() {
		if (engaged) {
			return;
		}
		engaged = true;
		ceroCooldown = Math.max(ceroCooldown, CERO_FIRST_DELAY_TICKS);
		barrageCooldown = Math.max(barrageCooldown, BARRAGE_FIRST_DELAY_TICKS);
	}

	public boolean engaged() {
		return engaged;
	}

	public boolean forcedBarrageDue(float healthFraction) {
		return !forcedBarrageDone && healthFraction <= FORCED_BARRAGE_HEALTH_FRACTION;
	}

	public boolean ceroReady() {
		return ceroCooldown <= 0 && !ceroRunning;
	}

	/**
	 * Order matters: a due forced barrage beats everything, then a lined-up Cero, then the
	 * barrage, then the stomp.
	 */
	public Action choose(float healthFraction, boolean inStompReach, boolean ceroLined) {
		if (inStompReach && forcedBarrageDue(healthFraction)) {
			return Action.BARRAGE;
		}
		// A lined-up Cero outranks the ordinary barrage and stomp.
		if (ceroLined && ceroReady()) {
			return Action.CERO;
		}
		if (inStompReach && barrageCooldown <= 0) {
			return Action.BARRAGE;
		}
		if (inStompReach && stompCooldown <= 0) {
			return Action.STOMP;
		}
		return Action.NONE;
	}

	/**
	 * Sets cooldowns when an action begins; only the Cero waits for finished().
	 */
	public void started(Action action, float healthFraction) {
		switch (action) {
		case STOMP -> stompCooldown = STOMP_INTERVAL_TICKS;
		case BARRAGE -> {
			// A barrage started at low health spends the forced one.
			if (healthFraction <= FORCED_BARRAGE_HEALTH_FRACTION) {
				forcedBarrageDone = true;
			}
			// The barrage cooldown counts from the start, so it spans the action plus the
			// interval: 95 + 600 = 695.
			barrageCooldown = BARRAGE_ACTION_TICKS + BARRAGE_INTERVAL_TICKS;
			// Blocks stomps until the barrage ends plus a rest: 95 + 30 = 125 ticks.
			stompCooldown = Math.max(stompCooldown, BARRAGE_ACTION_TICKS + BARRAGE_STOMP_REST_TICKS);
		}
		case CERO -> ceroRunning = true;
		case NONE -> {
		}
		}
	}

	/** Only a running Cero needs an explicit completion; its cooldown starts here. */
	public void finished(Action action) {
		// Ignored unless a Cero is running, so a repeated call does not reset the cooldown.
		if (action == Action.CERO && ceroRunning) {
			ceroRunning = false;
			ceroCooldown = CERO_INTERVAL_TICKS;
			// Stomps wait at least 6 + 4 = 10 ticks after a Cero.
			stompCooldown = Math.max(stompCooldown, CERO_HOLD_TICKS + 4);
		}
	}

	public boolean forcedBarrageDone() {
		return forcedBarrageDone;
	}

	public boolean ceroRunning() {
		return ceroRunning;
	}

	/** Restores saved cooldowns, clamped to their maximums. A Cero that was
	 *  running is not resumed and comes back on full cooldown; saves without the
	 *  forced-barrage flag infer it from health. */
	public void restore(int stomp, int barrage, int cero, boolean wasEngaged, boolean forcedDone, boolean forcedBarrageKnown, boolean ceroWasRunning, float healthFraction) {
		// Negative or oversized saved values fall back into range 0 to max.
		stompCooldown = clampCooldown(stomp, BARRAGE_ACTION_TICKS + BARRAGE_STOMP_REST_TICKS);
		barrageCooldown = clampCooldown(barrage, BARRAGE_ACTION_TICKS + BARRAGE_INTERVAL_TICKS);
		ceroCooldown = ceroWasRunning ? CERO_INTERVAL_TICKS : clampCooldown(cero, CERO_INTERVAL_TICKS);
		engaged = wasEngaged;
		forcedBarrageDone = forcedDone || (!forcedBarrageKnown && healthFraction <= FORCED_BARRAGE_HEALTH_FRACTION);
		// Always cleared; ceroWasRunning only sets the cooldown above.
		ceroRunning = false;
	}

	private static int clampCooldown(int value, int max) {
		return Math.max(0, Math.min(value, max));
	}

	public String debugState() {
		return "cd[stomp=" + stompCooldown + " barrage=" + barrageCooldown + " cero=" + ceroCooldown + (ceroRunning ? " ceroRunning" : "") + (engaged ? "" : " unengaged") + (forcedBarrageDone ? " forcedDone" : "") + "]";
	}

	public int stompCooldown() {
		return stompCooldown;
	}

	public int barrageCooldown() {
		return barrageCooldown;
	}

	public int ceroCooldown() {
		return ceroCooldown;
	}

	/** Charge, beam, then the longer of the fade and the end floor. */
	public static int ceroTotalTicks() {
		// 36 + 30 + max(12, 16) = 82 ticks.
		return GillianCeroVfx.CHARGE_TICKS + GillianCeroVfx.ACTIVE_TICKS + Math.max(GillianCeroVfx.FADE_TICKS, CERO_END_TICKS);
	}

	/**
	 * A fixed value, not derived from the phase constants.
	 */
	public static int ceroHoldTicks() {
		return 78;
	}

	/**
	 * Boundaries: CHARGE below 36, BEAM below 66, END below 82, then DONE; negative elapsed counts
	 * as CHARGE.
	 */
	public static CeroPhase ceroPhase(int elapsed) {
		if (elapsed < GillianCeroVfx.CHARGE_TICKS) {
			return CeroPhase.CHARGE;
		}
		if (elapsed < GillianCeroVfx.CHARGE_TICKS + GillianCeroVfx.ACTIVE_TICKS) {
			return CeroPhase.BEAM;
		}
		if (elapsed < ceroTotalTicks()) {
			return CeroPhase.END;
		}
		return CeroPhase.DONE;
	}

	public static float ceroDamagePerProc(boolean tutorial) {
		return CERO_DAMAGE_PER_PROC * (tutorial ? TUTORIAL_CERO_DAMAGE_SCALE : 1.0F);
	}

	/** Procs that fit in the active window, not counting its last tick. */
	public static int ceroProcCount(int activeTicks, int interval) {
		// With 30 active ticks and a 4-tick interval: 29 / 4 = 7 procs. Intervals below 1 count as
		// 1.
		return Math.max(0, activeTicks - 1) / Math.max(1, interval);
	}

	/**
	 * Untutorial total: 7 × 1.5 = 10.5.
	 */
	public static float ceroTotalDamage(boolean tutorial) {
		return ceroProcCount(GillianCeroVfx.ACTIVE_TICKS, CERO_DAMAGE_INTERVAL_TICKS) * ceroDamagePerProc(tutorial);
	}

	/** Attack damage x multiplier x optional tutorial scale. */
	public static float stompDamage(float attackDamage, boolean tutorial) {
		return attackDamage * STOMP_DAMAGE_MULTIPLIER * (tutorial ? TUTORIAL_STOMP_DAMAGE_SCALE : 1.0F);
	}

	/**
	 * Only the last index, 5, is the finisher.
	 */
	public static boolean barrageFinisher(int index) {
		return index == BARRAGE_COUNT - 1;
	}

	/** Left foot on even contacts, right on odd. */
	public static boolean barrageLeftFoot(int index) {
		return (index & 1) == 0;
	}

	public static double barrageRadius(int index) {
		return barrageFinisher(index) ? BARRAGE_FINISHER_RADIUS : BARRAGE_RADIUS;
	}

	/**
	 * The barrage shares the stomp's tutorial scale.
	 */
	public static float barrageDamage(float attackDamage, int index, boolean tutorial) {
		float multiplier = barrageFinisher(index) ? BARRAGE_FINISHER_DAMAGE_MULTIPLIER : BARRAGE_DAMAGE_MULTIPLIER;
		return attackDamage * multiplier * (tutorial ? TUTORIAL_STOMP_DAMAGE_SCALE : 1.0F);
	}

	public static int barrageWindupLead(int index) {
		return barrageFinisher(index) ? FINISHER_TELL_LEAD_TICKS : TELL_LEAD_TICKS;
	}

	/**
	 * Index must lie in 0..BARRAGE_COUNT-1 or the array access throws. Contacts land on ticks 14,
	 * 24, 34, 44, 54 and 76.
	 */
	public static int barrageImpactTick(int index) {
		return BARRAGE_CLIP_DELAY_TICKS + BARRAGE_CONTACTS_IN_CLIP[index];
	}

	/** Index of the barrage contact landing on this tick, or -1. */
	public static int barrageImpactAt(int tick) {
		for (int i = 0; i < BARRAGE_COUNT; i++)
			if (barrageImpactTick(i) == tick)
				return i;
		return -1;
	}

	/** Sound leads contact by one tick, as for the stomp. */
	public static int barrageSoundAt(int tick) {
		return barrageImpactAt(tick + STOMP_SOUND_LEAD_TICKS);
	}

	/** Index of the contact whose telegraph starts on this tick, or -1. */
	public static int barrageWindupAt(int tick) {
		// Telegraphs begin at 0, 10, 20, 30, 40, and 56 for the finisher's 20-tick lead.
		for (int i = 0; i < BARRAGE_COUNT; i++)
			if (barrageImpactTick(i) - barrageWindupLead(i) == tick)
				return i;
		return -1;
	}

	/** Horizontal reach widened by half the target's width, with a fixed
	 *  vertical grace. */
	public static boolean shockwaveHits(double horizontalDistance, double verticalOffset, double targetWidth, double radius) {
		return horizontalDistance <= radius + targetWidth * 0.5 && Math.abs(verticalOffset) <= STOMP_VERTICAL_REACH;
	}

	/** Feet-to-feet cylinder with a looser vertical band than the shockwave. */
	public static boolean inStompReach(double horizontalDistance, double verticalOffset, double targetWidth) {
		return horizontalDistance <= STOMP_RADIUS + targetWidth * 0.5 && Math.abs(verticalOffset) <= 5.5;
	}

	/** Horizontal facing for a yaw. */
	public static Vec3 forward(float yawDegrees) {
		// Minecraft yaw: 0 faces +Z, 90 faces -X.
		double yaw = Math.toRadians(yawDegrees);
		return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
	}

	/** His left side under his yaw. */
	public static Vec3 left(float yawDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		// Perpendicular to forward; at yaw 0 this is +X.
		return new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
	}

	/** The mouth, server-side: feet + authored height + authored forward. */
	public static Vec3 mouth(Vec3 feet, float yawDegrees, float renderScale) {
		// One model pixel is a sixteenth of a block at the render scale.
		double px = renderScale / 16.0;
		return feet.add(0.0, MOUTH_HEIGHT_PX * px, 0.0).add(forward(yawDegrees).scale(MOUTH_FORWARD_PX * px));
	}

	/** A foot's contact point, server blocks: ahead of the feet and offset to one side. */
	public static Vec3 foot(Vec3 feet, float yawDegrees, float renderScale, boolean leftFoot, boolean finisher) {
		double px = renderScale / 16.0;
		double ahead = finisher ? FINISHER_FOOT_FORWARD_PX : FOOT_FORWARD_PX;
		return feet.add(forward(yawDegrees).scale(ahead * px)).add(left(yawDegrees).scale((leftFoot ? 1 : -1) * FOOT_SIDE_PX * px));
	}

	/** Whether Gillian ignores a control effect. Boss-critical sources always
	 *  land; hit-stun and stagger never do; hard CC is refused while committed or
	 *  in grace; soft CC always lands. */
	public static boolean rejectsControl(CombatControlType type, String source, boolean committed, boolean hardCcGrace) {
		// A null source skips the bypass and falls through to the type rules.
		if (source != null && source.startsWith("boss_critical")) {
			return false;
		}
		return switch (type) {
		case HITSTUN, STAGGER -> true;
		case HARD_CC -> committed || hardCcGrace;
		case SOFT_CC -> false;
		};
	}

	public enum Action {
		NONE, STOMP, BARRAGE, CERO
	}
}
