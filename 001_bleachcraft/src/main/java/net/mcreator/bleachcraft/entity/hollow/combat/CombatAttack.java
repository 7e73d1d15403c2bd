/*
 * Describes one attack clip by its timing in authored animation ticks, its damage, its turn speed
 * and its allowed follow-ups. The constructor rejects inconsistent timing, and the methods turn
 * game ticks spent in the attack into clip phase, total length and wind-up, and test whether a
 * tick step overlaps the contact window.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.Set;

public record CombatAttack(String clip, float rate, int offset, int hold, int firstContact, int lastContact,
		int recovery, float damage, float turnDegrees, boolean moving, Set<String> followups) {
	public CombatAttack(String clip, float rate, int offset, int hold, int firstContact, int lastContact,
			int recovery, float damage, float turnDegrees, boolean moving, Set<String> followups) {
		// A rate outside 0.85 to 1.15, negative timings or damage, or contact windows that start
		// before offset or end before they begin all throw. Set.copyOf also rejects null
		// follow-ups.
		if (rate < 0.85F || rate > 1.15F || offset < 0 || hold < 0 || firstContact < offset || lastContact < firstContact
				|| recovery < 0 || damage < 0)
			throw new IllegalArgumentException("Invalid combat attack: " + clip);
		this.clip = clip;
		this.rate = rate;
		this.offset = offset;
		this.hold = hold;
		this.firstContact = firstContact;
		this.lastContact = lastContact;
		this.recovery = recovery;
		this.damage = damage;
		this.turnDegrees = turnDegrees;
		this.moving = moving;
		this.followups = Set.copyOf(followups);
	}

	public double phase(double elapsed) {
		// Holds at offset for hold ticks, then advances at rate. Example: acidClaw at elapsed 5
		// gives 0 + (5 - 1) × 0.85 = 3.4.
		return offset + Math.max(0, elapsed - hold) * rate;
	}

	public int duration(double authoredTicks) {
		// The small epsilon stops an exact division from rounding up through float error. Example:
		// hold 0, offset 0, rate 1 and 30 authored ticks give 30.
		return hold + (int) Math.ceil((authoredTicks - offset) / rate - 1.0E-5);
	}

	public boolean active(double before, double now) {
		return now >= firstContact && before <= lastContact;
	}

	public int anticipation() {
		// Example: acidClaw gives 1 + ceil(6 / 0.85) = 1 + 8 = 9 ticks before contact.
		return hold + (int) Math.ceil((firstContact - offset) / rate);
	}

	public static CombatAttack fishbone(String clip, int offset, int delay) {
		boolean slam = clip.equals("overhead_heavy_slam");
		// An offset above the first contact value, 13 or 24 for the slam, makes the constructor
		// throw.
		return new CombatAttack(clip, 1, offset, delay, slam ? 24 : 13, slam ? 28 : 18, slam ? 20 : 12,
				slam ? 6 : 3, 2, false, slam ? Set.of()
						: clip.equals("claw_slash_left") ? Set.of("claw_slash_right", "overhead_heavy_slam")
								: Set.of("overhead_heavy_slam"));
	}

	public static CombatAttack acidClaw(boolean left) {
		return new CombatAttack(left ? "claw_left" : "claw_right", 0.85F, 0, 1, 6, 11, 12, 4, 4, false,
				Set.of(left ? "claw_right" : "claw_left", "grab_start"));
	}

	public static CombatAttack bawa(String clip, boolean dive) {
		return new CombatAttack(clip, 1, 0, 0, 10, 12, dive ? 30 : 18, dive ? 8 : 5, 1, dive, Set.of());
	}
}
