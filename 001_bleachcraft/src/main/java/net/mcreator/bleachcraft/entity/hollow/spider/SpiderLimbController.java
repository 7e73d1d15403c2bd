package net.mcreator.bleachcraft.entity.hollow.spider;

/** Pure missing-limb rules. */
public final class SpiderLimbController {
	public static final String[] IDS = {"left_front", "left_middle", "left_rear", "right_front", "right_middle",
			"right_rear"};
	public static final String[] UPPER = {"leg", "leg2", "leg3", "leg4", "leg5", "leg6"};
	public static final String[] LOWER = {"legLimb", "legLimb2", "legLimb3", "legLimb4", "legLimb5", "legLimb6"};

	private SpiderLimbController() {
	}

	private static void validate(int missing) {
		// Only the low six bits may be set, one per leg, so 0 to 63 are accepted.
		if (missing < 0 || missing > 0b111111)
			throw new IllegalArgumentException("Six-bit missing-leg mask required");
	}

	/** Locomotion and clip choice; bits are ordered left front, middle, rear, then right front, middle, rear. */
	public record Movement(String clip, double modelUnitsPerSecond, double playbackRate, int leftMissing,
			int rightMissing) {
		public double blocksPerSecond() {
			// 16 model units make one block, matching units_per_block in the attachment JSON.
			return modelUnitsPerSecond / 16.0;
		}

		public boolean canJump() {
			return leftMissing + rightMissing == 0;
		}

		public boolean immobilized() {
			return leftMissing + rightMissing == 6;
		}
	}

	/**
	 * Selects the locomotion clip: two missing on any side crawls, otherwise missing legs use the matching
	 * "_missing_" gait (alternating by the last side when both sides are hurt), and six missing stops movement.
	 */
	public static Movement movement(int missingMask, boolean running, boolean lastMissingWasRight) {
		validate(missingMask);
		// The low three bits hold the left legs and the next three the right legs, in IDS order.
		var missingLeft = Integer.bitCount(missingMask & 0b000111);
		var missingRight = Integer.bitCount(missingMask & 0b111000);
		var missing = missingLeft + missingRight;
		var clip = running ? "run" : "walk";
		double speed = running ? 88.0 : 32.0;
		var reference = speed;
		if (missingLeft >= 2 || missingRight >= 2) {
			clip = "crawl_" + (missingLeft >= 2 && missingRight >= 2 ? "both"
					: missingLeft >= 2 ? "left" : "right");
			reference = 18.0;
			// Crawl speed is indexed by the total missing count, from 0 to 6; for example, three
			// missing gives 12, and with reference 18 that is a playback rate of about 0.67.
			speed = new int[]{88, 60, 18, 12, 8, 4, 0}[missing];
		} else if (missing > 0) {
			// When both sides have lost one leg each, the gait follows the side last hurt.
			clip += "_missing_" + (missingLeft > 0 && missingRight > 0 ? lastMissingWasRight ? "right" : "left"
					: missingLeft > 0 ? "left" : "right");
			reference = running ? 60.0 : 24.0;
			// One missing leg plays at reference speed; two, one per side, drop to 44 running or
			// 20 walking.
			speed = missing == 1 ? reference : running ? 44 : 20;
		}
		// A speed of zero gives a playback rate of zero, so the division is skipped.
		return new Movement(clip, speed, speed == 0 ? 0 : speed / reference, missingLeft, missingRight);
	}

	public record Eligibility(int attached, boolean left, boolean right, boolean both, boolean roar,
			boolean intact) {
		public boolean retreatOnly() {
			// Three or fewer attached legs leave only retreat.
			return attached <= 3;
		}

		public boolean allows(String action) {
			return switch (action) {
			case "stab_left" -> left;
			case "stab_right" -> right;
			case "stab_both" -> both;
			case "roar" -> roar;
			case "rush", "pounce", "jump" -> intact;
			default -> false;
			};
		}
	}

	public static Eligibility eligibility(int missingMask) {
		validate(missingMask);
		var attached = 6 - Integer.bitCount(missingMask);
		// Bit 1 is left front and bit 8 is right front; a stab needs that front leg and at least
		// four legs, and both stabs need both front legs and five.
		return new Eligibility(attached, (missingMask & 1) == 0 && attached >= 4, (missingMask & 8) == 0 && attached >= 4,
				(missingMask & 9) == 0 && attached >= 5, attached >= 4, missingMask == 0);
	}

	/** Armored attack choice: full rush, else left stab, else right stab, else no attack. */
	public static String armoredAttack(int missingMask) {
		var eligibility = eligibility(missingMask);
		return eligibility.intact() ? "rush_start" : eligibility.left() ? "stab_left" : eligibility.right() ? "stab_right" : "";
	}

	/** Whether a declared model bone is absent under the current mask. */
	public static boolean hidden(int missingMask, String bone) {
		// The mask bit index matches the index into UPPER and LOWER.
		for (var limb = 0; limb < 6; limb++)
			if ((missingMask & 1 << limb) != 0 && (UPPER[limb].equals(bone) || LOWER[limb].equals(bone)))
				return true;
		return false;
	}

