/*
 * Collects a player's purchased evolution nodes from the beast, Menos, Adjuchas and Vasto progress
 * capabilities into per-stage Body records, then scores them into Adaptation cards. of() builds
 * one Body for each stage whose progress is present and active, with Traits that carry the node's
 * title, phase, effects and a major flag. offer() first deals a card for each Beast, Adjuchas or
 * Vasto body that maps to an adaptation. It then fills the remaining slots with leaning
 * adaptations, ranked by their score divided by their tier-three threshold. Each card's tier comes
 * from ArrancarAdaptation.tierFor of its summed weights, and the class keeps no state between
 * calls.
 */
package net.mcreator.bleachcraft.progression.adaptation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionTree;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** Read-only history behind an Arrancar Adaptation card. Nothing here changes a reward or a purchased node. */
public final class ArrancarAdaptationHistory {
	/**
	 * Caps the titles listed on one card; the weighted traits beyond this count go into
	 * Offer.more.
	 */
	public static final int TRAITS_SHOWN = 3;
	/**
	 * Caps the whole hand; body cards are added first, so leanings only fill the slots that
	 * remain.
	 */
	public static final int OFFERED = 5;

	public enum Stage {
		BEAST, MENOS, ADJUCHAS, VASTO
	}

	public record Effect(String type, double amount) {
	}

	/**
	 * major is true when the source node belongs to an exclusive group, which is what Adjuchas and
	 * Vasto body cards count when no explicit key weight exists.
	 */
	public record Trait(String id, String title, int phase, boolean major, List<Effect> effects) {
	}

	public record Body(Stage stage, String variant, List<Trait> traits) {
	}

	/**
	 * more is the weighted trait count minus TRAITS_SHOWN, floored at zero, so 5 weighted traits
	 * give more = 2.
	 */
	public record Offer(ArrancarAdaptation adaptation, int tier, List<String> traits, int more) {
	}

	private ArrancarAdaptationHistory() {
	}

	/**
	 * Bodies are appended in the fixed order Beast, Menos, Adjuchas, Vasto. A stage whose tree
	 * lookup returns null still yields a Body with no traits, and purchased ids that the tree does
	 * not know are skipped.
	 */
	public static List<Body> of(Player player) {
		List<Body> out = new ArrayList<>();

		BeastEvolutionProgress beast = BeastEvolutionCapability.get(player);
		// Beast progress has no initialized flag, so a blank or non-beast variant is what excludes
		// it.
		if (beast != null && HollowFormTypes.isBeast(beast.variant) && !beast.variant.isBlank()) {
			BeastEvolutionTree tree = BeastEvolutionRegistry.getTree(beast.variant);
			List<Trait> traits = new ArrayList<>();
			if (tree != null) {
				for (String id : beast.purchasedNodes) {
					BeastEvolutionTree.Node node = tree.getNode(id);
					if (node == null)
						continue;
					List<Effect> effects = node.effects.stream().map(e -> new Effect(e.type, e.amount)).toList();
					traits.add(new Trait(node.id, node.title, node.phase, !node.exclusiveGroup.isEmpty(), effects));
				}
			}
			out.add(new Body(Stage.BEAST, HollowFormTypes.normalize(beast.variant), traits));
		}

		MenosEvolutionProgress menos = MenosEvolutionCapability.get(player);
		if (menos != null && menos.initialized) {
			MenosEvolutionTree tree = MenosEvolutionRegistry.getTree();
			List<Trait> traits = new ArrayList<>();
			for (String id : menos.purchasedNodes) {
				MenosEvolutionTree.Node node = tree.getNode(id);
				if (node == null)
					continue;
				List<Effect> effects = node.effects.stream().map(e -> new Effect(e.type, e.amount)).toList();
				traits.add(new Trait(node.id, node.title, node.phase, !node.exclusiveGroup.isEmpty(), effects));
			}
			// Menos uses one shared tree, so its Body has an empty variant; offer() never deals a
			// Menos body card, but its traits still feed every leaning score.
			out.add(new Body(Stage.MENOS, "", traits));
		}

		AdjuchasEvolutionProgress adjuchas = AdjuchasEvolutionCapability.get(player);
		if (adjuchas != null && adjuchas.initialized && AdjuchasEvolutionRegistry.isSupportedVariant(adjuchas.variant)) {
			AdjuchasEvolutionTree tree = AdjuchasEvolutionRegistry.getTree(adjuchas.variant);
			List<Trait> traits = new ArrayList<>();
			if (tree != null) {
				for (String id : adjuchas.purchasedNodes) {
					AdjuchasEvolutionTree.Node node = tree.getNode(id);
					if (node == null)
						continue;
					List<Effect> effects = node.effects.stream().map(e -> new Effect(e.type, e.amount)).toList();
					traits.add(new Trait(node.id, node.title, node.phase, !node.exclusiveGroup.isEmpty(), effects));
				}
			}
			out.add(new Body(Stage.ADJUCHAS, HollowFormTypes.normalize(adjuchas.variant), traits));
		}

		VastoEvolutionProgress vasto = VastoEvolutionCapability.get(player);
		if (vasto != null && vasto.initialized && VastoEvolutionRegistry.isSupportedVariant(vasto.variant)) {
			VastoEvolutionTree tree = VastoEvolutionRegistry.getTree(vasto.variant);
			List<Trait> traits = new ArrayList<>();
			if (tree != null) {
				for (String id : vasto.purchasedNodes) {
					VastoEvolutionTree.Node node = tree.getNode(id);
					if (node == null)
						continue;
					List<Effect> effects = node.effects.stream().map(e -> new Effect(e.type, e.amount)).toList();
					traits.add(new Trait(node.id, node.title, node.phase, !node.exclusiveGroup.isEmpty(), effects));
				}
			}
			out.add(new Body(Stage.VASTO, HollowFormTypes.normalize(vasto.variant), traits));
		}

		return out;
	}

