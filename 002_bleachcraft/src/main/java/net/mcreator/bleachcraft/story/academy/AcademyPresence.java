package net.mcreator.bleachcraft.story.academy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.story.trainee.TraineePresence;

/**
 * Which of the Academy's named NPCs belong in a player's world at a given moment. The rest of the
 * arc is pure {@link AcademyRules}.
 *
 * <p>A named academy figure shows up only if one of the player's offered or open quests puts them
 * in the scene, or an {@link #EXTRA} rule asks for them.
 */
public final class AcademyPresence {

	// Kept in every scene after the gate, whether a quest needs them or not.
	static final String ANCHOR = "onabara";

	/** Academy NPCs needed outside their own quests, each with the condition that brings them in. */
	static final Map<String, Predicate<TraineePresence.Facts>> EXTRA = new LinkedHashMap<>();

	static {
		// Sena is there for the Field Exercise offer and its briefing, and again for the aftermath.
		Predicate<TraineePresence.Facts> briefing = f -> f.phase(AcademyRules.Q_EXERCISE) == TraineePresence.Phase.OFFERED
				|| at(f, AcademyRules.Q_EXERCISE, "briefing");
		EXTRA.put("sena", briefing.or(f -> open(f, AcademyRules.Q_AFTERMATH)));
	}

	/**
	 * Only OPEN counts here; an offered quest does not satisfy it, which is why the Sena rule
	 * tests OFFERED on its own.
	 */
	static boolean open(TraineePresence.Facts f, String q) {
		return f.phase(q) == TraineePresence.Phase.OPEN;
	}

	/**
	 * True only while the quest is open and its current objective equals one of those listed; with
	 * no objectives given it is always false.
	 */
	static boolean at(TraineePresence.Facts f, String q, String... objectives) {
		if (!open(f, q)) {
			return false;
		}
		String now = f.objective(q);
		for (String o : objectives) {
			if (o.equals(now)) {
				return true;
			}
		}
		return false;
	}

	private AcademyPresence() {}

	/** The gatekeeper is no longer needed: the late quest is complete or at its ceremony/class
	 * steps, or the Academy is done, skipped or graduated. */
	public static boolean gatekeeperPast(TraineePresence.Facts f) {
		return f.phase("academy/late") == TraineePresence.Phase.COMPLETE || at(f, "academy/late", "ceremony", "class") || f.flag(AcademyRules.DONE)
				|| f.flag(AcademyRules.SKIPPED) || f.flag("academy.graduated");
	}

	/** Academy NPCs with a reason to be seen right now: those of offered or open Academy quests,
	 * plus the {@link #EXTRA} entries whose condition holds. */
	public static Set<String> needed(TraineePresence.Facts f) {
		Set<String> out = new LinkedHashSet<>();

		for (String quest : AcademyRules.QUESTS) {
			TraineePresence.Phase phase = f.phase(quest);
			// Completed or untouched quests keep nobody in the scene; only offered and open ones
			// contribute their NPCs.
			if (phase != TraineePresence.Phase.OFFERED && phase != TraineePresence.Phase.OPEN) {
				continue;
			}
			for (String npc : f.questNpcs(quest)) {
				if (AcademyNpcs.isAcademy(npc)) {
					out.add(npc);
				}
			}
		}
		// Extra entries come after the quest NPCs, in insertion order; the set drops any already
		// added.
		for (Map.Entry<String, Predicate<TraineePresence.Facts>> e : EXTRA.entrySet()) {
			if (e.getValue().test(f)) out.add(e.getKey());
		}
		return out;
	}

	/** A scene cast trimmed to what the player needs: non-academy NPCs always stand, the anchor
	 * stands after the gate, the gatekeeper leaves once past, and other academy NPCs appear only
	 * when {@linkplain #needed needed}. */
	public static List<String> filter(TraineePresence.Facts f, AcademyRules.Scene scene, List<String> cast) {
		Set<String> needed = needed(f);
		List<String> out = new ArrayList<>();
		// Relies on Scene declaration order: every scene declared after GATE keeps the anchor.
		boolean anchored = scene.ordinal() > AcademyRules.Scene.GATE.ordinal();
		boolean gatekeeperGone = gatekeeperPast(f);
		for (String id : cast) {
			// Checked before the needed test, so once past, the gatekeeper leaves even when a
			// quest or extra rule still lists them.
			if (gatekeeperGone && id.equals("academy_gatekeeper")) {
				continue;
			}
			if (needed.contains(id) || (anchored && id.equals(ANCHOR)) || !AcademyNpcs.isAcademy(id)) {
				out.add(id);
			}
		}
		// Never leave a non-empty cast with nobody: fall back to its first member.
		if (out.isEmpty() && !cast.isEmpty()) {
			// The fallback skips every rule above; in GATE the first member is the gatekeeper.
			out.add(cast.getFirst());
		}
		return out;
	}
}
