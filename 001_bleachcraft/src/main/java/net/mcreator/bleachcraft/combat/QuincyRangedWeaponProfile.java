/*
 * Holds the immutable tuning for one Quincy ranged weapon: its kind, ammo, reload and recovery
 * times, tap and hold shot patterns, bow combo window, spread bloom and movement slow. Four
 * constructors funnel into one canonical constructor, which floors or clamps most numeric values
 * and swaps null ids, kinds, modes and animation names for defaults. Bow profiles are forced to
 * zero ammo and zero reload times. The nested ShotPattern describes one firing mode in the same
 * style, with a chain of constructors filling omitted trailing parameters with defaults.
 */
package net.mcreator.bleachcraft.combat;

public final class QuincyRangedWeaponProfile {
	/**
	 * The constructor, isBow and usesAmmo test only for BOW. Every other kind counts as an
	 * ammo-fed weapon, and a null kind is stored as BOW.
	 */
	public enum Kind {
		BOW, AK47, VSS, GARAND, GLOCK, DUAL_GLOCK, LOS_LOBOS
	}

	public enum HoldFireMode {
		NONE, THRESHOLD_SEQUENCE, CONTINUOUS, RELEASE_CHARGE, RELEASE_SEQUENCE
	}

	/**
	 * ShotPattern stores BEAM when this is omitted or null.
	 */
	public enum HitMode {
		BEAM, STRICT
	}

	/**
	 * ShotPattern stores BOW when this is omitted or null, even for gun patterns built with the
	 * shortest constructor.
	 */
	public enum AimAssistMode {
		NONE, LIGHT, PRECISE, BOW
	}

	public final String id;
	public final Kind kind;
	public final int ammoMax;
	public final ShotPattern tap;
	public final ShotPattern hold;
	/**
	 * The shot patterns are stored as given and may be null. Constructors without a bowSecond
	 * parameter pass null for it.
	 */
	public final ShotPattern bowSecond;
	public final ShotPattern bowFinisher;
	public final int holdThresholdTicks;
	public final int reloadTicks;
	public final int holdReloadTicks;
	public final int tapRecoveryTicks;
	public final int holdRecoveryTicks;
	public final int bowComboMinTicks;
	public final int bowComboMaxTicks;
	/**
	 * Bloom values are floored at 0, so a negative decay cannot make bloom grow.
	 */
	public final float bloomMax;
	public final float bloomDecayPerTick;
	public final int bloomIdleDelayTicks;
	/**
	 * Both slows stay between -0.95 and 0.0. Constructors without these parameters pass -0.45.
	 */
	public final double tapMovementSlow;
	public final double holdMovementSlow;
	public final HoldFireMode holdFireMode;
	/**
	 * Stored as an empty string rather than null when none is given.
	 */
	public final String holdChargeAnimation;
	public final int holdAnimationIntervalTicks;
	public final boolean dualWield;

	/**
	 * Omits bowSecond and both movement slows. It passes null for bowSecond and -0.45 for each
	 * slow.
	 */
	public QuincyRangedWeaponProfile(String id, Kind kind, int ammoMax, ShotPattern tap, ShotPattern hold,
			ShotPattern bowFinisher, int holdThresholdTicks, int reloadTicks, int holdReloadTicks,
			int tapRecoveryTicks, int holdRecoveryTicks, int bowComboMinTicks, int bowComboMaxTicks,
			float bloomMax, float bloomDecayPerTick, int bloomIdleDelayTicks, HoldFireMode holdFireMode,
			String holdChargeAnimation, int holdAnimationIntervalTicks, boolean dualWield) {
		this(id, kind, ammoMax, tap, hold, null, bowFinisher, holdThresholdTicks, reloadTicks, holdReloadTicks,
				tapRecoveryTicks, holdRecoveryTicks, bowComboMinTicks, bowComboMaxTicks, bloomMax,
				bloomDecayPerTick, bloomIdleDelayTicks, holdFireMode, holdChargeAnimation,
				holdAnimationIntervalTicks, dualWield, defaultTapMovementSlow(kind), defaultHoldMovementSlow(kind));
	}

