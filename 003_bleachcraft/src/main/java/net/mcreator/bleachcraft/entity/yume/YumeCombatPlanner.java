package net.mcreator.bleachcraft.entity.yume;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/** Pure combat rules for Yume: melee plans, specials, pacing and guarding. The caller owns the ticks. */
public final class YumeCombatPlanner {
	/** One Shikai cut: animation clip, its length, the tick the hit lands and the tick the next cut may start. */
	public record Strike(String clip, int durationTicks, int hitTick, int nextAt, float damage) {
	}

	// The five Shikai cuts.
	static final Strike CUT_1 = new Strike("shikai_combo_1", 18, 5, 13, 4.0f);
	/**
	 * Tick fields are relative to clip start; nextAt is when the following cut may chain.
	 */
	static final Strike CUT_2 = new Strike("shikai_combo_2", 19, 4, 13, 4.0f);
	static final Strike CUT_3 = new Strike("shikai_combo_3", 19, 4, 13, 3.0f);
	static final Strike CUT_4 = new Strike("shikai_combo_4", 17, 4, 12, 3.0f);
	static final Strike CUT_5 = new Strike("shikai_combo_5", 23, 6, 23, 5.0f);
	/**
	 * LETHAL_MARGIN is not referenced by any code shown here.
	 */
	static final float LETHAL_MARGIN = 2.0F;

	public enum Plan {
		CUT(List.of(CUT_1)),
		CUT_DASH(List.of(CUT_1, CUT_2)),
		DASH_CUT(List.of(CUT_2)),
		DASH_SLASH_PRESSED(List.of(CUT_2, CUT_3)),
		FLURRY(List.of(CUT_1, CUT_2, CUT_3)),
		TURNING(List.of(CUT_1, CUT_4, CUT_5)),
		COUNTER(List.of(CUT_1)),
		AIR_CUT(List.of(CUT_1)),
		AIR_FINISH(List.of(CUT_5));

		private final List<Strike> strikes;

		Plan(List<Strike> strikes) {
			this.strikes = strikes;
		}

		public List<Strike> strikes() {
			return this.strikes;
		}
	}

	/** Pressed at or below half health. */
	public static boolean pressed(float health, float maxHealth) {
		return maxHealth > 0 && health <= maxHealth * 0.5f;
	}

	/** Beyond this distance the planner opens with the dash cut. */
	public static final double CLOSE_RANGE = 3.5;

	/**
	 * Picks a melee plan: none beyond 6 blocks, the dash cut beyond close range, otherwise a
	 * cut plan that tries not to repeat {@code previous}.
	 */
	public static Plan choose(boolean pressed, double distance, Plan previous, double roll) {
		// NaN or infinite distance yields no plan rather than a comparison that silently fails.
		if (!Double.isFinite(distance) || distance > 6) {
			return null;
		}
		if (distance > CLOSE_RANGE) {
			return Plan.DASH_CUT;
		}
		Plan picked = pick(pressed, roll);
		if (picked == previous) {
			// Re-pick with a shifted roll.
			picked = pick(pressed, (roll + 0.5) % 1.0);
		}
		return picked;
	}

	private static Plan pick(boolean pressed, double roll) {
		if (!pressed) {
			return roll < 0.3 ? Plan.CUT : Plan.CUT_DASH;
		}
		if (roll < 0.2) {
			return Plan.CUT_DASH;
		}
		return roll < 0.6 ? Plan.FLURRY : Plan.TURNING;
	}

	/** Specials with their distance window and cooldown in ticks. */
	public enum Special {
		DASH_SLASH(4.0, 10.0, 80),
		LEAP_SLASH(3.5, 8.0, 100),
		BYAKURAI(3.0, 5.6, 130),
		SHAKKAHO(6.0, 16.0, 120);

		private final double min;
		private final double max;
		private final int cooldown;

		Special(double min, double max, int cooldown) {
			this.min = min;
			this.max = max;
			this.cooldown = cooldown;
		}

		public boolean fits(double distance) {
			return Double.isFinite(distance) && distance >= this.min && distance <= this.max;
		}

		public boolean kido() {
			return this == BYAKURAI || this == SHAKKAHO;
		}

		/** Cooldown in ticks, cut to 70% when pressed. */
		public int cooldown(boolean pressed) {
			// Example: a cooldown of 130 becomes round(91.0), which is 91.
			return pressed ? Math.round(this.cooldown * 0.7f) : this.cooldown;
		}
	}

	/** Whether enough ticks have passed since the last special; the gap is shorter when pressed. */
	public static boolean specialGapOpen(boolean pressed, long now, long lastSpecialAt) {
		return now - lastSpecialAt >= (pressed ? 36 : 56);
	}

