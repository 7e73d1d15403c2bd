package net.mcreator.bleachcraft.faction;

import java.util.EnumSet;
import java.util.Set;

import net.mcreator.bleachcraft.faction.FactionIdentity.Faction;
import net.mcreator.bleachcraft.faction.FactionIdentity.SubFaction;

import org.jspecify.annotations.Nullable;

/**
 * The kill-consequence rules: given the killer's and victim's identities, the
 * change to the killer's loyalty spread. Each magnitude is a named constant.
 *
 * <p>The rules:
 * <ol>
 *   <li>victim is a vizard -> -{@link #VIZARD_VICTIM_SHINIGAMI_PENALTY} shinigami</li>
 *   <li>killer is a vizard, victim's main is SHINIGAMI -> no change</li>
 *   <li>victim is human -> -{@link #HUMAN_VICTIM_SHINIGAMI_PENALTY} shinigami</li>
 *   <li>otherwise the victim's main loses {@link #ARRANCAR_VICTIM_PENALTY} for an
 *       arrancar, {@link #HOLLOW_VICTIM_PENALTY} for a hollow,
 *       {@link #OWN_FACTION_PENALTY} when it is the killer's own main and
 *       {@link #OTHER_FACTION_PENALTY} otherwise. An other-faction kill gives the
 *       killer's main +{@link #OTHER_FACTION_GAIN}; an own-faction kill gives every
 *       other faction +{@link #OWN_FACTION_OPPOSING_GAIN}, unless the victim is a
 *       renegade;</li>
 *   <li>victim is a renegade (own-main standing at or below
 *       {@link #RENEGADE_THRESHOLD}) -> +{@link #RENEGADE_BONUS} to the killer's
 *       main on top.</li>
 * </ol>
 */
public final class FactionStandingRules {
	/* === Magnitudes === */
	public static final int OTHER_FACTION_GAIN = 1;
	/**
	 * With OTHER_FACTION_GAIN 1, an ordinary other-faction kill nets the killer -2 on the victim's
	 * main and +1 on its own.
	 */
	public static final int OTHER_FACTION_PENALTY = 2;
	public static final int OWN_FACTION_PENALTY = 1;
	public static final int OWN_FACTION_OPPOSING_GAIN = 1;
	public static final int VIZARD_VICTIM_SHINIGAMI_PENALTY = 1;
	public static final int HUMAN_VICTIM_SHINIGAMI_PENALTY = 1;
	/** Killing an arrancar costs no hollow standing. */
	public static final int ARRANCAR_VICTIM_PENALTY = 0;
	public static final int HOLLOW_VICTIM_PENALTY = 2;
	/**
	 * Inclusive: a victim at exactly -100 counts as a renegade.
	 */
	public static final int RENEGADE_THRESHOLD = -100;
	public static final int RENEGADE_BONUS = 2;

	/**
	 * The factions whose negative standing a pure-Hollow player ignores (currently all of them).
	 */
	public static final Set<Faction> HOLLOW_IGNORES_NEGATIVE = EnumSet.allOf(Faction.class);

	public record Outcome(FactionLoyalty delta, String rule) {
		public boolean none() {
			// Only the delta decides a no-op; the rule text is just for logging.
			return delta.isZero();
		}
	}

