/*
 * Runs the Beast Hollow evolution track: per-variant task trees, phase completion, evolution
 * points, trait nodes, survival trials and the stat modifiers those traits grant. Progress lives
 * in the player's BeastEvolutionCapability, and the tree comes from BeastEvolutionRegistry for the
 * stored or worn variant. Game hooks (ability use, signature hits, deaths, kills, a recurring sync
 * call) add to counts of tasks in the active phase; after a change, completeEligiblePhases awards
 * points and sync pushes state to the client and missions. Most entry points first call
 * initializeIfNeeded so the stored variant matches the body. Trial timing and spawned-mob
 * ownership are kept as keys in entity persistent data.
 */
package net.mcreator.bleachcraft.ability.hollow.evolution;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbility;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.ability.hollow.HollowTrialAutoStart;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaHornedEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaMaskedEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaPantherEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaTentaclesEntity;
import net.mcreator.bleachcraft.entity.HollowBossDemonEntity;
import net.mcreator.bleachcraft.entity.HollowCyclopsEntity;
import net.mcreator.bleachcraft.entity.HollowDemiMindlessEntity;
import net.mcreator.bleachcraft.entity.HollowMosquitoEntity;
import net.mcreator.bleachcraft.entity.HollowScorpionEntity;
import net.mcreator.bleachcraft.entity.HollowVastoLordeEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.hollowform.HollowBodyReroll;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.loot.HostileLootService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Holds only static state and behaviour; the private constructor below keeps it from being
 * instantiated.
 */
public final class BeastEvolutionService {
	/**
	 * Signed percentages that getInnateDefensePenaltyPct adds to the trait defense bonus: the
	 * mosquito value lowers defense and the cyclops value raises it.
	 */
	public static final double MOSQUITO_INNATE_DEFENSE_PENALTY_PCT = -30.0D;
	public static final double CYCLOPS_INNATE_DEFENSE_BONUS_PCT = 20.0D;
	/**
	 * Player data key holding the game time up to which survival trial ticks are counted;
	 * extendMoltCombatWindow moves it later and trial resets remove it.
	 */
	private static final String MOLT_COMBAT_UNTIL_KEY = "bc_beast_molt_combat_until";
	/**
	 * Keys on a hit target recording who last landed a signature hit, with which normalized
	 * ability, and at what game time, so onLivingDeath can credit a finish within
	 * SIGNATURE_FINISH_CREDIT_TICKS.
	 */
	private static final String SIGNATURE_FINISH_PLAYER_KEY = "bc_beast_signature_finish_player";
	private static final String SIGNATURE_FINISH_ABILITY_KEY = "bc_beast_signature_finish_ability";
	private static final String SIGNATURE_FINISH_TIME_KEY = "bc_beast_signature_finish_time";
	/**
	 * Tags written onto spawned trial mobs: the encounter name and the owning player's UUID
	 * string, read back by the ownership checks and the cleanup.
	 */
	private static final String BEAST_TRIAL_ENCOUNTER_KEY = "bc_beast_trial_type";
	private static final String BEAST_TRIAL_OWNER_KEY = "bc_beast_trial_owner";
	/**
	 * Player data keys storing the next game time at which each final-trial encounter may spawn an
	 * escort wave; nextWaveKey picks one by encounter name.
	 */
	private static final String FINAL_CARAPACE_NEXT_WAVE_KEY = "bc_beast_final_carapace_next_wave";
	private static final String SWARM_HUNGER_NEXT_WAVE_KEY = "bc_beast_swarm_hunger_next_wave";
	private static final String APEX_STARE_NEXT_WAVE_KEY = "bc_beast_apex_stare_next_wave";
	private static final String APEX_MAW_NEXT_WAVE_KEY = "bc_beast_apex_maw_next_wave";
	/**
	 * Encounter names written into mob tags; finalTrialEncounter maps each Beast variant to one of
	 * the first four.
	 */
	private static final String FINAL_CARAPACE_ENCOUNTER = "beast_scorpion_final_carapace";
	private static final String SWARM_HUNGER_ENCOUNTER = "beast_mosquito_swarm_hunger";
	private static final String APEX_STARE_ENCOUNTER = "beast_cyclops_apex_stare";
	private static final String APEX_MAW_ENCOUNTER = "beast_mindless_apex_maw";
	private static final String MOLT_TRIAL_ENCOUNTER = "beast_molt_trial";
	private static final String MOLT_TRIAL_NEXT_WAVE_KEY = "bc_beast_molt_trial_next_wave";
	/**
	 * Length of the combat window in ticks; each qualifying hollow contact pushes the window to
	 * now plus this value, so at 20 ticks a second a trial pauses after 5 seconds without contact.
	 */
	private static final int MOLT_COMBAT_WINDOW_TICKS = 100;
	/**
	 * Per-encounter tuning: ticks between escort waves and the caps on live Menos and escorts
	 * counted within the scan ranges below.
	 */
	private static final int FINAL_CARAPACE_WAVE_INTERVAL_TICKS = 160;
	private static final int FINAL_CARAPACE_MENOS_MAX_ALIVE = 2;
	private static final int FINAL_CARAPACE_ESCORT_MAX_ALIVE = 4;
	private static final int SWARM_HUNGER_WAVE_INTERVAL_TICKS = 140;
	private static final int SWARM_HUNGER_MENOS_MAX_ALIVE = 2;
	private static final int SWARM_HUNGER_ESCORT_MAX_ALIVE = 5;
	private static final int APEX_STARE_WAVE_INTERVAL_TICKS = 160;
	private static final int APEX_STARE_MENOS_MAX_ALIVE = 2;
	private static final int APEX_STARE_ESCORT_MAX_ALIVE = 4;
	private static final int APEX_MAW_WAVE_INTERVAL_TICKS = 150;
	private static final int APEX_MAW_MENOS_MAX_ALIVE = 2;
	private static final int APEX_MAW_ESCORT_MAX_ALIVE = 5;
	/**
	 * Radius in blocks around the player searched for hollow threats when deciding whether a
	 * non-final trial is in combat.
	 */
	private static final double MOLT_NEARBY_RANGE = 10.0D;
	/**
	 * Scan ranges bound the search used to count live tagged mobs against the caps; the radius
	 * values set how far from the player new mobs are placed.
	 */
	private static final double FINAL_CARAPACE_SCAN_RANGE = 96.0D;
	private static final double FINAL_CARAPACE_ESCORT_RANGE = 64.0D;
	private static final double FINAL_CARAPACE_MENOS_RADIUS = 22.0D;
	private static final double FINAL_CARAPACE_ESCORT_RADIUS = 11.0D;
	private static final double SWARM_HUNGER_SCAN_RANGE = 96.0D;
	private static final double SWARM_HUNGER_ESCORT_RANGE = 66.0D;
	private static final double SWARM_HUNGER_MENOS_RADIUS = 24.0D;
	private static final double SWARM_HUNGER_ESCORT_RADIUS = 9.0D;
	private static final double APEX_STARE_SCAN_RANGE = 96.0D;
	private static final double APEX_STARE_ESCORT_RANGE = 66.0D;
	private static final double APEX_STARE_MENOS_RADIUS = 24.0D;
	private static final double APEX_STARE_ESCORT_RADIUS = 13.0D;
	private static final double APEX_MAW_SCAN_RANGE = 96.0D;
	private static final double APEX_MAW_ESCORT_RANGE = 66.0D;
	private static final double APEX_MAW_MENOS_RADIUS = 22.0D;
	private static final double APEX_MAW_ESCORT_RADIUS = 10.0D;
	/**
	 * Maximum ticks between the last signature hit and the target's death for the death to count
	 * as a signature finish.
	 */
	private static final long SIGNATURE_FINISH_CREDIT_TICKS = 8L;
	/**
	 * Pool drawn from by rerollVariant; a new body is always picked from these four.
	 */
	private static final String[] BEAST_VARIANTS = new String[] {"beast_mindless", "beast_scorpion", "beast_mosquito", "beast_cyclops"};

	private BeastEvolutionService() {
	}

	/**
	 * Entry point when the Beast rank is reached: seeds progress for the current body and only
	 * sends a sync when initialization changed something.
	 */
	public static void onBeastUnlocked(ServerPlayer player) {
		if (player == null) {
			return;
		}
		if (initializeIfNeeded(player)) {
			sync(player);
		}
	}

