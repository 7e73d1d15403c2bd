/*
 * Drives a Hollow player through up to four evolution trees (Beast, Menos, Adjuchas, Vasto Lorde)
 * until the mask is torn and they become an Arrancar. Each tree is a Tree record of lambdas over
 * that tree's capability and service, so fill, finish and backfill treat all four alike. pick
 * moves one step per call: it backfills trees below the current rank, then opens the current tree,
 * or fills it and evolves into the next body, sending clickable buttons that rerun pick. auto
 * repeats those steps with random bodies until rank 4 and then tears the mask. Both use a Random
 * seeded from the player's own random.
 */
package net.mcreator.bleachcraft.command.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionTree;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.EvolutionPagePayload;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

final class ArrancarFastTrack extends BleachCommand {
	/**
	 * The constructor is private and every member is static, so the class is only a holder for
	 * these helpers.
	 */
	private ArrancarFastTrack() {
	}

	/**
	 * Command run by every clickable button; choose appends a space and a body id to it.
	 */
	static final String PICK = "/evolution arrancar pick";
	/**
	 * Body lists returned by nextBodies: Beast bodies below rank 1, Adjuchas bodies at rank 2,
	 * Vasto bodies at rank 3.
	 */
	static final List<String> BEAST_BODIES = List.of("mindless", "scorpion", "mosquito", "cyclops");
	static final List<String> ADJUCHAS_BODIES = List.of("adjuchas", "adjuchas_fishbone", "adjuchas_horned", "adjuchas_tentacles", "adjuchas_panther");
	static final List<String> VASTO_BODIES = List.of("vasto_water", "vasto_white");

	/**
	 * A flattened tree node: its id, the phase it counts toward, and its exclusive group, where an
	 * empty group means fill never blocks it.
	 */
	record Pick(String id, int phase, String group) {
	}

	/** One evolution tree toward becoming an Arrancar, with the hooks that read and drive its progress. */
	record Tree(String name, int maxPhase, int perPhase,
						Function<ServerPlayer, @Nullable Set<String>> owned,
						Function<ServerPlayer, List<Pick>> nodes,
						Consumer<ServerPlayer> open,
						Predicate<ServerPlayer> isOpen,
						Predicate<ServerPlayer> capped,
						BiPredicate<ServerPlayer, String> buy,
						Predicate<ServerPlayer> capstone,
						Consumer<ServerPlayer> forceCap,
						Function<ServerPlayer, List<Pick>> savedNodes,
						BiConsumer<ServerPlayer, Random> settle) {
		/**
		 * Total picks the tree needs; for example Beast is 4 phases × 2 = 8, Menos is 3 × 2 = 6.
		 */
		int required() {
			return maxPhase * perPhase;
		}

		/**
		 * A missing progress set counts as zero picks.
		 */
		int bought(ServerPlayer player) {
			Set<String> set = owned.apply(player);
			return set == null ? 0 : set.size();
		}

		/**
		 * Needs both the capstone and the full pick count, so a capped tree at 7/8 is still not
		 * done and finish or backfill will run on it.
		 */
		boolean done(ServerPlayer player) {
			return capped.test(player) && bought(player) >= required();
		}
	}

	/**
	 * Maps a tree's nodes to Picks; a null tree gives an empty list, so fill then buys nothing.
	 */
	static List<Pick> picks(@Nullable BeastEvolutionTree tree) {
		return tree == null ? List.of()
				: tree.nodes.stream().map(n -> new Pick(n.id, n.phase, n.exclusiveGroup)).toList();
	}

	static List<Pick> picks(@Nullable MenosEvolutionTree tree) {
		return tree == null ? List.of()
				: tree.nodes.stream().map(n -> new Pick(n.id, n.phase, n.exclusiveGroup)).toList();
	}

	static List<Pick> picks(@Nullable AdjuchasEvolutionTree tree) {
		return tree == null ? List.of()
				: tree.nodes.stream().map(n -> new Pick(n.id, n.phase, n.exclusiveGroup)).toList();
	}

	static List<Pick> picks(@Nullable VastoEvolutionTree tree) {
		return tree == null ? List.of()
				: tree.nodes.stream().map(n -> new Pick(n.id, n.phase, n.exclusiveGroup)).toList();
	}

