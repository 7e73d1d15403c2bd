/*
 * Runs a player's Vasto Lorde evolution on the server. Event handlers feed logins, dimension
 * changes, respawns, ticks and deaths into a per-player progress record from
 * VastoEvolutionCapability, which is checked against the tree of phases, tasks and nodes that
 * VastoEvolutionRegistry holds for the player's appearance variant. Kills, ability hits, material
 * turn-ins and a once-per-second pressure-trial counter raise task counts; completeEligiblePhases
 * then closes finished phases in order, awarding 2 points each, and purchaseNode spends those
 * points on traits whose effects the get and scale methods sum. Progress counts only while the
 * stored variant matches the appearance form type, and most changes end in sync, which pushes
 * state to the client and clears the dirty flag.
 */
package net.mcreator.bleachcraft.ability.hollow.vastoevolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.ability.hollow.HollowTrialAutoStart;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.loot.HostileLootService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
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

public final class VastoEvolutionService {
	/**
	 * Probability that rollVastoType picks the white variant: a roll of 0.10 gives "vasto_white",
	 * while any roll of 0.15 or more gives "vasto_water", so water comes up about 85% of the time.
	 */
	public static final double WHITE_VASTO_ROLL_CHANCE = 0.15D;
	/**
	 * Ability id that ensureBasicCeroUnlocked adds to the unlocked list and sanitizeHotbar pins to
	 * slot 1; recordAbilityUse and recordAbilityHit accept it without any completed phase.
	 */
	public static final String BASIC_CERO_ID = "cero";

	/**
	 * Player persistent-data key holding the game tick at which a running pressure trial expires;
	 * every path that ends, fails, rerolls or cleans up a trial removes it.
	 */
	private static final String PRESSURE_TRIAL_UNTIL_KEY = "bc_vasto_evolution_trial_until";
	/**
	 * These three keys are written on the hit target, not on the player, and together record who
	 * last landed a qualifying ability hit, which ability it was and on what tick.
	 */
	private static final String ABILITY_FINISH_PLAYER_KEY = "bc_vasto_ability_finish_player";
	private static final String ABILITY_FINISH_ID_KEY = "bc_vasto_ability_finish_id";
	private static final String ABILITY_FINISH_TIME_KEY = "bc_vasto_ability_finish_time";
	/**
	 * Window for ability-finish credit: a hit recorded at tick 1000 credits a death at tick 1008
	 * but not one at tick 1009.
	 */
	private static final long ABILITY_FINISH_CREDIT_TICKS = 8L;
	/**
	 * Both the tick-handler period and the factor that turns trial seconds into ticks, so one
	 * counter step equals one second of survival.
	 */
	private static final long TRIAL_TICK_INTERVAL = 20L;
	/**
	 * Slack seconds added to the required survival count when the trial deadline is computed.
	 */
	private static final long TRIAL_GRACE_SECONDS = 40L;
	/**
	 * When false, canUseBranchAbility refuses every branch ability and sanitizeHotbar leaves slots
	 * 1 to 5 untouched.
	 */
	private static final boolean BRANCH_ABILITIES_PORTED = true;

	/**
	 * All members are static, so the private constructor prevents instances.
	 */
	private VastoEvolutionService() {
	}