	/** Picks a ready special whose window fits by roll, avoiding {@code previous} while another fits. */
	public static Special chooseSpecial(double distance, Special previous, double roll,
			Predicate<Special> ready) {
		List<Special> fits = new java.util.ArrayList<>();
		for (Special special : Special.values()) {
			if (special.fits(distance) && ready.test(special)) {
				fits.add(special);
			}
		}
		if (fits.size() > 1) {
			// Removing by object is a no-op when previous is null or absent. A single fitting
			// special is kept even when it repeats.
			fits.remove(previous);
		}
		if (fits.isEmpty()) {
			return null;
		}
		// The roll is clamped below 1 so the index stays under size; the min() is a second bound.
		return fits.get(Math.min(fits.size() - 1, (int) Math.floor(Math.clamp(roll, 0.0, 0.999999) * fits.size())));
	}

	/** True once there has been no offence for a while; sooner when pressed. */
	public static boolean forcing(boolean pressed, long ticksSinceOffence) {
		return ticksSinceOffence >= (pressed ? 28 : 40);
	}

	/** Forcing always allows a special; otherwise the gap must be open and the roll must pass. */
	public static boolean specialAllowed(boolean pressed, boolean forcing, long now, long lastSpecialAt,
			double roll) {
		if (forcing) {
			return true;
		}
		return specialGapOpen(pressed, now, lastSpecialAt) && roll < (pressed ? 0.55 : 0.4);
	}

	/** Whether to close in with Shunpo: when far, when forcing at mid range, or when the chase is stuck. */
	public static boolean shunpoIn(double distance, boolean forcing, boolean pathStuck, boolean shunpoReady) {
		if (!shunpoReady || !Double.isFinite(distance)) {
			return false;
		}
		if (distance > 7.5) {
			return true;
		}
		if (forcing && distance > 6) {
			return true;
		}
		return pathStuck && distance > 3.9;
	}

	/** The chase has lasted a while but closed little distance while the target is still out of reach. */
	public static boolean pathStuck(double distance, double closed, long chasingTicks) {
		return distance > 2.9 && chasingTicks >= 20 && closed < 0.6;
	}

	/** Busy states and the longest they may last, in ticks, before they count as stalled. */
	public enum Busy {
		TELL(40),
		STRIKE(90),
		KENDO(160),
		AIR(260),
		SPECIAL(140),
		GUARD(60);

		private final int limit;

		Busy(int limit) {
			this.limit = limit;
		}

		public int limit() {
			return this.limit;
		}

		public boolean stalled(long ticksInState) {
			// Strictly greater, so a state is stalled only after exceeding its limit.
			return ticksInState > this.limit;
		}
	}

	/** Wind-up ticks before a plan; counters are the quickest. */
	public static int tellTicks(boolean pressed, Plan plan) {
		if (plan == Plan.COUNTER) {
			return 5;
		}
		return pressed ? 7 : 10;
	}

	/** Rest ticks after melee; shorter when pressed. */
	public static int restTicks(boolean pressed, double roll) {
		int min = pressed ? 9 : 14;
		int max = pressed ? 18 : 26;
		// The clamp keeps the result in [min, max] inclusive, giving 9–18 when pressed and 14–26
		// otherwise.
		return min + (int) Math.floor(Math.clamp(roll, 0.0, 0.999999) * (max - min + 1));
	}

	/** Guards a frontal attack in range, at most once every 50 ticks, on a roll. */
	public static boolean shouldGuard(boolean pressed, double distance, boolean frontal, long ticksSinceLastGuard,
			double roll) {
		if (!frontal || distance > 4.5 || ticksSinceLastGuard < 50) {
			return false;
		}
		return roll < (pressed ? 0.5F : 0.4F);
	}

	/** Refuses a health change that would kill, unless it bypasses invulnerability. */
	public static boolean refusesLethal(float requestedHealth, boolean bypassesInvulnerability) {
		// Written as !(h > 0) so a NaN health request is also refused.
		return !bypassesInvulnerability && !(requestedHealth > 0);
	}

	/** A hit may be lethal when twice its damage plus a half reaches health plus absorption. */
	public static boolean mayBeLethal(float incomingDamage, float healthAndAbsorption) {
		// Example: 5 damage is flagged as possibly lethal at up to 10.5 health plus absorption.
		return incomingDamage > 0 && incomingDamage * 2 + 0.5f >= healthAndAbsorption;
	}

	/** Tracks recent hits: three within 60 ticks trigger and reset it. */
	public static final class Pressure {
		private final Deque<Long> hits = new ArrayDeque<>();

		/** Records a hit. Returns true (and resets) once three land inside the window. */
		public boolean hit(long now) {
			// Old hits expire before the new one is counted, so only hits within 60 ticks of now
			// count toward the three.
			this.expire(now);
			this.hits.addLast(now);
			if (this.hits.size() >= 3) {
				this.hits.clear();
				return true;
			}
			return false;
		}

		/** Drops hits older than 60 ticks. */
		public void expire(long now) {
			while (!this.hits.isEmpty() && now - this.hits.peekFirst() > 60) {
				this.hits.removeFirst();
			}
		}

		public void clear() {
			this.hits.clear();
		}

		/** Hits currently inside the window. */
		public int count() {
			return this.hits.size();
		}
	}

	private YumeCombatPlanner() {
	}
}