	/** Bridge clip between a gait and the combat stance, with the wait before it and the phase to resume at. */
	public record Handoff(String clip, double waitSeconds, double resumePhase,
			boolean capturedPose) {
	}

	/** Picks the bridge clip for the current gait at the given normalized phase. */
	public static Handoff handoff(String currentState, double normalizedPhase, boolean damagedToCombat) {
		if (!Double.isFinite(normalizedPhase))
			throw new IllegalArgumentException("Finite phase required");
		if (!currentState.equals("walk") && !currentState.equals("run"))
			return new Handoff(damagedToCombat ? "damaged_to_combat" : "combat_to_damaged", 0, 0, true);
		// Wraps any finite phase into [0, 1), including negatives; for example, -0.25 becomes
		// 0.75.
		var phase = ((normalizedPhase % 1) + 1) % 1;
		double wait = 0;
		double target;
		if (!damagedToCombat) {
			// Snap to the nearer footfall without waiting.
			target = phase < .25 || phase >= .75 ? 0 : .5;
		} else if (Math.abs(phase) < 1e-9 || Math.abs(phase - .5) < 1e-9) {
			// Already on a footfall, so the bridge starts at once with no wait.
			target = phase < .25 ? 0 : .5;
		} else {
			target = phase < .5 ? .5 : 0;
			var remaining = phase < .5 ? .5 - phase : 1 - phase;
			// Wait is the remaining fraction of the cycle times its length, 1.25 s walking or 0.7
			// s running; for example, phase 0.3 walking gives 0.2 × 1.25 = 0.25 s.
			wait = remaining * (currentState.equals("walk") ? 1.25 : 0.7);
		}
		var clip = (damagedToCombat ? currentState + "_to_combat_" : "combat_to_" + currentState + "_")
				+ (target == 0 ? "phase_0" : "phase_half");
		return new Handoff(clip, wait, target, false);
	}

	/** Bridge clip, follow-up stab, bridge duration and resume point for one stab continuation. */
	public record Combo(String bridge, String next, double duration, double resumeAt) {
	}

	/** Returns the continuation between two stabs, or null when it is not allowed or queued too late. */
	public static Combo combo(int missingMask, String previous, String requested, double previousNormalizedTime) {
		var eligibility = eligibility(missingMask);
		// Only a switch to the other side, or to both, continues a combo; the same side or
		// starting from both never does.
		var validLine = previous.equals("left") && (requested.equals("right") || requested.equals("both"))
				|| previous.equals("right") && (requested.equals("left") || requested.equals("both"));
		// A follow-up queued after 70% of the previous stab is too late.
		if (!validLine || !Double.isFinite(previousNormalizedTime) || previousNormalizedTime < 0
				|| previousNormalizedTime > 0.7)
			return null;
		if (!eligibility.allows("stab_" + previous) || !eligibility.allows("stab_" + requested))
			return null;
		return new Combo("combo_" + previous + "_to_" + requested, "stab_" + requested,
				requested.equals("both") ? 0.35 : 0.25,
				requested.equals("both") ? 0.45 : 0.32);
	}

	/** Follow-up action when death, interruption or an invalid target breaks the current one. */
	public record Reaction(String clip, boolean cancel, boolean release, boolean harmlessLanding,
			boolean stopTravel) {
	}

	public static Reaction reaction(int missingMask, String currentAction, boolean dead, boolean removedValidLeg,
			boolean liveGrant) {
		var eligibility = eligibility(missingMask);
		if (dead)
			return new Reaction("death", true, true, false, true);
		// Airborne pounces and jumps miss with a harmless landing and keep travelling rather than
		// stopping.
		if (currentAction.equals("pounce_air") || currentAction.equals("jump")) {
			if (!eligibility.intact() || removedValidLeg || !liveGrant)
				return new Reaction("pounce_miss", true, false, true, false);
		} else if (currentAction.equals("pounce_land_grab") || currentAction.equals("pounce_pin")) {
			if (!eligibility.intact() || removedValidLeg || !liveGrant)
				return new Reaction("pounce_release", true, true, false, true);
		} else if (currentAction.startsWith("rush_") && (!eligibility.intact() || removedValidLeg)) {
			return new Reaction("rush_end", true, false, false, true);
		} else if (currentAction.equals("pounce_start") && (!eligibility.intact() || removedValidLeg || !liveGrant)
				|| (!eligibility.allows(currentAction)
						&& (currentAction.startsWith("stab_") || currentAction.equals("roar"))) || removedValidLeg) {
			// A stab or roar that is no longer allowed, a failed pounce start, or any valid leg
			// removed cancels the action; a spider with three or fewer legs falls back to the
			// damaged stance.
			return new Reaction(eligibility.retreatOnly() ? "combat_to_damaged" : "combat_idle", true, false, false,
					true);
		}
		// Otherwise the current action continues unchanged.
		return new Reaction(currentAction, false, false, false, false);
	}
}