	/**
	 * Initialization runs before sanitizeHotbar so the hotbar pass sees freshly created progress;
	 * sync then sends the result to the client.
	 */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		initializeIfNeeded(player);
		sanitizeHotbar(player);
		sync(player);
	}

	/**
	 * A dimension change cancels any running trial and zeroes its counter, so a trial cannot
	 * continue across the move.
	 */
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		sanitizeHotbar(player);
		cleanupTrialState(player);
	}

	/**
	 * Respawning cancels running trials in the same way; handlePlayerDeath has already reset the
	 * active one if the player died during it.
	 */
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		sanitizeHotbar(player);
		cleanupTrialState(player);
	}

	/**
	 * Only ticks whose game time is a multiple of 20 pass through, for example 1240 but not 1241,
	 * so syncPlayerTick runs at most once per second per player.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
			return;
		}
		if (player.level().getGameTime() % TRIAL_TICK_INTERVAL != 0L) {
			return;
		}
		syncPlayerTick(player);
	}

	/**
	 * The death is handled for the dying player first and for the killer second, so one event can
	 * both fail a trial and credit a kill. The killer comes from KillCreditResolver, not from the
	 * raw attacker.
	 */
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || event.getEntity() == null || event.getEntity().level().isClientSide()) {
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player) {
			handlePlayerDeath(player);
		}
		ServerPlayer source = sourcePlayer(event);
		if (source != null && event.getEntity() instanceof LivingEntity killed) {
			handleKill(source, killed);
		}
	}

	/**
	 * Unlike initializeIfNeeded, this path does not check race, rank or the initialized flag
	 * before assigning a form.
	 */
	public static void onVastoUnlocked(ServerPlayer player) {
		if (player == null) {
			return;
		}
		assignInitialVastoForm(player);
	}

	/**
	 * Assigns a form only to a Hollow whose rank index equals Vasto Lorde's and whose progress is
	 * not yet initialized; in every other case it returns false without changing anything.
	 */
	public static boolean initializeIfNeeded(ServerPlayer player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (player == null || progress == null || progress.initialized || !isHollowVastoLorde(player)) {
			return false;
		}

		return assignInitialVastoForm(player);
	}

	/**
	 * Keeps a supported variant the appearance already has and otherwise rolls one, then reapplies
	 * the appearance either way. Once the player is non-null it always finishes with the awakening
	 * message and returns true, even when no progress record exists.
	 */
	public static boolean assignInitialVastoForm(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		String variant = getActualVastoVariant(player);
		boolean alreadyActualVasto = VastoEvolutionRegistry.isSupportedVariant(variant);
		if (!alreadyActualVasto) {
			variant = rollVastoType(player.getRandom());
		}
		applyVastoAppearance(player, variant);
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress != null && (!alreadyActualVasto || !progress.initialized || !variant.equals(progress.variant))) {
			// Start clean whenever the type was newly rolled or the stored progress belongs to another type.
			progress.resetToVariant(variant);
		}
		ensureBasicCeroUnlocked(player);
		sanitizeHotbar(player);
		syncVariables(player);
		sync(player);
		player.sendSystemMessage(Component.literal(displayVariant(variant) + " awakened. Vasto Evolution has begun."), true);
		return true;
	}

	public static String rollVastoType(RandomSource random) {
		// A null random source is replaced by a new one so the roll still happens.
		RandomSource rng = random == null ? RandomSource.create() : random;
		return rng.nextDouble() < WHITE_VASTO_ROLL_CHANCE ? "vasto_white" : "vasto_water";
	}

	/**
	 * Unlike assignInitialVastoForm, this always resets progress, even when the variant already
	 * matches. The appearance is applied before the progress check, so a missing record still
	 * leaves the new form on the player.
	 */
	public static boolean initializeExplicit(ServerPlayer player, String variantRaw) {
		if (player == null) {
			return false;
		}
		// Force a known Vasto type and start clean evolution state.
		String variant = VastoEvolutionRegistry.normalizeVariant(variantRaw);
		applyVastoAppearance(player, variant);
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress == null) {
			return false;
		}
		progress.resetToVariant(variant);
		ensureBasicCeroUnlocked(player);
		sanitizeHotbar(player);
		syncVariables(player);
		sync(player);
		return true;
	}

	/**
	 * Accepts the change only when the player is already a supported Vasto with initialized
	 * progress and the new variant is supported. Progress is reset before materials are cleared,
	 * and clearing also empties the material cache, so the new variant starts with no stored
	 * counts.
	 */
	public static boolean onExternalVastoTypeReroll(ServerPlayer player, String newVariantRaw) {
		if (player == null || !isActualVastoForm(player)) {
			return false;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress == null || !progress.initialized) {
			return false;
		}

		String newVariant = VastoEvolutionRegistry.normalizeVariant(newVariantRaw);
		if (!VastoEvolutionRegistry.isSupportedVariant(newVariant)) {
			return false;
		}

		progress.resetToVariant(newVariant);
		clearAllVastoMaterialItems(player, progress);
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);

		applyVastoAppearance(player, newVariant);
		ensureBasicCeroUnlocked(player);
		sanitizeHotbar(player);
		syncVariables(player);
		sync(player);
		player.sendSystemMessage(Component.literal("Vasto type rerolled: " + displayVariant(newVariant) + ". Vasto Evolution progress reset."), true);
		return true;
	}

	/**
	 * Editor rerolls are allowed only for an initialized Vasto whose stored variant matches the
	 * appearance.
	 */
	public static boolean canUseHollowEditorReroll(ServerPlayer player) {
		return isActualInitializedVasto(player);
	}

	/**
	 * The fresh roll may return the variant the player already has, and progress is still wiped
	 * because the reroll path resets without comparing old and new.
	 */
	public static boolean resetEvolution(ServerPlayer player) {
		if (player == null || !canUseHollowEditorReroll(player)) {
			return false;
		}
		return onExternalVastoTypeReroll(player, rollVastoType(player.getRandom()));
	}

	/**
	 * Per-second driver. HollowTrialAutoStart first decides whether to start the trial, using the
	 * readiness flag; then a running survival trial of the active phase gains one second, unless
	 * its deadline has passed.
	 */
	public static boolean syncPlayerTick(ServerPlayer player) {
		if (player == null || !isActualInitializedVasto(player)) {
			return false;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || progress.capstoneComplete) {
			return false;
		}

		// Ready means the evolution is visible, the active phase's survival task is unfinished and
		// not running, and every task listed before it in the phase is complete.
		HollowTrialAutoStart.tick(
			player,
			isEvolutionVisible(player) && isTrialReady(progress, tree),
			VastoEvolutionService::startPressureTrial
		);

		VastoEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		// Counting happens only while the active phase's survival task is in startedTrials; the
		// auto-start above may just have added it.
		if (task == null || !progress.startedTrials.contains(task.id)) {
			return false;
		}

		long now = player.level().getGameTime();
		// A missing deadline reads as 0, which is never after the current tick, so a running trial
		// without a stored deadline is ended on its first check.
		long until = player.getPersistentData().getLongOr(PRESSURE_TRIAL_UNTIL_KEY, 0L);
		if (until <= now) {
			// The trial ran past its time limit; stop it so it can be started again.
			progress.startedTrials.remove(task.id);
			progress.markDirty();
			player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
			sync(player);
			return false;
		}

		// Example: a 60-second task started at tick 0 gets a deadline of (60 + 40) * 20 = 2000, so
		// about 60 counter steps fit well before it. Phases are rechecked and state synced only
		// when the count actually changed.
		boolean changed = progress.addTaskCount(task.id, 1, task.count);
		if (changed) {
			completeEligiblePhases(player, progress, tree);
			sync(player);
		}
		return changed;
	}

	/**
	 * Acts only when the active phase's survival trial is running; deaths at any other time leave
	 * progress untouched.
	 */
	public static boolean handlePlayerDeath(ServerPlayer player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (player == null || progress == null || tree == null || !isActualInitializedVasto(player)) {
			return false;
		}

		VastoEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		// The remove call both tests whether the trial was running and stops it in one step.
		if (task == null || !progress.startedTrials.remove(task.id)) {
			return false;
		}

		// Dying during the pressure trial cancels it and resets its counter.
		progress.setTaskCount(task.id, 0);
		progress.markDirty();
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
		player.sendSystemMessage(Component.literal("Trial failed: you died. It starts again by itself."), true);
		sync(player);
		return true;
	}

	/**
	 * Unlike handlePlayerDeath, this zeroes every running trial whatever its phase, and it removes
	 * the deadline even when the player has no progress record. It syncs only when some trial was
	 * running.
	 */
	public static void cleanupTrialState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
		if (progress == null || progress.startedTrials.isEmpty()) {
			return;
		}
		for (String trial : progress.startedTrials) {
			progress.setTaskCount(trial, 0);
		}
		progress.startedTrials.clear();
		progress.markDirty();
		sync(player);
	}

	/**
	 * Checks in order that the node exists and is unowned, that its phase is not beyond the active
	 * phase, that a point is unspent, that its phase has fewer than 2 purchased nodes and that no
	 * node sharing its exclusive group is owned. With phases 1 and 2 complete the active phase is
	 * 3, so nodes of phases 1 to 3 can be bought.
	 */
	public static boolean purchaseNode(ServerPlayer player, String nodeId) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (player == null || nodeId == null || progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
			return false;
		}
		VastoEvolutionTree.Node node = tree.getNode(nodeId);
		if (node == null || progress.purchasedNodes.contains(node.id)) {
			return false;
		}
		if (!isNodePhaseAvailable(progress, node)) {
			player.sendSystemMessage(Component.literal("Complete earlier Vasto phases before shaping that trait."), true);
			return false;
		}
		// This refusal sends no message, unlike the other rejected cases.
		if (progress.getUnspentPoints() <= 0) {
			return false;
		}
		if (getPurchasedNodeCountForPhase(progress, tree, node.phase) >= 2) {
			player.sendSystemMessage(Component.literal("That phase is already shaped. Choose only 2 traits per phase."), true);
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

	/**
	 * Needs 4 completed phases and at least 8 points spent, the full 2 points per phase. Once the
	 * capstone is set, isEvolutionVisible returns false and most progress methods return early.
	 */
	public static boolean activateCapstone(ServerPlayer player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (player == null || progress == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
			return false;
		}
		if (progress.completedPhases.size() < 4 || progress.getPointsSpent() < 8) {
			return false;
		}
		progress.capstoneComplete = true;
		progress.markDirty();
		clearAllVastoMaterialItems(player, progress);
		player.getPersistentData().remove(PRESSURE_TRIAL_UNTIL_KEY);
		player.sendSystemMessage(Component.literal("Vasto evolution complete. Aizen is waiting in Hueco Mundo."), true);
		sync(player);
		return true;
	}

	/**
	 * Finds the first unfinished harvest task of the active phase, requires the tasks before it in
	 * the phase to be complete, and deposits the smaller of the amount still needed and the amount
	 * held. Example: a task of 5 with 2 counted and 7 held deposits 3 and leaves 4 in the
	 * inventory.
	 */
	public static boolean turnInActiveHarvest(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
			return false;
		}
		VastoEvolutionTree.Task task = getActiveHarvestTask(progress, tree);
		if (task == null) {
			player.sendSystemMessage(Component.literal("No Vasto material is ready to turn in."), true);
			return false;
		}
		if (!areTasksBefore(progress, tree, task)) {
			return false;
		}

		int remaining = Math.max(0, task.count - progress.getTaskCount(task.id));
		// The virtual inventory count is the real amount; the cached material count is overwritten
		// with it before anything is spent.
		int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
		syncStoredMaterialToHeld(progress, task.materialId, held);
		int requested = Math.min(remaining, held);
		if (requested <= 0) {
			player.sendSystemMessage(Component.literal("No " + task.materialName + " to turn in."), true);
			sync(player);
			return false;
		}
		// Consume the required material directly from the Bleach Inventory.
		int applied = BleachInventoryService.addVirtualItemCountSilent(player, task.materialId, -requested);
		// The return value is treated as the signed change applied, so removing 3 gives -3 and a
		// deposit of 3; a zero or positive result means nothing was taken and the turn-in stops.
		int deposited = Math.max(0, -applied);
		if (deposited <= 0) {
			return false;
		}

		progress.addTaskCount(task.id, deposited, task.count);
		removeStoredMaterial(progress, task.materialId, deposited);
		player.sendSystemMessage(Component.literal("Turned in " + deposited + " " + task.materialName + "."), true);
		completeEligiblePhases(player, progress, tree);
		sync(player);
		return true;
	}

	/**
	 * Refuses when there is no survival task in the active phase, when it is finished, when
	 * earlier tasks block it or when it is already running; only the last two cases send a
	 * message. Starting zeroes the counter and writes the deadline.
	 */
	public static boolean startPressureTrial(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
			return false;
		}
		VastoEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		if (task == null || progress.getTaskCount(task.id) >= task.count) {
			return false;
		}
		if (!areTasksBefore(progress, tree, task)) {
			player.sendSystemMessage(Component.literal("Complete the earlier Vasto objectives before starting the pressure trial."), true);
			return false;
		}
		if (progress.startedTrials.contains(task.id)) {
			player.sendSystemMessage(Component.literal("The trial is already running."), true);
			return false;
		}
		progress.startedTrials.add(task.id);
		progress.setTaskCount(task.id, 0);
		progress.markDirty();
		// The counter advances once per second while alive; this timestamp only caps
		// how long the trial can stay running.
		player.getPersistentData().putLong(
			PRESSURE_TRIAL_UNTIL_KEY,
			player.level().getGameTime() + (task.count + TRIAL_GRACE_SECONDS) * TRIAL_TICK_INTERVAL
		);
		player.sendSystemMessage(Component.literal("Trial started. Stay alive until the timer runs out."), true);
		sync(player);
		return true;
	}

	/**
	 * Classifies the victim once into four flags and ignores entities that are neither Hollow-like
	 * nor prey. Each task of the active phase is then tried: harvest rolls a material drop, kill
	 * adds one on a matching target, and ability_kill also needs this player's recent finish
	 * credit for the required ability.
	 */
	public static boolean handleKill(ServerPlayer player, LivingEntity killed) {
		if (player == null || killed == null || !isActualInitializedVasto(player)) {
			return false;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || progress.capstoneComplete) {
			return false;
		}

		boolean anyHollow = isHollowTarget(killed);
		boolean adjuchas = isAdjuchasTarget(killed);
		boolean eliteAdjuchas = isEliteAdjuchasTarget(killed);
		boolean vasto = isVastoTarget(killed);
		// A victim that passes only as prey has all four flags false, so only themed kill tasks
		// can count it.
		if (!anyHollow && !adjuchas && !eliteAdjuchas && !vasto && !HollowPrey.isPrey(killed)) {
			return false;
		}

		// Read once before the loop so every ability_kill task sees the same credit; an empty
		// string means no valid credit.
		String abilityFinishId = recentAbilityFinishId(player, killed);
		boolean changed = false;
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(getActivePhase(progress))) {
			if ("harvest".equals(task.type)) {
				changed |= tryHarvestMaterial(player, progress, task, matchesTarget(task.target, anyHollow, adjuchas, eliteAdjuchas, vasto));
			} else if ("kill".equals(task.type) && (HollowPrey.isThemed(task.target)
					// Themed batches match only their own Hollow; any other mob
					// (including plain Hollows) never counts toward them.
					? HollowPrey.matches(task.target, killed)
					: matchesTarget(task.target, anyHollow, adjuchas, eliteAdjuchas, vasto))) {
				changed |= progress.addTaskCount(task.id, 1, task.count);
			} else if ("ability_kill".equals(task.type)
					&& !abilityFinishId.isEmpty()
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
	 * Stores nothing and only answers whether use is allowed. The id is normalized before the cero
	 * test, so a quoted, namespaced or capitalized form of cero is accepted.
	 */
	public static boolean recordAbilityUse(ServerPlayer player, String abilityId) {
		if (player == null || abilityId == null || !isActualInitializedVasto(player)) {
			return false;
		}
		// Basic Cero is always usable; branch abilities need their phase completed.
		return "cero".equals(normalizeAbility(abilityId)) || canUseBranchAbility(player, abilityId);
	}

	/**
	 * Leaves finish credit on the target only for an allowed ability against a Hollow or Vasto
	 * target. A later qualifying hit overwrites the credit, so the last such hit within 8 ticks of
	 * the death decides ability_kill credit.
	 */
	public static boolean recordAbilityHit(ServerPlayer player, LivingEntity target, String abilityId) {
		if (player == null || target == null || abilityId == null || player.level().isClientSide()) {
			return false;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || !isActualInitializedVasto(player) || progress.capstoneComplete) {
			return false;
		}
		String normalized = normalizeAbility(abilityId);
		if (!"cero".equals(normalized) && !canUseBranchAbility(player, normalized)) {
			return false;
		}
		if (!isHollowTarget(target) && !isVastoTarget(target)) {
			return false;
		}

		// Record the finisher as a short-lived damage-source credit.
		target.getPersistentData().putString(ABILITY_FINISH_PLAYER_KEY, player.getUUID().toString());
		target.getPersistentData().putString(ABILITY_FINISH_ID_KEY, normalized);
		target.getPersistentData().putLong(ABILITY_FINISH_TIME_KEY, player.level().getGameTime());
		return true;
	}

	/**
	 * Credit is removed only when this player owns it, so one player cannot erase another player's
	 * credit on the same target.
	 */
	public static void clearAbilityFinishCredit(ServerPlayer player, LivingEntity target) {
		if (player == null || target == null || target.level().isClientSide()) {
			return;
		}
		if (!player.getUUID().toString().equals(target.getPersistentData().getStringOr(ABILITY_FINISH_PLAYER_KEY, ""))) {
			return;
		}
		target.getPersistentData().remove(ABILITY_FINISH_PLAYER_KEY);
		target.getPersistentData().remove(ABILITY_FINISH_ID_KEY);
		target.getPersistentData().remove(ABILITY_FINISH_TIME_KEY);
	}

	/**
	 * Visible means the capstone is not done and the progress is initialized for the variant the
	 * appearance actually shows.
	 */
	public static boolean isEvolutionVisible(Player player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		return progress != null && !progress.capstoneComplete && isActualInitializedVasto(player);
	}

	public static VastoEvolutionTree getTree(Player player) {
		return VastoEvolutionRegistry.getTree(getCurrentVariant(player));
	}

	/**
	 * Returns the empty string when the appearance form is not a supported Vasto variant, and that
	 * empty string is what getTree passes to the registry.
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
	 * The stored variant goes through the registry's normalizer and the appearance value through
	 * HollowFormTypes.normalize; the two must produce the same string for the player to count as
	 * initialized.
	 */
	public static boolean isActualInitializedVasto(Player player) {
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		return progress != null && progress.initialized && isActualVastoForm(player) && getActualVastoVariant(player).equals(VastoEvolutionRegistry.normalizeVariant(progress.variant));
	}

	/**
	 * Searches every registered tree rather than only the player's, skipping null entries.
	 */
	public static boolean isBranchAbilityId(String abilityId) {
		String normalized = normalizeAbility(abilityId);
		if (normalized.isEmpty()) {
			return false;
		}
		for (VastoEvolutionTree tree : VastoEvolutionRegistry.getTrees()) {
			if (tree == null) {
				continue;
			}
			if (normalized.equals(normalizeAbility(tree.firstAbilityId))
					|| normalized.equals(normalizeAbility(tree.secondAbilityId))
					|| normalized.equals(normalizeAbility(tree.thirdAbilityId))
					|| normalized.equals(normalizeAbility(tree.fourthAbilityId))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Assigning an ability to a slot follows exactly the same rule as using it.
	 */
	public static boolean canAssign(ServerPlayer player, String abilityId) {
		return canUseBranchAbility(player, abilityId);
	}

	/**
	 * The first to fourth ability of the player's tree unlock with phases 1 to 4 in turn. An empty
	 * normalized id is rejected before the comparisons, so blank tree abilities can never match.
	 */
	public static boolean canUseBranchAbility(ServerPlayer player, String abilityId) {
		if (!BRANCH_ABILITIES_PORTED || player == null || abilityId == null || !isActualInitializedVasto(player)) {
			return false;
		}
		String normalized = normalizeAbility(abilityId);
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null || normalized.isEmpty()) {
			return false;
		}
		if (normalizeAbility(tree.firstAbilityId).equals(normalized)) {
			return hasCompletedPhase(progress, 1);
		}
		if (normalizeAbility(tree.secondAbilityId).equals(normalized)) {
			return hasCompletedPhase(progress, 2);
		}
		if (normalizeAbility(tree.thirdAbilityId).equals(normalized)) {
			return hasCompletedPhase(progress, 3);
		}
		if (normalizeAbility(tree.fourthAbilityId).equals(normalized)) {
			return hasCompletedPhase(progress, 4);
		}
		return false;
	}

	/**
	 * Adds up the amounts of every matching effect on purchased nodes of the player's current
	 * tree; nodes of other trees are never visited. Two owned nodes each giving 10 of one type
	 * yield 20. The sum is uncapped, and capping is left to the scale helpers.
	 */
	public static double getEffectAmount(Player player, String effectType) {
		if (player == null || effectType == null || !isActualInitializedVasto(player)) {
			return 0.0D;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null) {
			return 0.0D;
		}
		double amount = 0.0D;
		for (VastoEvolutionTree.Node node : tree.nodes) {
			if (!progress.purchasedNodes.contains(node.id)) {
				continue;
			}
			for (VastoEvolutionTree.Effect effect : node.effects) {
				if (effectType.equals(effect.type)) {
					amount += effect.amount;
				}
			}
		}
		return amount;
	}

	/**
	 * These five getters return the raw uncapped sums, unlike the scale helpers below them.
	 */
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
	 * Bonus capped at 70%: a base of 2.0 with 90% summed is clamped to 70% and gives 3.4.
	 */
	public static double scaleReiryokuRegen(Player player, double base) {
		return scaleDouble(base, getReiryokuRegenPct(player), 70.0D);
	}

	/**
	 * Cero damage has the higher cap of 80%: a base of 10 with 50% gives 15.
	 */
	public static float scaleVastoCeroDamage(Player player, float base) {
		return scaleFloat(base, getEffectAmount(player, "vasto_cero_damage_pct"), 80.0D);
	}

	public static double scaleVastoCeroWidth(Player player, double base) {
		return scaleDouble(base, getEffectAmount(player, "vasto_cero_width_pct"), 70.0D);
	}

	public static double scaleVastoCeroLength(Player player, double base) {
		return scaleDouble(base, getEffectAmount(player, "vasto_cero_length_pct"), 50.0D);
	}

	/**
	 * Reduction is clamped to 0..45% with a floor of 10 ticks: 100 ticks at 60% becomes 55, and 15
	 * ticks at 45% rounds to 8 and is raised to 10.
	 */
	public static int reduceVastoCeroCooldown(Player player, int ticks) {
		double pct = clamp(getEffectAmount(player, "vasto_cero_cooldown_pct"), 0.0D, 45.0D);
		return Math.max(10, (int)Math.round(ticks * (1.0D - pct / 100.0D)));
	}

	public static float scaleWaterDamage(Player player, float base) {
		return scaleFloat(base, getEffectAmount(player, "vasto_water_damage_pct"), 70.0D);
	}

	public static double scaleWaterRadius(Player player, double base) {
		return scaleDouble(base, getEffectAmount(player, "vasto_water_radius_pct"), 70.0D);
	}

	/**
	 * Control durations round to whole ticks and never fall below 1: 40 ticks with 25% gives 50.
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
	 * Unlocks cero, strips every other tree's branch abilities from all slots, then pins cero to
	 * slot 1 and each unlocked branch ability to slots 2 to 5. Slots whose phase is incomplete are
	 * emptied. Variables are synced only if something changed.
	 */
	public static void sanitizeHotbar(ServerPlayer player) {
		if (player == null || !isActualInitializedVasto(player)) {
			return;
		}
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (vars == null || progress == null || tree == null) {
			return;
		}

		boolean changed = false;
		changed |= ensureBasicCeroUnlocked(vars);
		changed |= clearObsoleteVastoHotbarAbilities(vars, tree);

		if (BRANCH_ABILITIES_PORTED) {
			changed |= forcePreferredSlot(vars, 1, "cero");
			// Emptying a locked slot clears whatever it holds, even an ability from outside the
			// Vasto tree.
			changed |= hasCompletedPhase(progress, 1) ? forcePreferredSlot(vars, 2, tree.firstAbilityId) : clearMoveSlot(vars, 2);
			changed |= hasCompletedPhase(progress, 2) ? forcePreferredSlot(vars, 3, tree.secondAbilityId) : clearMoveSlot(vars, 3);
			changed |= hasCompletedPhase(progress, 3) ? forcePreferredSlot(vars, 4, tree.thirdAbilityId) : clearMoveSlot(vars, 4);
			if (hasCompletedPhase(progress, 4)) {
				changed |= forcePreferredSlot(vars, 5, tree.fourthAbilityId);
			} else if (!isBlank(tree.fourthAbilityId)) {
				changed |= clearMoveSlot(vars, 5);
			}
		}

		if (changed) {
			vars.syncPlayerVariables(player);
		}
	}

	/**
	 * Testing shortcut: fills every task, marks all four phases complete, sets 8 earned points and
	 * buys up to two nodes per phase in tree order. The capstone is left unset so activateCapstone
	 * can still be run. Uninitialized progress is first reset to the appearance variant.
	 */
	public static boolean debugCompleteEvolution(ServerPlayer player) {
		if (player == null || !isActualVastoForm(player)) {
			return false;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		VastoEvolutionTree tree = getTree(player);
		if (progress == null || tree == null) {
			return false;
		}

		if (!progress.initialized) {
			progress.resetToVariant(getActualVastoVariant(player));
		}
		for (VastoEvolutionTree.Task task : tree.tasks) {
			progress.setTaskCount(task.id, task.count);
			clearMaterialItem(player, progress, task.materialId);
		}
		progress.completedPhases.clear();
		for (int phase = 1; phase <= 4; phase++) {
			progress.completedPhases.add(phaseKey(phase));
		}
		// Eight points is the 4 × 2 that finishing every phase normally would earn.
		progress.earnedPoints = 8;
		progress.purchasedNodes.clear();
		addDebugPurchasedNodes(progress, tree);
		progress.startedTrials.clear();
		progress.materials.clear();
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
	 * Completes the given phase from the story and awards its points, provided the
	 * previous phase is already complete.
	 */
	public static boolean grantStoryPhase(ServerPlayer player, int phase) {
		// A phase outside 1..4 is refused before any state is read.
		if (player == null || phase < 1 || phase > 4) {
			return false;
		}
		VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
		if (progress == null) {
			return false;
		}
		if (!progress.initialized) {
			// Initialize progress if the story grants a phase before it was set up.
			String variant = getActualVastoVariant(player);
			// With no supported Vasto appearance yet, a variant is rolled and applied first;
			// progress is then reset to that variant here regardless of what
			// assignInitialVastoForm did.
			if (!VastoEvolutionRegistry.isSupportedVariant(variant)) {
				assignInitialVastoForm(player);
				variant = getActualVastoVariant(player);
			}
			progress.resetToVariant(variant);
		}
		VastoEvolutionTree tree = getTree(player);
		if (tree == null || progress.capstoneComplete) {
			return false;
		}
		String key = phaseKey(phase);
		// Phase 1 needs nothing, while phase N needs phase N-1 complete and must not itself be
		// complete, so granting phase 3 before phase 2 fails.
		if (progress.completedPhases.contains(key) || (phase > 1 && !progress.completedPhases.contains(phaseKey(phase - 1)))) {
			return false;
		}

		// Mirrors completeEligiblePhases but ignores task counts, because the story grant replaces
		// the tasks.
		progress.completedPhases.add(key);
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
	 * Returns the first incomplete phase, so phases 1 and 3 done gives 2. With all four complete
	 * it stays at 4, keeping phase 4's tasks and nodes as the active set, and null progress counts
	 * as phase 1.
	 */
	public static int getActivePhase(VastoEvolutionProgress progress) {
		if (progress == null) {
			return 1;
		}
		for (int phase = 1; phase <= 4; phase++) {
			if (!progress.completedPhases.contains(phaseKey(phase))) {
				return phase;
			}
		}
		return 4;
	}

	/**
	 * Counts owned nodes of the given phase in this tree; a phase of zero or below yields 0.
	 */
	public static int getPurchasedNodeCountForPhase(VastoEvolutionProgress progress, VastoEvolutionTree tree, int phase) {
		if (progress == null || tree == null || phase <= 0) {
			return 0;
		}
		int count = 0;
		for (VastoEvolutionTree.Node node : tree.nodes) {
			if (node.phase == phase && progress.purchasedNodes.contains(node.id)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Nodes of completed phases and of the current phase are available: with active phase 2, phase
	 * 1 and 2 nodes pass.
	 */
	public static boolean isNodePhaseAvailable(VastoEvolutionProgress progress, VastoEvolutionTree.Node node) {
		return node != null && progress != null && node.phase <= getActivePhase(progress);
	}

	/**
	 * A finished task is never locked; an unfinished one is locked while any task listed before it
	 * in its phase is short.
	 */
	public static boolean isTaskLocked(VastoEvolutionProgress progress, VastoEvolutionTree tree, VastoEvolutionTree.Task task) {
		if (task == null || progress == null || progress.getTaskCount(task.id) >= task.count) {
			return false;
		}
		return !areTasksBefore(progress, tree, task);
	}

	/**
	 * Tests only membership in startedTrials and ignores the deadline; null progress yields false
	 * because no task is found.
	 */
	public static boolean isPressureTrialStarted(VastoEvolutionProgress progress, VastoEvolutionTree tree, int phase) {
		VastoEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, phase);
		return task != null && progress.startedTrials.contains(task.id);
	}

	/**
	 * Sends private state to the player and notifies HollowMissions before clearing the dirty
	 * flag, so any mutation made before the call reaches the client.
	 */
	public static void sync(ServerPlayer player) {
		if (player != null) {
			BleachNetwork.sendPrivatePlayerStateToSelf(player);
			HollowMissions.onEvolutionChanged(player);
			VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
			if (progress != null) {
				progress.clearDirty();
			}
		}
	}

	/**
	 * Walks phases 1 to 4 in order and stops at the first one with an unfinished task, so a later
	 * phase never completes ahead of an earlier one. A phase with no tasks completes once reached.
	 * Example: with phase 1 done and every phase 2 task full, phase 2 completes and the loop stops
	 * inside phase 3.
	 */
	private static void completeEligiblePhases(ServerPlayer player, VastoEvolutionProgress progress, VastoEvolutionTree tree) {
		if (player == null || progress == null || tree == null) {
			return;
		}
		for (int phase = 1; phase <= 4; phase++) {
			String key = phaseKey(phase);
			if (progress.completedPhases.contains(key)) {
				continue;
			}
			for (VastoEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
				if (progress.getTaskCount(task.id) < task.count) {
					// Returning rather than continuing keeps phase completion in strict order.
					return;
				}
			}
			progress.completedPhases.add(key);
			progress.addEarnedPoints(2);
			clearStartedTrialsForPhase(progress, tree, phase);
			clearPhaseMaterialItems(player, tree, phase, progress);
			progress.markDirty();
			VastoEvolutionTree.Phase phaseInfo = tree.getPhase(phase);
			String title = phaseInfo == null ? ("Phase " + phase) : phaseInfo.title;
			player.sendSystemMessage(Component.literal(title + " complete. +2 Vasto Evolution Points."), true);
			sanitizeHotbar(player);
		}
	}

	/**
	 * Returns the first harvest task, in tree order, that is still short of its count.
	 */
	private static VastoEvolutionTree.Task getActiveHarvestTask(VastoEvolutionProgress progress, VastoEvolutionTree tree) {
		if (progress == null || tree == null) {
			return null;
		}
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(getActivePhase(progress))) {
			if ("harvest".equals(task.type) && progress.getTaskCount(task.id) < task.count) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Returns the first final_survive task of the phase whether finished or not; callers check its
	 * count themselves.
	 */
	private static VastoEvolutionTree.Task getActiveSurvivalTask(VastoEvolutionProgress progress, VastoEvolutionTree tree, int phase) {
		if (progress == null || tree == null) {
			return null;
		}
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("final_survive".equals(task.type)) {
				return task;
			}
		}
		return null;
	}

	private static boolean isTrialReady(VastoEvolutionProgress progress, VastoEvolutionTree tree) {
		VastoEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		return task != null
				&& progress.getTaskCount(task.id) < task.count
				&& !progress.startedTrials.contains(task.id)
				&& areTasksBefore(progress, tree, task);
	}

	/**
	 * Order comes from the tree's per-phase task list: reaching the given task, by identity or id,
	 * returns true, and any shorter task before it returns false. A task missing from its phase
	 * list passes only if every listed task is complete.
	 */
	private static boolean areTasksBefore(VastoEvolutionProgress progress, VastoEvolutionTree tree, VastoEvolutionTree.Task task) {
		if (progress == null || tree == null || task == null) {
			return false;
		}
		for (VastoEvolutionTree.Task other : tree.getTasksForPhase(task.phase)) {
			if (other == task || task.id.equals(other.id)) {
				return true;
			}
			if (progress.getTaskCount(other.id) < other.count) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the form type and primary Hollow color; the water variant gets its own color and every
	 * other variant, supported or not, gets the second set.
	 */
	private static void applyVastoAppearance(ServerPlayer player, String variantRaw) {
		String variant = VastoEvolutionRegistry.normalizeVariant(variantRaw);
		AppearanceVariables appearance = AppearanceVariables.get(player);
		if (appearance == null) {
			return;
		}
		appearance.HollowFormType = variant;
		if ("vasto_water".equals(variant)) {
			appearance.HollowColor1R = 39.0D;
			appearance.HollowColor1G = 183.0D;
			appearance.HollowColor1B = 215.0D;
		} else {
			appearance.HollowColor1R = 232.0D;
			appearance.HollowColor1G = 230.0D;
			appearance.HollowColor1B = 216.0D;
		}
		appearance.syncAppearance(player);
	}

	/**
	 * Returns the empty string when there is no player or appearance data.
	 */
	private static String getActualVastoVariant(Player player) {
		AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
		return appearance == null ? "" : HollowFormTypes.normalize(appearance.HollowFormType);
	}

	private static void syncVariables(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars != null) {
			vars.syncPlayerVariables(player);
		}
	}

	/**
	 * Race is compared trimmed and case-insensitively, and rank by index, so any rank string
	 * RankData maps to Vasto Lorde's index qualifies.
	 */
	private static boolean isHollowVastoLorde(Player player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		return vars != null
				&& "hollow".equals(normalizeToken(vars.Race))
				&& RankData.getRankIndex("hollow", vars.Rank) == RankData.getRankIndex("hollow", "Vasto Lorde");
	}

	private static boolean hasCompletedPhase(VastoEvolutionProgress progress, int phase) {
		return progress != null && progress.completedPhases.contains(phaseKey(phase));
	}

	/**
	 * True when another node in the same exclusive group is owned; callers skip nodes with an
	 * empty group, so ungrouped nodes never block each other.
	 */
	private static boolean isExclusiveBlocked(VastoEvolutionTree tree, VastoEvolutionProgress progress, VastoEvolutionTree.Node node) {
		for (VastoEvolutionTree.Node other : tree.nodes) {
			if (other == node || !node.exclusiveGroup.equals(other.exclusiveGroup)) {
				continue;
			}
			if (progress.purchasedNodes.contains(other.id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the normalized ability id only when this player recorded the credit no more than 8
	 * ticks ago; otherwise the empty string. A missing time reads as 0 and so fails once game time
	 * passes 8.
	 */
	private static String recentAbilityFinishId(ServerPlayer player, LivingEntity killed) {
		if (player == null || killed == null || killed.level().isClientSide()) {
			return "";
		}
		String owner = killed.getPersistentData().getStringOr(ABILITY_FINISH_PLAYER_KEY, "");
		if (!player.getUUID().toString().equals(owner)) {
			return "";
		}
		long time = killed.getPersistentData().getLongOr(ABILITY_FINISH_TIME_KEY, 0L);
		if (player.level().getGameTime() - time > ABILITY_FINISH_CREDIT_TICKS) {
			return "";
		}
		return normalizeAbility(killed.getPersistentData().getStringOr(ABILITY_FINISH_ID_KEY, ""));
	}

	/**
	 * Exclusion is tested first, then the Hollow entity classes, then a "hollow" substring
	 * anywhere in the lowercased registry id.
	 */
	private static boolean isHollowTarget(LivingEntity entity) {
		// Entities excluded from progression rewards never count, even when they look Hollow-like.
		if (HostileLootService.excludesProgressionRewards(entity)) {
			return false;
		}
		if (entity instanceof ProceduralHollowEntity.CustomEntity || entity instanceof AbstractStaticHollowEntity) {
			return true;
		}
		String id = registryName(entity);
		return id.contains("hollow");
	}

	/**
	 * For static Hollows only the two elite definitions count as Adjuchas; other entities fall
	 * back to the registry id.
	 */
	private static boolean isAdjuchasTarget(LivingEntity entity) {
		if (entity instanceof ProceduralHollowEntity.CustomEntity hollow) {
			return hollow.getTier() == ProceduralHollowEntity.HollowTier.ADJUCHAS;
		}
		if (entity instanceof AbstractStaticHollowEntity staticHollow) {
			return isEliteStaticAdjuchas(staticHollow);
		}
		String id = registryName(entity);
		return id.contains("adjuchas") || id.contains("adjucha");
	}

	/**
	 * A procedural Adjuchas is elite only when its variant is not the default one.
	 */
	private static boolean isEliteAdjuchasTarget(LivingEntity entity) {
		if (entity instanceof ProceduralHollowEntity.CustomEntity hollow) {
			return hollow.getTier() == ProceduralHollowEntity.HollowTier.ADJUCHAS
					&& hollow.getVariant() != ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT;
		}
		if (entity instanceof AbstractStaticHollowEntity staticHollow) {
			return isEliteStaticAdjuchas(staticHollow);
		}
		String id = registryName(entity);
		return id.contains("tentacle") || id.contains("horned") || id.contains("elite_adjuchas");
	}

	/**
	 * Only the horned and tentacled static Adjuchas count for Vasto Evolution;
	 * every other static Hollow does not.
	 */
	private static boolean isEliteStaticAdjuchas(AbstractStaticHollowEntity hollow) {
		StaticHollowDefinition definition = hollow.getDefinition();
		return definition == StaticHollowDefinition.ADJUCHA_HORNED
				|| definition == StaticHollowDefinition.ADJUCHA_TENTACLES;
	}

	private static boolean isVastoTarget(LivingEntity entity) {
		if (entity instanceof ProceduralHollowEntity.CustomEntity hollow) {
			return hollow.getTier() == ProceduralHollowEntity.HollowTier.VASTO;
		}
		// Static Hollows never count as Vasto targets.
		if (entity instanceof AbstractStaticHollowEntity) {
			return false;
		}
		// Other entities count as Vasto when their lowercased registry id contains "vasto".
		return registryName(entity).contains("vasto");
	}

	/**
	 * Recognized targets are any_hollow, adjuchas (which also accepts elite), elite_adjuchas and
	 * vasto; any other token never matches.
	 */
	private static boolean matchesTarget(String target, boolean anyHollow, boolean adjuchas, boolean eliteAdjuchas, boolean vasto) {
		String normalized = normalizeToken(target);
		if ("any_hollow".equals(normalized)) {
			return anyHollow;
		}
		if ("adjuchas".equals(normalized)) {
			return adjuchas || eliteAdjuchas;
		}
		if ("elite_adjuchas".equals(normalized)) {
			return eliteAdjuchas;
		}
		if ("vasto".equals(normalized)) {
			return vasto;
		}
		return false;
	}

	/**
	 * Both ids are normalized, so a namespaced "ns:Some Ability" matches "some_ability".
	 */
	private static boolean matchesRequiredAbility(VastoEvolutionTree.Task task, String abilityId) {
		return task != null && normalizeAbility(task.requiredAbilityId).equals(normalizeAbility(abilityId));
	}

	/**
	 * Adds at most one material per qualifying kill, and only while the amount held is below the
	 * amount still needed; a task needing 4 with 4 held rolls nothing. The message caps the shown
	 * amount at the amount needed.
	 */
	private static boolean tryHarvestMaterial(ServerPlayer player, VastoEvolutionProgress progress, VastoEvolutionTree.Task task, boolean matchedTarget) {
		if (player == null || progress == null || task == null || !matchedTarget) {
			return false;
		}
		int needed = Math.max(0, task.count - progress.getTaskCount(task.id));
		int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
		if (needed <= 0 || held >= needed) {
			return false;
		}
		float chancePerKill = getHarvestDropChance(task);
		if (player.getRandom().nextFloat() >= chancePerKill) {
			return false;
		}
		int applied = BleachInventoryService.addVirtualItemCountSilent(player, task.materialId, 1);
		if (applied <= 0) {
			return false;
		}
		// The stored map is only a count cache; turn-in re-syncs it from the real
		// Bleach Inventory virtual item.
		progress.addMaterial(task.materialId, applied);
		int newHeld = Math.min(needed, held + applied);
		player.sendSystemMessage(Component.literal(task.materialName + " held: " + Math.max(0, newHeld) + "/" + Math.max(1, needed) + ". Turn it in from Vasto Evolution."), true);
		return true;
	}

	/**
	 * Per-kill drop chance by task target; any other target gets 0.09. At 0.225 an elite Adjuchas
	 * task averages about 4.4 kills per unit.
	 */
	public static float getHarvestDropChance(VastoEvolutionTree.Task task) {
		if (task == null) {
			return 0.0F;
		}
		String target = normalizeToken(task.target);
		if ("vasto".equals(target)) return 0.35F;
		if ("elite_adjuchas".equals(target)) return 0.225F;
		if ("adjuchas".equals(target)) return 0.14F;
		return 0.09F;
	}

	/**
	 * Sets the cache to the inventory count, treating negative counts as 0, and marks progress
	 * dirty only when the value changed.
	 */
	private static boolean syncStoredMaterialToHeld(VastoEvolutionProgress progress, String materialId, int held) {
		if (progress == null || isBlank(materialId)) {
			return false;
		}
		int clamped = Math.max(0, held);
		if (progress.getMaterialCount(materialId) == clamped) {
			return false;
		}
		progress.materials.put(materialId, clamped);
		progress.markDirty();
		return true;
	}

	/**
	 * Lowers the cached count by the amount and drops the entry once it reaches 0.
	 */
	private static void removeStoredMaterial(VastoEvolutionProgress progress, String materialId, int amount) {
		if (progress == null || isBlank(materialId) || amount <= 0) {
			return;
		}
		int next = Math.max(0, progress.getMaterialCount(materialId) - amount);
		if (next <= 0) {
			progress.materials.remove(materialId);
		} else {
			progress.materials.put(materialId, next);
		}
		progress.markDirty();
	}

	/**
	 * Clears leftover material items for every task of a completed phase.
	 */
	private static void clearPhaseMaterialItems(ServerPlayer player, VastoEvolutionTree tree, int phase, VastoEvolutionProgress progress) {
		if (tree == null) {
			return;
		}
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			clearMaterialItem(player, progress, task.materialId);
		}
	}

	/**
	 * Covers every registered tree, so a reroll also clears materials left from the previous
	 * variant.
	 */
	private static void clearAllVastoMaterialItems(ServerPlayer player, VastoEvolutionProgress progress) {
		for (VastoEvolutionTree tree : VastoEvolutionRegistry.getTrees()) {
			for (VastoEvolutionTree.Task task : tree.tasks) {
				clearMaterialItem(player, progress, task.materialId);
			}
		}
	}

	/**
	 * Removes the whole held amount from the virtual inventory and drops the cache entry, marking
	 * progress dirty even when nothing was held.
	 */
	private static void clearMaterialItem(ServerPlayer player, VastoEvolutionProgress progress, String materialId) {
		if (player == null || isBlank(materialId)) {
			return;
		}
		int held = BleachInventoryService.getVirtualItemCount(player, materialId);
		if (held > 0) {
			BleachInventoryService.addVirtualItemCountSilent(player, materialId, -held);
		}
		if (progress != null) {
			progress.materials.remove(materialId);
			progress.markDirty();
		}
	}

	/**
	 * Stops only this phase's final_survive trials; other started ids are kept.
	 */
	private static void clearStartedTrialsForPhase(VastoEvolutionProgress progress, VastoEvolutionTree tree, int phase) {
		if (progress == null || tree == null) {
			return;
		}
		for (VastoEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("final_survive".equals(task.type)) {
				progress.startedTrials.remove(task.id);
			}
		}
	}

	/**
	 * Buys nodes in tree order until each phase owns two; the count is rechecked per node, so the
	 * third and later nodes of a phase are skipped. Exclusive groups are not consulted here.
	 */
	private static void addDebugPurchasedNodes(VastoEvolutionProgress progress, VastoEvolutionTree tree) {
		for (VastoEvolutionTree.Node node : tree.nodes) {
			if (getPurchasedNodeCountForPhase(progress, tree, node.phase) < 2) {
				progress.purchasedNodes.add(node.id);
			}
		}
	}

	/**
	 * Trees are compared by identity, so every tree other than the current object has its branch
	 * abilities removed from all slots.
	 */
	private static boolean clearObsoleteVastoHotbarAbilities(BleachcraftModVariables.PlayerVariables vars, VastoEvolutionTree currentTree) {
		boolean changed = false;
		for (VastoEvolutionTree tree : VastoEvolutionRegistry.getTrees()) {
			if (tree == currentTree) {
				continue;
			}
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
	 * Rewriting the list also normalizes and deduplicates the existing entries, but that happens
	 * only when cero is missing.
	 */
	private static boolean ensureBasicCeroUnlocked(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null) {
			return false;
		}
		List<String> skills = csvToList(vars.ArrancarKidoUnlocked);
		if (skills.contains(BASIC_CERO_ID)) {
			return false;
		}
		skills.add(BASIC_CERO_ID);
		vars.ArrancarKidoUnlocked = listToCsv(skills);
		return true;
	}

	/**
	 * Clears the value from every other slot, then overwrites the target slot whatever it held.
	 * Example: cero in slot 3 with slot 1 empty ends with slot 3 empty and slot 1 holding cero.
	 */
	private static boolean forcePreferredSlot(BleachcraftModVariables.PlayerVariables vars, int slot, String value) {
		if (vars == null || isBlank(value)) {
			return false;
		}
		boolean changed = false;
		for (int other = 1; other <= 5; other++) {
			if (other == slot) {
				continue;
			}
			if (isAbility(getMoveSlot(vars, other), value)) {
				setMoveSlot(vars, other, "");
				changed = true;
			}
		}
		if (isAbility(getMoveSlot(vars, slot), value)) {
			return changed;
		}
		setMoveSlot(vars, slot, value);
		return true;
	}

	/**
	 * Empties every slot holding the value and reports whether any changed.
	 */
	private static boolean clearMoveValue(BleachcraftModVariables.PlayerVariables vars, String value) {
		if (vars == null || isBlank(value)) {
			return false;
		}
		boolean changed = false;
		for (int slot = 1; slot <= 5; slot++) {
			if (isAbility(getMoveSlot(vars, slot), value)) {
				setMoveSlot(vars, slot, "");
				changed = true;
			}
		}
		return changed;
	}

	private static boolean clearMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot) {
		if (vars == null || isBlank(getMoveSlot(vars, slot))) {
			return false;
		}
		setMoveSlot(vars, slot, "");
		return true;
	}

	/**
	 * A blank ability id never matches, so empty slots are not mistaken for an ability.
	 */
	private static boolean isAbility(String value, String abilityId) {
		String normalized = normalizeAbility(abilityId);
		return !normalized.isEmpty() && normalized.equals(normalizeAbility(value));
	}

	/**
	 * Slot numbers outside 1..5 read as empty, and setMoveSlot ignores them.
	 */
	private static String getMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot) {
		if (vars == null) {
			return "";
		}
		return switch (slot) {
			case 1 -> vars.Move1;
			case 2 -> vars.Move2;
			case 3 -> vars.Move3;
			case 4 -> vars.Move4;
			case 5 -> vars.Move5;
			default -> "";
		};
	}

	private static void setMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot, String value) {
		if (vars == null) {
			return;
		}
		switch (slot) {
			case 1 -> vars.Move1 = value;
			case 2 -> vars.Move2 = value;
			case 3 -> vars.Move3 = value;
			case 4 -> vars.Move4 = value;
			case 5 -> vars.Move5 = value;
			default -> {
			}
		}
	}

	/**
	 * Strips every double quote, splits on commas, then normalizes and deduplicates, so
	 * "Cero,ns:Bala, cero" becomes [cero, bala].
	 */
	private static List<String> csvToList(String csv) {
		List<String> out = new ArrayList<>();
		if (csv == null) {
			return out;
		}
		String clean = csv.replace("\"", "").trim();
		if (clean.isEmpty()) {
			return out;
		}
		for (String part : clean.split(",")) {
			String normalized = normalizeAbility(part);
			if (!normalized.isEmpty() && !out.contains(normalized)) {
				out.add(normalized);
			}
		}
		return out;
	}

	/**
	 * Entries that normalize to empty are skipped, so no stray commas appear.
	 */
	private static String listToCsv(List<String> values) {
		if (values == null || values.isEmpty()) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		for (String value : values) {
			String normalized = normalizeAbility(value);
			if (normalized.isEmpty()) {
				continue;
			}
			if (out.length() > 0) {
				out.append(',');
			}
			out.append(normalized);
		}
		return out.toString();
	}

	/**
	 * Unknown variants fall back to a generic display name.
	 */
	private static String displayVariant(String variant) {
		VastoEvolutionTree tree = VastoEvolutionRegistry.getTree(variant);
		return tree == null ? "Vasto Lorde" : tree.displayName;
	}

	private static ServerPlayer sourcePlayer(LivingDeathEvent event) {
		if (event == null || event.getSource() == null || !(event.getEntity() instanceof LivingEntity killed)) {
			return null;
		}
		// The responsible player comes from KillCreditResolver, which may return null.
		return KillCreditResolver.resolveResponsiblePlayer(event.getSource(), killed);
	}

	/**
	 * Returns the lowercased namespaced entity id, or the empty string when the type or key is
	 * missing.
	 */
	private static String registryName(LivingEntity entity) {
		if (entity == null || entity.getType() == null) {
			return "";
		}
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
	}

	/**
	 * Phases below 1 are clamped, so 0 maps to "phase_1".
	 */
	private static String phaseKey(int phase) {
		return "phase_" + Math.max(1, phase);
	}

	/**
	 * Removes one pair of surrounding quotes and everything up to the first colon unless the colon
	 * is last, then lowercases and turns spaces into underscores: "\"Ns:Water Spear\"" becomes
	 * "water_spear".
	 */
	private static String normalizeAbility(String value) {
		if (value == null) {
			return "";
		}
		String trimmed = value.trim();
		if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
			trimmed = trimmed.substring(1, trimmed.length() - 1);
		}
		int colon = trimmed.indexOf(':');
		if (colon >= 0 && colon < trimmed.length() - 1) {
			trimmed = trimmed.substring(colon + 1);
		}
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
	 * The percentage is clamped between -80 and the cap, so -100% gives 0.2 times the base.
	 */
	private static float scaleFloat(float base, double pct, double cap) {
		return (float)(base * (1.0D + clamp(pct, -80.0D, cap) / 100.0D));
	}

	private static double scaleDouble(double base, double pct, double cap) {
		return base * (1.0D + clamp(pct, -80.0D, cap) / 100.0D);
	}

	/**
	 * Same clamp as scaleFloat, rounded to whole ticks with a minimum of 1.
	 */
	private static int scaleTicks(int ticks, double pct, double cap) {
		return Math.max(1, (int)Math.round(ticks * (1.0D + clamp(pct, -80.0D, cap) / 100.0D)));
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

}