	/**
	 * @param victimOwnLoyalty the victim's standing in its own main faction; at or
	 *        below {@link #RENEGADE_THRESHOLD} the victim counts as a renegade
	 */
	public static Outcome apply(@Nullable FactionIdentity killer, @Nullable FactionIdentity victim,
			int victimOwnLoyalty) {
		// mainOf is checked up front, so kMain is non-null everywhere below.
		if (killer == null || mainOf(killer) == null) return new Outcome(FactionLoyalty.ZERO, "killer has no faction");
		// victim.none() is checked here, yet vMain may still be null for a sub-only human; rule 3
		// and the check below cover that case.
		if (victim == null || victim.none()) return new Outcome(FactionLoyalty.ZERO, "victim has no faction");
		Faction kMain = mainOf(killer);
		Faction vMain = mainOf(victim);

		// Rule 1: killing a vizard costs shinigami standing.
		if (victim.sub() == SubFaction.VIZARD)
			return new Outcome(FactionLoyalty.ZERO.add(Faction.SHINIGAMI, -VIZARD_VICTIM_SHINIGAMI_PENALTY),
					"vizard victim");

		// Rule 2: a vizard killing a shinigami has no consequence.
		if (killer.sub() == SubFaction.VIZARD && vMain == Faction.SHINIGAMI)
			return new Outcome(FactionLoyalty.ZERO, "vizard kills shinigami");

		// Rule 3: killing a human costs shinigami standing.
		if (victim.sub() == SubFaction.HUMAN)
			return new Outcome(FactionLoyalty.ZERO.add(Faction.SHINIGAMI, -HUMAN_VICTIM_SHINIGAMI_PENALTY),
					"human victim");

		// Reached by a victim with a sub but no main, other than a vizard or human.
		if (vMain == null) return new Outcome(FactionLoyalty.ZERO, "victim has no main faction");

		boolean ownKill = kMain == vMain;
		// Renegade status depends only on the victim's number, not on either identity.
		boolean renegade = victimOwnLoyalty <= RENEGADE_THRESHOLD;

		// The victim's faction takes the penalty first.
		int victimPenalty = victim.sub() == SubFaction.ARRANCAR ? ARRANCAR_VICTIM_PENALTY
				: vMain == Faction.HOLLOW ? HOLLOW_VICTIM_PENALTY
				: ownKill ? OWN_FACTION_PENALTY : OTHER_FACTION_PENALTY;
		// An arrancar victim adds -0, so only the killer-side gains remain in the delta.
		FactionLoyalty delta = FactionLoyalty.ZERO.add(vMain, -victimPenalty);
		String rule;
		// Example: a Shinigami killing a non-renegade Shinigami gives shinigami -1 and +1 each to
		// hollow, fullbringer and quincy.
		if (ownKill) {
			// Killing an own-faction renegade earns no opposing gains; the bonus below pays
			// instead.
			if (!renegade) {
				for (Faction f : Faction.values()) {
					if (f == kMain) continue;
					delta = delta.add(f, OWN_FACTION_OPPOSING_GAIN);
				}
			}
			rule = "own-faction kill";
		} else {
			delta = delta.add(kMain, OTHER_FACTION_GAIN);
			rule = "other-faction kill";
		}
		// Rule 4: killing a renegade pays on top.
		if (renegade) {
			// Example: killing an other-faction renegade gives kMain +1 +2 = +3.
			delta = delta.add(kMain, RENEGADE_BONUS);
			rule += " + renegade bonus";
		}
		return new Outcome(delta, rule);
	}

	/** A sub-only identity resolves to the main its sub implies (arrancar to Hollow,
	 *  vizard to Shinigami); a main always answers for itself. */
	public static @Nullable Faction mainOf(FactionIdentity id) {
		// An explicit main always takes priority over any main implied by the sub.
		if (id.main() != null) return id.main();
		// When main is null, sub must be non-null or the switch throws.
		return switch (id.sub()) {
			case VIZARD -> Faction.SHINIGAMI;
			case ARRANCAR -> Faction.HOLLOW;
			default -> null;
		};
	}

	/**
	 * Whether negative standing with {@code axis} matters for {@code player}: false for a
	 * pure-Hollow player (Hollow main, not an arrancar) on any faction in
	 * {@link #HOLLOW_IGNORES_NEGATIVE}, true otherwise.
	 */
	public static boolean negativesMatter(@Nullable FactionIdentity player, Faction axis) {
		boolean pureHollow = player != null && mainOf(player) == Faction.HOLLOW
				&& player.sub() != SubFaction.ARRANCAR; // arrancar keep the normal rules
		// With every faction in the set, a pure Hollow ignores negatives on all axes.
		return !pureHollow || !HOLLOW_IGNORES_NEGATIVE.contains(axis);
	}

	/** Standing on one axis, with negatives that don't matter ({@link #negativesMatter}
	 *  false) read as 0. */
	public static int effective(@Nullable FactionIdentity player, FactionLoyalty loyalty, Faction axis) {
		int raw = loyalty.get(axis);
		// Only negatives are clamped; positive standing always reads through unchanged.
		return raw < 0 && !negativesMatter(player, axis) ? 0 : raw;
	}

	/** Whole-book view under {@link #effective}. */
	public static FactionLoyalty effective(@Nullable FactionIdentity player, FactionLoyalty loyalty) {
		// Each axis is computed from the original loyalty, so the rewrites in this loop don't
		// affect each other.
		FactionLoyalty out = loyalty;
		for (Faction f : Faction.values())
			out = out.with(f, effective(player, loyalty, f));
		return out;
	}

	private FactionStandingRules() {}
}
