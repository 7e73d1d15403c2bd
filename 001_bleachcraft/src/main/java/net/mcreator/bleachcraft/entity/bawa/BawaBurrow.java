/*
 * Tracks which phase of the burrow attack is running, the tick that phase began, where the
 * creature surfaces and whether the surfacing is harmless. The caller drives every change: start
 * begins DIG, enter moves to any later phase, surface records the eruption point and begins
 * SURFACE, and reset returns to IDLE. Each timing check compares now minus phaseStart with a
 * tuning constant. The static helpers handle the horizontal geometry of travel and of the eruption
 * area.
 */
package net.mcreator.bleachcraft.entity.bawa;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The burrow attack's timeline: dig in, travel under the ground toward the target, surface, erupt,
 * recover. Each phase is timed from the tick it was entered, with the lengths in BawaCombatTuning.
 */
public final class BawaBurrow {
	public enum Phase {
		IDLE, DIG, TRAVEL, SURFACE, ERUPT, RECOVER
	}

	private Phase phase = Phase.IDLE;
	private long phaseStart;
	private @Nullable Vec3 eruption;
	private boolean harmless;

	public void start(long now) {
		// Resetting first clears any eruption point and harmless flag left from an earlier attack.
		reset();
		enter(Phase.DIG, now);
	}

	public void enter(Phase next, long now) {
		this.phase = next;
		this.phaseStart = now;
	}

	/** Comes up at {@code eruption}; a harmless surfacing is one forced out of the attack. */
	public void surface(Vec3 eruption, long now, boolean harmless) {
		this.eruption = eruption;
		this.harmless = harmless;
		enter(Phase.SURFACE, now);
	}

	/**
	 * phaseStart is left as it is; it is overwritten by the next enter.
	 */
	public void reset() {
		this.phase = Phase.IDLE;
		this.eruption = null;
		this.harmless = false;
	}

	public Phase phase() {
		return phase;
	}

	public boolean active() {
		return phase != Phase.IDLE;
	}

	/** True while the body is under the ground: travelling or coming up. */
	public boolean underground() {
		return phase == Phase.TRAVEL || phase == Phase.SURFACE;
	}

	public boolean harmless() {
		return harmless;
	}

	public @Nullable Vec3 eruption() {
		return eruption;
	}

	public long elapsed(long now) {
		return now - phaseStart;
	}

	public boolean digFinished(long now) {
		return elapsed(now) >= BawaCombatTuning.BURROW_DIG_TICKS;
	}

	public boolean travelExpired(long now) {
		// Only this check and the ERUPT checks test the phase; the other finished checks just
		// measure time, so callers must ask them only during the matching phase.
		return phase == Phase.TRAVEL && elapsed(now) >= BawaCombatTuning.BURROW_MAX_TRAVEL_TICKS;
	}

	public boolean surfaceFinished(long now) {
		return elapsed(now) >= BawaCombatTuning.BURROW_SURFACE_TICKS;
	}

	/** The eruption strikes once, as its contact window opens. */
	public boolean impactTick(long now) {
		// The test is an exact equality on elapsed ticks, so it is true on one tick only, and only
		// if it is checked on that tick.
		return phase == Phase.ERUPT && elapsed(now) == BawaCombatTuning.ERUPT_CONTACT_START;
	}

	public boolean contactWindow(long now) {
		long t = elapsed(now);
		return phase == Phase.ERUPT && t >= BawaCombatTuning.ERUPT_CONTACT_START && t <= BawaCombatTuning.ERUPT_CONTACT_END;
	}

	public boolean eruptFinished(long now) {
		return elapsed(now) >= BawaCombatTuning.ERUPT_TICKS;
	}

	public boolean recovered(long now) {
		return elapsed(now) >= BawaCombatTuning.BURROW_RECOVERY;
	}

	/** The root that puts the erupting head, {@code headOffset} from the root, under {@code target}. */
	public static Vec3 rootFor(Vec3 target, Vec3 headOffset) {
		// Only x and z are shifted, and y is taken from the target: target (10,64,5) with head
		// offset (2,1,0) gives root (8,64,5).
		return new Vec3(target.x - headOffset.x, target.y, target.z - headOffset.z);
	}

	/** One horizontal step of at most {@code speed} blocks from {@code from} toward {@code to}. */
	public static Vec3 step(Vec3 from, Vec3 to, double speed) {
		Vec3 flat = new Vec3(to.x - from.x, 0.0D, to.z - from.z);
		double length = flat.length();
		// When the horizontal gap is at most speed, the step snaps to the target's x and z; y
		// always stays at from's height. With speed 0.5 and a gap of 3 blocks east, one step moves
		// 0.5 east.
		return length <= speed ? new Vec3(to.x, from.y, to.z) : from.add(flat.scale(speed / length));
	}

	/** Within one travel step of the destination, horizontally. */
	public static boolean arrived(Vec3 position, Vec3 destination) {
		double dx = destination.x - position.x;
		double dz = destination.z - position.z;
		// Squared lengths are compared to avoid a square root, and the threshold of one
		// BURROW_SPEED matches the snap distance in step.
		return dx * dx + dz * dz <= BawaCombatTuning.BURROW_SPEED * BawaCombatTuning.BURROW_SPEED;
	}

	/** Whether a position stands inside the eruption around {@code point}, horizontally. */
	public static boolean inEruption(Vec3 point, Vec3 position) {
		double dx = position.x - point.x;
		double dz = position.z - point.z;
		return dx * dx + dz * dz <= BawaCombatTuning.ERUPT_RADIUS * BawaCombatTuning.ERUPT_RADIUS;
	}
}
