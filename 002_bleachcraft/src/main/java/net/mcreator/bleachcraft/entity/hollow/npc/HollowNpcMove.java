package net.mcreator.bleachcraft.entity.hollow.npc;

import net.mcreator.bleachcraft.ability.cero.CeroStyle;

/**
 * One move in a hollow's combat kit: its animation clip and length, the tick it hits on, its range
 * and cooldown, its payoff (damage, radius, control time), an optional {@link Rider}, effects, cero
 * style, shot count and spacing, pick weight, an optional follow-up move and whether it is armored.
 */
public record HollowNpcMove(String id, Kind kind, String clip, int ticks, int hit,
						    double minRange, double maxRange, int cooldown,
						    float damage, double radius, int control, Rider rider,
						    String vfx, CeroStyle cero, int shots, int interval, int weight,
						    String then, boolean armored) {

	/** The behavior block that will execute the move. */
	public enum Kind { LUNGE, SLAM, ROAR, CERO, SHOT, GRAB, PULL, BIND, ART }

	/** Extra effect layered on the move's payoff. */
	public enum Rider {
		/**
		 * NONE is the builder's default, so a move that never calls rider() has NONE and never a
		 * null rider.
		 */
		NONE,
		POISON,
		ROOT,
		SIPHON,
		MARK,
		KNOCKUP
	}

	/** A move counts as ranged when its minimum range is at least 3 blocks or its kind fires from afar. */
	public boolean ranged() {
		// Exactly 3.0 counts as ranged. For example, scorpion_venom_pin (minimum 3.0) is ranged,
		// mosquito_siphon (a LUNGE at 2.5) is not, and CERO, SHOT, BIND and PULL moves are ranged
		// even with a minimum of 0.
		return minRange >= 3.0 || kind == Kind.CERO || kind == Kind.SHOT || kind == Kind.BIND
				|| kind == Kind.PULL;
	}

	/** Whether the move named in {@code then} follows this one. */
	public boolean hasFollowUp() { return then != null; }

	// ---- builder: `of(...)` then fluent setters ----
	static Builder of(String id, Kind kind, String clip, int ticks, int hit) {
		// This is the only way to obtain a Builder. Both are package-private, so code outside this
		// package cannot define moves this way.
		return new Builder(id, kind, clip, ticks, hit);
	}

	static final class Builder {
		private final String id;
		private final Kind kind;
		private final String clip;
		private final int ticks;
		private final int hit;
		/**
		 * These defaults apply to any setter a move skips: range 0 to 4, cooldown 120, damage 6,
		 * radius 3, one shot with spacing 3, weight 10. The vasto ART moves never call radius(),
		 * so they carry 3.
		 */
		private double minRange = 0;
		private double maxRange = 4;
		private int cooldown = 120;
		private float damage = 6;
		private double radius = 3;
		private int control = 0;
		private Rider rider = Rider.NONE;
		private String vfx = null;
		private CeroStyle cero = null;
		private int shots = 1;
		private int interval = 3;
		private int weight = 10;
		private String then = null;
		private boolean armored = false;

		private Builder(String id, Kind kind, String clip, int ticks, int hit) {
			this.id = id; this.kind = kind; this.clip = clip; this.ticks = ticks; this.hit = hit;
		}

		Builder range(double min, double max) { this.minRange = min; this.maxRange = max; return this; }
		Builder cooldown(int ticks) { this.cooldown = ticks; return this; }
		Builder damage(float dmg) { this.damage = dmg; return this; }
		Builder radius(double r) { this.radius = r; return this; }
		Builder control(int ticks) { this.control = ticks; return this; }
		Builder rider(Rider r) { this.rider = r; return this; }
		Builder vfx(String key) { this.vfx = key; return this; }
		Builder cero(CeroStyle style) { this.cero = style; return this; }
		/**
		 * The count and the spacing are always set together. For example, demon_cero's shots(4, 5)
		 * gives four shots spaced 5 apart.
		 */
		Builder shots(int count, int spacing) { this.shots = count; this.interval = spacing; return this; }
		Builder weight(int w) { this.weight = w; return this; }
		/**
		 * Only the id string is stored. Renaming a target move's id does not update the then(...)
		 * calls that name it.
		 */
		Builder then(String followUpId) { this.then = followUpId; return this; }
		/** Marks the move as armored. */
		Builder armored() { this.armored = true; return this; }

		/**
		 * build() reads the current field values, so each call returns a new record.
		 */
		HollowNpcMove build() {
			return new HollowNpcMove(id, kind, clip, ticks, hit, minRange, maxRange, cooldown,
					damage, radius, control, rider, vfx, cero, shots, interval, weight, then, armored);
		}
	}
}
