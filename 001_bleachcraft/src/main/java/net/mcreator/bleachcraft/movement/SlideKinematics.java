/*
 * Pure static math for a slide movement, covering per-tick horizontal speed on flat, downhill and
 * uphill ground and caps that blend from a normal value to a fatigued value as unpowered ticks
 * grow. It also decays and retains slide energy, carries jump speed through the air, and decides
 * when a slide may start or must end. Callers keep all state (speeds, energy, tick counters) and
 * pass it in; nothing is stored here.
 */
package net.mcreator.bleachcraft.movement;

final class SlideKinematics {
	// Horizontal speeds per tick.
	static final double START_SPEED = 0.13D;
	static final double KEEP_SPEED = 0.075D;
	static final double MIN_ACTIVE_SPEED = 0.32D;
	static final double FLAT_SPEED_CAP = 0.46D;
	static final double FATIGUED_FLAT_SPEED_CAP = 0.125D;
	static final double DOWNHILL_SPEED_CAP = 0.86D;
	static final double FLASHSTEP_MOMENTUM_SPEED_CAP = 1.15D;
	static final double FLAT_SLIDE_ENTRY_IMPULSE = 0.125D;
	static final int FLAT_SLIDE_FREE_TICKS = 24;
	static final int FLAT_SLIDE_FATIGUE_TICKS = 72;
	static final int FLASHSTEP_FLAT_SLIDE_FREE_TICKS = 54;
	static final int FLASHSTEP_FLAT_SLIDE_FATIGUE_TICKS = 220;
	static final double FLAT_SLIDE_END_SPEED = 0.105D;

	private static final double FLAT_SLIDE_FRICTION = 0.9916666666666667D;
	private static final double FLAT_SLIDE_FATIGUE_FRICTION = 0.0133333333333333D;
	private static final double FLAT_SLIDE_DRAG = 0.001D;
	private static final double FLAT_SLIDE_FATIGUE_DRAG = 0.0033333333333333D;
	private static final double FLAT_SLIDE_ENERGY_DECAY = 0.86D;
	private static final double CARRIED_FLAT_SLIDE_ENERGY_DECAY = 0.946D;
	private static final double FLAT_REENTRY_ENERGY_RETAIN = 0.45D;
	private static final double DEFAULT_REENTRY_ENERGY_RETAIN = 0.82D;
	private static final double CARRIED_REENTRY_ENERGY_RETAIN = 0.96D;
	private static final double SLIDE_JUMP_CARRY_RETAIN = 0.985D;
	private static final double SLIDE_AIR_CARRY_DECAY = 0.9973D;

	private SlideKinematics() {
	}

	/**
	 * Uses the controlled speed when positive, otherwise the live speed clamped to [0.075, 0.46].
	 * Friction and drag worsen with fatigue (0 to 1): from a basis of 0.46 with no impulse,
	 * fatigue 0 gives about 0.4552 and fatigue 1 gives about 0.4457. The result is floored at the
	 * keep speed but not capped.
	 */
	static double nextFlatSpeed(
			double controlledSpeed,
			double liveSpeedFallback,
			boolean applyEntryImpulse,
			double fatigue) {
		double basis = controlledSpeed > 0.0D
				? controlledSpeed
				: Math.min(Math.max(liveSpeedFallback, KEEP_SPEED), FLAT_SPEED_CAP);
		double friction = FLAT_SLIDE_FRICTION - fatigue * FLAT_SLIDE_FATIGUE_FRICTION;
		double drag = FLAT_SLIDE_DRAG + fatigue * FLAT_SLIDE_FATIGUE_DRAG;
		double impulse = applyEntryImpulse ? FLAT_SLIDE_ENTRY_IMPULSE : 0.0D;
		return Math.max(KEEP_SPEED, basis * friction - drag + impulse);
	}

	/**
	 * Carries 90% of momentum and floors at the minimum active speed, then scales and adds an
	 * impulse capped at 0.185. A basis of 0.3 with no momentum or energy and descent 1 gives 0.32
	 * × 1.05 + 0.179 = 0.515, uncapped.
	 */
	static double nextDownhillSpeed(
			double speedBasis,
			double momentumSpeed,
			double slideEnergy,
			double descentStrength) {
		double carried = Math.max(speedBasis, momentumSpeed * 0.9D);
		double target = Math.max(carried, MIN_ACTIVE_SPEED);
		double descentBoost = 1.0D + descentStrength * 0.05D + slideEnergy * 0.024D;
		double impulse = Math.min(0.185D, 0.034D + descentStrength * 0.145D + slideEnergy * 0.04D);
		return target * descentBoost + impulse;
	}

