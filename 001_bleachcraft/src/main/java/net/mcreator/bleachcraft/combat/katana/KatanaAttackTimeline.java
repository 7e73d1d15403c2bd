/*
 * Tracks one player's four-step katana combo in game ticks. request starts an attack when none is
 * in its active window, and during the second half of a swing it queues the next one. beginQueued
 * starts that queued attack once the swing ends. takeHit reports the damage moment once per
 * attack. takeAdvance hands out the forward lunge in small pieces until the hit tick.
 */
package net.mcreator.bleachcraft.combat.katana;

public final class KatanaAttackTimeline {
	public static final int ATTACK_TICKS = 10;
	public static final int RECOVERY_TICKS = 8;
	public static final int COMBO_RESET_TICKS = 30;
	public static final double ADVANCE_BLOCKS = 1D / 3D;
	private static final double[] HIT_SECONDS = {0.21D, 0.21D, 0.13D, 0.21D};

	private int attack;
	private long start = Long.MIN_VALUE;
	private boolean queued;
	private boolean hit;
	private int advanceTick;

	public int attack() {
		return attack;
	}

	public long start() {
		return start;
	}

	public boolean queued() {
		return queued;
	}

	public boolean active(long now) {
		return attack > 0 && now - start < ATTACK_TICKS;
	}

	public boolean retained(long now) {
		return attack > 0 && now - start < ATTACK_TICKS + RECOVERY_TICKS;
	}

	public static double hitSeconds(int attack) {
		return HIT_SECONDS[Math.floorMod(attack - 1, HIT_SECONDS.length)];
	}

	public static int hitTick(int attack) {
		return (int) Math.ceil(hitSeconds(attack) * 20.0D);
	}

	public boolean request(long now) {
		if (active(now)) {
			// ATTACK_TICKS / 2 is 5, so clicks in the first five ticks of a swing are dropped
			// rather than queued.
			if (now - start >= ATTACK_TICKS / 2)
				queued = true;
			return false;
		}
		begin(now);
		return true;
	}

	public boolean beginQueued(long now) {
		if (!queued || active(now))
			return false;
		begin(now);
		return true;
	}

	public boolean takeHit(long now) {
		if (hit || attack <= 0 || now - start < hitTick(attack) || !active(now))
			return false;
		hit = true;
		return true;
	}

	public double takeAdvance(long now) {
		if (attack == 0)
			return 0D;
		int end = hitTick(attack);
		// The tick is clamped to [0, end], so the pieces add up to exactly ADVANCE_BLOCKS by the
		// hit tick and stop there. Example for attack 3: end = ceil(0.13 * 20) = 3. A call at tick
		// 1 after a call at tick 0 yields (1/3)·(smooth(1/3) − 0) ≈ 0.095.
		int tick = (int) Math.max(0L, Math.min(end, now - start));
		if (tick <= advanceTick)
			return 0D;
		double distance = ADVANCE_BLOCKS
				* (smooth((double) tick / end) - smooth((double) advanceTick / end));
		advanceTick = tick;
		return distance;
	}

	private void begin(long now) {
		// The combo restarts at 1 on the first attack, or when more than 40 ticks have passed
		// since the last start. Otherwise it cycles 1→2→3→4→1, since 4 % 4 + 1 = 1.
		attack = attack == 0 || now - start > ATTACK_TICKS + COMBO_RESET_TICKS ? 1 : attack % 4 + 1;
		start = now;
		queued = false;
		hit = false;
		advanceTick = 0;
	}

	private static double smooth(double t) {
		return t * t * (3D - 2D * t);
	}
}
