/*
 * Describes one crowd-control effect to apply: its type, its length in ticks, what it locks,
 * whether motion is zeroed, whether evasive moves stay allowed, whether armor is bypassed, a
 * source tag and an optional debug caster. Callers start from of or from a preset factory, adjust
 * flags on the Builder and call build, which copies every builder field into final fields. The
 * presets differ only in flags: hardCc locks abilities and movement, zeroes motion and forbids
 * evasion, hitstun and stagger lock only abilities, and softCc locks nothing.
 */
package net.mcreator.bleachcraft.combat.control;

import net.minecraft.world.entity.LivingEntity;

public final class CombatControlRequest {
	private final CombatControlType type;
	private final int ticks;
	private final boolean lockAbilities;
	private final boolean lockMovement;
	private final boolean zeroMotion;
	private final boolean evasiveAllowed;
	private final boolean bypassArmor;
	private final String source;
	private final LivingEntity debugCaster;

	private CombatControlRequest(Builder builder) {
		this.type = builder.type;
		this.ticks = builder.ticks;
		this.lockAbilities = builder.lockAbilities;
		this.lockMovement = builder.lockMovement;
		this.zeroMotion = builder.zeroMotion;
		this.evasiveAllowed = builder.evasiveAllowed;
		this.bypassArmor = builder.bypassArmor;
		this.source = builder.source;
		this.debugCaster = builder.debugCaster;
	}

	public static Builder of(CombatControlType type, int ticks) {
		return new Builder(type, ticks);
	}

	/**
	 * Presets return a Builder rather than a request, so callers can still set source, bypassArmor
	 * or debugCaster before build.
	 */
	public static Builder hardCc(int ticks) {
		return of(CombatControlType.HARD_CC, ticks).lockAbilities(true).lockMovement(true).zeroMotion(true).evasiveAllowed(false);
	}

	public static Builder hitstun(int ticks) {
		return of(CombatControlType.HITSTUN, ticks).lockAbilities(true).lockMovement(false).zeroMotion(false).evasiveAllowed(true);
	}

	public static Builder stagger(int ticks) {
		return of(CombatControlType.STAGGER, ticks).lockAbilities(true).lockMovement(false).zeroMotion(false).evasiveAllowed(true);
	}

	/**
	 * Setting lockMovement true on this preset afterwards gives the only combination
	 * MovementImpairmentImmunity can reject.
	 */
	public static Builder softCc(int ticks) {
		return of(CombatControlType.SOFT_CC, ticks).lockAbilities(false).lockMovement(false).zeroMotion(false).evasiveAllowed(true);
	}

	public CombatControlType getType() {
		return this.type;
	}

	public int getTicks() {
		return this.ticks;
	}

	public boolean locksAbilities() {
		return this.lockAbilities;
	}

	public boolean locksMovement() {
		return this.lockMovement;
	}

	public boolean zeroesMotion() {
		return this.zeroMotion;
	}

	public boolean allowsEvasive() {
		return this.evasiveAllowed;
	}

	public boolean bypassesArmor() {
		return this.bypassArmor;
	}

	public String getSource() {
		return this.source;
	}

	public LivingEntity getDebugCaster() {
		return this.debugCaster;
	}

	public static final class Builder {
		private final CombatControlType type;
		private final int ticks;
		private boolean lockAbilities;
		private boolean lockMovement;
		private boolean zeroMotion;
		/**
		 * Evasion starts allowed; the other flags start false by default, and the source starts
		 * empty.
		 */
		private boolean evasiveAllowed = true;
		private boolean bypassArmor;
		private String source = "";
		private LivingEntity debugCaster;

		private Builder(CombatControlType type, int ticks) {
			// A null type falls back to STAGGER; ticks are stored as given, with no range check.
			this.type = type == null ? CombatControlType.STAGGER : type;
			this.ticks = ticks;
		}

		public Builder lockAbilities(boolean value) {
			this.lockAbilities = value;
			return this;
		}

		public Builder lockMovement(boolean value) {
			this.lockMovement = value;
			return this;
		}

		public Builder zeroMotion(boolean value) {
			this.zeroMotion = value;
			return this;
		}

		public Builder evasiveAllowed(boolean value) {
			this.evasiveAllowed = value;
			return this;
		}

		public Builder bypassArmor(boolean value) {
			this.bypassArmor = value;
			return this;
		}

		public Builder source(String value) {
			// A null source becomes empty, so getSource never returns null, which
			// BossControlPolicy relies on when it calls startsWith.
			this.source = value == null ? "" : value;
			return this;
		}

		public Builder debugCaster(LivingEntity value) {
			this.debugCaster = value;
			return this;
		}

		public CombatControlRequest build() {
			return new CombatControlRequest(this);
		}
	}
}