	/** Marks phases 1 to max as completed. */
	static void phases(Set<String> completed, int max) {
		// Keys take the form "phase_1" … "phase_N"; calling this again adds the same keys, so open
		// and settle can both use it.
		for (int phase = 1; phase <= max; phase++)
			completed.add("phase_" + phase);
	}

	/**
	 * Hooks in order: owned set, active-tree nodes, open, isOpen, capstone-done, buy, activate
	 * capstone, force capstone, saved-variant nodes, settle.
	 */
	static final Tree BEAST = new Tree("Beast", 4, 2, p -> {
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(p);
		return progress == null ? null : progress.purchasedNodes;
	}, p -> picks(BeastEvolutionService.getActiveTree(p)), p -> {
		// Opening initializes the progress, marks all four phases complete, raises earned points
		// to at least 8 (the required() count), and clears the capstone and readyForMenos flags so
		// isOpen reads true, then marks dirty and syncs.
		BeastEvolutionService.initializeIfNeeded(p);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(p);
		if (progress == null)
			return;
		phases(progress.completedPhases, 4);
		progress.earnedPoints = Math.max(progress.earnedPoints, 8);
		progress.capstoneComplete = false;
		progress.readyForMenos = false;
		progress.markDirty();
		BeastEvolutionService.sync(p);
	}, p -> {
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(p);
		// Open means the capstone is not yet done and at least four phases are recorded.
		return progress != null && !progress.capstoneComplete && progress.completedPhases.size() >= 4;
	}, p -> {
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(p);
		return progress != null && progress.capstoneComplete;
	}, BeastEvolutionService::purchaseNode, BeastEvolutionService::activateCapstone, p -> {
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(p);
		if (progress == null)
			return;
		// Forcing the capstone sets the flags directly instead of going through activateCapstone.
		progress.capstoneComplete = true;
		progress.readyForMenos = true;
		progress.markDirty();
		BeastEvolutionService.sync(p);
	}, p -> {
		// Reads the tree by the stored variant from the registry rather than the active tree, so
		// it serves backfill when the player has already left this rank.
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(p);
		return progress == null ? List.of() : picks(BeastEvolutionRegistry.getTree(progress.variant));
	}, (p, random) -> {
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(p);
		if (progress == null)
			return;
		// An unknown variant is replaced by a random registered tree. Settle then sets phases and
		// points but neither marks dirty nor syncs; backfill's forceCap does both afterwards.
		if (BeastEvolutionRegistry.getTree(progress.variant) == null) {
			List<BeastEvolutionTree> trees = new ArrayList<>(BeastEvolutionRegistry.getTrees());
			progress.resetToVariant(trees.get(random.nextInt(trees.size())).variant);
		}
		phases(progress.completedPhases, 4);
		progress.earnedPoints = Math.max(progress.earnedPoints, 8);
		progress.capstoneComplete = false;
	});

	/**
	 * Menos has 3 phases of 2 picks, 6 in all, and its saved nodes come from the registry's single
	 * tree rather than a variant.
	 */
	static final Tree MENOS = new Tree("Menos", 3, 2, p -> {
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(p);
		return progress == null ? null : progress.purchasedNodes;
	}, p -> picks(MenosEvolutionService.getActiveTree(p)), p -> {
		MenosEvolutionService.initializeIfNeeded(p);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(p);
		if (progress == null)
			return;
		// initialized is set explicitly even after initializeIfNeeded.
		progress.initialized = true;
		phases(progress.completedPhases, 3);
		progress.earnedPoints = Math.max(progress.earnedPoints, 6);
		progress.capstoneComplete = false;
		progress.readyForAdjuchas = false;
		progress.markDirty();
		MenosEvolutionService.sync(p);
	}, p -> {
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(p);
		return progress != null && !progress.capstoneComplete && progress.completedPhases.size() >= 3;
	}, p -> {
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(p);
		return progress != null && progress.capstoneComplete;
	}, MenosEvolutionService::purchaseNode, MenosEvolutionService::activateCapstone, p -> {
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(p);
		if (progress == null)
			return;
		progress.capstoneComplete = true;
		progress.readyForAdjuchas = true;
		progress.markDirty();
		MenosEvolutionService.sync(p);
	}, p -> picks(MenosEvolutionRegistry.getTree()), (p, random) -> {
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(p);
		if (progress == null)
			return;
		progress.initialized = true;
		phases(progress.completedPhases, 3);
		progress.earnedPoints = Math.max(progress.earnedPoints, 6);
		progress.capstoneComplete = false;
	});

