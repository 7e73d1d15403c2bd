/*
 * Builds up pressure from melee hits and reports when it should trigger a response. Each new swing
 * adds 1/comboLength, so finishing a combo of any length adds 1.0. A hit also triggers early once
 * remaining health is within reserveHits of the largest hit seen. expire runs at the start of hit
 * and value, so stale state is dropped before any decision.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntSupplier;

/**
 * Combo-scaled melee pressure with a chosen trigger threshold. Each swing counts once, and all
 * pressure expires when no hit lands for the configured time.
 */
public final class MeleePressure {

	public record Tuning(double minimum, double step, int choices, int minimumHits, int reserveHits, int expiry) {
	}

	private final Tuning tuning;

	public MeleePressure() {
		this(new Tuning(FishboneRoar.MIN_PRESSURE, FishboneRoar.PRESSURE_STEP, FishboneRoar.PRESSURE_CHOICES,
				FishboneRoar.MIN_PRESSURE_HITS, FishboneRoar.DAMAGE_RESERVE_HITS, FishboneRoar.PRESSURE_EXPIRY));
	}

	public MeleePressure(Tuning tuning) {
		this.tuning = tuning;
	}

	private record Swing(UUID attacker, long identity) {
	}

	private final Map<Swing, Long> swings = new HashMap<>();
	private double pressure;
	private double threshold;
	private int qualifyingHits;
	private float largestHit;
	/**
	 * Half of Long.MIN_VALUE keeps now - lastHit from overflowing while still reading as long
	 * expired.
	 */
	private long lastHit = Long.MIN_VALUE / 2;

	public boolean hit(UUID attacker, long identity, int comboLength, long now, float healthRemaining, float damage,
			IntSupplier choice) {
		expire(now);
		// A swing keyed by attacker and identity counts once until its entry expires, and a
		// non-positive combo length is rejected before the division below.
		if (comboLength <= 0 || swings.putIfAbsent(new Swing(attacker, identity), now) != null)
			return false;
		if (threshold == 0.0)
			threshold = tuning.minimum + tuning.step * Math.clamp(choice.getAsInt(), 0, tuning.choices - 1);
		lastHit = now;
		qualifyingHits++;
		pressure += 1.0 / comboLength;
		if (Float.isFinite(damage))
			largestHit = Math.max(largestHit, damage);
		// For example, with a largest hit of 3 and 4 reserve hits, health of 12 or less counts as
		// endangered.
		boolean endangered = largestHit > 0.0F && healthRemaining <= largestHit * tuning.reserveHits;
		return healthRemaining > 0.0F
				&& (endangered || qualifyingHits >= tuning.minimumHits && pressure + 1.0e-9 >= threshold);
	}

	public double value(long now) {
		expire(now);
		return pressure;
	}

	public void expire(long now) {
		if (now - lastHit >= tuning.expiry)
			clear();
		// Old swing keys are pruned one by one, even while recent hits keep the pressure alive.
		swings.values().removeIf(tick -> now - tick >= tuning.expiry);
	}

	public void clear() {
		pressure = 0.0;
		threshold = 0.0;
		qualifyingHits = 0;
		largestHit = 0.0F;
		lastHit = Long.MIN_VALUE / 2;
		swings.clear();
	}
}