	/**
	 * Omits only bowSecond, passing null. The given slows are still clamped by the canonical
	 * constructor.
	 */
	public QuincyRangedWeaponProfile(String id, Kind kind, int ammoMax, ShotPattern tap, ShotPattern hold,
			ShotPattern bowFinisher, int holdThresholdTicks, int reloadTicks, int holdReloadTicks,
			int tapRecoveryTicks, int holdRecoveryTicks, int bowComboMinTicks, int bowComboMaxTicks,
			float bloomMax, float bloomDecayPerTick, int bloomIdleDelayTicks, HoldFireMode holdFireMode,
			String holdChargeAnimation, int holdAnimationIntervalTicks, boolean dualWield,
			double tapMovementSlow, double holdMovementSlow) {
		this(id, kind, ammoMax, tap, hold, null, bowFinisher, holdThresholdTicks, reloadTicks, holdReloadTicks,
				tapRecoveryTicks, holdRecoveryTicks, bowComboMinTicks, bowComboMaxTicks, bloomMax,
				bloomDecayPerTick, bloomIdleDelayTicks, holdFireMode, holdChargeAnimation,
				holdAnimationIntervalTicks, dualWield, tapMovementSlow, holdMovementSlow);
	}

	/**
	 * Takes bowSecond but omits the movement slows, which default to -0.45.
	 */
	public QuincyRangedWeaponProfile(String id, Kind kind, int ammoMax, ShotPattern tap, ShotPattern hold,
			ShotPattern bowSecond, ShotPattern bowFinisher, int holdThresholdTicks, int reloadTicks, int holdReloadTicks,
			int tapRecoveryTicks, int holdRecoveryTicks, int bowComboMinTicks, int bowComboMaxTicks,
			float bloomMax, float bloomDecayPerTick, int bloomIdleDelayTicks, HoldFireMode holdFireMode,
			String holdChargeAnimation, int holdAnimationIntervalTicks, boolean dualWield) {
		this(id, kind, ammoMax, tap, hold, bowSecond, bowFinisher, holdThresholdTicks, reloadTicks, holdReloadTicks,
				tapRecoveryTicks, holdRecoveryTicks, bowComboMinTicks, bowComboMaxTicks, bloomMax,
				bloomDecayPerTick, bloomIdleDelayTicks, holdFireMode, holdChargeAnimation,
				holdAnimationIntervalTicks, dualWield, defaultTapMovementSlow(kind), defaultHoldMovementSlow(kind));
	}