	/**
	 * Adjuchas uses 4 phases of 2 picks and a variant-keyed saved tree, like Beast.
	 */
	static final Tree ADJUCHAS = new Tree("Adjuchas", 4, 2, p -> {
		AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(p);
		return progress == null ? null : progress.purchasedNodes;
	}, p -> picks(AdjuchasEvolutionService.getTree(p)), p -> {
		AdjuchasEvolutionService.initializeIfNeeded(p);
		AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(p);
		if (progress == null)
			return;
		progress.initialized = true;
		phases(progress.completedPhases, 4);
		progress.earnedPoints = Math.max(progress.earnedPoints, 8);
		progress.capstoneComplete = false;
		progress.readyForChapter6 = false;
		progress.markDirty();
		AdjuchasEvolutionService.sync(p);
	}, p -> {
		AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(p);
		// Unlike the other trees, open also requires readyForChapter6 to be false.
		return progress != null && !progress.capstoneComplete && !progress.readyForChapter6
				&& progress.completedPhases.size() >= 4;
	}, p -> {
		AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(p);
		return progress != null && progress.capstoneComplete;
	}, AdjuchasEvolutionService::purchaseNode, AdjuchasEvolutionService::activateCapstone, p -> {
		AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(p);
		if (progress == null)
			return;
		progress.capstoneComplete = true;
		progress.readyForChapter6 = true;
		progress.markDirty();
		AdjuchasEvolutionService.sync(p);
	}, p -> {
		AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(p);
		return progress == null ? List.of() : picks(AdjuchasEvolutionRegistry.getTree(progress.variant));
	}, (p, random) -> {
		AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(p);
		if (progress == null)
			return;
		// An unsupported variant gets a random registered tree id, and the owned picks are cleared
		// so that fill starts from none on the new tree.
		if (!AdjuchasEvolutionRegistry.isSupportedVariant(progress.variant)) {
			List<AdjuchasEvolutionTree> trees = new ArrayList<>(AdjuchasEvolutionRegistry.getTrees());
			progress.variant = trees.get(random.nextInt(trees.size())).id;
			progress.purchasedNodes.clear();
		}
		progress.initialized = true;
		phases(progress.completedPhases, 4);
		progress.earnedPoints = Math.max(progress.earnedPoints, 8);
		progress.capstoneComplete = false;
		progress.readyForChapter6 = false;
	});

	/**
	 * Vasto Lorde has no ready flag to clear or set, and open first assigns an initial Vasto form
	 * when the player is not yet an initialized Vasto.
	 */
	static final Tree VASTO = new Tree("Vasto Lorde", 4, 2, p -> {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(p);
		return progress == null ? null : progress.purchasedNodes;
	}, p -> picks(VastoEvolutionService.getTree(p)), p -> {
		VastoEvolutionService.initializeIfNeeded(p);
		if (!VastoEvolutionService.isActualInitializedVasto(p))
			VastoEvolutionService.assignInitialVastoForm(p);
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(p);
		if (progress == null)
			return;
		phases(progress.completedPhases, 4);
		progress.earnedPoints = Math.max(progress.earnedPoints, 8);
		progress.capstoneComplete = false;
		progress.markDirty();
		VastoEvolutionService.sync(p);
	}, p -> {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(p);
		// The tree counts as open only when the service also reports an initialized Vasto.
		return progress != null && !progress.capstoneComplete && progress.completedPhases.size() >= 4
				&& VastoEvolutionService.isActualInitializedVasto(p);
	}, p -> {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(p);
		return progress != null && progress.capstoneComplete;
	}, VastoEvolutionService::purchaseNode, VastoEvolutionService::activateCapstone, p -> {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(p);
		if (progress == null)
			return;
		progress.capstoneComplete = true;
		progress.markDirty();
		VastoEvolutionService.sync(p);
	}, p -> picks(VastoEvolutionService.getTree(p)), (p, random) -> {
	});

	/**
	 * Ranks other than 1 to 4, including 0, map to no tree, so callers skip the tree work for
	 * them.
	 */
	static @Nullable Tree tree(int rank) {
		return switch (rank) {
			case 1 -> BEAST;
			case 2 -> MENOS;
			case 3 -> ADJUCHAS;
			case 4 -> VASTO;
			default -> null;
		};
	}