	/**
	 * Aligns stored progress with the body the player wears and returns whether anything changed.
	 * Nothing happens for non-Beast players or once the Menos path is open. A blank stored variant
	 * gets a full reset to the body; a different variant, such as stored scorpion while wearing
	 * mosquito, is reset while earned points are kept; a matching variant spelled differently is
	 * just rewritten.
	 */
	public static boolean initializeIfNeeded(ServerPlayer player) {
		if (player == null || !isBeastHollow(player)) {
			return false;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		if (progress == null || progress.readyForMenos) {
			return false;
		}
		String currentVariant = getCurrentBeastVariant(player);
		// With no beast form on the appearance or in progress, the form service is asked to
		// reconcile the body before reading it again; if it is still empty the progress is left
		// alone.
		if (currentVariant.isEmpty()) {
			BeastHollowFormService.reconcile(player);
			currentVariant = getCurrentBeastVariant(player);
		}
		if (currentVariant.isEmpty()) {
			return false;
		}

		boolean changed = false;
		// normalizeKnownVariant yields an empty string for a stored value that is not a beast
		// form, so such a value never equals the current body and falls into the preserving reset.
		String normalizedProgress = normalizeKnownVariant(progress.variant);
		String normalizedCurrent = BeastEvolutionRegistry.normalizeVariant(currentVariant);
		if (progress.variant == null || progress.variant.trim().isEmpty()) {
			progress.resetToVariant(normalizedCurrent);
			changed = true;
		} else if (!normalizedCurrent.equals(normalizedProgress)) {
			progress.resetToVariantPreservingEarnedPoints(normalizedCurrent);
			changed = true;
		} else if (!normalizedProgress.equals(progress.variant)) {
			progress.variant = normalizedProgress;
			progress.markDirty();
			changed = true;
		}
		return changed;
	}

	/**
	 * The evolution UI and all task tracking require a Beast Hollow whose progress has not yet
	 * moved to the Menos path.
	 */
	public static boolean isEvolutionVisible(Player player) {
		if (player == null || !isBeastHollow(player)) {
			return false;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		return progress != null && !progress.readyForMenos;
	}

	/**
	 * The stored progress variant wins over the worn body, so tasks keep pointing at the tree they
	 * were earned on; the body is only the fallback when nothing is stored.
	 */
	public static BeastEvolutionTree getActiveTree(Player player) {
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		if (progress != null && progress.variant != null && !progress.variant.trim().isEmpty()) {
			return BeastEvolutionRegistry.getTree(progress.variant);
		}
		return BeastEvolutionRegistry.getTree(getCurrentBeastVariant(player));
	}

	/**
	 * Counts one use of a Beast signature ability. The ability must belong to the stored variant
	 * and its required phase, if any, must be complete. Two lifetime counters are raised without a
	 * cap, then only use_ability tasks of the active phase that accept this ability gain one,
	 * capped at their target count. Returns whether any count moved.
	 */
	public static boolean recordAbilityUse(ServerPlayer player, String abilityId) {
		if (player == null || abilityId == null) {
			return false;
		}
		// Run first so the progress variant and tree read below reflect the current body.
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		BeastHollowSignatureAbility.AbilityInfo info = BeastHollowSignatureAbility.info(abilityId);
		if (progress == null || tree == null || info == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}

		String variant = BeastEvolutionRegistry.normalizeVariant(progress.variant);
		if (!info.form().equals(variant)) {
			return false;
		}
		if (info.requiredPhase() > 0 && !hasCompletedPhase(player, variant, info.requiredPhase())) {
			return false;
		}

		boolean changed = false;
		String normalized = normalizeAbility(abilityId);
		// These keys are not tree tasks; the Integer.MAX_VALUE cap lets them grow as running
		// totals of ability and signature use.
		changed |= progress.addTaskCount("ability_use:" + normalized, 1, Integer.MAX_VALUE);
		changed |= progress.addTaskCount("signature_use:" + variant, 1, Integer.MAX_VALUE);
		int activePhase = getActivePhase(progress);
		// Only the first incomplete phase is scanned, so uses made before a phase opens never
		// count toward it.
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(activePhase)) {
			if (!countsForTask(info, task)) {
				continue;
			}
			changed |= progress.addTaskCount(task.id, 1, task.count);
		}
		if (changed) {
			completeEligiblePhases(player, progress, tree);
			sync(player);
		}
		return changed;
	}

	/**
	 * Handles a signature ability striking a hollow or Menos. It extends the trial combat window,
	 * leaves finish credit on the target, and advances signature_hit tasks; if the blow already
	 * left the target dead, signature_finish tasks advance too. Unlike the other record methods it
	 * returns true for every qualifying hit, even when no task count moved.
	 */
	public static boolean recordSignatureHit(ServerPlayer player, LivingEntity target, String abilityId) {
		if (player == null || target == null || player.level().isClientSide()) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		BeastHollowSignatureAbility.AbilityInfo info = BeastHollowSignatureAbility.info(abilityId);
		if (progress == null || tree == null || info == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}

		String variant = BeastEvolutionRegistry.normalizeVariant(progress.variant);
		if (!info.form().equals(variant)) {
			return false;
		}
		if (info.requiredPhase() > 0 && !hasCompletedPhase(player, variant, info.requiredPhase())) {
			return false;
		}

		boolean anyHollow = isHollowTarget(target);
		boolean menos = isMenosTarget(target);
		if (!anyHollow && !menos) {
			return false;
		}
		recordHollowCombat(player, target);

		boolean defeated = isDefeated(target);
		String normalized = normalizeAbility(abilityId);
		// The credit lets onLivingDeath attribute a death a few ticks later to this ability and
		// player when the blow itself did not kill.
		storeSignatureFinishCredit(player, target, normalized);
		boolean changed = false;
		int activePhase = getActivePhase(progress);
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(activePhase)) {
			if ("signature_hit".equals(task.type)
					&& matchesRequiredAbility(task, normalized)
					&& matchesTarget(task.target, anyHollow, menos)) {
				changed |= progress.addTaskCount(task.id, 1, task.count);
			} else if (defeated
					&& "signature_finish".equals(task.type)
					&& matchesRequiredAbility(task, normalized)
					&& matchesTarget(task.target, anyHollow, menos)) {
				changed |= progress.addTaskCount(task.id, 1, task.count);
			}
		}
		if (changed) {
			completeEligiblePhases(player, progress, tree);
			sync(player);
		}
		if (defeated) {
			// A finish already counted here removes the credit, so the later death event finds no
			// owner and does not count the same finish a second time.
			clearSignatureFinishCredit(target);
		}
		return true;
	}

