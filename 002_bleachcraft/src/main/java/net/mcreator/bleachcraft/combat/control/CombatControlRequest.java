/*
 * Describes one crowd-control effect as an immutable set of values: a control type, a duration in
 * ticks, flags for locking abilities and movement, zeroing motion, allowing evasive actions,
 * bypassing armor and applying globally, plus a source label and an optional debug caster. Callers
 * start from of() or a preset factory, adjust flags on the returned Builder, then call build(),
 * which copies every builder field into the request.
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
	private final boolean global;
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
		this.global = builder.global;
		this.source = builder.source;
		this.debugCaster = builder.debugCaster;
	}

	public static Builder of(CombatControlType type, int ticks) {
		return new Builder(type, ticks);
	}
	/**
	 * Hard CC is the strictest preset: abilities and movement locked, motion zeroed and no evasive
	 * escape.
	 */
	public static Builder hardCc(int ticks) {
		return of(CombatControlType.HARD_CC, ticks).lockAbilities(true).lockMovement(true).zeroMotion(true).evasiveAllowed(false);
	}
	/**
	 * Hitstun and stagger set the same flags (abilities locked, movement free, evasion allowed),
	 * so only the type tells them apart.
	 */
	public static Builder hitstun(int ticks) {
		return of(CombatControlType.HITSTUN, ticks).lockAbilities(true).lockMovement(false).zeroMotion(false).evasiveAllowed(true);
	}

	public static Builder stagger(int ticks) {
		return of(CombatControlType.STAGGER, ticks).lockAbilities(true).lockMovement(false).zeroMotion(false).evasiveAllowed(true);
	}

	/**
	 * Soft CC locks nothing and keeps evasion; callers add any restriction they need through the
	 * Builder.
	 */
	public static Builder softCc(int ticks) {
		return of(CombatControlType.SOFT_CC, ticks).lockAbilities(false).lockMovement(false).zeroMotion(false).evasiveAllowed(true);
	}

	public CombatControlType getType() {
		return type;
	}

	public int getTicks() {
		return ticks;
	}

	public boolean locksAbilities() {
		return lockAbilities;
	}

	public boolean locksMovement() {
		return lockMovement;
	}

	public boolean zeroesMotion() {
		return zeroMotion;
	}

	public boolean allowsEvasive() {
		return evasiveAllowed;
	}
	public boolean bypassesArmor() {
		return bypassArmor;
	}
	public boolean isGlobal() {
		return global;
	}
	public String getSource() {
		return source;
	}
	public LivingEntity getDebugCaster() {
		return debugCaster;
	}

	public static final class Builder {
		private final CombatControlType type;
		private final int ticks;
		private boolean lockAbilities;
		private boolean lockMovement;
		private boolean zeroMotion;
		/**
		 * Evasion is allowed unless turned off, while every other flag starts false, so a request
		 * from of() with no setters locks nothing.
		 */
		private boolean evasiveAllowed = true;
		private boolean bypassArmor;
		private boolean global;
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

		public Builder global(boolean value) {
			this.global = value;
			return this;
		}

		public Builder source(String value) {
			// Null becomes the empty string, so getSource() never returns null.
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