	/** Bodies the player can evolve into from the given rank. */
	static List<String> nextBodies(int rank) {
		// Rank 1 has the single body "gillian", rank 4 and above have none, and any rank below 1
		// gets the Beast bodies.
		return switch (rank) {
			case 1 -> List.of("gillian");
			case 2 -> ADJUCHAS_BODIES;
			case 3 -> VASTO_BODIES;
			default -> rank < 1 ? BEAST_BODIES : List.of();
		};
	}

	/**
	 * Buys random picks per phase until each phase quota is met, skipping nodes
	 * whose exclusive group is already taken by an owned node.
	 */
	static int fill(Tree tree, ServerPlayer player, Random random, List<Pick> nodes,
							BiPredicate<ServerPlayer, String> buy) {
		// Without progress there is nothing to fill, so zero picks are reported.
		Set<String> owned = tree.owned.apply(player);
		if (owned == null)
			return 0;
		int bought = 0;
		// For each phase, count the picks already owned there and gather the rest as candidates.
		for (int phase = 1; phase <= tree.maxPhase; phase++) {
			List<Pick> candidates = new ArrayList<>();
			int have = 0;
			for (Pick node : nodes) {
				if (node.phase != phase)
					continue;
				if (owned.contains(node.id))
					have++;
				else
					candidates.add(node);
			}
			// Shuffling gives a random buying order, repeatable for the same Random seed.
			Collections.shuffle(candidates, random);
			for (Pick node : candidates) {
				// Stops once the quota is met; for example, a phase with one owned pick and
				// perPhase 2 needs one more successful buy.
				if (have >= tree.perPhase)
					break;
				// The group check scans nodes of every phase, not only this one. In backfill the
				// buy adds straight to owned, so a later candidate in the same group is blocked in
				// the same pass.
				boolean blocked = !node.group.isEmpty() && nodes.stream().anyMatch(
						other -> other != node && node.group.equals(other.group) && owned.contains(other.id));
				// A failed buy is not counted, so the loop moves on to the next candidate. The
				// result is the number of picks bought across all phases.
				if (!blocked && buy.test(player, node.id)) {
					have++;
					bought++;
				}
			}
		}
		return bought;
	}

	/** Completes a tree through the normal services: open, fill, capstone. */
	static int finish(Tree tree, ServerPlayer player, Random random) {
		// A finished tree is left alone. Otherwise it is opened first so the service buys land on
		// an open tree.
		if (tree.done(player))
			return 0;
		if (!tree.isOpen.test(player))
			tree.open.accept(player);
		int bought = fill(tree, player, random, tree.nodes.apply(player), tree.buy);
		// The capstone hook calls the service's activateCapstone, and only when that returns false
		// are the flags forced, so the capstone is set either way whenever progress exists.
		if (!tree.capstone.test(player))
			tree.forceCap.accept(player);
		return bought;
	}

	/**
	 * Completes a skipped tree without the services: settles its progress, adds
	 * random saved picks straight to the owned set, then forces the capstone.
	 */
	static int backfill(Tree tree, ServerPlayer player, Random random) {
		if (tree.done(player))
			return 0;
		// Settling runs before owned is read because the Adjuchas settle may switch variant and
		// clear that set.
		tree.settle.accept(player, random);
		Set<String> owned = tree.owned.apply(player);
		if (owned == null)
			return 0;
		// Picks are added straight to the owned set, bypassing the service's purchaseNode.
		int bought = fill(tree, player, random, tree.savedNodes.apply(player), (p, id) -> owned.add(id));
		tree.forceCap.accept(player);
		return bought;
	}

	/** Backfills every tree below the player's current rank and reports the ones that gained picks. */
	static List<String> backfillBelow(ServerPlayer player, Random random) {
		// Math.min(rank, 4) limits this to trees 1 to 3; for example rank 3 backfills Beast and
		// Menos, and rank 1 backfills nothing.
		List<String> filled = new ArrayList<>();
		int rank = HollowForms.rankIndex(player);
		for (int below = 1; below < Math.min(rank, 4); below++) {
			Tree tree = tree(below);
			if (tree == null)
				continue;
			int bought = backfill(tree, player, random);
			// Only trees that gained picks are reported, formatted like "Beast 8/8 (+3)".
			if (bought > 0)
				filled.add(tree.name + " " + tree.bought(player) + "/" + tree.required() + " (+" + bought + ")");
		}
		return filled;
	}

