/*
 * Records one run of a scripted action: clip, start tick, duration, target and damage taken. start
 * bumps sequence, which the animation controller watches, and clears the fired markers. consume
 * lets each named marker fire at most once per start, inside a tick window. Damage builds up
 * separately and is cleared only by resetDamage.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** State of a scripted action: clip, timing, target, taken damage and which impact markers have fired. */
public final class ScriptedActionState {
	private final Set<String> consumed = new HashSet<>();
	private @Nullable UUID target;
	private String clip = "idle";
	private long started;
	private int duration;
	private int sequence;
	private double damage;

	public String clip() { return clip; }
	public long started() { return started; }
	public int sequence() { return sequence; }
	public @Nullable UUID target() { return target; }
	public long elapsed(long now) { return Math.max(0, now - started); }
	/**
	 * A duration of zero or less never finishes.
	 */
	public boolean finished(long now) { return duration > 0 && elapsed(now) >= duration; }
	public double damage() { return damage; }

	public void start(String clip, int duration, long now, @Nullable UUID target) {
		this.clip = clip;
		this.duration = duration;
		this.started = now;
		this.target = target;
		this.sequence++;
		consumed.clear();
	}

	public void resetDamage() { damage = 0.0; }

	public boolean addActualDamage(double healthLost, double threshold) {
		// Non-finite or non-positive losses are ignored, and the running total is compared with
		// the threshold.
		if (Double.isFinite(healthLost) && healthLost > 0.0)
			damage += healthLost;
		return damage >= threshold;
	}

	public boolean consume(String marker, long now, int firstTick, int lastTick) {
		long elapsed = elapsed(now);
		if (elapsed < firstTick || consumed.contains(marker))
			return false;
		// A marker first checked after lastTick is still recorded, so it returns false and can
		// never fire later in this run; for example, with a window of 18–26, a first check at 30
		// blocks it for good.
		consumed.add(marker);
		return elapsed <= lastTick;
	}
}
