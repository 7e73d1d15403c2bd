/*
 * Runs each player's Vasto Lorde evolution on the server, from first awakening to the capstone.
 * The event hooks (login, dimension change, respawn, a once-per-second tick, and death) feed into
 * a per-player VastoEvolutionProgress and into the VastoEvolutionTree picked by the player's
 * appearance variant. Progress counts only while that appearance variant equals the stored
 * variant. Kills, harvested materials turned in, and a timed survival trial raise task counts.
 * completeEligiblePhases then closes phases in order, granting 2 points each, which buy tree nodes
 * whose effects feed the scaling getters. Most changes call markDirty and then sync, and hotbar
 * slots 1–5 are rebuilt from completed phases.
 */
package net.mcreator.bleachcraft.ability.hollow.vastoevolution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.hollow.AdjuchasEvolutionAbility;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbility;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.ability.hollow.HollowTrialAutoStart;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbility;
import net.mcreator.bleachcraft.ability.hollow.VastoEvolutionAbility;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Holds static methods only; the private constructor prevents instances.
 */
public final class VastoEvolutionService {
	private VastoEvolutionService() {
	}

	/**
	 * Initialization must come before the hotbar pass, because sanitizeHotbar does nothing until
	 * progress is initialized for the current appearance variant.
	 */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp))
			return;
		initializeIfNeeded(sp);
		sanitizeHotbar(sp);
		sync(sp);
	}

	/**
	 * A dimension change abandons any running pressure trial and zeroes its count, so the timer
	 * cannot run across worlds.
	 */
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp))
			return;
		sanitizeHotbar(sp);
		cleanupTrialState(sp);
	}

	/**
	 * A respawn cancels running trials in the same way as a dimension change. handlePlayerDeath
	 * has usually already reset the active one by then.
	 */
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp))
			return;
		sanitizeHotbar(sp);
		cleanupTrialState(sp);
	}

	/**
	 * Runs only on game ticks that are a multiple of TRIAL_TICK_INTERVAL (20), roughly once per
	 * second at the normal rate. Each such run adds at most 1 to a running trial's count, so a
	 * trial count of 60 means about 60 seconds of survival.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer sp))
			return;
		if (sp.level().isClientSide())
			return;
		if (sp.level().getGameTime() % TRIAL_TICK_INTERVAL != 0L)
			return;
		syncPlayerTick(sp);
	}

	/**
	 * The same death can go through both branches. A dead player fails their own trial, and
	 * whoever KillCreditResolver blames gets kill credit, so a player killing a player touches
	 * both sides.
	 */
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || event.getEntity() == null || event.getEntity().level().isClientSide())
			return;
		if (event.getEntity() instanceof ServerPlayer dead)
			handlePlayerDeath(dead);

		ServerPlayer killer = sourcePlayer(event);
		if (killer != null && event.getEntity() instanceof LivingEntity le)
			handleKill(killer, le);
	}

	public static void onVastoUnlocked(ServerPlayer player) {
		if (player == null)
			return;
		assignInitialVastoForm(player);
	}

	/**
	 * Only a player whose race token is "hollow" and whose hollow rank index equals the Vasto
	 * Lorde index is set up here. Already-initialized progress is never rerolled on login.
	 */
	public static boolean initializeIfNeeded(ServerPlayer player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (player == null || progress == null || progress.initialized)
			return false;
		if (!isHollowVastoLorde(player))
			return false;
		return assignInitialVastoForm(player);
	}

	/**
	 * An appearance variant the registry already supports is kept; otherwise one is rolled.
	 * Progress is reset when the variant was freshly rolled, when progress is uninitialized, or
	 * when the stored variant differs. A returning initialized player with a matching variant
	 * therefore keeps their tasks. The awakening message is sent on every successful call.
	 */
	public static boolean assignInitialVastoForm(ServerPlayer player) {
		if (player == null)
			return false;
		String current = getActualVastoVariant(player);
		boolean hasStoredProgress = VastoEvolutionRegistry.isSupportedVariant(current);
		String rolled = hasStoredProgress ? current : rollVastoType(player.getRandom());
		applyVastoAppearance(player, rolled);
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress != null && (!hasStoredProgress || !progress.initialized || !rolled.equals(progress.variant)))
			progress.resetToVariant(rolled);
		ensureBasicCeroUnlocked(player);
		sanitizeHotbar(player);
		syncVariables(player);
		sync(player);
		player.sendSystemMessage(Component.literal(displayVariant(rolled) + " awakened. Vasto Evolution has begun."),
				true);
		return true;
	}

	/**
	 * A random roll below 0.15 gives the white variant and anything else gives water. For example,
	 * 0.10 gives "vasto_white" and 0.50 gives "vasto_water", so about 85% of rolls are water. A
	 * null source gets a fresh RandomSource.
	 */
	public static String rollVastoType(RandomSource random) {
		RandomSource rng = random == null ? RandomSource.create() : random;
		return rng.nextDouble() < WHITE_VASTO_ROLL_CHANCE ? "vasto_white" : "vasto_water";
	}

	/**
	 * Always wipes progress to the normalized variant. Unlike the reroll paths, it sends no
	 * message and leaves material items and the trial timer in place.
	 */
	public static boolean initializeExplicit(ServerPlayer player, String variantRaw) {
		if (player == null)
			return false;
		String variant = VastoEvolutionRegistry.normalizeVariant(variantRaw);
		applyVastoAppearance(player, variant);
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress == null)
			return false;
		progress.resetToVariant(variant);
		ensureBasicCeroUnlocked(player);
		sanitizeHotbar(player);
		syncVariables(player);
		sync(player);
		return true;
	}

	/**
	 * Resets everything for a new variant: task progress, held Vasto materials across all trees,
	 * and the trial end time. It is refused unless the player is already in a supported form with
	 * initialized progress and the new variant is supported.
	 */
	public static boolean onExternalVastoTypeReroll(ServerPlayer player, String newVariantRaw) {
		if (player == null || !isActualVastoForm(player))
			return false;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress == null || !progress.initialized)
			return false;
		String newVariant = VastoEvolutionRegistry.normalizeVariant(newVariantRaw);
		if (!VastoEvolutionRegistry.isSupportedVariant(newVariant))
			return false;
		progress.resetToVariant(newVariant);
		clearAllVastoMaterialItems(player, progress);
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
		applyVastoAppearance(player, newVariant);
		ensureBasicCeroUnlocked(player);
		sanitizeHotbar(player);
		syncVariables(player);
		sync(player);
		player.sendSystemMessage(Component.literal(
				"Vasto type rerolled: " + displayVariant(newVariant) + ". Vasto Evolution progress reset."), true);
		return true;
	}

	/**
	 * Swaps the variant but keeps completed phases and the progress that carries over. Each old
	 * task's count is stored under its tree's reroll slot key. A new task in the same slot gets
	 * that count, capped at its own count. If two old tasks share a slot, the later one in tree
	 * order wins.
	 */
	public static boolean rerollBody(ServerPlayer player) {
		if (player == null || !isActualInitializedVasto(player))
			return false;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress == null)
			return false;

		String oldVariant = VastoEvolutionRegistry.normalizeVariant(progress.variant);
		VastoEvolutionTree oldTree = VastoEvolutionRegistry.getTree(oldVariant);
		String newVariant = rollVastoType(player.getRandom());
		VastoEvolutionTree newTree = VastoEvolutionRegistry.getTree(newVariant);
		if (newTree == null)
			return false;

		// Example: an old kill task at 7 of 10 in slot S gives a new slot-S task needing 5 a count
		// of 5, which may finish a phase once completeEligiblePhases runs below.
		Map<String, Integer> carried = new HashMap<>();
		if (oldTree != null) {
			for (VastoEvolutionTree.Task task : oldTree.tasks)
				carried.put(oldTree.rerollSlot(task), progress.getTaskCount(task.id));
		}

		clearAllVastoMaterialItems(player, progress);
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
		progress.variant = newVariant;
		progress.capstoneComplete = false;
		// Purchased nodes are cleared but earned points are not, so every point becomes unspent
		// and can be spent again on the new tree.
		progress.taskProgress.clear();
		progress.materials.clear();
		progress.purchasedNodes.clear();
		progress.startedTrials.clear();
		for (VastoEvolutionTree.Task task : newTree.tasks) {
			boolean finished = progress.completedPhases.contains(phaseKey(task.phase));
			// Survival trials of unfinished phases restart from zero under the new variant. In
			// finished phases every task, trials included, is filled to its full count.
			if ("final_survive".equals(task.type) && !finished)
				continue;
			int count = finished ? task.count
					: Math.min(task.count, carried.getOrDefault(newTree.rerollSlot(task), 0));
			if (count > 0)
				progress.setTaskCount(task.id, count);
		}
		progress.markDirty();

		// The appearance must change before completeEligiblePhases and sanitizeHotbar. Both depend
		// on isActualInitializedVasto, which compares the appearance variant against
		// progress.variant, already set to the new one.
		applyVastoAppearance(player, newVariant);
		completeEligiblePhases(player, progress, newTree);
		ensureBasicCeroUnlocked(player);
		sanitizeHotbar(player);
		syncVariables(player);
		player.sendSystemMessage(Component.literal("Vasto type rerolled: " + displayVariant(newVariant)
				+ (newVariant.equals(oldVariant) ? " again" : "")
				+ ". Progress kept; " + progress.getUnspentPoints() + " evolution points to spend."), true);
		sync(player);
		return true;
	}

	public static boolean canUseHollowEditorReroll(ServerPlayer player) {
		return isActualInitializedVasto(player);
	}

	/**
	 * Unlike rerollBody, this routes through onExternalVastoTypeReroll, so all evolution progress
	 * and held materials are discarded.
	 */
	public static boolean resetEvolution(ServerPlayer player) {
		if (player == null || !canUseHollowEditorReroll(player))
			return false;
		return onExternalVastoTypeReroll(player, rollVastoType(player.getRandom()));
	}

	/**
	 * The Arrancar cleanup runs for every player, Vasto or not. VastoTrialWaves.afterSync runs
	 * whether or not the trial advanced.
	 */
	public static boolean syncPlayerTick(ServerPlayer player) {
		if (player != null)
			clearVastoMovesIfArrancar(player);
		boolean changed = syncTrialAndTasks(player);
		if (player != null)
			VastoTrialWaves.afterSync(player);
		return changed;
	}

	/**
	 * The auto-start hook is told each second whether a trial could start, with startPressureTrial
	 * as the starter. After that, only a started survival task of the active phase is advanced
	 * here.
	 */
	private static boolean syncTrialAndTasks(ServerPlayer player) {
		if (player == null || !isActualInitializedVasto(player))
			return false;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || progress.capstoneComplete)
			return false;
		HollowTrialAutoStart.tick(player,
				isEvolutionVisible(player) && isTrialReady(progress, tree),
				VastoEvolutionService::startPressureTrial);
		VastoEvolutionTree.Task trial = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		if (trial == null || !progress.startedTrials.contains(trial.id))
			return false;
		long now = player.level().getGameTime();
		// A missing key reads as 0, which is at or below any game time. A started trial with no
		// stored end time is therefore stopped at once.
		long until = player.getPersistentData().getLongOr(PRESSURE_TRIAL_UNTIL_KEY, 0L);
		// When the timer runs out, the trial stops but its partial count stays. The next
		// auto-start call to startPressureTrial sets that count back to 0.
		if (until <= now) {
			progress.startedTrials.remove(trial.id);
			progress.markDirty();
			player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
			sync(player);
			return false;
		}
		// Inside the held zone the end time is pushed back by one interval and no count is added,
		// which pauses the trial rather than spending its time.
		if (LasNochesHollowZone.holds(player)) {
			player.getPersistentData().putLong(PRESSURE_TRIAL_UNTIL_KEY, until + TRIAL_TICK_INTERVAL);
			VastoTrialWaves.hold(player);
			LasNochesHollowZone.tellHeld(player, LasNochesHollowZone.Held.TRIAL);
			return false;
		}
		VastoTrialWaves.tick(player, progress.getTaskCount(trial.id));
		// Each passing check adds 1 toward trial.count. When this makes the phase's tasks
		// complete, completeEligiblePhases closes the phase and removes the trial from
		// startedTrials, so the timer check above stops applying.
		boolean changed = progress.addTaskCount(trial.id, 1, trial.count);
		if (changed) {
			completeEligiblePhases(player, progress, tree);
			sync(player);
		}
		return changed;
	}

	public static boolean handlePlayerDeath(ServerPlayer player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (player == null || progress == null || tree == null || !isActualInitializedVasto(player))
			return false;
		VastoEvolutionTree.Task trial = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		// The remove call doubles as the test for whether a trial was running. A death with no
		// running trial changes nothing and returns false.
		if (trial == null || !progress.startedTrials.remove(trial.id))
			return false;
		// The trial's count drops to 0 and the end time is removed. The auto-start path in
		// syncTrialAndTasks starts it again later.
		progress.setTaskCount(trial.id, 0);
		progress.markDirty();
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
		player.sendSystemMessage(Component.literal("Trial failed: you died. It starts again by itself."), true);
		sync(player);
		return true;
	}

	public static void cleanupTrialState(ServerPlayer player) {
		if (player == null)
			return;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		// The end-time key is removed even when no trial is recorded as started, which clears any
		// leftover timer.
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
		if (progress == null || progress.startedTrials.isEmpty())
			return;
		for (String trial : progress.startedTrials)
			progress.setTaskCount(trial, 0);
		progress.startedTrials.clear();
		progress.markDirty();
		sync(player);
	}

	/**
	 * A node can be bought only when all of these hold: evolution is visible, the node is not
	 * owned, its phase is no later than the active phase, an unspent point exists, its phase has
	 * fewer than 2 purchases, and no other node in its exclusive group is owned. For example, with
	 * active phase 2, a phase 3 node is refused.
	 */
	public static boolean purchaseNode(ServerPlayer player, String nodeId) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (player == null || nodeId == null || progress == null || tree == null || !isEvolutionVisible(player)
				|| progress.capstoneComplete)
			return false;
		VastoEvolutionTree.Node node = tree.getNode(nodeId);
		if (node == null || progress.purchasedNodes.contains(node.id))
			return false;
		if (!isNodePhaseAvailable(progress, node)) {
			player.sendSystemMessage(Component.literal("Complete earlier Vasto phases before shaping that trait."),
					true);
			return false;
		}
		if (progress.getUnspentPoints() <= 0)
			return false;
		if (getPurchasedNodeCountForPhase(progress, tree, node.phase) >= 2) {
			player.sendSystemMessage(Component.literal("That phase is already shaped. Choose only 2 traits per phase."),
					true);
			return false;
		}
		if (!node.exclusiveGroup.isEmpty() && isExclusiveBlocked(tree, progress, node)) {
			player.sendSystemMessage(Component.literal("That Vasto branch has already been shaped."), true);
			return false;
		}
		progress.purchasedNodes.add(node.id);
		progress.markDirty();
		player.sendSystemMessage(Component.literal("Vasto trait shaped: " + node.title), true);
		sync(player);
		return true;
	}

	public static boolean activateCapstone(ServerPlayer player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (player == null || progress == null || !isEvolutionVisible(player) || progress.capstoneComplete)
			return false;
		// Four phases at 2 points each give 8 points in total. Requiring 8 spent therefore means
		// every earned point has been placed in the tree.
		if (progress.completedPhases.size() < 4 || progress.getPointsSpent() < 8)
			return false;
		progress.capstoneComplete = true;
		progress.markDirty();
		// Materials and the trial timer are cleared because task tracking stops once
		// capstoneComplete is set; most progress paths return early on it.
		clearAllVastoMaterialItems(player, progress);
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
		player.sendSystemMessage(Component.literal("Vasto evolution complete. Aizen is waiting in Hueco Mundo."),
				true);
		sync(player);
		return true;
	}

	public static boolean turnInActiveHarvest(ServerPlayer player) {
		if (player == null)
			return false;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete)
			return false;
		// Only the first harvest task of the active phase that is still short is used, and the
		// tasks listed before it in that phase must be complete.
		VastoEvolutionTree.Task task = getActiveHarvestTask(progress, tree);
		if (task == null) {
			player.sendSystemMessage(Component.literal("No Vasto material is ready to turn in."), true);
			return false;
		}
		if (!areTasksBefore(progress, tree, task))
			return false;
		int remaining = Math.max(0, task.count - progress.getTaskCount(task.id));
		int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
		// The stored material count is first reset to match the virtual inventory, so items gained
		// or lost elsewhere do not leave the two out of step.
		syncStoredMaterialToHeld(progress, task.materialId, held);
		// Only the shortfall is taken. For example, a task needing 10 with 3 already counted and 9
		// held asks for 7 and leaves 2 in the inventory.
		int requested = Math.min(remaining, held);
		if (requested <= 0) {
			player.sendSystemMessage(Component.literal("No " + task.materialName + " to turn in."), true);
			sync(player);
			return false;
		}
		int applied = BleachInventoryService.addVirtualItemCountSilent(player, task.materialId, -requested);
		// The inventory call returns the signed change it actually applied, so a removal of 7
		// comes back as -7. The deposit uses that real amount rather than the requested one.
		int deposited = Math.max(0, -applied);
		if (deposited <= 0)
			return false;
		progress.addTaskCount(task.id, deposited, task.count);
		removeStoredMaterial(progress, task.materialId, deposited);
		player.sendSystemMessage(Component.literal("Turned in " + deposited + " " + task.materialName + "."), true);
		completeEligiblePhases(player, progress, tree);
		sync(player);
		return true;
	}

	public static boolean startPressureTrial(ServerPlayer player) {
		if (player == null)
			return false;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete)
			return false;
		VastoEvolutionTree.Task trial = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		// A trial already at its full count is not started again. It waits for the other tasks of
		// its phase before completeEligiblePhases can close that phase.
		if (trial == null || progress.getTaskCount(trial.id) >= trial.count)
			return false;
		if (!areTasksBefore(progress, tree, trial)) {
			player.sendSystemMessage(
					Component.literal("Complete the earlier Vasto objectives before starting the pressure trial."), true);
			return false;
		}
		if (progress.startedTrials.contains(trial.id)) {
			player.sendSystemMessage(Component.literal("The trial is already running."), true);
			return false;
		}
		progress.startedTrials.add(trial.id);
		// The trial always begins from 0, even after an earlier timeout that left part of the
		// count.
		progress.setTaskCount(trial.id, 0);
		progress.markDirty();
		// The end time gives one second per required count plus a 40-second grace, converted at 20
		// ticks per second. For example, a count of 60 gives (60 + 40) × 20 = 2000 ticks, while
		// the count fills after about 60 one-second checks.
		player.getPersistentData().putLong(PRESSURE_TRIAL_UNTIL_KEY,
				player.level().getGameTime() + (trial.count + TRIAL_GRACE_SECONDS) * 20L);
		player.sendSystemMessage(Component.literal("Trial started. Stay alive until the timer runs out."), true);
		sync(player);
		return true;
	}

	public static boolean handleKill(ServerPlayer player, LivingEntity killed) {
		if (player == null || killed == null || !isActualInitializedVasto(player))
			return false;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || progress.capstoneComplete)
			return false;
		// Each category is checked on its own. An elite Adjuchas also counts as a hollow. Prey
		// that fits none of the categories can still go through for themed kill tasks.
		boolean anyHollow = isHollowTarget(killed);
		boolean adjuchas = isAdjuchasTarget(killed);
		boolean eliteAdjuchas = isEliteAdjuchasTarget(killed);
		boolean vasto = isVastoTarget(killed);
		if (!anyHollow && !adjuchas && !eliteAdjuchas && !vasto && !HollowPrey.isPrey(killed))
			return false;
		// This is empty unless this player's Vasto or cero ability hit the victim within the last
		// 8 ticks.
		String abilityFinishId = recentAbilityFinishId(player, killed);

		boolean changed = false;
		// Only tasks of the active phase can gain from a kill, so kills made toward later phases
		// are not banked.
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(getActivePhase(progress))) {
			if ("harvest".equals(task.type)) {
				changed |= tryHarvestMaterial(player, progress, task,
						matchesTarget(task.target, anyHollow, adjuchas, eliteAdjuchas, vasto));
				continue;
			}
			if ("kill".equals(task.type)) {
				// Themed targets are matched by HollowPrey against the entity itself, and all
				// other targets by the category flags.
				boolean match = HollowPrey.isThemed(task.target)
						? HollowPrey.matches(task.target, killed)
						: matchesTarget(task.target, anyHollow, adjuchas, eliteAdjuchas, vasto);
				if (match)
					changed |= progress.addTaskCount(task.id, 1, task.count);
			} else if ("ability_kill".equals(task.type) && !abilityFinishId.isEmpty()
					&& matchesRequiredAbility(task, abilityFinishId)
					&& matchesTarget(task.target, anyHollow, adjuchas, eliteAdjuchas, vasto)) {
				changed |= progress.addTaskCount(task.id, 1, task.count);
			}
		}
		if (changed) {
			completeEligiblePhases(player, progress, tree);
			sync(player);
		}
		return changed;
	}

	/**
	 * Writes no state. It returns true for cero, or for a branch ability the player has unlocked
	 * by phase.
	 */
	public static boolean recordAbilityUse(ServerPlayer player, String abilityId) {
		return player != null && abilityId != null && isActualInitializedVasto(player)
				&& ("cero".equals(normalizeAbility(abilityId)) || canUseBranchAbility(player, abilityId));
	}

	public static boolean recordAbilityHit(ServerPlayer player, LivingEntity target, String abilityId) {
		if (player == null || target == null || abilityId == null || player.level().isClientSide())
			return false;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || !isActualInitializedVasto(player) || progress.capstoneComplete)
			return false;
		String normalized = normalizeAbility(abilityId);
		if (!"cero".equals(normalized) && !canUseBranchAbility(player, normalized))
			return false;
		if (!isHollowTarget(target) && !isVastoTarget(target))
			return false;
		// The stamp on the target records the attacker's UUID, the normalized ability id and the
		// game time. The latest qualifying hit by any player overwrites any earlier stamp.
		// recentAbilityFinishId reads it back on death.
		target.getPersistentData().putString(ABILITY_FINISH_PLAYER_KEY, player.getUUID().toString());
		target.getPersistentData().putString(ABILITY_FINISH_ID_KEY, normalized);
		target.getPersistentData().putLong(ABILITY_FINISH_TIME_KEY, player.level().getGameTime());
		return true;
	}

	public static void clearAbilityFinishCredit(ServerPlayer player, LivingEntity target) {
		if (player == null || target == null || target.level().isClientSide())
			return;
		// Only removes a stamp this player set, so another player's pending finish credit
		// survives.
		if (player.getUUID().toString().equals(target.getPersistentData().getStringOr(ABILITY_FINISH_PLAYER_KEY, ""))) {
			target.getPersistentData().remove(ABILITY_FINISH_PLAYER_KEY);
			target.getPersistentData().remove(ABILITY_FINISH_ID_KEY);
			target.getPersistentData().remove(ABILITY_FINISH_TIME_KEY);
		}
	}

	public static boolean isEvolutionVisible(Player player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		return progress != null && !progress.capstoneComplete && isActualInitializedVasto(player);
	}

	public static VastoEvolutionTree getTree(Player player) {
		return VastoEvolutionRegistry.getTree(getCurrentVariant(player));
	}

	/**
	 * Returns "" for any form the registry does not support, which makes getTree find no tree for
	 * non-Vasto players.
	 */
	public static String getCurrentVariant(Player player) {
		String actual = getActualVastoVariant(player);
		return VastoEvolutionRegistry.isSupportedVariant(actual) ? actual : "";
	}

	public static boolean isWaterBranch(Player player) {
		return "vasto_water".equals(getCurrentVariant(player));
	}

	public static boolean isWhiteBranch(Player player) {
		return "vasto_white".equals(getCurrentVariant(player));
	}

	public static boolean isActualVastoForm(Player player) {
		return VastoEvolutionRegistry.isSupportedVariant(getActualVastoVariant(player));
	}

	/**
	 * The appearance variant must equal the stored variant. Changing the form elsewhere therefore
	 * suspends all evolution effects and tracking without erasing the stored progress.
	 */
	public static boolean isActualInitializedVasto(Player player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		return progress != null && progress.initialized && isActualVastoForm(player)
				&& getActualVastoVariant(player).equals(VastoEvolutionRegistry.normalizeVariant(progress.variant));
	}

	/**
	 * Checks the abilities of every registered tree, not only the player's own, so abilities of
	 * other variants are also recognized.
	 */
	public static boolean isBranchAbilityId(String abilityId) {
		String normalized = normalizeAbility(abilityId);
		if (normalized.isEmpty())
			return false;
		for (VastoEvolutionTree tree : VastoEvolutionRegistry.getTrees()) {
			if (tree == null)
				continue;
			if (normalized.equals(normalizeAbility(tree.firstAbilityId))
					|| normalized.equals(normalizeAbility(tree.secondAbilityId))
					|| normalized.equals(normalizeAbility(tree.thirdAbilityId))
					|| normalized.equals(normalizeAbility(tree.fourthAbilityId)))
				return true;
		}
		return false;
	}

	public static boolean canAssign(ServerPlayer player, String abilityId) {
		return canUseBranchAbility(player, abilityId);
	}

	public static boolean canUseBranchAbility(ServerPlayer player, String abilityId) {
		if (player == null || abilityId == null || !isActualInitializedVasto(player))
			return false;
		String normalized = normalizeAbility(abilityId);
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || normalized.isEmpty())
			return false;
		// The first ability unlocks with phase 1, the second with phase 2, and both the third and
		// fourth with phase 3. This matches hotbar slots 2–5 in sanitizeHotbar.
		if (normalizeAbility(tree.firstAbilityId).equals(normalized))
			return hasCompletedPhase(progress, 1);
		if (normalizeAbility(tree.secondAbilityId).equals(normalized))
			return hasCompletedPhase(progress, 2);
		if (normalizeAbility(tree.thirdAbilityId).equals(normalized))
			return hasCompletedPhase(progress, 3);
		if (normalizeAbility(tree.fourthAbilityId).equals(normalized))
			return hasCompletedPhase(progress, 3);
		return false;
	}

	/**
	 * Adds up the amounts of every matching effect on the purchased nodes of the current tree,
	 * with no cap. The caps are applied by the scale helpers that use these totals.
	 */
	public static double getEffectAmount(Player player, String effectType) {
		if (player == null || effectType == null || !isActualInitializedVasto(player))
			return 0.0D;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null)
			return 0.0D;
		double amount = 0.0D;
		for (VastoEvolutionTree.Node node : tree.nodes) {
			if (!progress.purchasedNodes.contains(node.id))
				continue;
			for (VastoEvolutionTree.Effect effect : node.effects)
				if (effectType.equals(effect.type))
					amount += effect.amount;
		}
		return amount;
	}

	public static double getMaxHealthAdd(Player player) {
		return getEffectAmount(player, "vasto_max_health_add");
	}

	public static double getDefensePct(Player player) {
		return getEffectAmount(player, "vasto_defense_pct");
	}

	public static double getReiryokuRegenPct(Player player) {
		return getEffectAmount(player, "vasto_reiryoku_regen_pct");
	}

	public static double getMoveSpeedPct(Player player) {
		return getEffectAmount(player, "vasto_move_speed_pct");
	}

	public static double getMeleeDamagePct(Player player) {
		return getEffectAmount(player, "vasto_melee_damage_pct");
	}

	/**
	 * Reiryoku regeneration bonus is capped at +70%. Like the other scale helpers, it also caps
	 * penalties at -80%.
	 */
	public static double scaleReiryokuRegen(Player player, double base) {
		return scaleDouble(base, getReiryokuRegenPct(player), 70.0D);
	}

	/**
	 * Cero damage allows the highest cap here, +80%.
	 */
	public static float scaleVastoCeroDamage(Player player, float base) {
		return scaleFloat(base, getEffectAmount(player, "vasto_cero_damage_pct"), 80.0D);
	}

	public static double scaleVastoCeroWidth(Player player, double base) {
		return scaleDouble(base, getEffectAmount(player, "vasto_cero_width_pct"), 70.0D);
	}

	/**
	 * Cero length has the tightest positive cap, +50%.
	 */
	public static double scaleVastoCeroLength(Player player, double base) {
		return scaleDouble(base, getEffectAmount(player, "vasto_cero_length_pct"), 50.0D);
	}

	/**
	 * The reduction is clamped to 0–45% and the result never drops below 10 ticks. For example,
	 * 100 ticks at 30% gives 70. 15 ticks at 45% rounds to 8 and is raised to 10.
	 */
	public static int reduceVastoCeroCooldown(Player player, int ticks) {
		double pct = clamp(getEffectAmount(player, "vasto_cero_cooldown_pct"), 0.0D, 45.0D);
		return Math.max(10, (int) Math.round(ticks * (1.0D - pct / 100.0D)));
	}

	public static float scaleWaterDamage(Player player, float base) {
		return scaleFloat(base, getEffectAmount(player, "vasto_water_damage_pct"), 70.0D);
	}

	public static double scaleWaterRadius(Player player, double base) {
		return scaleDouble(base, getEffectAmount(player, "vasto_water_radius_pct"), 70.0D);
	}

	/**
	 * Control durations are rounded to whole ticks and kept at least 1 by scaleTicks.
	 */
	public static int scaleWaterControl(Player player, int ticks) {
		return scaleTicks(ticks, getEffectAmount(player, "vasto_water_control_pct"), 70.0D);
	}

	public static float scaleWhiteDamage(Player player, float base) {
		return scaleFloat(base, getEffectAmount(player, "vasto_white_damage_pct"), 70.0D);
	}

	public static double scaleWhiteRange(Player player, double base) {
		return scaleDouble(base, getEffectAmount(player, "vasto_white_range_pct"), 70.0D);
	}

	public static int scaleWhiteControl(Player player, int ticks) {
		return scaleTicks(ticks, getEffectAmount(player, "vasto_white_control_pct"), 70.0D);
	}

	/**
	 * Slot 1 always holds cero. Slots 2, 3 and 4 hold the first, second and third branch abilities
	 * once phases 1, 2 and 3 are done, and are emptied before that. Slot 5 holds the fourth
	 * ability from phase 3 on. Players counted as Arrancar are skipped, since
	 * clearVastoMovesIfArrancar handles them.
	 */
	public static void sanitizeHotbar(ServerPlayer player) {
		if (player == null || !isActualInitializedVasto(player))
			return;
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (CeroSkills.isArrancar(vars))
			return;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (vars == null || progress == null || tree == null)
			return;

		boolean changed = false;
		changed |= ensureBasicCeroUnlocked(vars);
		// Abilities from other variants' trees are removed from all eight slots, which handles
		// leftovers from a reroll.
		changed |= clearObsoleteVastoHotbarAbilities(vars, tree);
		changed |= forcePreferredSlot(vars, 1, "cero");
		changed |= hasCompletedPhase(progress, 1) ? forcePreferredSlot(vars, 2, tree.firstAbilityId)
				: clearMoveSlot(vars, 2);
		changed |= hasCompletedPhase(progress, 2) ? forcePreferredSlot(vars, 3, tree.secondAbilityId)
				: clearMoveSlot(vars, 3);
		changed |= hasCompletedPhase(progress, 3) ? forcePreferredSlot(vars, 4, tree.thirdAbilityId)
				: clearMoveSlot(vars, 4);
		// Slot 5 is cleared before phase 3 only when the tree defines a fourth ability. Otherwise
		// anything there is left alone.
		if (hasCompletedPhase(progress, 3))
			changed |= forcePreferredSlot(vars, 5, tree.fourthAbilityId);
		else if (!isBlank(tree.fourthAbilityId))
			changed |= clearMoveSlot(vars, 5);

		// Player variables are sent only when a slot or the unlocked list actually changed.
		if (changed)
			vars.syncPlayerVariables(player);
	}

	public static boolean debugCompleteEvolution(ServerPlayer player) {
		if (player == null || !isActualVastoForm(player))
			return false;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null)
			return false;
		if (!progress.initialized)
			progress.resetToVariant(getActualVastoVariant(player));
		// Every task is filled to its count, and each task's material is removed from the
		// inventory.
		for (VastoEvolutionTree.Task task : tree.tasks) {
			progress.setTaskCount(task.id, task.count);
			clearMaterialItem(player, progress, task.materialId);
		}
		progress.completedPhases.clear();
		for (int phase = 1; phase <= 4; phase++)
			progress.completedPhases.add(phaseKey(phase));
		// Earned points are set straight to 8, matching four phases at 2 each. The nodes added
		// below spend them.
		progress.earnedPoints = 8;
		progress.purchasedNodes.clear();
		addDebugPurchasedNodes(progress, tree);
		progress.startedTrials.clear();
		progress.materials.clear();
		// The capstone is left undone so the player can still activate it. activateCapstone's
		// checks of 4 phases and 8 spent points depend on the nodes added here.
		progress.capstoneComplete = false;
		progress.initialized = true;
		progress.markDirty();
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
		clearAllVastoMaterialItems(player, progress);
		sanitizeHotbar(player);
		sync(player);
		player.sendSystemMessage(Component.literal("Vasto Evolution requirements completed for testing."), true);
		return true;
	}

	/**
	 * Story grants must come in order: phase N is refused unless phase N−1 is done, and a phase
	 * already done is refused. A player not yet in a supported form is given one first, so the
	 * phase attaches to a real tree.
	 */
	public static boolean grantStoryPhase(ServerPlayer player, int phase) {
		if (player == null || phase < 1 || phase > 4)
			return false;
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress == null)
			return false;
		if (!progress.initialized) {
			String variant = getActualVastoVariant(player);
			if (!VastoEvolutionRegistry.isSupportedVariant(variant)) {
				assignInitialVastoForm(player);
				variant = getActualVastoVariant(player);
			}
			progress.resetToVariant(variant);
		}
		VastoEvolutionTree tree = getTree(player);
		if (tree == null || progress.capstoneComplete)
			return false;
		String key = phaseKey(phase);
		// For example, with only phase_1 done, granting 3 fails and granting 2 succeeds.
		if (progress.completedPhases.contains(key) || (phase > 1 && !progress.completedPhases.contains(phaseKey(phase - 1))))
			return false;
		progress.completedPhases.add(key);
		// Grants the same 2 points as completing the phase through its tasks.
		progress.addEarnedPoints(2);
		clearStartedTrialsForPhase(progress, tree, phase);
		clearPhaseMaterialItems(player, tree, phase, progress);
		progress.markDirty();
		sanitizeHotbar(player);
		player.sendSystemMessage(Component.literal("Vasto trial secured. +2 Vasto Evolution Points."), true);
		sync(player);
		return true;
	}

	/**
	 * Returns the lowest phase not yet completed. For example, with phase_1 and phase_3 done, the
	 * active phase is 2. Once all four are done it stays 4, and null progress counts as phase 1.
	 */
	public static int getActivePhase(VastoEvolutionProgress progress) {
		if (progress == null)
			return 1;
		for (int phase = 1; phase <= 4; phase++)
			if (!progress.completedPhases.contains(phaseKey(phase)))
				return phase;
		return 4;
	}

	public static int getPurchasedNodeCountForPhase(VastoEvolutionProgress progress, VastoEvolutionTree tree, int phase) {
		if (progress == null || tree == null || phase <= 0)
			return 0;
		int count = 0;
		for (VastoEvolutionTree.Node node : tree.nodes)
			if (node.phase == phase && progress.purchasedNodes.contains(node.id))
				count++;
		return count;
	}

	/**
	 * Nodes of the active phase are allowed as well as earlier ones, so points can be spent on the
	 * phase that is still in progress.
	 */
	public static boolean isNodePhaseAvailable(VastoEvolutionProgress progress, VastoEvolutionTree.Node node) {
		return node != null && progress != null && node.phase <= getActivePhase(progress);
	}

	/**
	 * A task is locked while it is unfinished and an earlier task in its phase is also unfinished.
	 */
	public static boolean isTaskLocked(VastoEvolutionProgress progress, VastoEvolutionTree tree,
			VastoEvolutionTree.Task task) {
		return task != null && progress != null && progress.getTaskCount(task.id) < task.count
				&& !areTasksBefore(progress, tree, task);
	}

	public static boolean isPressureTrialStarted(VastoEvolutionProgress progress, VastoEvolutionTree tree, int phase) {
		VastoEvolutionTree.Task trial = getActiveSurvivalTask(progress, tree, phase);
		return trial != null && progress.startedTrials.contains(trial.id);
	}

	/**
	 * Sends the private player state, tells the hollow missions that evolution changed, and then
	 * clears the dirty flag. The flag is cleared whether or not anything was dirty.
	 */
	public static void sync(ServerPlayer player) {
		if (player == null)
			return;
		BleachNetwork.sendPrivatePlayerStateToSelf(player);
		HollowMissions.onEvolutionChanged(player);
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress != null)
			progress.clearDirty();
	}

	/**
	 * Phases close strictly in order. The method returns at the first phase with an unmet task, so
	 * a later phase whose tasks are all met waits. A phase with no tasks counts as complete as
	 * soon as the phases before it are.
	 */
	private static void completeEligiblePhases(ServerPlayer player, VastoEvolutionProgress progress,
			VastoEvolutionTree tree) {
		if (player == null || progress == null || tree == null)
			return;
		for (int phase = 1; phase <= 4; phase++) {
			String key = phaseKey(phase);
			if (progress.completedPhases.contains(key))
				continue;
			boolean complete = true;
			for (VastoEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
				if (progress.getTaskCount(task.id) < task.count) {
					complete = false;
					break;
				}
			}
			if (!complete)
				return;
			progress.completedPhases.add(key);
			// Each newly closed phase gives 2 points, ends its running trial and removes its
			// material items. Several phases can close in one call.
			progress.addEarnedPoints(2);
			clearStartedTrialsForPhase(progress, tree, phase);
			clearPhaseMaterialItems(player, tree, phase, progress);
			progress.markDirty();
			VastoEvolutionTree.Phase phaseInfo = tree.getPhase(phase);
			String title = phaseInfo == null ? "Phase " + phase : phaseInfo.title;
			player.sendSystemMessage(Component.literal(title + " complete. +2 Vasto Evolution Points."), true);
			// The hotbar is refreshed after each closed phase so the newly unlocked branch ability
			// appears at once.
			sanitizeHotbar(player);
		}
	}

	private static VastoEvolutionTree.Task getActiveHarvestTask(VastoEvolutionProgress progress,
			VastoEvolutionTree tree) {
		if (progress == null || tree == null)
			return null;
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(getActivePhase(progress))) {
			if ("harvest".equals(task.type) && progress.getTaskCount(task.id) < task.count)
				return task;
		}
		return null;
	}

	/**
	 * Returns the first "final_survive" task of the given phase in tree order, or null when the
	 * phase has none.
	 */
	private static VastoEvolutionTree.Task getActiveSurvivalTask(VastoEvolutionProgress progress,
			VastoEvolutionTree tree, int phase) {
		if (progress == null || tree == null)
			return null;
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("final_survive".equals(task.type))
				return task;
		}
		return null;
	}

	/**
	 * A trial is ready when it is unfinished, not already running, and every task listed before it
	 * in the same phase is complete.
	 */
	private static boolean isTrialReady(VastoEvolutionProgress progress, VastoEvolutionTree tree) {
		VastoEvolutionTree.Task trial = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		return trial != null && progress.getTaskCount(trial.id) < trial.count
				&& !progress.startedTrials.contains(trial.id)
				&& areTasksBefore(progress, tree, trial);
	}

	/**
	 * Goes through the phase's tasks in tree order. It returns true on reaching the given task,
	 * and false as soon as an earlier task is short. A task not found in that list passes only if
	 * every listed task is complete.
	 */
	private static boolean areTasksBefore(VastoEvolutionProgress progress, VastoEvolutionTree tree,
			VastoEvolutionTree.Task task) {
		if (progress == null || tree == null || task == null)
			return false;
		for (VastoEvolutionTree.Task other : tree.getTasksForPhase(task.phase)) {
			if (other == task || task.id.equals(other.id))
				return true;
			if (progress.getTaskCount(other.id) < other.count)
				return false;
		}
		return true;
	}

	/**
	 * The water variant gets one fixed primary colour and every other variant gets another. The
	 * form type is stored normalized before the appearance is synced.
	 */
	private static void applyVastoAppearance(ServerPlayer player, String variantRaw) {
		String variant = VastoEvolutionRegistry.normalizeVariant(variantRaw);
		AppearanceVariables appearance = AppearanceVariables.get(player);
		if (appearance == null)
			return;
		appearance.HollowFormType = variant;
		if ("vasto_water".equals(variant)) {
			appearance.HollowColor1R = 39;
			appearance.HollowColor1G = 183;
			appearance.HollowColor1B = 215;
		} else {
			appearance.HollowColor1R = 232;
			appearance.HollowColor1G = 230;
			appearance.HollowColor1B = 216;
		}
		appearance.syncAppearance(player);
	}

	/**
	 * Reads the variant from the appearance form type, normalized by HollowFormTypes. Returns ""
	 * when the player or the appearance data is absent.
	 */
	private static String getActualVastoVariant(Player player) {
		AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
		return appearance == null ? "" : HollowFormTypes.normalize(appearance.HollowFormType);
	}

	private static void syncVariables(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars != null)
			vars.syncPlayerVariables(player);
	}

	private static boolean isHollowVastoLorde(Player player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		// Ranks are compared by index in the hollow rank table rather than by string, so any rank
		// name that maps to the same index as "Vasto Lorde" passes.
		return vars != null && "hollow".equals(normalizeToken(vars.Race))
				&& RankData.getRankIndex("hollow", vars.Rank) == RankData.getRankIndex("hollow", "Vasto Lorde");
	}

	private static boolean hasCompletedPhase(VastoEvolutionProgress progress, int phase) {
		return progress != null && progress.completedPhases.contains(phaseKey(phase));
	}

	/**
	 * Only other nodes are checked, so a node never blocks itself. Any owned node sharing the
	 * group blocks it.
	 */
	private static boolean isExclusiveBlocked(VastoEvolutionTree tree, VastoEvolutionProgress progress,
			VastoEvolutionTree.Node node) {
		for (VastoEvolutionTree.Node other : tree.nodes) {
			if (other == node || !node.exclusiveGroup.equals(other.exclusiveGroup))
				continue;
			if (progress.purchasedNodes.contains(other.id))
				return true;
		}
		return false;
	}

	/**
	 * Credit applies only if this player set the stamp and the death comes within 8 ticks of it.
	 * For example, a hit at tick 1000 counts for a death at 1008 (gap 8) but not at 1009 (gap 9).
	 * The stored id is normalized again on the way out.
	 */
	private static String recentAbilityFinishId(ServerPlayer player, LivingEntity killed) {
		if (player == null || killed == null || killed.level().isClientSide())
			return "";
		String credited = killed.getPersistentData().getStringOr(ABILITY_FINISH_PLAYER_KEY, "");
		if (!player.getUUID().toString().equals(credited))
			return "";
		long stamped = killed.getPersistentData().getLongOr(ABILITY_FINISH_TIME_KEY, 0L);
		if (player.level().getGameTime() - stamped > ABILITY_FINISH_CREDIT_TICKS)
			return "";
		return normalizeAbility(killed.getPersistentData().getStringOr(ABILITY_FINISH_ID_KEY, ""));
	}

	/**
	 * The evolution exclusion is checked first and overrides the type checks. Entities that are
	 * not hollow classes count as hollows if their lowercased registry id contains "hollow".
	 */
	private static boolean isHollowTarget(LivingEntity entity) {
		if (HollowPrey.excludedFromEvolution(entity))
			return false;
		if (entity instanceof ProceduralHollowEntity.CustomEntity
				|| entity instanceof AbstractStaticHollowEntity)
			return true;
		return registryName(entity).contains("hollow");
	}

	/**
	 * Procedural hollows are judged by tier and static ones by their definition. Other entities
	 * fall back to the registry-id substring.
	 */
	private static boolean isAdjuchasTarget(LivingEntity entity) {
		if (entity instanceof ProceduralHollowEntity.CustomEntity custom)
			return custom.getTier() == ProceduralHollowEntity.HollowTier.ADJUCHAS;
		if (entity instanceof AbstractStaticHollowEntity staticHollow)
			return staticHollow.getDefinition().isAdjuchas();
		String id = registryName(entity);
		return id.contains("adjuchas") || id.contains("adjucha");
	}

	/**
	 * For procedural Adjuchas, any variant other than ADJUCHAS_DEFAULT counts as elite. For static
	 * ones, only the horned and tentacle definitions do.
	 */
	private static boolean isEliteAdjuchasTarget(LivingEntity entity) {
		if (entity instanceof ProceduralHollowEntity.CustomEntity custom)
			return custom.getTier() == ProceduralHollowEntity.HollowTier.ADJUCHAS
					&& custom.getVariant() != ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT;
		if (entity instanceof AbstractStaticHollowEntity staticHollow)
			return isEliteStaticAdjuchas(staticHollow);
		String id = registryName(entity);
		return id.contains("tentacle") || id.contains("horned") || id.contains("elite_adjuchas");
	}

	private static boolean isEliteStaticAdjuchas(AbstractStaticHollowEntity hollow) {
		StaticHollowDefinition def = hollow.getDefinition();
		return def == StaticHollowDefinition.ADJUCHA_HORNED
				|| def == StaticHollowDefinition.ADJUCHA_TENTACLES;
	}

	private static boolean isVastoTarget(LivingEntity entity) {
		if (entity instanceof ProceduralHollowEntity.CustomEntity custom)
			return custom.getTier() == ProceduralHollowEntity.HollowTier.VASTO;
		if (entity instanceof AbstractStaticHollowEntity staticHollow)
			return staticHollow.getDefinition().isVasto();
		return registryName(entity).contains("vasto");
	}

	/**
	 * An "adjuchas" target also accepts elite Adjuchas. Unknown or blank targets match nothing.
	 */
	private static boolean matchesTarget(String target, boolean anyHollow, boolean adjuchas,
			boolean eliteAdjuchas, boolean vasto) {
		String normalized = normalizeToken(target);
		if ("any_hollow".equals(normalized))
			return anyHollow;
		if ("adjuchas".equals(normalized))
			return adjuchas || eliteAdjuchas;
		if ("elite_adjuchas".equals(normalized))
			return eliteAdjuchas;
		if ("vasto".equals(normalized))
			return vasto;
		return false;
	}

	private static boolean matchesRequiredAbility(VastoEvolutionTree.Task task, String abilityId) {
		return task != null && normalizeAbility(task.requiredAbilityId).equals(normalizeAbility(abilityId));
	}

	/**
	 * Rolls a material drop for a harvest task while the player holds fewer than needed. Returns true if
	 * material was actually picked up.
	 */
	private static boolean tryHarvestMaterial(ServerPlayer player, VastoEvolutionProgress progress,
			VastoEvolutionTree.Task task,
			boolean matchedTarget) {
		if (player == null || progress == null || task == null || !matchedTarget)
			return false;
		int needed = Math.max(0, task.count - progress.getTaskCount(task.id));
		int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
		// No further drops roll once the held items already cover the remaining need. This also
		// stops drops for a finished task, where needed is 0.
		if (needed <= 0 || held >= needed)
			return false;
		if (player.getRandom().nextFloat() >= getHarvestDropChance(task))
			return false;

		// The amount actually added to the virtual inventory is what gets recorded. A refused add
		// records nothing and reports no pickup.
		int applied = BleachInventoryService.addVirtualItemCountSilent(player, task.materialId, 1);
		if (applied <= 0)
			return false;
		progress.addMaterial(task.materialId, applied);
		// The message caps the shown amount at the need, so it never reads more than
		// needed/needed.
		int newHeld = Math.min(needed, held + applied);
		player.sendSystemMessage(Component.literal(
				task.materialName + " held: " + Math.max(0, newHeld) + "/"
						+ Math.max(1, needed) + ". Turn it in from Vasto Evolution."),
				true);
		return true;
	}

	/**
	 * Tougher targets give better odds: 35% for Vasto, 22.5% for elite Adjuchas, 14% for Adjuchas,
	 * and 9% for any other target, including any_hollow.
	 */
	public static float getHarvestDropChance(VastoEvolutionTree.Task task) {
		if (task == null)
			return 0.0F;
		String target = normalizeToken(task.target);
		if ("vasto".equals(target))
			return 0.35F;
		if ("elite_adjuchas".equals(target))
			return 0.225F;
		if ("adjuchas".equals(target))
			return 0.14F;
		return 0.09F;
	}

	/**
	 * Negative held counts are stored as 0. Returns whether the stored count had to change.
	 */
	private static boolean syncStoredMaterialToHeld(VastoEvolutionProgress progress, String materialId, int held) {
		if (progress == null || isBlank(materialId))
			return false;
		int clamped = Math.max(0, held);
		if (progress.getMaterialCount(materialId) == clamped)
			return false;
		progress.materials.put(materialId, clamped);
		progress.markDirty();
		return true;
	}

	private static void removeStoredMaterial(VastoEvolutionProgress progress, String materialId, int amount) {
		if (progress == null || isBlank(materialId) || amount <= 0)
			return;
		// An entry that reaches zero is removed from the map rather than stored as 0.
		int next = Math.max(0, progress.getMaterialCount(materialId) - amount);
		if (next <= 0)
			progress.materials.remove(materialId);
		else
			progress.materials.put(materialId, next);
		progress.markDirty();
	}

	private static void clearPhaseMaterialItems(ServerPlayer player, VastoEvolutionTree tree, int phase,
			VastoEvolutionProgress progress) {
		if (tree == null)
			return;
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(phase))
			clearMaterialItem(player, progress, task.materialId);
	}

	/**
	 * Clears materials from every registered tree, not only the current one, so items from a
	 * previous variant are also removed.
	 */
	private static void clearAllVastoMaterialItems(ServerPlayer player, VastoEvolutionProgress progress) {
		for (VastoEvolutionTree tree : VastoEvolutionRegistry.getTrees()) {
			for (VastoEvolutionTree.Task task : tree.tasks)
				clearMaterialItem(player, progress, task.materialId);
		}
	}

	/**
	 * Removes the whole held stack of the material from the virtual inventory, and then its stored
	 * count.
	 */
	private static void clearMaterialItem(ServerPlayer player, VastoEvolutionProgress progress, String materialId) {
		if (player == null || isBlank(materialId))
			return;
		int held = BleachInventoryService.getVirtualItemCount(player, materialId);
		if (held > 0)
			BleachInventoryService.addVirtualItemCountSilent(player, materialId, -held);
		if (progress != null) {
			progress.materials.remove(materialId);
			progress.markDirty();
		}
	}

	/**
	 * Clears only the survival trials of the given phase. Their counts and the end-time key are
	 * left as they are.
	 */
	private static void clearStartedTrialsForPhase(VastoEvolutionProgress progress, VastoEvolutionTree tree, int phase) {
		if (progress == null || tree == null)
			return;
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("final_survive".equals(task.type))
				progress.startedTrials.remove(task.id);
		}
	}

	/**
	 * Goes through nodes in tree order and takes each one while its phase has fewer than 2
	 * purchases, so the first two nodes of each phase are chosen.
	 */
	private static void addDebugPurchasedNodes(VastoEvolutionProgress progress, VastoEvolutionTree tree) {
		for (VastoEvolutionTree.Node node : tree.nodes) {
			if (getPurchasedNodeCountForPhase(progress, tree, node.phase) < 2)
				progress.purchasedNodes.add(node.id);
		}
	}

	/**
	 * The story flag set here lets cero stay on an Arrancar's bar during
	 * clearVastoMovesIfArrancar.
	 */
	public static void markArrancarCeroChosen(ServerPlayer player) {
		if (player != null)
			StoryState.of(player)
					.setFlag(ARRANCAR_CERO_CHOSEN, true);
	}

	/**
	 * Compared after normalizeAbility, so namespaced, quoted or differently cased ids still match
	 * these stage abilities.
	 */
	static boolean isHollowStageAbility(String value) {
		String id = normalizeAbility(value);
		return MenosEvolutionAbility.isAbilityId(id)
				|| AdjuchasEvolutionAbility.isAbilityId(id)
				|| VastoEvolutionAbility.isAbilityId(id)
				|| BeastHollowSignatureAbility.isAbilityId(id)
				|| id.equals(normalizeAbility("fishbone_roar"))
				|| id.equals(normalizeAbility("spider_web_snare"))
				|| id.equals(normalizeAbility("fishbone_rending_bite"))
				|| id.equals(normalizeAbility("spider_venom_thread"));
	}

	/**
	 * For Arrancar players, removes every Vasto branch ability from slots 1–8. It also empties
	 * hollow-stage abilities from slots 1–5 but skips cero there. Cero itself is removed unless
	 * the story flag marks it as chosen. Non-Arrancar players are left untouched.
	 */
	public static boolean clearVastoMovesIfArrancar(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars == null || !CeroSkills.isArrancar(vars))
			return false;
		boolean changed = false;
		for (VastoEvolutionTree tree : VastoEvolutionRegistry.getTrees()) {
			changed |= clearMoveValue(vars, tree.firstAbilityId);
			changed |= clearMoveValue(vars, tree.secondAbilityId);
			changed |= clearMoveValue(vars, tree.thirdAbilityId);
			changed |= clearMoveValue(vars, tree.fourthAbilityId);
		}
		for (int slot = 1; slot <= 5; slot++) {
			String value = getMoveSlot(vars, slot);
			if (isBlank(value) || normalizeAbility(BASIC_CERO_ID).equals(normalizeAbility(value)))
				continue;
			if (isHollowStageAbility(value)) {
				setMoveSlot(vars, slot, "");
				changed = true;
			}
		}
		if (!StoryState.of(player).flag(ARRANCAR_CERO_CHOSEN))
			changed |= clearMoveValue(vars, BASIC_CERO_ID);
		if (changed)
			vars.syncPlayerVariables(player);
		return changed;
	}

	private static boolean clearObsoleteVastoHotbarAbilities(BleachcraftModVariables.PlayerVariables vars,
			VastoEvolutionTree currentTree) {
		boolean changed = false;
		for (VastoEvolutionTree tree : VastoEvolutionRegistry.getTrees()) {
			if (tree == currentTree)
				continue;
			changed |= clearMoveValue(vars, tree.firstAbilityId);
			changed |= clearMoveValue(vars, tree.secondAbilityId);
			changed |= clearMoveValue(vars, tree.thirdAbilityId);
			changed |= clearMoveValue(vars, tree.fourthAbilityId);
		}
		return changed;
	}

	private static boolean ensureBasicCeroUnlocked(ServerPlayer player) {
		return ensureBasicCeroUnlocked(variables(player));
	}

	/**
	 * When cero has to be added, the whole unlocked list is rewritten in its normalized,
	 * deduplicated form. If cero is already present nothing is written.
	 */
	private static boolean ensureBasicCeroUnlocked(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null)
			return false;
		List<String> skills = csvToList(vars.ArrancarKidoUnlocked);
		if (skills.contains(BASIC_CERO_ID))
			return false;
		skills.add(BASIC_CERO_ID);
		vars.ArrancarKidoUnlocked = listToCsv(skills);
		return true;
	}

	/**
	 * Removes the ability from the other slots 1–5 and then places it in the target slot, so it
	 * ends up in exactly one of those five. Returns true if anything moved, and a blank ability
	 * changes nothing.
	 */
	private static boolean forcePreferredSlot(BleachcraftModVariables.PlayerVariables vars, int slot, String value) {
		if (vars == null || isBlank(value))
			return false;
		boolean changed = false;
		for (int other = 1; other <= 5; other++) {
			if (other == slot)
				continue;
			if (isAbility(getMoveSlot(vars, other), value)) {
				setMoveSlot(vars, other, "");
				changed = true;
			}
		}
		if (isAbility(getMoveSlot(vars, slot), value))
			return changed;
		setMoveSlot(vars, slot, value);
		return true;
	}

	/**
	 * Scans all eight move slots, unlike forcePreferredSlot, which only touches slots 1–5.
	 */
	private static boolean clearMoveValue(BleachcraftModVariables.PlayerVariables vars, String value) {
		if (vars == null || isBlank(value))
			return false;
		boolean changed = false;
		for (int slot = 1; slot <= 8; slot++) {
			if (isAbility(getMoveSlot(vars, slot), value)) {
				setMoveSlot(vars, slot, "");
				changed = true;
			}
		}
		return changed;
	}

	private static boolean clearMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot) {
		if (vars == null || isBlank(getMoveSlot(vars, slot)))
			return false;
		setMoveSlot(vars, slot, "");
		return true;
	}

	/**
	 * A blank ability id never matches, so blank slots are not treated as holding a blank ability.
	 */
	private static boolean isAbility(String value, String abilityId) {
		String normalized = normalizeAbility(abilityId);
		return !normalized.isEmpty() && normalized.equals(normalizeAbility(value));
	}

	/**
	 * Slot numbers outside 1–8 read as "", and setMoveSlot ignores them.
	 */
	private static String getMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot) {
		if (vars == null)
			return "";
		return switch (slot) {
			case 1 -> vars.Move1;
			case 2 -> vars.Move2;
			case 3 -> vars.Move3;
			case 4 -> vars.Move4;
			case 5 -> vars.Move5;
			case 6 -> vars.Move6;
			case 7 -> vars.Move7;
			case 8 -> vars.Move8;
			default -> "";
		};
	}

	private static void setMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot, String value) {
		if (vars == null)
			return;
		switch (slot) {
			case 1 -> vars.Move1 = value;
			case 2 -> vars.Move2 = value;
			case 3 -> vars.Move3 = value;
			case 4 -> vars.Move4 = value;
			case 5 -> vars.Move5 = value;
			case 6 -> vars.Move6 = value;
			case 7 -> vars.Move7 = value;
			case 8 -> vars.Move8 = value;
			default -> {
			}
		}
	}

	/**
	 * Quote characters are stripped everywhere, then each comma-separated part is normalized and
	 * duplicates are dropped. For example, "\"ns:Cero\", b" becomes [cero, b].
	 */
	private static List<String> csvToList(String csv) {
		List<String> out = new ArrayList<>();
		if (csv == null)
			return out;
		String clean = csv.replace("\"", "").trim();
		if (clean.isEmpty())
			return out;
		for (String part : clean.split(",")) {
			String normalized = normalizeAbility(part);
			if (!normalized.isEmpty() && !out.contains(normalized))
				out.add(normalized);
		}
		return out;
	}

	private static String listToCsv(List<String> values) {
		if (values == null || values.isEmpty())
			return "";
		StringBuilder out = new StringBuilder();
		for (String value : values) {
			String normalized = normalizeAbility(value);
			if (normalized.isEmpty())
				continue;
			if (out.length() > 0)
				out.append(',');
			out.append(normalized);
		}
		return out.toString();
	}

	/**
	 * Falls back to the generic name when the variant has no tree.
	 */
	private static String displayVariant(String variant) {
		VastoEvolutionTree tree = VastoEvolutionRegistry.getTree(variant);
		return tree == null ? "Vasto Lorde" : tree.displayName;
	}

	private static ServerPlayer sourcePlayer(LivingDeathEvent event) {
		if (event == null || event.getSource() == null || !(event.getEntity() instanceof LivingEntity victim))
			return null;
		return KillCreditResolver.resolveResponsiblePlayer(event.getSource(), victim);
	}

	/**
	 * Returns the entity type's registry id as a lowercase "namespace:path" string, or "" when it
	 * is unavailable. The substring target checks use this value.
	 */
	private static String registryName(LivingEntity entity) {
		if (entity == null || entity.getType() == null)
			return "";
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
	}

	/**
	 * Phase numbers below 1 map to "phase_1".
	 */
	private static String phaseKey(int phase) {
		return "phase_" + Math.max(1, phase);
	}

	/**
	 * Removes one pair of surrounding quotes, keeps only the text after the first colon, and then
	 * lowercases it and turns spaces into underscores. For example, "\"ns:Big Cero\"" becomes
	 * "big_cero". A trailing colon is kept, so "abc:" stays "abc:".
	 */
	private static String normalizeAbility(String value) {
		if (value == null)
			return "";
		String trimmed = value.trim();
		if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\""))
			trimmed = trimmed.substring(1, trimmed.length() - 1);
		int colon = trimmed.indexOf(':');
		if (colon >= 0 && colon < trimmed.length() - 1)
			trimmed = trimmed.substring(colon + 1);
		return trimmed.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
	}

	private static String normalizeToken(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	private static BleachcraftModVariables.PlayerVariables variables(Player player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Multiplies by 1 plus the clamped percent over 100. For example, base 10 with +100% and a cap
	 * of 70 gives 10 × 1.7 = 17, and −90% is held at −80%, giving 2.
	 */
	private static float scaleFloat(float base, double pct, double cap) {
		return (float) (base * (1.0D + clamp(pct, -80.0D, cap) / 100.0D));
	}

	private static double scaleDouble(double base, double pct, double cap) {
		return base * (1.0D + clamp(pct, -80.0D, cap) / 100.0D);
	}

	private static int scaleTicks(int ticks, double pct, double cap) {
		// Rounded and kept at 1 tick or more, so a heavy penalty never turns a control effect off.
		return Math.max(1, (int) Math.round(ticks * (1.0D + clamp(pct, -80.0D, cap) / 100.0D)));
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	public static final double WHITE_VASTO_ROLL_CHANCE = 0.15D;
	public static final String BASIC_CERO_ID = "cero";
	/**
	 * Stores, in the player's persistent data, the absolute game time at which the running trial
	 * ends.
	 */
	private static final String PRESSURE_TRIAL_UNTIL_KEY = "bc_vasto_evolution_trial_until";
	private static final String ABILITY_FINISH_PLAYER_KEY = "bc_vasto_ability_finish_player";
	private static final String ABILITY_FINISH_ID_KEY = "bc_vasto_ability_finish_id";
	private static final String ABILITY_FINISH_TIME_KEY = "bc_vasto_ability_finish_time";
	/**
	 * Maximum gap in game ticks between a stamped ability hit and the death for ability-kill
	 * credit.
	 */
	private static final long ABILITY_FINISH_CREDIT_TICKS = 8L;
	/**
	 * Length in game ticks of one trial step, and how often onPlayerTick does any work.
	 */
	private static final long TRIAL_TICK_INTERVAL = 20L;
	/**
	 * Extra seconds added to a trial's timer beyond its required count.
	 */
	private static final long TRIAL_GRACE_SECONDS = 40L;
	private static final boolean BRANCH_ABILITIES_PORTED = true;

	/**
	 * Story flag key read by clearVastoMovesIfArrancar and set by markArrancarCeroChosen.
	 */
	private static final String ARRANCAR_CERO_CHOSEN = "hollow.arrancar.cero_on_bar";
}
