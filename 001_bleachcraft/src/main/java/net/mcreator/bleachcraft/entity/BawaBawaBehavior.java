package net.mcreator.bleachcraft.entity;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Single-owner Bawa Bawa aggression state: one aggressor at a time and at most
 * one strike in progress.
 */
public final class BawaBawaBehavior {
	/** Anger lasts thirty seconds. */
	public static final int ANGER_TICKS = 20 * 30;

	/**
	 * Strike length in ticks; HIT_TICK must stay inside it or a strike never lands.
	 */
	public static final int ATTACK_TICKS = 25;

	/** Tick of the strike at which damage lands. */
	public static final int HIT_TICK = 10;

	/**
	 * Ticks of the death presentation.
	 */
	public static final int DEATH_TICKS = 10 * 7;

	private @Nullable UUID aggressor;
	private boolean attacking;
	private boolean consumed;
	private @Nullable UUID strikeTarget;

	public @Nullable UUID aggressor() {
		return aggressor;
	}

	public int angerTicks() {
		// The persisted anger is always the full duration while engaged; no countdown is kept
		// here.
		return aggressor == null ? 0 : ANGER_TICKS;
	}

	public boolean engaged() {
		return aggressor != null;
	}

	public boolean attacking() {
		return attacking;
	}

	public @Nullable UUID strikeTarget() {
		return strikeTarget;
	}

	/** A new aggressor abandons any swing in progress. */
	public void provoke(UUID player) {
		// Provoking again by the same player keeps a strike in progress running.
		if (!player.equals(aggressor))
			cancelAttack();
		aggressor = player;
	}

	public boolean permits(UUID player) {
		return player.equals(aggressor);
	}

	public void tickAnger(boolean aggressorValid, boolean withinRange) {
		// Anger ends at once when the aggressor is gone or out of range; there is no grace period.
		if (!aggressorValid || !withinRange)
			calm();
	}

	public void calm() {
		aggressor = null;
		cancelAttack();
	}

	/** Starts a strike against the current aggressor unless one is already running. */
	public boolean startAttack(UUID selectedTarget) {
		// Only the current aggressor can be struck, and a running strike is never restarted.
		if (attacking || !permits(selectedTarget))
			return false;
		attacking = true;
		consumed = false;
		strikeTarget = selectedTarget;
		return true;
	}

	/** Default contact window spans the hit tick and the two ticks after it. */
	public boolean takeContact(int animationTick) {
		return takeContact(animationTick, HIT_TICK, HIT_TICK + 2);
	}

	/** Spends the strike once when the tick falls inside the given window. */
	public boolean takeContact(int animationTick, int contactStart, int contactEnd) {
		// Both bounds are inclusive, so the default window is ticks 10, 11 and 12.
		if (!attacking || consumed || animationTick < contactStart || animationTick > contactEnd)
			return false;
		consumed = true;
		return true;
	}

	public boolean contactConsumed() {
		return consumed;
	}

	/** Any tick from the hit tick on spends the strike; only the hit tick itself lands. */
	public boolean takeStrike(int animationTick) {
		// A late first check past the hit tick still spends the strike but returns false, so a
		// missed tick deals no damage.
		if (!attacking || consumed || animationTick < HIT_TICK)
			return false;
		consumed = true;
		return animationTick == HIT_TICK;
	}

	public void cancelAttack() {
		attacking = false;
		consumed = false;
		strikeTarget = null;
	}

	public void restore(@Nullable UUID aggressor, int persistedAngerTicks) {
		// Any strike in progress is dropped; a zero or negative saved anger leaves the mob calm.
		calm();
		if (aggressor != null && persistedAngerTicks > 0)
			this.aggressor = aggressor;
	}
}