	/**
	 * Every other constructor ends here, and this is the only place fields are assigned. A new
	 * field or clamp added here therefore covers all entry points.
	 */
	public QuincyRangedWeaponProfile(String id, Kind kind, int ammoMax, ShotPattern tap, ShotPattern hold,
			ShotPattern bowSecond, ShotPattern bowFinisher, int holdThresholdTicks, int reloadTicks, int holdReloadTicks,
			int tapRecoveryTicks, int holdRecoveryTicks, int bowComboMinTicks, int bowComboMaxTicks,
			float bloomMax, float bloomDecayPerTick, int bloomIdleDelayTicks, HoldFireMode holdFireMode,
			String holdChargeAnimation, int holdAnimationIntervalTicks, boolean dualWield,
			double tapMovementSlow, double holdMovementSlow) {
		this.id = id == null ? "" : id;
		this.kind = kind == null ? Kind.BOW : kind;
		// A bow's ammoMax is always 0. Any other kind gets at least 1, so an ammoMax of 0 or -5
		// becomes 1.
		this.ammoMax = this.kind == Kind.BOW ? 0 : Math.max(1, ammoMax);
		this.tap = tap;
		this.hold = hold;
		this.bowSecond = bowSecond;
		this.bowFinisher = bowFinisher;
		// The hold threshold and hold animation interval are floored at 1 tick. Recovery and combo
		// ticks are floored at 0.
		this.holdThresholdTicks = Math.max(1, holdThresholdTicks);
		// Reload times follow the same rule as ammo: 0 for bows, and at least 1 tick for every
		// other kind.
		this.reloadTicks = this.kind == Kind.BOW ? 0 : Math.max(1, reloadTicks);
		this.holdReloadTicks = this.kind == Kind.BOW ? 0 : Math.max(1, holdReloadTicks);
		this.tapRecoveryTicks = Math.max(0, tapRecoveryTicks);
		this.holdRecoveryTicks = Math.max(0, holdRecoveryTicks);
		this.bowComboMinTicks = Math.max(0, bowComboMinTicks);
		// The max bound is raised to the min when it is smaller. So a window given as 10 to 4
		// becomes 10 to 10 rather than an empty range.
		this.bowComboMaxTicks = Math.max(this.bowComboMinTicks, bowComboMaxTicks);
		this.bloomMax = Math.max(0.0F, bloomMax);
		this.bloomDecayPerTick = Math.max(0.0F, bloomDecayPerTick);
		this.bloomIdleDelayTicks = Math.max(0, bloomIdleDelayTicks);
		// Both slows pass through clampMovementSlow, so 0.3 becomes 0.0, -2.0 becomes -0.95 and
		// NaN becomes 0.0.
		this.tapMovementSlow = clampMovementSlow(tapMovementSlow);
		this.holdMovementSlow = clampMovementSlow(holdMovementSlow);
		this.holdFireMode = holdFireMode == null ? HoldFireMode.NONE : holdFireMode;
		this.holdChargeAnimation = holdChargeAnimation == null ? "" : holdChargeAnimation;
		this.holdAnimationIntervalTicks = Math.max(1, holdAnimationIntervalTicks);
		this.dualWield = dualWield;
	}

	/**
	 * isBow and usesAmmo are exact opposites, and both depend only on kind.
	 */
	public boolean isBow() {
		return this.kind == Kind.BOW;
	}

	public boolean usesAmmo() {
		return this.kind != Kind.BOW;
	}

	/**
	 * Picks holdReloadTicks when holdPhase is true, otherwise reloadTicks. For a bow both are 0,
	 * so the result is 0 either way.
	 */
	public int reloadTicksFor(boolean holdPhase) {
		return holdPhase ? this.holdReloadTicks : this.reloadTicks;
	}

	/**
	 * Supplies the -0.45 tap slow used when a constructor omits movement slows.
	 */
	private static double defaultTapMovementSlow(Kind kind) {
		return -0.45;
	}

	private static double defaultHoldMovementSlow(Kind kind) {
		return -0.45;
	}

	/**
	 * NaN is handled first because Math.max and Math.min return NaN when given NaN. Finite values
	 * are pinned between -0.95 and 0.0. Negative infinity becomes -0.95 and positive infinity
	 * becomes 0.0.
	 */
	private static double clampMovementSlow(double value) {
		if (Double.isNaN(value))
			return 0.0;
		return Math.max(-0.95, Math.min(0.0, value));
	}

	/**
	 * Tuning for one firing mode. The shorter constructors supply defaults for the trailing
	 * parameters and hand off, step by step, to the last constructor, which does all assignment
	 * and clamping.
	 */
	public static final class ShotPattern {
		public final String modeId;
		public final int shots;
		public final int intervalTicks;
		public final int ammoCostPerShot;
		public final double range;
		public final double damage;
		public final double hitRadius;
		public final float visualRadius;
		public final int vfxDurationTicks;
		public final float baseSpreadDegrees;
		public final float bloomPerShot;
		public final float muzzleSideOffset;
		public final float muzzleVerticalOffset;
		public final float muzzleForwardOffset;
		public final String animation;
		public final String shotSound;
		public final float shotSoundVolume;
		public final float shotSoundPitch;
		public final float shotSoundPitchJitter;
		public final boolean alternateMuzzle;
		public final HitMode hitMode;
		public final AimAssistMode aimAssistMode;
		public final int visualColorOverride;
		public final float horizontalFanDegrees;
		public final int animationRepeatEveryShots;
		public final int fanCycleShots;