	/**
	 * Deals one card per authored body, then fills up to OFFERED cards with the strongest
	 * leanings; each card shows up to three traits.
	 */
	public static List<Offer> offer(List<Body> bodies) {
		List<Offer> out = new ArrayList<>(OFFERED);
		// Menos is left out of this pass, and a body whose variant has no adaptation (forBody
		// returns null) deals no card.
		for (Stage stage : List.of(Stage.BEAST, Stage.ADJUCHAS, Stage.VASTO)) {
			Body body = body(bodies, stage);
			ArrancarAdaptation adaptation = body == null ? null : ArrancarAdaptation.forBody(body.variant());
			if (adaptation != null)
				out.add(scoreBody(adaptation, body));
		}

		List<Offer> leanings = new ArrayList<>();
		List<Double> strength = new ArrayList<>();
		for (ArrancarAdaptation adaptation : ArrancarAdaptation.values()) {
			if (adaptation.kind != ArrancarAdaptation.Kind.LEANING)
				continue;
			Scored scored = scoreLeaning(adaptation, bodies);
			leanings.add(scored.offer());
			// Normalising by tierThree ranks leanings by how close they are to their top tier,
			// e.g. a score of 30 against 60 (0.5) outranks 40 against 100 (0.4).
			strength.add(scored.score() / adaptation.tierThree);
		}

		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < leanings.size(); i++)
			order.add(i);
		// Sorts indices by negated strength so the strongest come first; List.sort is stable, so
		// ties keep enum declaration order.
		order.sort(Comparator.comparingDouble(index -> -strength.get(index)));