	static boolean arrancar(ServerPlayer player) {
		// Any ArrancarStage above zero counts as already an Arrancar; missing variables count as
		// not.
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return vars != null && vars.ArrancarStage > 0;
	}

	/**
	 * Strips the prefix and capitalizes: "adjuchas_fishbone" gives "Fishbone", "vasto_white" gives
	 * "White", and plain "adjuchas" gives "Masked".
	 */
	static String title(String body) {
		String name = body.replace("adjuchas_", "").replace("vasto_", "");
		if ("adjuchas".equals(name))
			name = "masked";
		return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
	}

	/** Fully automatic: climb from the current rank to the tear with a random body per stage. */
	static int auto(CommandSourceStack source, ServerPlayer player, @Nullable String vasto) {
		// The Vasto choice is checked before any progress is touched; null means a random Vasto
		// body.
		if (vasto != null && !"water".equals(vasto) && !"white".equals(vasto))
			return error(source, "Unknown Vasto Lorde: " + vasto + ". Use water or white.");
		String name = player.getGameProfile().name();
		int start = HollowForms.rankIndex(player);
		if (arrancar(player))
			return error(source, name + " is already an Arrancar.");
		if (start < 0)
			return error(source, name + " is not a Hollow.");
		Random random = new Random(player.getRandom().nextLong());
		List<String> report = new ArrayList<>(backfillBelow(player, random));
		// Each pass finishes the current tree and evolves one body. Eight passes bound the loop,
		// and failing to reach rank 4 within them falls through to the final error.
		for (int guard = 0; guard < 8; guard++) {
			int rank = HollowForms.rankIndex(player);
			Tree tree = tree(rank);
			if (tree != null) {
				int bought = finish(tree, player, random);
				report.add(tree.name + " " + tree.bought(player) + "/" + tree.required()
						+ (bought > 0 ? " (+" + bought + ")" : ""));
			}
			// At rank 4 the Vasto tree has just been finished, so the mask is torn and the tree
			// report returned.
			if (rank == 4) {
				tear(source, player);
				return success(source, "Trees shaped: " + String.join(", ", report)
						+ ". The Adaptations offer opens after Ceniza's pact.");
			}
			List<String> bodies = nextBodies(rank);
			// An empty body list (rank above 4) ends the loop with the error.
			if (bodies.isEmpty())
				break;
			// At rank 3 a given choice becomes "vasto_water" or "vasto_white"; otherwise a body is
			// drawn at random.
			String body = rank == 3 && vasto != null ? "vasto_" + vasto : bodies.get(random.nextInt(bodies.size()));
			// A null result from setEvolutionPath is treated as a failed evolution.
			if (UnlockHollowCommand.setEvolutionPath(player, body) == null)
				return error(source, "Could not evolve " + name + " to " + body + ".");
		}
		return error(source, "The evolution did not reach the Vasto Lorde.");
	}

	static void tear(CommandSourceStack source, ServerPlayer player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		// White only when the normalized variant is "vasto_white"; missing progress or any other
		// variant tears as water.
		boolean white = progress != null && "vasto_white".equals(HollowFormTypes.normalize(progress.variant));
		UnlockHollowCommand.makeTear(source, java.util.List.of(player), white ? "white" : "water");
	}