	/**
	 * The kept fraction falls from 0.58 at severity 0 to 0.36 at severity 1, and the penalty grows
	 * from 0.035 to 0.07. For example, 0.46 at severity 1 gives 0.1656 - 0.07 ≈ 0.0956.
	 */
	static double nextUphillSpeed(
			double speedBasis,
			double momentumSpeed,
			double uphillSeverity) {
		double carried = momentumSpeed * 0.35D;
		double retained = Math.max(speedBasis, carried) * (0.58D - uphillSeverity * 0.22D);
		double penalty = 0.035D + uphillSeverity * 0.035D;
		return Math.max(KEEP_SPEED, retained - penalty);
	}

	static double uphillSeverity(
			double uphill,
			boolean carriedMomentum,
			boolean hardCollision) {
		// Maps an uphill of 0.06 to 0 and 1.25 to 1; for example, 0.655 gives 0.5, or 0.275 with
		// soft carried momentum.
		double severity = clamp((uphill - 0.06D) / 1.19D, 0.0D, 1.0D);
		// Carried momentum softens grade changes; hard collisions keep full severity.
		if (carriedMomentum && !hardCollision) {
			severity *= 0.55D;
		}
		return severity;
	}

	/**
	 * Fatigue is zero through 24 unpowered ticks. At 60 ticks it is 0.5, giving a cap of 0.46 ×
	 * 0.5 + 0.125 × 0.5 = 0.2925. Carried downhill momentum above the flat cap raises the cap with
	 * energy, up to 0.86, for example 0.78 at energy 1.
	 */
	static double flatSlideCap(
			boolean carriedDownhill,
			double slideEnergy,
			double momentumSpeed,
			int unpoweredTicks) {
		double fatigue = flatFatigue(unpoweredTicks);
		if (carriedDownhill && momentumSpeed > FLAT_SPEED_CAP) {
			double carriedCap = Math.min(DOWNHILL_SPEED_CAP, FLAT_SPEED_CAP + slideEnergy * 0.32D);
			return carriedCap * (1.0D - fatigue) + FATIGUED_FLAT_SPEED_CAP * fatigue;
		}
		return FLAT_SPEED_CAP * (1.0D - fatigue) + FATIGUED_FLAT_SPEED_CAP * fatigue;
	}

	static double flashstepFlatSlideCap(
			double slideEnergy,
			double momentumSpeed,
			int unpoweredTicks) {
		// Fatigue begins after 54 ticks and is full at 274; the starting cap is the momentum
		// itself, so momentum below 0.46 yields a cap lower than the flat one.
		double fatigue = flashstepFlatFatigue(unpoweredTicks);
		// Flashstep entries may exceed the normal flat cap, blending down to the fatigued cap over time.
		double flashstepCap = Math.min(momentumSpeed, FLASHSTEP_MOMENTUM_SPEED_CAP);
		return flashstepCap * (1.0D - fatigue) + FATIGUED_FLAT_SPEED_CAP * fatigue;
	}

	static double nextFlatSlideEnergy(double slideEnergy, boolean carriedDownhill) {
		// Called once per step: energy 1 falls to 0.86 after one step without carry, or to 0.946
		// with carry.
		return slideEnergy * (carriedDownhill ? CARRIED_FLAT_SLIDE_ENERGY_DECAY : FLAT_SLIDE_ENERGY_DECAY);
	}

	/**
	 * A recent flat re-entry keeps only 45%, whether or not momentum is carried.
	 */
	static double restartSlideEnergy(
			double slideEnergy,
			boolean recentFlatReentry,
			boolean carriedMomentum) {
		if (recentFlatReentry) {
			return slideEnergy * FLAT_REENTRY_ENERGY_RETAIN;
		}
		return slideEnergy * (carriedMomentum ? CARRIED_REENTRY_ENERGY_RETAIN : DEFAULT_REENTRY_ENERGY_RETAIN);
	}

	static double slideJumpCarrySpeed(double currentSpeed) {
		// Negative speeds are treated as zero before the 1.5% jump loss.
		return Math.max(0.0D, currentSpeed) * SLIDE_JUMP_CARRY_RETAIN;
	}

	static double airCarryTarget(double jumpCarrySpeed, int airTicks) {
		// Decays exponentially: after 100 air ticks about 76% of the carry remains; negative tick
		// counts count as zero.
		return jumpCarrySpeed * Math.pow(SLIDE_AIR_CARRY_DECAY, Math.max(0, airTicks));
	}

	static double effectiveDescent(double actualDescent, double lookaheadDescent, double verticalDescent) {
		// Vertical descent counts only once the terrain itself shows more than 0.06, and the
		// result is clamped to 0..1.25, the same range uphillSeverity maps onto 0..1.
		double terrainDescent = Math.max(actualDescent, lookaheadDescent);
		double verticalContribution = terrainDescent > 0.06D ? verticalDescent : 0.0D;
		return clamp(Math.max(terrainDescent, verticalContribution), 0.0D, 1.25D);
	}