		// Every leaning is scored, including those scoring zero, so weak leanings can still fill
		// empty slots up to OFFERED.
		for (int index : order) {
			if (out.size() >= OFFERED)
				break;
			out.add(leanings.get(index));
		}
		return out;
	}

	/**
	 * Sums the integer weight of each trait; traits weighing zero or less add nothing and never
	 * appear among the titles.
	 */
	static Offer scoreBody(ArrancarAdaptation adaptation, Body body) {
		List<Weighted> weighted = new ArrayList<>();
		double score = 0.0D;
		for (Trait trait : body.traits()) {
			int weight = bodyWeight(adaptation, trait);
			if (weight <= 0)
				continue;
			score += weight;
			weighted.add(new Weighted(trait, weight));
		}
		return new Offer(adaptation, adaptation.tierFor(score), titles(weighted),
				Math.max(0, weighted.size() - TRAITS_SHOWN));
	}

	/**
	 * An explicit key weight for the trait id always wins, even if zero. Without one, only
	 * Adjuchas and Vasto kinds give 1 per major trait, and every other case gives 0.
	 */
	static int bodyWeight(ArrancarAdaptation adaptation, Trait trait) {
		Integer key = adaptation.keys.get(trait.id());
		if (key != null)
			return key;
		boolean lineageMajors = adaptation.kind == ArrancarAdaptation.Kind.ADJUCHAS
				|| adaptation.kind == ArrancarAdaptation.Kind.VASTO;
		return lineageMajors && trait.major() ? 1 : 0;
	}

	private record Scored(Offer offer, double score) {
	}

	private record Weighted(Trait trait, double weight) {
	}

	/**
	 * A trait's share is the sum of its effects' leaning scores, taken across every body including
	 * Menos, and the raw total is returned alongside the card for ranking.
	 */
	private static Scored scoreLeaning(ArrancarAdaptation adaptation, List<Body> bodies) {
		List<Weighted> weighted = new ArrayList<>();
		double score = 0.0D;
		for (Body body : bodies) {
			for (Trait trait : body.traits()) {
				double share = 0.0D;
				for (Effect effect : trait.effects())
					share += leaningScore(adaptation, body.stage(), effect);
				if (share <= 0.0D)
					continue;
				score += share;
				weighted.add(new Weighted(trait, share));
			}
		}
		Offer offer = new Offer(adaptation, adaptation.tierFor(score), titles(weighted),
				Math.max(0, weighted.size() - TRAITS_SHOWN));
		return new Scored(offer, score);
	}

	/**
	 * Non-positive amounts never count. For example, max_health_add 20 gives 5 to DEEP_RESERVOIR,
	 * and a Beast move_speed_pct of 9 gives 3 to SONIDO_INSTINCT where another stage would give 9.
	 */
	static double leaningScore(ArrancarAdaptation adaptation, Stage stage, Effect effect) {
		String type = bare(effect.type());
		double amount = effect.amount();
		if (amount <= 0.0D)
			return 0.0D;
		return switch (adaptation) {
			case DENSE_HIERRO -> type.equals("defense_pct") ? amount : 0.0D;
			case DEEP_RESERVOIR -> type.equals("max_health_add") ? amount / 4.0D
					: type.equals("reiryoku_regen_pct") ? amount : 0.0D;
			// Cero and horned barrage damage are excluded here so that they only feed
			// CERO_COMPRESSION.
			case PREDATOR_INSTINCT -> type.endsWith("_damage_pct") && !cero(type) ? amount : 0.0D;
			case CERO_COMPRESSION -> type.equals("cero_damage_pct") || type.equals("horned_barrage_damage_pct")
					? amount : type.equals("cero_width_pct") || type.equals("cero_length_pct") ? amount / 2.0D : 0.0D;
			case SONIDO_INSTINCT -> type.equals("move_speed_pct") ? stage == Stage.BEAST ? amount / 3.0D : amount : 0.0D;
			case HUNT_RHYTHM -> type.endsWith("_cooldown_pct") ? amount : 0.0D;
			default -> 0.0D;
		};
	}

	private static boolean cero(String type) {
		return type.startsWith("cero_") || type.startsWith("horned_barrage");
	}

	/**
	 * Lowercases the type and strips at most one stage prefix, so "ADJUCHAS_defense_pct" reads as
	 * "defense_pct" and matches the same rule as an unprefixed effect.
	 */
	static String bare(String type) {
		String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
		for (String prefix : List.of("adjuchas_", "menos_", "vasto_"))
			if (lower.startsWith(prefix))
				return lower.substring(prefix.length());
		return lower;
	}

	/**
	 * Orders by weight descending, then by higher phase. Repeated titles are listed once, so a
	 * card can show fewer than TRAITS_SHOWN titles while more still counts every weighted trait
	 * past the cap.
	 */
	private static List<String> titles(List<Weighted> weighted) {
		List<Weighted> sorted = new ArrayList<>(weighted);
		sorted.sort(Comparator.comparingDouble((Weighted item) -> -item.weight())
				.thenComparingInt(item -> -item.trait().phase()));
		List<String> out = new ArrayList<>();
		for (Weighted w : sorted) {
			if (out.size() >= TRAITS_SHOWN)
				break;
			if (!out.contains(w.trait().title()))
				out.add(w.trait().title());
		}
		return out;
	}

	/**
	 * Returns the first body of that stage; of() adds at most one per stage.
	 */
	private static @Nullable Body body(List<Body> bodies, Stage stage) {
		for (Body body : bodies)
			if (body.stage() == stage)
				return body;
		return null;
	}
}