	/**
	 * Advances one evolution stage: opens the current tree if it is not open yet,
	 * otherwise fills it with random picks and evolves into the next body,
	 * offering clickable choices when no body is given. At Vasto Lorde the
	 * tree is finished and the mask is torn.
	 */
	static int pick(CommandSourceStack source, ServerPlayer player, @Nullable String body) {
		int rank = HollowForms.rankIndex(player);
		String name = player.getGameProfile().name();
		if (arrancar(player))
			return error(source, name + " is already an Arrancar.");
		if (rank < 0)
			return error(source, name + " is not a Hollow.");
		Random random = new Random(player.getRandom().nextLong());
		// Trees below the current rank are filled at random before anything else, and the player
		// is told which ones.
		List<String> skipped = backfillBelow(player, random);
		if (!skipped.isEmpty())
			player.sendSystemMessage(Component.literal("Skipped trees filled at random: "
					+ String.join(", ", skipped) + ". To choose those too, start from a Beast (/evolution set mindless).")
					.withStyle(ChatFormatting.GRAY));
		Tree tree = tree(rank);
		// The first call at a rank only opens the tree and shows the page; the Continue button
		// reruns pick, which then falls through to filling and evolving.
		if (tree != null && !tree.done(player) && !tree.isOpen.test(player)) {
			tree.open.accept(player);
			page(player, tree);
			return 1;
		}
		// At rank 4 any unspent Vasto picks are bought at random before the tear.
		if (rank == 4) {
			int filled = finish(VASTO, player, random);
			if (filled > 0)
				player.sendSystemMessage(Component
						.literal(filled + " unspent Vasto Lorde picks were filled for you."));
			tear(source, player);
			return 1;
		}
		List<String> bodies = nextBodies(rank);
		// With no body given and several options, buttons are sent instead; rank 1 has only
		// "gillian", which is taken directly.
		if (body == null && bodies.size() > 1) {
			choose(player, rank, bodies);
			return 1;
		}
		// A typed body is trimmed and lower-cased so it matches the ids in the body lists.
		String next = body == null ? bodies.get(0) : body.trim().toLowerCase(java.util.Locale.ROOT);
		// The body is checked before finish runs, so a wrong name leaves the current tree
		// unchanged.
		if (!bodies.contains(next))
			return error(source, "Next is one of: " + String.join(", ", bodies) + ".");
		// The current tree is completed before the evolution, buying random picks for any quota
		// still open.
		int filled = tree == null ? 0 : finish(tree, player, random);
		if (filled > 0)
			player.sendSystemMessage(
					Component.literal(filled + " unspent " + tree.name + " picks were filled for you."));
		String shown = UnlockHollowCommand.setEvolutionPath(player, next);
		if (shown == null)
			return error(source, "Could not evolve " + name + " to " + next + ".");
		// The rank is read again after evolving so the new stage's tree is opened and its page
		// shown.
		Tree now = tree(HollowForms.rankIndex(player));
		if (now != null) {
			now.open.accept(player);
			page(player, now);
		}
		return 1;
	}

	/** Tells the player how many picks are left, offers the next step and sends the Evolution page. */
	static void page(ServerPlayer player, Tree tree) {
		// Picks still to spend; for example Menos with 2 bought shows 6 − 2 = 4.
		int left = tree.required() - tree.bought(player);
		// Both buttons run the same pick command; only the label and hover text differ at Vasto
		// Lorde.
		boolean vasto = tree == VASTO;
		player.sendSystemMessage(Component.literal(tree.name + " tree open: " + left
				+ " trait picks to spend on the Evolution page (E menu). ").withStyle(ChatFormatting.GOLD)
				.append(button(vasto ? "[Tear the mask]" : "[Continue]", PICK,
						vasto ? "Finish the Vasto Lorde tree and become an Arrancar" : "Finish this tree and evolve")));
		EvolutionPagePayload.send(player);
	}

	/** Sends a clickable button for each body the player can evolve into. */
	static void choose(ServerPlayer player, int rank, List<String> bodies) {
		// Rank 2 reads Adjuchas and anything else at or above 1 reads Vasto Lorde; pick never
		// sends choices at rank 1, whose only body is "gillian".
		String stage = rank < 1 ? "Beast" : rank == 2 ? "Adjuchas" : "Vasto Lorde";
		MutableComponent line = Component.literal("Choose the " + stage + " body: ").withStyle(ChatFormatting.GOLD);
		// Each button runs PICK with the body id, for example "/evolution arrancar pick
		// vasto_white".
		for (String body : bodies)
			line.append(button("[" + title(body) + "]", PICK + " " + body, "Evolve into " + title(body)))
					.append(Component.literal(" "));
		player.sendSystemMessage(line);
	}

	/**
	 * Builds green underlined text that runs the command when clicked and shows the hover text on
	 * mouse-over.
	 */
	static MutableComponent button(String label, String command, String hover) {
		return Component.literal(label).withStyle(style -> style.withColor(ChatFormatting.GREEN).withUnderlined(true)
				.withClickEvent(new ClickEvent.RunCommand(command))
				.withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
	}
}