	/**
	 * Grounded with a noticeable actual or lookahead descent and no real uphill.
	 */
	static boolean isDownhillBoost(
			boolean grounded,
			double actualDescent,
			double lookaheadDescent,
			double uphill) {
		return grounded && Math.max(actualDescent, lookaheadDescent) > 0.06D && uphill < 0.2D;
	}

	static double flashstepMomentumSpeed(
			double rawDashSpeed,
			boolean tokenDash,
			double flatSpeedCap,
			double maxMomentumSpeed) {
		// Returns zero for no dash or a ceiling at or below the keep speed. A token dash uses 75%
		// of the raw speed, bounded below by flatCap + 0.14 and above by 1.05. For example, raw
		// 1.0 with flatCap 0.46 and max 1.15 gives 0.75. Otherwise 64% applies, raised to at least
		// min(0.95, max); raw 1.0 becomes 0.95.
		if (rawDashSpeed <= 0.0D || maxMomentumSpeed <= KEEP_SPEED) {
			return 0.0D;
		}
		if (tokenDash) {
			double tokenCap = Math.min(maxMomentumSpeed, 1.05D);
			return clamp(
					rawDashSpeed * 0.75D,
					Math.min(flatSpeedCap + 0.14D, tokenCap),
					tokenCap);
		}
		return clamp(
				rawDashSpeed * 0.64D,
				Math.min(0.95D, maxMomentumSpeed),
				maxMomentumSpeed);
	}

	/**
	 * True when a jump was recorded, its carry speed is high enough and no more
	 * than the given number of ticks have passed since it.
	 */
	static boolean hasJumpCarryState(
			long jumpTick,
			long now,
			double carrySpeed,
			int afterJumpTicks,
			double slideStartSpeed) {
		// A jump tick of zero or less means no jump was recorded; a jump tick later than now is
		// rejected by the elapsed check.
		if (jumpTick <= 0L || carrySpeed < slideStartSpeed) {
			return false;
		}
		long elapsed = now - jumpTick;
		return elapsed >= 0L && elapsed <= afterJumpTicks;
	}

	static double initialControlSpeed(
			double horizontalSpeed,
			boolean sprinting,
			boolean recentFastMovement,
			boolean entryImpulse,
			boolean carriedMomentum,
			double momentumSpeed,
			double maxMomentumSpeed) {
		// Sprinting or recent fast movement lifts the speed to 0.46 with an entry impulse, or to
		// 0.32 without one. Carried momentum can lift it further, and the result is clamped to
		// [0.075, max]. The minimum is checked first, so a max below 0.075 still returns 0.075.
		double speed = horizontalSpeed;
		if (sprinting || recentFastMovement) {
			speed = Math.max(speed, entryImpulse ? FLAT_SPEED_CAP : MIN_ACTIVE_SPEED);
		}
		if (carriedMomentum) {
			speed = Math.max(speed, momentumSpeed);
		}
		return clamp(speed, KEEP_SPEED, maxMomentumSpeed);
	}

	/**
	 * Grounded players need the start speed; airborne falling players only the keep speed.
	 * Sprinting or recent fast movement always allows a start.
	 */
	static boolean canStartSlide(
			double horizontalSpeed,
			boolean sprinting,
			boolean recentFastMovement,
			boolean airborneFalling) {
		double floor = airborneFalling ? KEEP_SPEED : START_SPEED;
		return horizontalSpeed >= floor || sprinting || recentFastMovement;
	}

	static boolean shouldExhaustFlatSlide(int unpoweredTicks, double targetSpeed) {
		// Both conditions are needed: past the 24 free ticks and a target at or below 0.105.
		return unpoweredTicks > FLAT_SLIDE_FREE_TICKS && targetSpeed <= FLAT_SLIDE_END_SPEED;
	}

	static double flatFatigue(int unpoweredTicks) {
		// Rises linearly from 0 at 24 unpowered ticks to 1 at 96.
		return clamp(
				(unpoweredTicks - FLAT_SLIDE_FREE_TICKS) / (double)FLAT_SLIDE_FATIGUE_TICKS,
				0.0D,
				1.0D);
	}

	static double flashstepFlatFatigue(int unpoweredTicks) {
		return clamp(
				(unpoweredTicks - FLASHSTEP_FLAT_SLIDE_FREE_TICKS)
						/ (double)FLASHSTEP_FLAT_SLIDE_FATIGUE_TICKS,
				0.0D,
				1.0D);
	}

	/**
	 * The minimum is tested first, so if min exceeds max the result is min.
	 */
	static double clamp(double value, double min, double max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}
}
