package net.mcreator.bleachcraft.entity.hollow.spider;

import net.mcreator.bleachcraft.entity.hollow.combat.CombatMemory;
import net.minecraft.world.phys.Vec3;

/** Timing decisions for spider combat clips. */
public final class SpiderCombatFlow {
	private SpiderCombatFlow() {
	}

	/** Movement instruction for the current clip. */
	public enum Movement {
		PURSUE, ANTICIPATE, BRACE
	}

	/** Chooses whether the spider pursues, anticipates or holds still for the given clip and timing. */
	public static Movement movement(String clip, double seconds, long age) {
		if (clip.startsWith("stab_")) {
			// Seconds are converted to ticks to compare with commitment; the stab only resumes
			// pursuit 0.05 s after contact ends.
			return seconds * 20.0 < SpiderTuning.commitment(clip) ? Movement.ANTICIPATE
					: seconds > SpiderTuning.contactEnd(clip) + 0.05 ? Movement.PURSUE : Movement.BRACE;
		}
		if (clip.equals("rush_end") || clip.equals("pounce_miss"))
			return age >= 4 ? Movement.PURSUE : Movement.BRACE;
		return clip.equals("roar") || clip.contains("_to_combat") || clip.startsWith("combat_to_") || clip.equals("combat_idle")
				|| clip.equals("walk") || clip.equals("run") || clip.startsWith("walk_missing") || clip.startsWith("run_missing")
				|| clip.startsWith("crawl_") ? Movement.PURSUE : Movement.BRACE;
	}

	public static boolean committed(String clip, double seconds) {
		// Committed covers the window from the commitment tick through contact end, inclusive at
		// both ends.
		return clip.startsWith("stab_") && seconds * 20.0 >= SpiderTuning.commitment(clip)
				&& seconds <= SpiderTuning.contactEnd(clip);
	}

	/**
	 * Allows a continuation only below two combo steps and while both readiness conditions hold.
	 */
	public static boolean armoredContinuation(int combo, boolean reachableReady, boolean orientedTowardTarget) {
		return combo < 2 && reachableReady && orientedTowardTarget;
	}

	/** Predicts the target's position from horizontal velocity; look-ahead is capped at 12 ticks and 2 blocks. */
	public static Vec3 predict(CombatMemory.Observation observation, long now, int authoredAnticipationTicks) {
		// Look-ahead is the observation's age plus the authored anticipation, clamped to 0 to 12
		// ticks; for example, 5 ticks old plus 10 authored gives 12.
		var ticks = Math.clamp((double) now - observation.tick() + authoredAnticipationTicks, 0D, 12D);
		// Only horizontal velocity is used, so prediction never leads a jump or fall.
		var offset = observation.velocity().multiply(1, 0, 1).scale(ticks);
		// The offset is capped at 2 blocks; for example, 0.3 blocks per tick over 12 ticks gives
		// 3.6 and is scaled down to 2.
		if (offset.length() > 2)
			offset = offset.normalize().scale(2);
		return observation.position().add(offset);
	}

	/** Armored routing: intact bodies rush when clear and far enough; otherwise only an allowed stab is returned. */
	public static String breakout(int missingMask, String reachableStab, double distance, boolean rushPathClear) {
		var eligibility = SpiderLimbController.eligibility(missingMask);
		if (eligibility.intact() && distance >= 4.5 && rushPathClear)
			return "rush_start";
		// An empty string means no armored attack; callers must treat it as "do nothing".
		if (!eligibility.allows(reachableStab) || !reachableStab.startsWith("stab_"))
			return "";
		return reachableStab;
	}
}