		/**
		 * The shortest form defaults to BEAM hits, BOW aim assist and a color override of -1. It
		 * also uses a 0-degree fan, 0 animation repeat and 0 fan cycle.
		 */
		public ShotPattern(String modeId, int shots, int intervalTicks, int ammoCostPerShot, double range,
				double damage, double hitRadius, float visualRadius, int vfxDurationTicks, float baseSpreadDegrees,
				float bloomPerShot, float muzzleSideOffset, float muzzleVerticalOffset, float muzzleForwardOffset,
				String animation, String shotSound, float shotSoundVolume, float shotSoundPitch,
				float shotSoundPitchJitter, boolean alternateMuzzle) {
			this(modeId, shots, intervalTicks, ammoCostPerShot, range, damage, hitRadius, visualRadius, vfxDurationTicks,
					baseSpreadDegrees, bloomPerShot, muzzleSideOffset, muzzleVerticalOffset, muzzleForwardOffset,
					animation, shotSound, shotSoundVolume, shotSoundPitch, shotSoundPitchJitter, alternateMuzzle,
					HitMode.BEAM, AimAssistMode.BOW, -1, 0.0F);
		}

		/**
		 * Adds hit mode, aim assist and color override, and passes a 0-degree fan.
		 */
		public ShotPattern(String modeId, int shots, int intervalTicks, int ammoCostPerShot, double range,
				double damage, double hitRadius, float visualRadius, int vfxDurationTicks, float baseSpreadDegrees,
				float bloomPerShot, float muzzleSideOffset, float muzzleVerticalOffset, float muzzleForwardOffset,
				String animation, String shotSound, float shotSoundVolume, float shotSoundPitch,
				float shotSoundPitchJitter, boolean alternateMuzzle, HitMode hitMode, AimAssistMode aimAssistMode,
				int visualColorOverride) {
			this(modeId, shots, intervalTicks, ammoCostPerShot, range, damage, hitRadius, visualRadius, vfxDurationTicks,
					baseSpreadDegrees, bloomPerShot, muzzleSideOffset, muzzleVerticalOffset, muzzleForwardOffset,
					animation, shotSound, shotSoundVolume, shotSoundPitch, shotSoundPitchJitter, alternateMuzzle,
					hitMode, aimAssistMode, visualColorOverride, 0.0F);
		}

		/**
		 * Adds fan degrees, and passes 0 for both animation repeat and fan cycle.
		 */
		public ShotPattern(String modeId, int shots, int intervalTicks, int ammoCostPerShot, double range,
				double damage, double hitRadius, float visualRadius, int vfxDurationTicks, float baseSpreadDegrees,
				float bloomPerShot, float muzzleSideOffset, float muzzleVerticalOffset, float muzzleForwardOffset,
				String animation, String shotSound, float shotSoundVolume, float shotSoundPitch,
				float shotSoundPitchJitter, boolean alternateMuzzle, HitMode hitMode, AimAssistMode aimAssistMode,
				int visualColorOverride, float horizontalFanDegrees) {
			this(modeId, shots, intervalTicks, ammoCostPerShot, range, damage, hitRadius, visualRadius, vfxDurationTicks,
					baseSpreadDegrees, bloomPerShot, muzzleSideOffset, muzzleVerticalOffset, muzzleForwardOffset,
					animation, shotSound, shotSoundVolume, shotSoundPitch, shotSoundPitchJitter, alternateMuzzle,
					hitMode, aimAssistMode, visualColorOverride, horizontalFanDegrees, 0, 0);
		}

		/**
		 * Adds animation repeat, and passes 0 for fan cycle.
		 */
		public ShotPattern(String modeId, int shots, int intervalTicks, int ammoCostPerShot, double range,
				double damage, double hitRadius, float visualRadius, int vfxDurationTicks, float baseSpreadDegrees,
				float bloomPerShot, float muzzleSideOffset, float muzzleVerticalOffset, float muzzleForwardOffset,
				String animation, String shotSound, float shotSoundVolume, float shotSoundPitch,
				float shotSoundPitchJitter, boolean alternateMuzzle, HitMode hitMode, AimAssistMode aimAssistMode,
				int visualColorOverride, float horizontalFanDegrees, int animationRepeatEveryShots) {
			this(modeId, shots, intervalTicks, ammoCostPerShot, range, damage, hitRadius, visualRadius, vfxDurationTicks,
					baseSpreadDegrees, bloomPerShot, muzzleSideOffset, muzzleVerticalOffset, muzzleForwardOffset,
					animation, shotSound, shotSoundVolume, shotSoundPitch, shotSoundPitchJitter, alternateMuzzle,
					hitMode, aimAssistMode, visualColorOverride, horizontalFanDegrees, animationRepeatEveryShots, 0);
		}