	/**
	 * Death hook with three duties in order: reset a dying player's trials, give kill credit, then
	 * award a delayed signature finish. Kill credit goes to the player KillCreditResolver names,
	 * or, failing that, to the holder of signature credit. The finish counts only if the credit is
	 * at most 8 ticks old: a hit at tick 1000 and death at 1006 counts, death at 1010 does not.
	 */
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || event.getEntity().level().isClientSide()) {
			return;
		}

		LivingEntity target = event.getEntity();
		if (target instanceof ServerPlayer deadPlayer) {
			handlePlayerDeath(deadPlayer);
		}

		ServerPlayer sourcePlayer = sourcePlayer(event);
		String owner = target.getPersistentData().getStringOr(SIGNATURE_FINISH_PLAYER_KEY, "");
		String abilityId = normalizeAbility(target.getPersistentData().getStringOr(SIGNATURE_FINISH_ABILITY_KEY, ""));
		long hitTime = target.getPersistentData().getLongOr(SIGNATURE_FINISH_TIME_KEY, -1L);
		// Resolves the stored UUID to an online player; an offline player or a malformed UUID
		// yields null, which also skips the finish award below.
		ServerPlayer creditPlayer = owner.isEmpty() ? null : findServerPlayer(target, owner);
		ServerPlayer killPlayer = sourcePlayer == null ? creditPlayer : sourcePlayer;
		if (killPlayer != null) {
			recordHollowKill(killPlayer, target);
		}
		if (owner.isEmpty() || abilityId.isEmpty() || hitTime < 0L) {
			return;
		}

		// Clamped at zero so a stored time ahead of the current time counts as no delay rather
		// than a negative one.
		long elapsed = Math.max(0L, target.level().getGameTime() - hitTime);
		if (elapsed > SIGNATURE_FINISH_CREDIT_TICKS) {
			clearSignatureFinishCredit(target);
			return;
		}
		if (creditPlayer != null) {
			recordSignatureFinish(creditPlayer, target, abilityId);
		}
		clearSignatureFinishCredit(target);
	}

	/**
	 * Moves held Beast material from the virtual inventory into the first unfinished harvest task
	 * of the active phase. It takes the smaller of what remains and what is held: with target 5, 2
	 * deposited and 4 held, 3 are removed and the count reaches 5. The stored material record is
	 * first synced to the inventory so the two agree before subtracting.
	 */
	public static boolean turnInActiveHarvest(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}

		BeastEvolutionTree.Task task = getActiveHarvestTask(progress, tree);
		if (task == null) {
			player.sendSystemMessage(Component.literal("No Beast material is ready to turn in."), true);
			return false;
		}
		int current = progress.getTaskCount(task.id);
		int remaining = Math.max(0, task.count - current);
		if (remaining <= 0) {
			return false;
		}

		int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
		syncStoredMaterialToHeld(progress, task.materialId, held);
		int requested = Math.min(remaining, held);
		if (requested <= 0) {
			player.sendSystemMessage(Component.literal("No " + task.materialName + " to turn in."), true);
			sync(player);
			return false;
		}

		// The return is treated as the signed change really applied, so only the amount actually
		// removed is credited, never the amount asked for.
		int applied = BleachInventoryService.addVirtualItemCountSilent(player, task.materialId, -requested);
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
	 * Starts the active phase's survival trial on request or from the auto-start tick. It refuses
	 * when no unfinished survival task exists, when earlier tasks in the same phase are open, or
	 * when the trial already runs. Starting zeroes the task count and gives a fresh combat window;
	 * final trials also spawn their first Menos and escorts.
	 */
	public static boolean startMoltTrial(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}

		int phase = getActivePhase(progress);
		BeastEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, phase);
		if (task == null || progress.getTaskCount(task.id) >= task.count) {
			player.sendSystemMessage(Component.literal("No Beast survival trial is ready to start."), true);
			return false;
		}
		if (!areTasksBeforeComplete(progress, tree, task)) {
			player.sendSystemMessage(Component.literal("Finish the earlier Beast phase tasks before starting this trial."), true);
			return false;
		}
		if (progress.startedTrials.contains(task.id)) {
			player.sendSystemMessage(Component.literal("The trial is already running."), true);
			return false;
		}

		progress.startedTrials.add(task.id);
		progress.setTaskCount(task.id, 0);
		progress.markDirty();
		// Removing the old window before extending gives the new trial exactly one fresh window,
		// not one inherited from an earlier, longer deadline.
		player.getPersistentData().remove(MOLT_COMBAT_UNTIL_KEY);
		extendMoltCombatWindow(player);
		if (isFinalTrialTask(progress, task)) {
			startFinalTrialPressure(player, progress, task);
			player.sendSystemMessage(Component.literal("Trial started. Stay alive until the timer runs out."), true);
		} else {
			player.sendSystemMessage(Component.literal("Trial started. Stay alive until the timer runs out."), true);
		}
		sync(player);
		return true;
	}

	/**
	 * Recurring update for a Beast player: offers auto-start when a trial is ready, keeps trial
	 * combat going, then adds one to each started survival task while the combat window is open
	 * and mirrors the player's level into reach_level tasks. Survival progress is therefore
	 * measured in calls made during combat. Returns whether any count changed.
	 */
	public static boolean syncPlayerTick(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}

		HollowTrialAutoStart.tick(player, isTrialReady(progress, tree), BeastEvolutionService::startMoltTrial);
		boolean changed = false;
		int phase = getActivePhase(progress);
		int level = getLevel(player);
		// Runs before the loop so threats spawned or found in this call extend the window in time
		// for this call's survival increment.
		refreshActiveTrialCombat(player, progress, tree, phase);
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if (isSurvivalTask(task) && progress.startedTrials.contains(task.id) && isMoltCombatActive(player)) {
				changed |= progress.addTaskCount(task.id, 1, task.count);
			} else if ("reach_level".equals(task.type)) {
				// Set rather than added, capped at the target: level 7 against a target of 10
				// stores 7, level 12 stores 10.
				changed |= progress.setTaskCount(task.id, Math.min(level, task.count));
			}
		}
		if (changed) {
			completeEligiblePhases(player, progress, tree);
			sync(player);
		}
		return changed;
	}

	/**
	 * Credits a kill to kill and harvest tasks of the active phase. Prey that is not a hollow is
	 * accepted only so themed kill tasks, matched by HollowPrey, can count it. Other kill tasks
	 * and harvest tasks use the hollow or Menos target rules, and harvest tasks may roll a
	 * material drop.
	 */
	public static boolean recordHollowKill(ServerPlayer player, LivingEntity killed) {
		if (player == null || killed == null || player.level().isClientSide()) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}

		boolean anyHollow = isHollowTarget(killed);
		boolean menos = isMenosTarget(killed);
		if (!anyHollow && !menos && !HollowPrey.isPrey(killed)) {
			return false;
		}
		recordHollowCombat(player, killed);

		boolean changed = false;
		int phase = getActivePhase(progress);
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("kill".equals(task.type) && (HollowPrey.isThemed(task.target)
					? HollowPrey.matches(task.target, killed)
					: matchesTarget(task.target, anyHollow, menos))) {
				changed |= progress.addTaskCount(task.id, 1, task.count);
			} else if ("harvest".equals(task.type) && matchesTarget(task.target, anyHollow, menos)) {
				changed |= tryHarvestMaterial(player, killed, progress, task, menos);
			}
		}
		if (changed) {
			completeEligiblePhases(player, progress, tree);
			sync(player);
		}
		return changed;
	}

	/**
	 * A player's death fails the active phase's survival trials: counts drop to zero, the started
	 * flag is removed, spawned trial mobs are discarded and the combat window is dropped. Unlike
	 * most entry points it does not call initializeIfNeeded first. The failure message is sent
	 * only when some trial state really changed.
	 */
	public static boolean handlePlayerDeath(ServerPlayer player) {
		if (player == null || player.level().isClientSide()) {
			return false;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}

		int phase = getActivePhase(progress);
		boolean changed = false;
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if (!isSurvivalTask(task)) {
				continue;
			}
			if (progress.getTaskCount(task.id) > 0) {
				changed |= progress.setTaskCount(task.id, 0);
			}
			if (progress.startedTrials.remove(task.id)) {
				progress.markDirty();
				changed = true;
			}
		}
		clearActiveTrialEncounter(player);
		player.getPersistentData().remove(MOLT_COMBAT_UNTIL_KEY);
		if (changed) {
			player.sendSystemMessage(Component.literal("Trial failed: you died. It starts again by itself."), true);
			sync(player);
		}
		return changed;
	}

	/**
	 * Extends the combat window when the player fights a hollow during a started, unfinished
	 * survival trial, and returns whether it did. Final trials accept only mobs tagged with this
	 * player's own encounter, so unrelated hollows nearby cannot keep that trial ticking.
	 */
	public static boolean recordHollowCombat(ServerPlayer player, LivingEntity hollowThreat) {
		if (player == null || hollowThreat == null || player.level().isClientSide()) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player)
				|| (!isHollowTarget(hollowThreat) && !isMenosTarget(hollowThreat))) {
			return false;
		}

		int phase = getActivePhase(progress);
		BeastEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, phase);
		if (task == null || progress.getTaskCount(task.id) >= task.count || !progress.startedTrials.contains(task.id)) {
			return false;
		}
		if (isFinalTrialTask(progress, task) && !isBeastTrialOwned(hollowThreat, player, finalTrialEncounter(progress, task))) {
			return false;
		}
		extendMoltCombatWindow(player);
		return true;
	}

	/**
	 * Buys a trait node. Checks run in this order: the node exists and is not owned, its phase is
	 * at most the active phase, fewer than two nodes of that phase are owned, no node sharing its
	 * exclusive group is owned, and an unspent point exists. Only the node id is recorded; no
	 * point counter is changed here.
	 */
	public static boolean purchaseNode(ServerPlayer player, String nodeId) {
		if (player == null || nodeId == null || nodeId.trim().isEmpty()) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}

		BeastEvolutionTree.Node node = tree.getNode(nodeId);
		if (node == null || progress.purchasedNodes.contains(node.id)) {
			return false;
		}
		if (!isNodePhaseAvailable(progress, node)) {
			player.sendSystemMessage(Component.literal("Complete earlier Beast phases before shaping that trait."), true);
			return false;
		}
		if (isPhaseNodeLimitReached(progress, tree, node.phase)) {
			player.sendSystemMessage(Component.literal("That Beast phase is already fully shaped."), true);
			return false;
		}
		// Nodes with a non-empty exclusive group are alternatives: owning any one of them blocks
		// the rest of that group.
		if (!node.exclusiveGroup.isEmpty()) {
			for (BeastEvolutionTree.Node other : tree.nodes) {
				if (other != node && node.exclusiveGroup.equals(other.exclusiveGroup) && progress.purchasedNodes.contains(other.id)) {
					player.sendSystemMessage(Component.literal("That evolution branch has already been shaped."), true);
					return false;
				}
			}
		}
		if (progress.getUnspentPoints() <= 0) {
			player.sendSystemMessage(Component.literal("No Beast evolution points are available."), true);
			return false;
		}
		progress.purchasedNodes.add(node.id);
		progress.markDirty();
		sync(player);
		return true;
	}

	/**
	 * Marks the Beast track finished once every phase is complete and enough nodes are bought.
	 * Started trials and spawned mobs are cleared so no trial keeps running after tracking stops.
	 */
	public static boolean activateCapstone(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}
		if (!isCapstoneReady(progress)) {
			player.sendSystemMessage(Component.literal("Finish all Beast phases and shape every required trait first."), true);
			return false;
		}
		progress.capstoneComplete = true;
		progress.startedTrials.clear();
		progress.markDirty();
		clearActiveTrialEncounter(player);
		player.getPersistentData().remove(MOLT_COMBAT_UNTIL_KEY);
		player.sendSystemMessage(Component.literal(tree.capstoneTitle + " complete. Choose your next path."), true);
		sync(player);
		return true;
	}

	/**
	 * Full restart, allowed only after the capstone and before the Menos path. A different random
	 * body is chosen and progress is reset without keeping points, unlike the reroll methods
	 * below; Beast material is wiped from both progress and the virtual inventory.
	 */
	public static boolean resetEvolution(ServerPlayer player) {
		if (player == null || !isBeastHollow(player)) {
			return false;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		if (progress == null || !progress.capstoneComplete || progress.readyForMenos) {
			return false;
		}
		String newVariant = rerollVariant(player, progress.variant);
		progress.resetToVariant(newVariant);
		clearAllBeastMaterialItems(player, progress);
		setCurrentBeastVariant(player, newVariant);
		clearActiveTrialEncounter(player);
		player.getPersistentData().remove(MOLT_COMBAT_UNTIL_KEY);
		BeastHollowFormService.sanitizeHotbar(player);
		player.sendSystemMessage(Component.literal("Beast evolution reset. New body: " + displayVariant(newVariant) + "."), true);
		sync(player);
		return true;
	}

	/**
	 * A bought new body: a different random variant that keeps what was earned. Completed phases and
	 * points stay, spent nodes are refunded, and each task's count carries over to the task in the
	 * same slot of the new tree (HollowBodyReroll.taskSlot); an unfinished survival trial starts over.
	 */
	public static boolean rerollBody(ServerPlayer player) {
		if (player == null || !isBeastHollow(player)) {
			return false;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		if (progress == null || progress.readyForMenos) {
			return false;
		}
		BeastEvolutionTree oldTree = BeastEvolutionRegistry.getTree(progress.variant);
		String newVariant = rerollVariant(player, progress.variant);
		BeastEvolutionTree newTree = BeastEvolutionRegistry.getTree(newVariant);
		if (newTree == null) {
			return false;
		}
		// Old counts are keyed by slot, not task id, so a count can land on the task in the same
		// slot of the new tree; without an old tree nothing carries.
		Map<String, Integer> carried = new HashMap<>();
		if (oldTree != null) {
			for (BeastEvolutionTree.Task task : oldTree.tasks) {
				carried.put(HollowBodyReroll.taskSlot(task.id), progress.getTaskCount(task.id));
			}
		}
		clearActiveTrialEncounter(player);
		// Runs before materials.clear because it also removes the matching virtual items from the
		// player's inventory, which clearing the map alone would leave behind.
		clearAllBeastMaterialItems(player, progress);
		player.getPersistentData().remove(MOLT_COMBAT_UNTIL_KEY);
		progress.variant = newVariant;
		progress.capstoneComplete = false;
		progress.taskProgress.clear();
		progress.materials.clear();
		progress.purchasedNodes.clear();
		progress.startedTrials.clear();
		for (BeastEvolutionTree.Task task : newTree.tasks) {
			boolean finished = progress.completedPhases.contains(phaseKey(task.phase));
			// An unfinished survival trial is not carried over, so it must be run again from zero
			// on the new body.
			if (isSurvivalTask(task) && !finished) {
				continue;
			}
			// Tasks of completed phases are filled to their new target; others take the carried
			// count capped at the target, so a carried 7 on a task needing 5 stores 5.
			int count = finished ? task.count
					: Math.min(task.count, carried.getOrDefault(HollowBodyReroll.taskSlot(task.id), 0));
			if (count > 0) {
				progress.setTaskCount(task.id, count);
			}
		}
		progress.markDirty();
		setCurrentBeastVariant(player, newVariant);
		// Carried counts may already satisfy a phase of the new tree, which completes here and
		// awards its points before the message reports unspent points.
		completeEligiblePhases(player, progress, newTree);
		BeastHollowFormService.sanitizeHotbar(player);
		player.sendSystemMessage(Component.literal("Beast body rerolled: " + displayVariant(newVariant)
				+ ". Progress kept; " + progress.getUnspentPoints() + " evolution points to spend."), true);
		sync(player);
		return true;
	}

	/**
	 * Ambient hunt pressure stays on until the phase's survival trial has been started, or while the
	 * phase has no open survival task.
	 */
	public static boolean isAmbientHuntPressureActive(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
			return false;
		}
		BeastEvolutionTree.Task survival = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		// With no open survival task in the active phase, pressure stays on as well.
		return survival == null || !progress.startedTrials.contains(survival.id);
	}

	/**
	 * Reacts to a body change made elsewhere. Unlike rerollBody it takes the requested variant,
	 * ignores non-Beast forms, and does not look at capstone or Menos state. Progress resets to
	 * the new variant keeping earned points, so spent nodes are refunded.
	 */
	public static boolean onExternalBeastTypeReroll(ServerPlayer player, String newVariantRaw) {
		if (player == null || !isBeastHollow(player)) {
			return false;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		if (progress == null) {
			return false;
		}
		String newVariant = BeastEvolutionRegistry.normalizeVariant(newVariantRaw);
		if (!HollowFormTypes.isBeast(newVariant)) {
			return false;
		}
		clearActiveTrialEncounter(player);
		progress.resetToVariantPreservingEarnedPoints(newVariant);
		setCurrentBeastVariant(player, newVariant);
		clearAllBeastMaterialItems(player, progress);
		player.getPersistentData().remove(MOLT_COMBAT_UNTIL_KEY);
		BeastHollowFormService.sanitizeHotbar(player);
		player.sendSystemMessage(Component.literal("Beast body rerolled: " + displayVariant(newVariant) + ". Evolution points refunded."), true);
		sync(player);
		return true;
	}

	/**
	 * Opens the Menos path once the capstone is done. It clears Beast trials, materials and
	 * window, and seeds Menos progress only if it was never initialized, so existing Menos
	 * progress is kept.
	 */
	public static boolean becomeMenos(ServerPlayer player) {
		if (player == null || !isBeastHollow(player)) {
			return false;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		if (progress == null || !progress.capstoneComplete) {
			player.sendSystemMessage(Component.literal("Complete Beast Evolution before starting the Menos path."), true);
			return false;
		}
		if (progress.readyForMenos) {
			player.sendSystemMessage(Component.literal("The Menos path is already open."), true);
			return false;
		}
		progress.readyForMenos = true;
		progress.startedTrials.clear();
		progress.markDirty();
		clearAllBeastMaterialItems(player, progress);
		clearActiveTrialEncounter(player);
		player.getPersistentData().remove(MOLT_COMBAT_UNTIL_KEY);
		MenosEvolutionProgress menosProgress = MenosEvolutionCapability.get(player);
		if (menosProgress != null && !menosProgress.initialized) {
			menosProgress.reset();
		}
		BeastHollowFormService.sanitizeHotbar(player);
		player.sendSystemMessage(Component.literal("Beast evolution complete."), true);
		sync(player);
		return true;
	}

	/**
	 * True when the stored progress has finished the given phase. A blank variant matches any
	 * stored variant; otherwise the stored variant must match after normalizing, so the same phase
	 * number on another body does not count.
	 */
	public static boolean hasCompletedPhase(Player player, String variant, int phase) {
		if (player == null || phase <= 0) {
			return false;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		if (progress == null) {
			return false;
		}
		String expected = variant == null || variant.trim().isEmpty() ? "" : BeastEvolutionRegistry.normalizeVariant(variant);
		String actual = progress.variant == null || progress.variant.trim().isEmpty() ? "" : BeastEvolutionRegistry.normalizeVariant(progress.variant);
		if (!expected.isEmpty() && !expected.equals(actual)) {
			return false;
		}
		return progress.completedPhases.contains(phaseKey(phase));
	}

	public static int getPurchasedNodeCountForPhase(BeastEvolutionProgress progress, BeastEvolutionTree tree, int phase) {
		if (progress == null || tree == null || phase <= 0) {
			return 0;
		}
		int count = 0;
		for (BeastEvolutionTree.Node node : tree.nodes) {
			if (node.phase == phase && progress.purchasedNodes.contains(node.id)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Each phase allows at most two purchased nodes.
	 */
	public static boolean isPhaseNodeLimitReached(BeastEvolutionProgress progress, BeastEvolutionTree tree, int phase) {
		return getPurchasedNodeCountForPhase(progress, tree, phase) >= 2;
	}

	public static boolean isNodePhaseAvailable(BeastEvolutionProgress progress, BeastEvolutionTree.Node node) {
		return node != null && isPhaseAvailableForNode(progress, node.phase);
	}

	/**
	 * Nodes of any completed phase and of the active phase can be bought: with phases 1 and 2
	 * complete, the active phase is 3 and nodes of phases 1 to 3 qualify.
	 */
	public static boolean isPhaseAvailableForNode(BeastEvolutionProgress progress, int phase) {
		return progress != null && phase > 0 && phase <= getActivePhase(progress);
	}

	/**
	 * Returns the first phase not yet in completedPhases; when all are complete it returns
	 * MAX_PHASE rather than a phase past the end, and null progress counts as phase 1.
	 */
	public static int getActivePhase(BeastEvolutionProgress progress) {
		if (progress == null) {
			return 1;
		}
		for (int phase = 1; phase <= BeastEvolutionRegistry.MAX_PHASE; phase++) {
			if (!progress.completedPhases.contains(phaseKey(phase))) {
				return phase;
			}
		}
		return BeastEvolutionRegistry.MAX_PHASE;
	}

	/**
	 * Sums the amounts of every effect of this type on purchased nodes of the active tree, with no
	 * cap; callers below apply their own limits. Returns zero when the player has no active Beast
	 * traits.
	 */
	public static double getEffectAmount(Player player, String effectType) {
		if (player == null || effectType == null) {
			return 0.0D;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		if (!hasActiveBeastEvolutionTraits(player, progress) || tree == null) {
			return 0.0D;
		}

		double amount = 0.0D;
		for (BeastEvolutionTree.Node node : tree.nodes) {
			if (!progress.purchasedNodes.contains(node.id)) {
				continue;
			}
			for (BeastEvolutionTree.Effect effect : node.effects) {
				if (effectType.equals(effect.type)) {
					amount += effect.amount;
				}
			}
		}
		return amount;
	}

	public static boolean hasActiveBeastEvolutionTraits(Player player) {
		return hasActiveBeastEvolutionTraits(player, BeastEvolutionCapability.get(player));
	}

	public static double getMaxHealthBonus(Player player) {
		return getEffectAmount(player, "max_health_add");
	}

	public static double getMoveSpeedMultiplier(Player player) {
		// Converts the summed percent to a fraction capped at 0.40: 25 becomes 0.25 and 60 becomes
		// 0.40.
		return clamp(getEffectAmount(player, "move_speed_pct") / 100.0D, 0.0D, 0.40D);
	}

	/**
	 * Trait defense is capped to 0..20, then the body's innate value is added, so the result can
	 * be negative: a mosquito with 15 trait defense gets 15 - 30 = -15.
	 */
	public static double getDefenseBonusPct(Player player) {
		double defense = clamp(getEffectAmount(player, "defense_pct"), 0.0D, 20.0D);
		return defense + getInnateDefensePenaltyPct(player);
	}

	public static double getInnateDefensePenaltyPct(Player player) {
		// Applies to any Beast Hollow by worn body, whether or not any trait node is owned.
		return player != null && isBeastHollow(player) ? getInnateDefensePenaltyPct(getCurrentBeastVariant(player)) : 0.0D;
	}

	public static double getInnateDefensePenaltyPct(String variant) {
		String normalized = BeastEvolutionRegistry.normalizeVariant(variant);
		if ("beast_mosquito".equals(normalized)) {
			return MOSQUITO_INNATE_DEFENSE_PENALTY_PCT;
		}
		if ("beast_cyclops".equals(normalized)) {
			return CYCLOPS_INNATE_DEFENSE_BONUS_PCT;
		}
		return 0.0D;
	}

	public static float applyBeastDamage(Player player, float damage) {
		double pct = clamp(getEffectAmount(player, "beast_damage_pct"), 0.0D, 50.0D);
		// Percent bonus capped at 50: a 20 percent bonus turns 10 damage into 12.
		return (float) (damage * (1.0D + pct / 100.0D));
	}

	public static int reduceSignatureCooldown(Player player, int baseTicks) {
		double pct = clamp(getEffectAmount(player, "signature_cooldown_pct"), 0.0D, 45.0D);
		// Rounded up and never below one tick: base 100 at the 45 percent cap gives 55, and base 1
		// stays 1.
		return Math.max(1, (int) Math.ceil(baseTicks * (1.0D - pct / 100.0D)));
	}

	public static int reduceMeleeTiming(Player player, int baseTicks) {
		// A zero or negative base returns 0 here, before the one-tick floor used below could raise
		// it.
		if (baseTicks <= 0) {
			return 0;
		}
		double pct = clamp(getEffectAmount(player, "melee_timing_pct"), 0.0D, 35.0D);
		return Math.max(1, (int) Math.ceil(baseTicks * (1.0D - pct / 100.0D)));
	}

	public static double scaleSignatureRange(Player player, double baseRange) {
		double pct = clamp(getEffectAmount(player, "signature_range_pct"), 0.0D, 50.0D);
		return baseRange * (1.0D + pct / 100.0D);
	}

	public static double scaleSignatureArea(Player player, double baseRadius) {
		double pct = clamp(getEffectAmount(player, "signature_area_pct"), 0.0D, 50.0D);
		return baseRadius * (1.0D + pct / 100.0D);
	}

	public static int scaleDebuffDuration(Player player, int baseTicks) {
		double pct = clamp(getEffectAmount(player, "debuff_duration_pct"), 0.0D, 60.0D);
		// Lengthens rather than shortens, capped at 60 percent: base 40 becomes ceil(64.0) = 64.
		return Math.max(1, (int) Math.ceil(baseTicks * (1.0D + pct / 100.0D)));
	}

	public static float scaleDirectSiphonHeal(Player player, float baseHeal) {
		double pct = clamp(getEffectAmount(player, "siphon_heal_pct"), 0.0D, 80.0D);
		return (float) (baseHeal * (1.0D + pct / 100.0D));
	}

	public static boolean hasMindlessCrushingGrip(Player player) {
		// These trait checks need both the effect on an owned node and the matching worn body, so
		// a trait bought on one variant does not apply while another body is worn.
		return "beast_mindless".equals(getCurrentBeastVariant(player)) && getEffectAmount(player, "mindless_crushing_grip") > 0.0D;
	}

	public static boolean hasMindlessWideThreat(Player player) {
		return "beast_mindless".equals(getCurrentBeastVariant(player)) && getEffectAmount(player, "mindless_wide_threat") > 0.0D;
	}

	public static boolean hasMindlessCrushingBulk(Player player) {
		return "beast_mindless".equals(getCurrentBeastVariant(player)) && getEffectAmount(player, "mindless_crushing_bulk") > 0.0D;
	}

	public static boolean hasScorpionDoubleSacs(Player player) {
		return getEffectAmount(player, "scorpion_double_sacs") > 0.0D;
	}

	public static boolean hasScorpionApexStingerPoison(Player player) {
		return "beast_scorpion".equals(getCurrentBeastVariant(player)) && getEffectAmount(player, "scorpion_apex_stinger_poison") > 0.0D;
	}

	public static boolean hasMosquitoWingedHunter(Player player) {
		return "beast_mosquito".equals(getCurrentBeastVariant(player)) && getEffectAmount(player, "mosquito_winged_hunter") > 0.0D;
	}

	/**
	 * The summed effect is used directly as a radius, capped at 6.
	 */
	public static double getMosquitoSiphonAoeRadius(Player player) {
		return clamp(getEffectAmount(player, "mosquito_siphon_aoe"), 0.0D, 6.0D);
	}

	public static boolean hasCyclopsMonolithFrame(Player player) {
		return "beast_cyclops".equals(getCurrentBeastVariant(player)) && getEffectAmount(player, "cyclops_monolith_frame") > 0.0D;
	}

	public static boolean hasCyclopsPrismLens(Player player) {
		return "beast_cyclops".equals(getCurrentBeastVariant(player)) && getEffectAmount(player, "cyclops_prism_lens") > 0.0D;
	}

	public static boolean hasMindlessRavenousMomentum(Player player) {
		return "beast_mindless".equals(getCurrentBeastVariant(player)) && getEffectAmount(player, "mindless_ravenous_momentum") > 0.0D;
	}

	/**
	 * The appearance form wins; the stored progress variant is the fallback, and an empty string
	 * is returned when neither is a beast form.
	 */
	public static String getCurrentBeastVariant(Player player) {
		if (player == null) {
			return "";
		}
		AppearanceVariables appearance = AppearanceVariables.get(player);
		String form = validBeastForm(appearance == null ? "" : appearance.HollowFormType);
		if (!form.isEmpty()) {
			return form;
		}
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		return validBeastForm(progress == null ? "" : progress.variant);
	}

	/**
	 * Beast Hollow means race hollow and, after migrating old rank names, hollow rank index 1.
	 */
	public static boolean isBeastHollow(Player player) {
		BleachcraftModVariables.PlayerVariables variables = player == null ? null : BleachcraftModVariables.get(player);
		if (variables == null || !"hollow".equals(normalize(variables.Race))) {
			return false;
		}
		String rank = RankData.migrateRank("hollow", variables.Rank);
		return RankData.getRankIndex("hollow", rank) == 1;
	}

	/**
	 * Sends the private player state to the owning client and tells hollow missions the evolution
	 * changed.
	 */
	public static void sync(ServerPlayer player) {
		if (player != null) {
			BleachNetwork.sendPrivatePlayerStateToSelf(player);
			HollowMissions.onEvolutionChanged(player);
		}
	}

	/**
	 * Completes phases strictly in order and stops at the first unfinished one, so a later phase
	 * never completes before an earlier one. Each completion gives 2 points, removes leftover
	 * trial mobs and wave timers, and informs the form service. Example: phase 1 done, phase 2
	 * tasks met, phase 3 not: phase_2 is added, 2 points awarded, and the loop stops at 3.
	 */
	private static void completeEligiblePhases(ServerPlayer player, BeastEvolutionProgress progress, BeastEvolutionTree tree) {
		if (player == null || progress == null || tree == null) {
			return;
		}
		for (int phase = 1; phase <= BeastEvolutionRegistry.MAX_PHASE; phase++) {
			String key = phaseKey(phase);
			if (progress.completedPhases.contains(key)) {
				continue;
			}
			if (!arePhaseTasksComplete(progress, tree, phase)) {
				break;
			}
			progress.completedPhases.add(key);
			progress.addEarnedPoints(2);
			progress.markDirty();
			clearActiveTrialEncounter(player);
			BeastEvolutionTree.Phase phaseInfo = tree.getPhase(phase);
			String title = phaseInfo == null ? "Phase " + phase : phaseInfo.title;
			player.sendSystemMessage(Component.literal(title + " complete. +2 Beast Evolution Points."), true);
			BeastHollowFormService.onEvolutionPhaseCompleted(player, progress.variant, phase);
		}
	}

	/**
	 * A phase with no tasks counts as complete, since nothing in the loop can fail.
	 */
	private static boolean arePhaseTasksComplete(BeastEvolutionProgress progress, BeastEvolutionTree tree, int phase) {
		if (progress == null || tree == null) {
			return false;
		}
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if (progress.getTaskCount(task.id) < task.count) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Delayed counterpart used by onLivingDeath: same ability, variant, phase and target gates as
	 * a hit, but only signature_finish tasks advance.
	 */
	private static boolean recordSignatureFinish(ServerPlayer player, LivingEntity target, String abilityId) {
		if (player == null || target == null || player.level().isClientSide()) {
			return false;
		}
		initializeIfNeeded(player);
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		BeastEvolutionTree tree = getActiveTree(player);
		BeastHollowSignatureAbility.AbilityInfo info = BeastHollowSignatureAbility.info(abilityId);
		if (progress == null || tree == null || info == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			return false;
		}

		String variant = BeastEvolutionRegistry.normalizeVariant(progress.variant);
		if (!info.form().equals(variant)) {
			return false;
		}
		if (info.requiredPhase() > 0 && !hasCompletedPhase(player, variant, info.requiredPhase())) {
			return false;
		}

		boolean anyHollow = isHollowTarget(target);
		boolean menos = isMenosTarget(target);
		if (!anyHollow && !menos) {
			return false;
		}

		String normalized = normalizeAbility(abilityId);
		boolean changed = false;
		int activePhase = getActivePhase(progress);
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(activePhase)) {
			if ("signature_finish".equals(task.type)
					&& matchesRequiredAbility(task, normalized)
					&& matchesTarget(task.target, anyHollow, menos)) {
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
	 * Rolls one material drop for a harvest task. No roll happens when the task is done or the
	 * player already holds enough to finish it. With target 5 and 2 deposited, 3 are needed;
	 * holding 1, a drop makes the message read 2/3. The held figure shown is capped at what is
	 * needed.
	 */
	private static boolean tryHarvestMaterial(ServerPlayer player, LivingEntity killed, BeastEvolutionProgress progress, BeastEvolutionTree.Task task, boolean menos) {
		if (player == null || killed == null || progress == null || task == null) {
			return false;
		}
		int deposited = progress.getTaskCount(task.id);
		int needed = Math.max(0, task.count - deposited);
		int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
		if (needed <= 0 || held >= needed || !shouldHarvestDrop(killed, task, menos)) {
			return false;
		}
		int applied = BleachInventoryService.addVirtualItemCountSilent(player, task.materialId, 1);
		if (applied <= 0) {
			return false;
		}
		// Recorded in progress as well as the inventory so turn-in and resets can see materials
		// earned for the track.
		progress.addMaterial(task.materialId, applied);
		int newHeld = Math.min(needed, held + applied);
		player.sendSystemMessage(Component.literal(task.materialName + " held: " + Math.max(0, newHeld) + "/" + Math.max(1, needed) + ". Turn it in from Evolution."), true);
		return true;
	}

	/**
	 * Returns the first unfinished harvest task of the active phase in tree order, or null when
	 * there is none.
	 */
	private static BeastEvolutionTree.Task getActiveHarvestTask(BeastEvolutionProgress progress, BeastEvolutionTree tree) {
		if (progress == null || tree == null) {
			return null;
		}
		int phase = getActivePhase(progress);
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("harvest".equals(task.type) && progress.getTaskCount(task.id) < task.count) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Returns the first unfinished survival or final survival task of the given phase in tree
	 * order; this defines which trial start, tick and death handling refer to.
	 */
	private static BeastEvolutionTree.Task getActiveSurvivalTask(BeastEvolutionProgress progress, BeastEvolutionTree tree, int phase) {
		if (progress == null || tree == null) {
			return null;
		}
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if (isSurvivalTask(task) && progress.getTaskCount(task.id) < task.count) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Keeps a started trial in combat. Final trials top up their tagged mobs and always extend the
	 * window, so their timer never stalls. Other trials spawn up to two demi mindless hollows when
	 * none is within 10 blocks and the 100-tick wave timer allows, then extend the window only if
	 * a threat is found nearby.
	 */
	private static void refreshActiveTrialCombat(ServerPlayer player, BeastEvolutionProgress progress, BeastEvolutionTree tree, int phase) {
		if (player == null || progress == null || tree == null) {
			return;
		}
		BeastEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, phase);
		if (task == null || !progress.startedTrials.contains(task.id) || progress.getTaskCount(task.id) >= task.count) {
			return;
		}
		if (isFinalTrialTask(progress, task)) {
			maintainFinalTrialPressure(player, progress, task);
			extendMoltCombatWindow(player);
			return;
		}
		if (!hasNearbyHollowThreat(player)) {
			long now = player.level().getGameTime();
			if (now >= player.getPersistentData().getLongOr(MOLT_TRIAL_NEXT_WAVE_KEY, 0L)) {
				player.getPersistentData().putLong(MOLT_TRIAL_NEXT_WAVE_KEY, now + 100L);
				spawnTrialEscortWave(player, MOLT_TRIAL_ENCOUNTER, 32.0D, 2, 10.0D, 2,
						new StaticHollowDefinition[] {StaticHollowDefinition.DEMI_MINDLESS});
			}
		}
		if (hasNearbyHollowThreat(player)) {
			extendMoltCombatWindow(player);
		}
	}

	private static boolean hasIncompleteStartedSurvivalTrial(BeastEvolutionProgress progress, BeastEvolutionTree tree, int phase) {
		if (progress == null || tree == null) {
			return false;
		}
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if (isSurvivalTask(task) && progress.startedTrials.contains(task.id) && progress.getTaskCount(task.id) < task.count) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A task is a final trial only when it is of type final_survive and the stored variant maps to
	 * an encounter name.
	 */
	private static boolean isFinalTrialTask(BeastEvolutionProgress progress, BeastEvolutionTree.Task task) {
		return !finalTrialEncounter(progress, task).isEmpty();
	}

	private static String finalTrialEncounter(BeastEvolutionProgress progress, BeastEvolutionTree.Task task) {
		if (progress == null || task == null || !"final_survive".equals(task.type)) {
			return "";
		}
		String variant = BeastEvolutionRegistry.normalizeVariant(progress.variant);
		if ("beast_scorpion".equals(variant)) {
			return FINAL_CARAPACE_ENCOUNTER;
		}
		if ("beast_mosquito".equals(variant)) {
			return SWARM_HUNGER_ENCOUNTER;
		}
		if ("beast_cyclops".equals(variant)) {
			return APEX_STARE_ENCOUNTER;
		}
		if ("beast_mindless".equals(variant)) {
			return APEX_MAW_ENCOUNTER;
		}
		return "";
	}

	/**
	 * Opens a final trial: removes any earlier tagged mobs, schedules the next wave one interval
	 * ahead, and spawns one Menos and up to two escorts. For the scorpion encounter the next wave
	 * is due at now + 160 and min(2, 4) = 2 escorts spawn.
	 */
	private static void startFinalTrialPressure(ServerPlayer player, BeastEvolutionProgress progress, BeastEvolutionTree.Task task) {
		String encounter = finalTrialEncounter(progress, task);
		if (player == null || encounter.isEmpty() || !(player.level() instanceof ServerLevel)) {
			return;
		}
		clearActiveTrialEncounter(player);
		player.getPersistentData().putLong(nextWaveKey(encounter), player.level().getGameTime() + waveIntervalTicks(encounter));
		spawnTrialMenos(player, encounter, scanRange(encounter), maxMenosAlive(encounter),
				menosSpawnRadius(encounter), 1);
		spawnTrialEscortWave(player, encounter, escortRange(encounter), maxEscortsAlive(encounter),
				escortSpawnRadius(encounter), Math.min(2, maxEscortsAlive(encounter)), escortDefinitions(encounter));
		extendMoltCombatWindow(player);
	}

	/**
	 * Keeps the final trial's pressure up. One Menos is kept alive until half the target is
	 * survived (at least 1), then two: with a target of 400 the second appears at 200. A new
	 * escort wave comes only once all escorts are dead and the wave timer has passed; its size is
	 * 2 plus a random 0..max-2, clamped to 1..max, so 2 to 5 when the cap is 5.
	 */
	private static void maintainFinalTrialPressure(ServerPlayer player, BeastEvolutionProgress progress, BeastEvolutionTree.Task task) {
		String encounter = finalTrialEncounter(progress, task);
		if (player == null || progress == null || task == null || encounter.isEmpty() || !(player.level() instanceof ServerLevel)) {
			return;
		}

		int survived = progress.getTaskCount(task.id);
		int targetMenos = survived >= Math.max(1, task.count / 2) ? 2 : 1;
		targetMenos = Math.min(targetMenos, maxMenosAlive(encounter));
		int aliveMenos = countAliveTrialMenos(player, encounter, scanRange(encounter));
		if (aliveMenos < targetMenos) {
			spawnTrialMenos(player, encounter, scanRange(encounter), maxMenosAlive(encounter),
					menosSpawnRadius(encounter), targetMenos - aliveMenos);
		}

		int aliveEscorts = countAliveTrialEscorts(player, encounter, escortRange(encounter));
		long now = player.level().getGameTime();
		if (aliveEscorts <= 0 && now >= player.getPersistentData().getLongOr(nextWaveKey(encounter), 0L)) {
			int maxEscorts = maxEscortsAlive(encounter);
			int waveCount = Math.max(1, Math.min(maxEscorts, 2 + player.getRandom().nextInt(Math.max(1, maxEscorts - 1))));
			spawnTrialEscortWave(player, encounter, escortRange(encounter), maxEscorts,
					escortSpawnRadius(encounter), waveCount, escortDefinitions(encounter));
			player.getPersistentData().putLong(nextWaveKey(encounter), now + waveIntervalTicks(encounter));
		}
	}

	/**
	 * Spawns at most count Menos, further limited by free room under maxAlive among live tagged
	 * Menos within scanRange. Each is tagged, placed, healed to full, made persistent and set to
	 * target the owner.
	 */
	private static void spawnTrialMenos(ServerPlayer player, String encounter, double scanRange, int maxAlive, double radius, int count) {
		if (player == null || encounter == null || encounter.isEmpty() || !(player.level() instanceof ServerLevel level) || count <= 0) {
			return;
		}
		int available = Math.max(0, maxAlive - countAliveTrialMenos(player, encounter, scanRange));
		for (int i = 0; i < Math.min(count, available); i++) {
			ProceduralHollowEntity.CustomEntity hollow = ProceduralHollowEntity.create(level,
					ProceduralHollowEntity.HollowTier.MENOS, ProceduralHollowEntity.HollowVariant.GILLIAN);
			tagBeastTrialEncounter(hollow, player, encounter);
			// The i * 4 offset adds to the random angle so several Menos spawned together are less
			// likely to share a spot.
			placeNearPlayer(hollow, player, radius, i * 4.0D);
			hollow.setHealth(hollow.getMaxHealth());
			hollow.setPersistenceRequired();
			hollow.setTarget(player);
			level.addFreshEntity(hollow);
		}
	}

	/**
	 * Like spawnTrialMenos but for escorts, drawing a random definition from the given list for
	 * each spawn; a spawn that cannot be created is skipped without being retried.
	 */
	private static void spawnTrialEscortWave(ServerPlayer player, String encounter, double scanRange, int maxAlive, double radius, int count, StaticHollowDefinition[] definitions) {
		if (player == null || encounter == null || encounter.isEmpty() || definitions == null || definitions.length == 0 || !(player.level() instanceof ServerLevel level) || count <= 0) {
			return;
		}
		int available = Math.max(0, maxAlive - countAliveTrialEscorts(player, encounter, scanRange));
		for (int i = 0; i < Math.min(count, available); i++) {
			StaticHollowDefinition definition = definitions[player.getRandom().nextInt(definitions.length)];
			AbstractStaticHollowEntity hollow = createStaticHollow(level, definition);
			if (hollow == null) {
				continue;
			}
			tagBeastTrialEncounter(hollow, player, encounter);
			placeNearPlayer(hollow, player, radius, i * 2.5D);
			hollow.setHealth(hollow.getMaxHealth());
			hollow.setPersistenceRequired();
			hollow.setTarget(player);
			level.addFreshEntity(hollow);
		}
	}

	/**
	 * Builds the entity class that matches each static hollow definition, using its registered
	 * entity type.
	 */
	private static AbstractStaticHollowEntity createStaticHollow(ServerLevel level, StaticHollowDefinition definition) {
		if (level == null || definition == null) {
			return null;
		}

		return switch (definition) {
			case SCORPION -> new HollowScorpionEntity(BleachEntities.HOLLOW_SCORPION.get(), level);
			case MOSQUITO -> new HollowMosquitoEntity(BleachEntities.HOLLOW_MOSQUITO.get(), level);
			case CYCLOPS -> new HollowCyclopsEntity(BleachEntities.HOLLOW_CYCLOPS.get(), level);
			case ADJUCHA_TENTACLES -> new HollowAdjuchaTentaclesEntity(BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(), level);
			case ADJUCHA_HORNED -> new HollowAdjuchaHornedEntity(BleachEntities.HOLLOW_ADJUCHA_HORNED.get(), level);
			case ADJUCHA_MASKED -> new HollowAdjuchaMaskedEntity(BleachEntities.HOLLOW_ADJUCHA_MASKED.get(), level);
			case ADJUCHA_PANTHER -> new HollowAdjuchaPantherEntity(BleachEntities.HOLLOW_ADJUCHA_PANTHER.get(), level);
			case VASTO_WATER -> new HollowVastoLordeEntity.Water(BleachEntities.HOLLOW_VASTO_WATER.get(), level);
			case VASTO_WHITE -> new HollowVastoLordeEntity.White(BleachEntities.HOLLOW_VASTO_WHITE.get(), level);
			case BOSS_DEMON -> new HollowBossDemonEntity(BleachEntities.HOLLOW_BOSS_DEMON.get(), level);
			case DEMI_MINDLESS -> new HollowDemiMindlessEntity(BleachEntities.HOLLOW_DEMI_MINDLESS.get(), level);
		};
	}

	/**
	 * Places the entity on a random bearing at 65% to 110% of the radius, never closer than 2
	 * blocks, at the player's height: radius 10 gives 6.5 to 11 blocks.
	 */
	private static void placeNearPlayer(LivingEntity entity, ServerPlayer player, double radius, double offset) {
		if (entity == null || player == null) {
			return;
		}
		double angle = player.getRandom().nextDouble() * Math.PI * 2.0D + offset;
		double distance = Math.max(2.0D, radius * (0.65D + player.getRandom().nextDouble() * 0.45D));
		double x = player.getX() + Math.cos(angle) * distance;
		double z = player.getZ() + Math.sin(angle) * distance;
		entity.setPos(x, player.getY(), z);
		entity.setYRot(player.getRandom().nextFloat() * 360.0F);
		entity.setXRot(0.0F);
	}

	private static void tagBeastTrialEncounter(Entity entity, ServerPlayer owner, String encounter) {
		if (entity == null || owner == null || encounter == null || encounter.isEmpty()) {
			return;
		}
		entity.getPersistentData().putString(BEAST_TRIAL_ENCOUNTER_KEY, encounter);
		entity.getPersistentData().putString(BEAST_TRIAL_OWNER_KEY, owner.getUUID().toString());
	}

	/**
	 * Ownership for a given encounter needs both the exact encounter name and this player's UUID
	 * on the mob.
	 */
	private static boolean isBeastTrialOwned(Entity entity, ServerPlayer player, String encounter) {
		if (entity == null || player == null || encounter == null || encounter.isEmpty()) {
			return false;
		}
		return encounter.equals(entity.getPersistentData().getStringOr(BEAST_TRIAL_ENCOUNTER_KEY, ""))
				&& player.getUUID().toString().equals(entity.getPersistentData().getStringOr(BEAST_TRIAL_OWNER_KEY, ""));
	}

	/**
	 * Matches any tagged trial mob owned by this player whatever its encounter, which is what
	 * cleanup needs.
	 */
	private static boolean isOwnedBeastTrialMob(Entity entity, ServerPlayer player) {
		if (entity == null || player == null) {
			return false;
		}
		return !entity.getPersistentData().getStringOr(BEAST_TRIAL_ENCOUNTER_KEY, "").isEmpty()
				&& player.getUUID().toString().equals(entity.getPersistentData().getStringOr(BEAST_TRIAL_OWNER_KEY, ""));
	}

	private static int countAliveTrialMenos(ServerPlayer player, String encounter, double range) {
		if (player == null || encounter == null || encounter.isEmpty()) {
			return 0;
		}
		List<ProceduralHollowEntity.CustomEntity> hollows = player.level().getEntitiesOfClass(
				ProceduralHollowEntity.CustomEntity.class,
				player.getBoundingBox().inflate(range),
				hollow -> hollow != null
						&& hollow.isAlive()
						&& hollow.getTier() == ProceduralHollowEntity.HollowTier.MENOS
						&& isBeastTrialOwned(hollow, player, encounter));
		return hollows.size();
	}

	private static int countAliveTrialEscorts(ServerPlayer player, String encounter, double range) {
		if (player == null || encounter == null || encounter.isEmpty()) {
			return 0;
		}
		List<AbstractStaticHollowEntity> hollows = player.level().getEntitiesOfClass(
				AbstractStaticHollowEntity.class,
				player.getBoundingBox().inflate(range),
				hollow -> hollow != null && hollow.isAlive() && isBeastTrialOwned(hollow, player, encounter));
		return hollows.size();
	}

	/**
	 * Resets all trial pressure for the player: every wave timer is removed and every tagged
	 * hollow or procedural Menos the player owns within 128 blocks is discarded, whichever
	 * encounter spawned it.
	 */
	private static void clearActiveTrialEncounter(ServerPlayer player) {
		if (player == null || player.level().isClientSide()) {
			return;
		}

		player.getPersistentData().remove(FINAL_CARAPACE_NEXT_WAVE_KEY);
		player.getPersistentData().remove(SWARM_HUNGER_NEXT_WAVE_KEY);
		player.getPersistentData().remove(APEX_STARE_NEXT_WAVE_KEY);
		player.getPersistentData().remove(APEX_MAW_NEXT_WAVE_KEY);
		player.getPersistentData().remove(MOLT_TRIAL_NEXT_WAVE_KEY);
		player.level().getEntitiesOfClass(AbstractStaticHollowEntity.class, player.getBoundingBox().inflate(128.0D),
				hollow -> hollow != null && isOwnedBeastTrialMob(hollow, player)).forEach(Entity::discard);
		player.level().getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, player.getBoundingBox().inflate(128.0D),
				hollow -> hollow != null && isOwnedBeastTrialMob(hollow, player)).forEach(Entity::discard);
	}

	/**
	 * Unknown encounter names fall back to the final-carapace key and values here and in the
	 * helpers below.
	 */
	private static String nextWaveKey(String encounter) {
		return switch (encounter) {
			case FINAL_CARAPACE_ENCOUNTER -> FINAL_CARAPACE_NEXT_WAVE_KEY;
			case SWARM_HUNGER_ENCOUNTER -> SWARM_HUNGER_NEXT_WAVE_KEY;
			case APEX_STARE_ENCOUNTER -> APEX_STARE_NEXT_WAVE_KEY;
			case APEX_MAW_ENCOUNTER -> APEX_MAW_NEXT_WAVE_KEY;
			default -> FINAL_CARAPACE_NEXT_WAVE_KEY;
		};
	}

	private static int waveIntervalTicks(String encounter) {
		return switch (encounter) {
			case FINAL_CARAPACE_ENCOUNTER -> FINAL_CARAPACE_WAVE_INTERVAL_TICKS;
			case SWARM_HUNGER_ENCOUNTER -> SWARM_HUNGER_WAVE_INTERVAL_TICKS;
			case APEX_STARE_ENCOUNTER -> APEX_STARE_WAVE_INTERVAL_TICKS;
			case APEX_MAW_ENCOUNTER -> APEX_MAW_WAVE_INTERVAL_TICKS;
			default -> FINAL_CARAPACE_WAVE_INTERVAL_TICKS;
		};
	}

	private static int maxMenosAlive(String encounter) {
		return switch (encounter) {
			case SWARM_HUNGER_ENCOUNTER -> SWARM_HUNGER_MENOS_MAX_ALIVE;
			case APEX_STARE_ENCOUNTER -> APEX_STARE_MENOS_MAX_ALIVE;
			case APEX_MAW_ENCOUNTER -> APEX_MAW_MENOS_MAX_ALIVE;
			default -> FINAL_CARAPACE_MENOS_MAX_ALIVE;
		};
	}

	private static int maxEscortsAlive(String encounter) {
		return switch (encounter) {
			case SWARM_HUNGER_ENCOUNTER -> SWARM_HUNGER_ESCORT_MAX_ALIVE;
			case APEX_STARE_ENCOUNTER -> APEX_STARE_ESCORT_MAX_ALIVE;
			case APEX_MAW_ENCOUNTER -> APEX_MAW_ESCORT_MAX_ALIVE;
			default -> FINAL_CARAPACE_ESCORT_MAX_ALIVE;
		};
	}

	private static double scanRange(String encounter) {
		return switch (encounter) {
			case SWARM_HUNGER_ENCOUNTER -> SWARM_HUNGER_SCAN_RANGE;
			case APEX_STARE_ENCOUNTER -> APEX_STARE_SCAN_RANGE;
			case APEX_MAW_ENCOUNTER -> APEX_MAW_SCAN_RANGE;
			default -> FINAL_CARAPACE_SCAN_RANGE;
		};
	}

	private static double escortRange(String encounter) {
		return switch (encounter) {
			case SWARM_HUNGER_ENCOUNTER -> SWARM_HUNGER_ESCORT_RANGE;
			case APEX_STARE_ENCOUNTER -> APEX_STARE_ESCORT_RANGE;
			case APEX_MAW_ENCOUNTER -> APEX_MAW_ESCORT_RANGE;
			default -> FINAL_CARAPACE_ESCORT_RANGE;
		};
	}

	private static double menosSpawnRadius(String encounter) {
		return switch (encounter) {
			case SWARM_HUNGER_ENCOUNTER -> SWARM_HUNGER_MENOS_RADIUS;
			case APEX_STARE_ENCOUNTER -> APEX_STARE_MENOS_RADIUS;
			case APEX_MAW_ENCOUNTER -> APEX_MAW_MENOS_RADIUS;
			default -> FINAL_CARAPACE_MENOS_RADIUS;
		};
	}

	private static double escortSpawnRadius(String encounter) {
		return switch (encounter) {
			case SWARM_HUNGER_ENCOUNTER -> SWARM_HUNGER_ESCORT_RADIUS;
			case APEX_STARE_ENCOUNTER -> APEX_STARE_ESCORT_RADIUS;
			case APEX_MAW_ENCOUNTER -> APEX_MAW_ESCORT_RADIUS;
			default -> FINAL_CARAPACE_ESCORT_RADIUS;
		};
	}

	/**
	 * A new array is returned on each call; escort waves draw from it at random, so two entries
	 * give an even chance of each.
	 */
	private static StaticHollowDefinition[] escortDefinitions(String encounter) {
		return switch (encounter) {
			case FINAL_CARAPACE_ENCOUNTER -> new StaticHollowDefinition[] {
					StaticHollowDefinition.SCORPION,
					StaticHollowDefinition.DEMI_MINDLESS
			};
			case SWARM_HUNGER_ENCOUNTER -> new StaticHollowDefinition[] {
					StaticHollowDefinition.MOSQUITO,
					StaticHollowDefinition.DEMI_MINDLESS
			};
			case APEX_STARE_ENCOUNTER -> new StaticHollowDefinition[] {
					StaticHollowDefinition.CYCLOPS,
					StaticHollowDefinition.DEMI_MINDLESS
			};
			case APEX_MAW_ENCOUNTER -> new StaticHollowDefinition[] {
					StaticHollowDefinition.DEMI_MINDLESS,
					StaticHollowDefinition.SCORPION
			};
			default -> new StaticHollowDefinition[] {
					StaticHollowDefinition.DEMI_MINDLESS
			};
		};
	}

	private static boolean hasNearbyHollowThreat(ServerPlayer player) {
		if (player == null || player.level().isClientSide()) {
			return false;
		}
		// Any living hollow or Menos other than the player within MOLT_NEARBY_RANGE counts as a
		// threat; trial tags are not checked here.
		return !CombatGeometry.livingEntities(player.level(), player, player.getBoundingBox().inflate(MOLT_NEARBY_RANGE),
				entity -> entity != null
						&& entity != player
						&& entity.isAlive()
						&& (isHollowTarget(entity) || isMenosTarget(entity))).isEmpty();
	}

	private static boolean isMoltCombatActive(ServerPlayer player) {
		// Inclusive comparison: the window is still open on the exact tick stored as its end.
		return player != null && player.getPersistentData().getLongOr(MOLT_COMBAT_UNTIL_KEY, 0L) >= player.level().getGameTime();
	}

	private static void extendMoltCombatWindow(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// The deadline only ever moves later, so a short extension cannot cut a longer window
		// already in place.
		long until = player.level().getGameTime() + MOLT_COMBAT_WINDOW_TICKS;
		if (player.getPersistentData().getLongOr(MOLT_COMBAT_UNTIL_KEY, 0L) < until) {
			player.getPersistentData().putLong(MOLT_COMBAT_UNTIL_KEY, until);
		}
	}

	/**
	 * Ready means the active phase has an unfinished, unstarted survival task whose earlier tasks
	 * are done; HollowTrialAutoStart uses this to decide on starting it.
	 */
	private static boolean isTrialReady(BeastEvolutionProgress progress, BeastEvolutionTree tree) {
		BeastEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		return task != null
				&& progress.getTaskCount(task.id) < task.count
				&& !progress.startedTrials.contains(task.id)
				&& areTasksBeforeComplete(progress, tree, task);
	}

	/**
	 * Uses the tree's task order within the phase: every task listed before the target must be
	 * complete. Reaching the target returns true, and so does a target not found once every other
	 * task is done.
	 */
	private static boolean areTasksBeforeComplete(BeastEvolutionProgress progress, BeastEvolutionTree tree, BeastEvolutionTree.Task targetTask) {
		if (progress == null || tree == null || targetTask == null) {
			return false;
		}
		for (BeastEvolutionTree.Task task : tree.getTasksForPhase(targetTask.phase)) {
			if (task == targetTask || task.id.equals(targetTask.id)) {
				return true;
			}
			if (progress.getTaskCount(task.id) < task.count) {
				return false;
			}
		}
		return true;
	}

	private static boolean isSurvivalTask(BeastEvolutionTree.Task task) {
		return task != null && ("survive".equals(task.type) || "final_survive".equals(task.type));
	}

	/**
	 * Base drop chances by phase: 0.45 for phase 1, 0.38 for phase 2, 0.32 for phase 3, and 0.55
	 * for phase 4 and up or for tasks that target Menos.
	 */
	private static double getHarvestDropChance(BeastEvolutionTree.Task task) {
		if (task == null || !"harvest".equals(task.type)) {
			return 0.0D;
		}
		if (task.phase >= 4 || "menos".equals(task.target)) {
			return 0.55D;
		}
		if (task.phase == 3) {
			return 0.32D;
		}
		if (task.phase == 2) {
			return 0.38D;
		}
		return 0.45D;
	}

	private static boolean shouldHarvestDrop(LivingEntity killed, BeastEvolutionTree.Task task, boolean menos) {
		if (killed == null || task == null) {
			return false;
		}
		double chance = getHarvestDropChance(task);
		// Killing a Menos below phase 4 adds 0.10, capped at 0.70: a phase 2 task rises from 0.38
		// to 0.48.
		if (menos && task.phase < 4) {
			chance = Math.min(0.70D, chance + 0.10D);
		}
		return killed.getRandom().nextDouble() < chance;
	}

	/**
	 * Makes the stored material count equal the virtual inventory count, removing the entry at
	 * zero; returns whether the record changed.
	 */
	private static boolean syncStoredMaterialToHeld(BeastEvolutionProgress progress, String materialId, int held) {
		if (progress == null || materialId == null || materialId.trim().isEmpty()) {
			return false;
		}
		int clamped = Math.max(0, held);
		if (clamped <= 0) {
			if (progress.materials.remove(materialId) != null) {
				progress.markDirty();
				return true;
			}
			return false;
		}
		if (progress.getMaterialCount(materialId) == clamped) {
			return false;
		}
		progress.materials.put(materialId, clamped);
		progress.markDirty();
		return true;
	}

	/**
	 * Subtracts from the stored count, removing the entry when it would reach zero or below.
	 */
	private static void removeStoredMaterial(BeastEvolutionProgress progress, String materialId, int amount) {
		if (progress == null || materialId == null || materialId.trim().isEmpty() || amount <= 0) {
			return;
		}
		int next = Math.max(0, progress.getMaterialCount(materialId) - amount);
		if (next <= 0) {
			if (progress.materials.remove(materialId) != null) {
				progress.markDirty();
			}
		} else {
			progress.materials.put(materialId, next);
			progress.markDirty();
		}
	}

	private static ServerPlayer sourcePlayer(LivingDeathEvent event) {
		if (event == null || event.getSource() == null || !(event.getEntity() instanceof LivingEntity killed)) {
			return null;
		}
		// KillCreditResolver decides which player is responsible for the death from the damage
		// source.
		return KillCreditResolver.resolveResponsiblePlayer(event.getSource(), killed);
	}

	private static int getLevel(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// The level is floored, so 9.8 counts as 9 for reach_level tasks.
		return variables == null ? 0 : (int) Math.floor(variables.Level);
	}

	/**
	 * Overwrites any earlier credit, so the most recent signature hit decides who gets the finish.
	 */
	private static void storeSignatureFinishCredit(ServerPlayer player, LivingEntity target, String abilityId) {
		if (player == null || target == null || abilityId == null || abilityId.isEmpty()) {
			return;
		}
		target.getPersistentData().putString(SIGNATURE_FINISH_PLAYER_KEY, player.getUUID().toString());
		target.getPersistentData().putString(SIGNATURE_FINISH_ABILITY_KEY, normalizeAbility(abilityId));
		target.getPersistentData().putLong(SIGNATURE_FINISH_TIME_KEY, player.level().getGameTime());
	}

	/**
	 * Public hook that drops stale credit from a target before a new signature blow is handled.
	 */
	public static void beginSignatureBlow(LivingEntity target) {
		clearSignatureFinishCredit(target);
	}

	private static void clearSignatureFinishCredit(LivingEntity target) {
		if (target == null) {
			return;
		}
		target.getPersistentData().remove(SIGNATURE_FINISH_PLAYER_KEY);
		target.getPersistentData().remove(SIGNATURE_FINISH_ABILITY_KEY);
		target.getPersistentData().remove(SIGNATURE_FINISH_TIME_KEY);
	}

	private static ServerPlayer findServerPlayer(LivingEntity target, String owner) {
		if (!(target.level() instanceof ServerLevel level) || owner == null || owner.isEmpty()) {
			return null;
		}
		try {
			// UUID.fromString throws IllegalArgumentException on a malformed string; that case
			// returns null like an offline player.
			return level.getServer().getPlayerList().getPlayer(UUID.fromString(owner));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Traits apply to any Beast Hollow with a non-blank stored variant; neither the capstone nor
	 * the Menos flag is checked.
	 */
	private static boolean hasActiveBeastEvolutionTraits(Player player, BeastEvolutionProgress progress) {
		return player != null && isBeastHollow(player) && progress != null && progress.variant != null && !progress.variant.trim().isEmpty();
	}

	private static boolean countsForTask(BeastHollowSignatureAbility.AbilityInfo info, BeastEvolutionTree.Task task) {
		if (info == null || task == null) {
			return false;
		}
		return "use_ability".equals(task.type) && matchesRequiredAbility(task, info.id());
	}

	private static boolean matchesRequiredAbility(BeastEvolutionTree.Task task, String abilityId) {
		if (task == null) {
			return false;
		}
		String required = normalizeAbility(task.requiredAbilityId);
		// A task with no required ability accepts any ability; otherwise the normalized ids must
		// be equal.
		return required.isEmpty() || required.equals(normalizeAbility(abilityId));
	}

	/**
	 * Blank or any_hollow accepts a hollow or a Menos, menos accepts only a Menos, and any other
	 * target matches nothing here; themed prey targets are handled by HollowPrey instead.
	 */
	private static boolean matchesTarget(String taskTarget, boolean anyHollow, boolean menos) {
		String target = taskTarget == null ? "" : taskTarget.trim().toLowerCase(Locale.ROOT);
		if (target.isEmpty() || "any_hollow".equals(target)) {
			return anyHollow || menos;
		}
		if ("menos".equals(target)) {
			return menos;
		}
		return false;
	}

	private static boolean isHollowTarget(LivingEntity target) {
		// Entities excluded from progression rewards never count, even when their class or id
		// would.
		if (HostileLootService.excludesProgressionRewards(target)) {
			return false;
		}
		if (target instanceof AbstractStaticHollowEntity || target instanceof ProceduralHollowEntity.CustomEntity) {
			return true;
		}
		// Other mods' or vanilla entities count when their registry id contains "hollow".
		return registryName(target).contains("hollow");
	}

	private static boolean isMenosTarget(LivingEntity target) {
		// Procedural hollows are judged by tier alone; for other entities the registry id must
		// contain menos or gillian.
		if (target instanceof ProceduralHollowEntity.CustomEntity hollow) {
			return hollow.getTier() == ProceduralHollowEntity.HollowTier.MENOS;
		}
		String id = registryName(target);
		return id.contains("menos") || id.contains("gillian");
	}

	private static boolean isDefeated(LivingEntity target) {
		// Treats zero health as defeated even if the entity is still flagged alive, so the blow
		// that kills it counts at once.
		return target != null && (!target.isAlive() || target.getHealth() <= 0.0F);
	}

	private static String registryName(LivingEntity entity) {
		if (entity == null || entity.getType() == null) {
			return "";
		}
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the registry's normalized variant for a valid beast form, or an empty string for
	 * anything else.
	 */
	private static String normalizeKnownVariant(String raw) {
		String normalized = validBeastForm(raw);
		return normalized.isEmpty() ? "" : BeastEvolutionRegistry.normalizeVariant(normalized);
	}

	private static String validBeastForm(String raw) {
		String normalized = HollowFormTypes.normalize(raw);
		return HollowFormTypes.isBeast(normalized) ? normalized : "";
	}

	private static boolean isCapstoneReady(BeastEvolutionProgress progress) {
		// Both conditions are needed: enough points spent on nodes and every phase from 1 to
		// MAX_PHASE complete.
		if (progress == null || progress.getPointsSpent() < BeastEvolutionRegistry.REQUIRED_PURCHASED_NODES) {
			return false;
		}
		for (int phase = 1; phase <= BeastEvolutionRegistry.MAX_PHASE; phase++) {
			if (!progress.completedPhases.contains(phaseKey(phase))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks every variant's tree, not just the active one, so material earned on an earlier body
	 * is also removed.
	 */
	private static void clearAllBeastMaterialItems(ServerPlayer player, BeastEvolutionProgress progress) {
		for (BeastEvolutionTree tree : BeastEvolutionRegistry.getTrees()) {
			for (BeastEvolutionTree.Task task : tree.tasks) {
				clearMaterialItem(player, progress, task.materialId);
			}
		}
	}

	private static void clearMaterialItem(ServerPlayer player, BeastEvolutionProgress progress, String materialId) {
		// Only ids with the progression:beast_ prefix are touched; any other material id is left
		// in the inventory.
		if (materialId == null || !materialId.startsWith("progression:beast_")) {
			return;
		}
		if (progress != null && progress.materials.remove(materialId) != null) {
			progress.markDirty();
		}
		if (player == null) {
			return;
		}
		int held = BleachInventoryService.getVirtualItemCount(player, materialId);
		if (held > 0) {
			BleachInventoryService.addVirtualItemCountSilent(player, materialId, -held);
		}
	}

	/**
	 * Writes the normalized variant onto the appearance data and pushes the new appearance to
	 * clients; nothing happens without appearance data.
	 */
	private static void setCurrentBeastVariant(ServerPlayer player, String variant) {
		AppearanceVariables appearance = AppearanceVariables.get(player);
		String normalized = BeastEvolutionRegistry.normalizeVariant(variant);
		if (appearance != null) {
			appearance.HollowFormType = normalized;
			appearance.syncAppearance(player);
		}
	}

	/**
	 * Draws up to 16 times from the four variants for one different from the current body; each
	 * draw repeats it with chance 1/4. If all fail, mindless switches to scorpion and any other
	 * body to mindless, so the result always differs.
	 */
	private static String rerollVariant(ServerPlayer player, String currentVariant) {
		String current = BeastEvolutionRegistry.normalizeVariant(currentVariant);
		for (int i = 0; i < 16; i++) {
			String candidate = BEAST_VARIANTS[player.getRandom().nextInt(BEAST_VARIANTS.length)];
			if (!current.equals(candidate)) {
				return candidate;
			}
		}
		return "beast_mindless".equals(current) ? "beast_scorpion" : "beast_mindless";
	}

	private static String displayVariant(String variant) {
		BeastEvolutionTree tree = BeastEvolutionRegistry.getTree(variant);
		return tree == null ? "Beast Hollow" : tree.displayName;
	}

	private static String normalizeAbility(String raw) {
		if (raw == null) {
			return "";
		}
		// Quotes are stripped, the id lowercased, any namespace before the first colon dropped and
		// spaces turned into underscores: "Mod:Tail Sting" becomes "tail_sting". A colon at the
		// very end is kept.
		String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = value.indexOf(':');
		if (colon >= 0 && colon < value.length() - 1) {
			value = value.substring(colon + 1);
		}
		return value.replace(' ', '_');
	}

	private static String normalize(String raw) {
		return raw == null ? "" : raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Phase keys in completedPhases have the form phase_N, as in phase_2.
	 */
	private static String phaseKey(int phase) {
		return "phase_" + phase;
	}

	private static double clamp(double value, double min, double max) {
		// Values below min give min and values above max give max.
		return value < min ? min : Math.min(value, max);
	}
}