		public ShotPattern(String modeId, int shots, int intervalTicks, int ammoCostPerShot, double range,
				double damage, double hitRadius, float visualRadius, int vfxDurationTicks, float baseSpreadDegrees,
				float bloomPerShot, float muzzleSideOffset, float muzzleVerticalOffset, float muzzleForwardOffset,
				String animation, String shotSound, float shotSoundVolume, float shotSoundPitch,
				float shotSoundPitchJitter, boolean alternateMuzzle, HitMode hitMode, AimAssistMode aimAssistMode,
				int visualColorOverride, float horizontalFanDegrees, int animationRepeatEveryShots, int fanCycleShots) {
			this.modeId = modeId == null ? "" : modeId;
			// A shot count of 0 or less is stored as 1. Together with the ammo floor below, this
			// keeps totalAmmoCost at 1 or more.
			this.shots = Math.max(1, shots);
			this.intervalTicks = Math.max(0, intervalTicks);
			this.ammoCostPerShot = Math.max(1, ammoCostPerShot);
			// Range, hit radius and visual radius get small positive floors, so they stay above
			// zero when 0 or a negative is passed. For example, a range of -3 becomes 0.1.
			this.range = Math.max(0.1, range);
			this.damage = Math.max(0.0, damage);
			this.hitRadius = Math.max(0.05, hitRadius);
			this.visualRadius = Math.max(0.02F, visualRadius);
			this.vfxDurationTicks = Math.max(1, vfxDurationTicks);
			this.baseSpreadDegrees = Math.max(0.0F, baseSpreadDegrees);
			this.bloomPerShot = Math.max(0.0F, bloomPerShot);
			// The muzzle offsets are stored unclamped and may be negative.
			this.muzzleSideOffset = muzzleSideOffset;
			this.muzzleVerticalOffset = muzzleVerticalOffset;
			this.muzzleForwardOffset = muzzleForwardOffset;
			this.animation = animation == null ? "" : animation;
			// A null sound falls back to the bleachcraft:spirit_bow_release id. An empty string is
			// kept as given.
			this.shotSound = shotSound == null ? "bleachcraft:spirit_bow_release" : shotSound;
			this.shotSoundVolume = Math.max(0.0F, shotSoundVolume);
			// Pitch is floored at 0.05 rather than 0, so a pitch of 0 becomes 0.05. Volume and
			// jitter may still be 0.
			this.shotSoundPitch = Math.max(0.05F, shotSoundPitch);
			this.shotSoundPitchJitter = Math.max(0.0F, shotSoundPitchJitter);
			this.alternateMuzzle = alternateMuzzle;
			this.hitMode = hitMode == null ? HitMode.BEAM : hitMode;
			this.aimAssistMode = aimAssistMode == null ? AimAssistMode.BOW : aimAssistMode;
			// Stored unclamped. Constructors that omit this parameter pass -1.
			this.visualColorOverride = visualColorOverride;
			this.horizontalFanDegrees = Math.max(0.0F, horizontalFanDegrees);
			// Animation repeat and fan cycle are floored at 0, which is also the value the shorter
			// constructors pass.
			this.animationRepeatEveryShots = Math.max(0, animationRepeatEveryShots);
			this.fanCycleShots = Math.max(0, fanCycleShots);
		}

		/**
		 * Ammo that one full pattern consumes. For example, 3 shots at 2 ammo each costs 6.
		 */
		public int totalAmmoCost() {
			return this.shots * this.ammoCostPerShot;
		}
	}
}
