/*
 * Runs the server-side Menos stage of the Hollow path. It tracks per-player phase tasks (kills,
 * material harvests, ability uses and a timed survival trial), awards points that buy tree nodes,
 * and sums the purchased node effects into clamped combat bonuses. NeoForge handlers for login,
 * respawn, dimension change, once-per-second player ticks and deaths feed initializeIfNeeded,
 * recordKill, syncPlayerTick and handlePlayerDeath. These change the MenosEvolutionProgress from
 * MenosEvolutionCapability, call completeEligiblePhases and then sync to push state to the client
 * and to missions. Hotbar slots 1–5 are kept in line with canAssign through sanitizeHotbar and
 * grantAbility, and the trial keeps its timers in player persistent data.
 */
package net.mcreator.bleachcraft.ability.hollow.menosevolution;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.ability.hollow.HollowTrialAutoStart;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbility;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbilitySupport;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.loot.HostileLootService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class MenosEvolutionService {
	/**
	 * canAssign always accepts this id once progress is initialized, and sanitizeHotbar gives it
	 * slot 1 by default.
	 */
	public static final String MENOS_CERO_ID = "cero";

	/**
	 * Stored as a game-time tick; survival ticks only accrue while the current game time is at or
	 * below this value.
	 */
	private static final String WILL_TRIAL_COMBAT_UNTIL_KEY = "bc_menos_will_trial_combat_until";
	/**
	 * Game time at or after which maintainWillTrialPressure spawns the next trial Menos; a missing
	 * key reads as 0, so the next check spawns at once.
	 */
	private static final String WILL_TRIAL_NEXT_WAVE_KEY = "bc_menos_will_trial_next_wave";
	/**
	 * The owner UUID string and the trial type below are both written onto spawned trial mobs;
	 * isWillTrialEncounterMob requires both to match.
	 */
	private static final String TRIAL_OWNER_KEY = "bc_menos_evolution_trial_owner";
	private static final String TRIAL_TYPE_KEY = "bc_menos_evolution_trial_type";
	private static final String TRIAL_TYPE_ADJUCHAS_INSTINCT = "menos_adjuchas_instinct";
	/**
	 * 120 ticks is 6 seconds at 20 ticks per second. Each spawn, each kill of an own trial mob and
	 * each per-second check that finds a live one pushes the window forward.
	 */
	private static final int TRIAL_COMBAT_WINDOW_TICKS = 120;
	/**
	 * 180 ticks between waves, which is longer than the 120-tick combat window. With a spawn at
	 * tick 1000 and a kill at 1010, the window ends at 1130 and the next wave comes at 1180, so no
	 * survival credit accrues from 1131 to 1179.
	 */
	private static final int TRIAL_WAVE_INTERVAL_TICKS = 180;
	/**
	 * Half-size of the box, in blocks, used both to count live trial Menos and to discard them;
	 * tagged mobs outside it are neither counted nor removed.
	 */
	private static final double TRIAL_SCAN_RANGE = 96.0D;
	/**
	 * Spawns pass 28 plus up to 8 to placeNearPlayer, which then scales it by 0.75 to 1.2, so the
	 * final distance falls between 21 and about 43.2 blocks.
	 */
	private static final double TRIAL_SPAWN_RADIUS = 28.0D;

	private MenosEvolutionService() {
	}

	/**
	 * Login, dimension change and respawn all run the same pair: set up progress if the Menos path
	 * is open, then reconcile the hotbar with what the player may currently use.
	 */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			initializeIfNeeded(player);
			sanitizeHotbar(player);
		}
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			initializeIfNeeded(player);
			sanitizeHotbar(player);
		}
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			initializeIfNeeded(player);
			sanitizeHotbar(player);
		}
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Limits work to the server and to game times divisible by 20, so syncPlayerTick runs
		// about once a second and each survival tick it grants stands for one second.
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide() || player.level().getGameTime() % 20L != 0L)
			return;
		syncPlayerTick(player);
	}

	/**
	 * A dying player fails any running trial; separately, the player credited through
	 * KillCreditResolver gets kill progress for the victim, whoever the victim is.
	 */
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || event.getEntity() == null || event.getEntity().level().isClientSide())
			return;
		if (event.getEntity() instanceof ServerPlayer player)
			handlePlayerDeath(player);
		ServerPlayer source = sourcePlayer(event);
		if (source != null && event.getEntity() instanceof LivingEntity killed)
			recordKill(source, killed);
	}

	/**
	 * Called when the Menos stage opens; unlike the login path it always syncs, and it announces
	 * the awakening only when the path is really open.
	 */
	public static void onMenosUnlocked(ServerPlayer player) {
		if (player == null)
			return;
		initializeIfNeeded(player);
		sanitizeHotbar(player);
		sync(player);
		if (isEvolutionVisible(player))
			player.sendSystemMessage(Component.literal("Menos Evolution awakened. Press U to shape the Adjuchas Instinct."), true);
	}

	/**
	 * Returns true only when it changed something. A first-time player gets a reset and a message.
	 * A player already ranked Adjuchas or above who is not yet flagged ready is moved straight to
	 * full completion. The hotbar is rechecked only when something changed, because unlocked
	 * abilities may have moved.
	 */
	public static boolean initializeIfNeeded(ServerPlayer player) {
		if (player == null || !hasMenosPathOpen(player))
			return false;
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		if (progress == null)
			return false;
		boolean changed = false;
		if (!progress.initialized) {
			progress.reset();
			player.sendSystemMessage(Component.literal("Menos Evolution awakened. Complete Dominant Will to stabilize Stomp Rush."), true);
			changed = true;
		}
		if (isAdjuchasOrBeyond(player) && !progress.readyForAdjuchas)
			changed |= migrateCompleteForAdjuchas(progress);
		if (changed)
			sanitizeHotbar(player);
		return changed;
	}

	public static boolean isEvolutionVisible(Player player) {
		return player != null && hasMenosPathOpen(player);
	}

	/**
	 * Takes a player but ignores it; every player shares the single tree from
	 * MenosEvolutionRegistry.
	 */
	public static MenosEvolutionTree getActiveTree(Player player) {
		return MenosEvolutionRegistry.getTree();
	}

	/**
	 * Checks run in a fixed order, so the player hears the most specific reason: capstone not done
	 * and node unowned, then node phase reached, then at most two nodes per phase, then exclusive
	 * groups, then points. With 2 points awarded per completed phase and three phases, the
	 * two-per-phase cap lets exactly the 6 points that isCapstoneReady needs be spent.
	 */
	public static boolean purchaseNode(ServerPlayer player, String nodeId) {
		if (player == null || nodeId == null || nodeId.trim().isEmpty())
			return false;
		initializeIfNeeded(player);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player))
			return false;
		MenosEvolutionTree.Node node = tree.getNode(nodeId);
		if (node == null || progress.purchasedNodes.contains(node.id))
			return false;
		if (!isNodePhaseAvailable(progress, node)) {
			player.sendSystemMessage(Component.literal("Complete earlier Menos phases before shaping that trait."), true);
			return false;
		}
		if (getPurchasedNodeCountForPhase(progress, tree, node.phase) >= 2) {
			player.sendSystemMessage(Component.literal("That Menos phase is already fully shaped."), true);
			return false;
		}
		// An empty group means no exclusivity; otherwise owning any other node with the same group
		// blocks this one.
		if (!node.exclusiveGroup.isEmpty()) {
			for (MenosEvolutionTree.Node other : tree.nodes) {
				if (other != node && node.exclusiveGroup.equals(other.exclusiveGroup)
						&& progress.purchasedNodes.contains(other.id)) {
					player.sendSystemMessage(Component.literal("That evolution branch has already been shaped."), true);
					return false;
				}
			}
		}
		if (progress.getUnspentPoints() <= 0) {
			player.sendSystemMessage(Component.literal("No Menos evolution points are available."), true);
			return false;
		}
		progress.purchasedNodes.add(node.id);
		progress.markDirty();
		sync(player);
		return true;
	}

	/**
	 * Succeeds only after the capstone and is idempotent: it returns true whether or not the flag
	 * was already set, and syncs only on the first call.
	 */
	public static boolean openAdjuchasPath(ServerPlayer player) {
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		if (progress == null || !progress.capstoneComplete)
			return false;
		if (!progress.readyForAdjuchas) {
			progress.readyForAdjuchas = true;
			progress.markDirty();
			sync(player);
		}
		return true;
	}

	/**
	 * Requires all three phases and 6 spent points. capstoneComplete is set before grantAbility
	 * because canAssign only allows the Hollow Horde ability after the capstone; swapping those
	 * steps would leave slot 4 empty. Running trials, trial mobs and every tree material held by
	 * the player are cleared.
	 */
	public static boolean activateCapstone(ServerPlayer player) {
		if (player == null)
			return false;
		initializeIfNeeded(player);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player))
			return false;
		if (!isCapstoneReady(progress)) {
			player.sendSystemMessage(Component.literal("Finish all Menos phases and shape every required trait first."), true);
			return false;
		}
		progress.capstoneComplete = true;
		progress.startedTrials.clear();
		progress.markDirty();
		clearTrialEncounter(player);
		clearAllMenosMaterialItems(player, progress);
		player.sendSystemMessage(Component.literal(tree.capstoneTitle + " complete. Hold to evolve on the Evolution screen."), true);
		grantAbility(player, "menos_hollow_horde", 4, true);
		sync(player);
		return true;
	}

	/**
	 * Deposits min(remaining, held) of the first unfinished harvest task's material. For example,
	 * with a task needing 10, 4 already deposited and 9 held, remaining is 6, so 6 are taken and
	 * the task reaches 10. The amount credited comes from what the inventory reports it removed,
	 * not from the request.
	 */
	public static boolean turnInActiveHarvest(ServerPlayer player) {
		if (player == null)
			return false;
		initializeIfNeeded(player);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player))
			return false;
		MenosEvolutionTree.Task task = getActiveHarvestTask(progress, tree);
		if (task == null) {
			player.sendSystemMessage(Component.literal("No Menos material is ready to turn in."), true);
			return false;
		}
		int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
		int remaining = Math.max(0, task.count - progress.getTaskCount(task.id));
		int requested = Math.min(remaining, held);
		if (requested <= 0) {
			player.sendSystemMessage(Component.literal("No " + task.materialName + " to turn in."), true);
			sync(player);
			return false;
		}
		int applied = BleachInventoryService.addVirtualItemCountSilent(player, task.materialId, -requested);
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

	/**
	 * Starts the active phase's unfinished survival task, but only when every task listed before
	 * it in that phase is done and it is not already running. Its count restarts at 0, old trial
	 * mobs are cleared and the first wave spawns, which also sets the next-wave time and the
	 * combat window.
	 */
	public static boolean startWillTrial(ServerPlayer player) {
		if (player == null)
			return false;
		initializeIfNeeded(player);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player))
			return false;
		int phase = getActivePhase(progress);
		MenosEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, phase);
		if (task == null || progress.getTaskCount(task.id) >= task.count) {
			player.sendSystemMessage(Component.literal("No Menos will trial is ready to start."), true);
			return false;
		}
		if (!areTasksBeforeComplete(progress, tree, task)) {
			player.sendSystemMessage(Component.literal("Finish the earlier Menos phase tasks before starting this trial."), true);
			return false;
		}
		if (progress.startedTrials.contains(task.id)) {
			player.sendSystemMessage(Component.literal("The trial is already running."), true);
			return false;
		}
		progress.startedTrials.add(task.id);
		progress.setTaskCount(task.id, 0);
		progress.markDirty();
		clearTrialEncounter(player);
		spawnWillTrialPressure(player);
		player.sendSystemMessage(Component.literal("Trial started. Stay alive until the timer runs out."), true);
		sync(player);
		return true;
	}

	/**
	 * Only hollows, Menos or HollowPrey targets count. Only tasks of the active phase can advance,
	 * so kills made while a later phase is locked give nothing toward it. A kill of the player's
	 * own trial mob also extends the combat window. Themed kill targets use HollowPrey matching;
	 * plain ones use the hollow and Menos flags.
	 */
	public static boolean recordKill(ServerPlayer player, LivingEntity killed) {
		if (player == null || killed == null || player.level().isClientSide())
			return false;
		initializeIfNeeded(player);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player))
			return false;
		boolean anyHollow = isHollowTarget(killed);
		boolean menos = isMenosTarget(killed);
		if (!anyHollow && !menos && !HollowPrey.isPrey(killed))
			return false;
		recordWillTrialCombat(player, killed);
		boolean changed = false;
		int phase = getActivePhase(progress);
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("kill".equals(task.type)
					&& (HollowPrey.isThemed(task.target)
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
	 * The ability id is normalized before matching, and a task with no required ability counts any
	 * ability use.
	 */
	public static boolean recordAbilityUse(ServerPlayer player, String abilityId) {
		if (player == null || abilityId == null)
			return false;
		initializeIfNeeded(player);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player))
			return false;
		boolean changed = false;
		String normalized = normalizeAbility(abilityId);
		int phase = getActivePhase(progress);
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("use_ability".equals(task.type) && matchesRequiredAbility(task, normalized))
				changed |= progress.addTaskCount(task.id, 1, task.count);
		}
		if (changed) {
			completeEligiblePhases(player, progress, tree);
			sync(player);
		}
		return changed;
	}

	/**
	 * Each call adds 1 to a started survival task while the combat window is open, so a task with
	 * count 60 needs about 60 seconds of active combat. The auto-start hook gets whether a trial
	 * could start now and uses startWillTrial as its callback.
	 */
	public static boolean syncPlayerTick(ServerPlayer player) {
		if (player == null)
			return false;
		boolean initialized = initializeIfNeeded(player);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player)) {
			if (initialized)
				sync(player);
			return initialized;
		}
		HollowTrialAutoStart.tick(player, isTrialReady(progress, tree), MenosEvolutionService::startWillTrial);
		boolean changed = false;
		int phase = getActivePhase(progress);
		refreshWillTrialCombat(player, progress, tree, phase);
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("final_survive".equals(task.type) && progress.startedTrials.contains(task.id)
					&& isWillTrialCombatActive(player)) {
				changed |= progress.addTaskCount(task.id, 1, task.count);
			}
		}
		if (changed)
			completeEligiblePhases(player, progress, tree);
		// Also flushes the dirty flag left by other paths such as purchases; this is the only
		// place in the class that clears it.
		if (initialized || changed || progress.isDirty()) {
			sync(player);
			progress.clearDirty();
		}
		return initialized || changed;
	}

	/**
	 * For the active phase's survival tasks, resets progress to 0 and marks them not started, then
	 * always removes the player's trial timers and mobs, even when nothing changed. The message
	 * and sync happen only if a trial was really running or had progress.
	 */
	public static boolean handlePlayerDeath(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return false;
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		if (progress == null || tree == null || progress.capstoneComplete || !isEvolutionVisible(player))
			return false;
		int phase = getActivePhase(progress);
		boolean changed = false;
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if (!"final_survive".equals(task.type))
				continue;
			if (progress.getTaskCount(task.id) > 0)
				changed |= progress.setTaskCount(task.id, 0);
			if (progress.startedTrials.remove(task.id)) {
				progress.markDirty();
				changed = true;
			}
		}
		clearTrialEncounter(player);
		if (changed) {
			player.sendSystemMessage(Component.literal("Trial failed: you died. It starts again by itself."), true);
			sync(player);
		}
		return changed;
	}

	/**
	 * Sums the amount of every effect of the given type across purchased nodes, with no clamping;
	 * the getters below clamp. Returns 0 when the path is closed or progress is not initialized,
	 * but the capstone does not switch effects off.
	 */
	public static double getEffectAmount(Player player, String effectType) {
		if (player == null || effectType == null)
			return 0.0D;
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		if (tree == null || !hasActiveMenosEvolutionTraits(player, progress))
			return 0.0D;
		double amount = 0.0D;
		for (MenosEvolutionTree.Node node : tree.nodes) {
			if (!progress.purchasedNodes.contains(node.id))
				continue;
			for (MenosEvolutionTree.Effect effect : node.effects) {
				if (effectType.equals(effect.type))
					amount += effect.amount;
			}
		}
		return amount;
	}

	public static boolean hasActiveMenosEvolutionTraits(Player player) {
		return hasActiveMenosEvolutionTraits(player, MenosEvolutionCapability.get(player));
	}

	public static double getMaxHealthBonus(Player player) {
		return getEffectAmount(player, "menos_max_health_add");
	}

	/**
	 * Each getter clamps the summed percentage before use. For example, a 30% Cero cooldown cut on
	 * 100 ticks gives ceil(70) = 70, and the cooldown getters never return less than 1 tick. Stomp
	 * Rush control lengthens ticks instead of shortening them.
	 */
	public static double getDefenseBonusPct(Player player) {
		return clamp(getEffectAmount(player, "menos_defense_pct"), 0.0D, 30.0D);
	}

	public static double getReiryokuRegenBonusPct(Player player) {
		return clamp(getEffectAmount(player, "menos_reiryoku_regen_pct"), 0.0D, 60.0D);
	}

	public static double scaleReiryokuRegen(Player player, double baseAmount) {
		// A 25% bonus turns a base of 4 into 4 × 1.25 = 5.
		return baseAmount * (1.0D + getReiryokuRegenBonusPct(player) / 100.0D);
	}

	public static float scaleMenosCeroDamage(Player player, float baseDamage) {
		double pct = clamp(getEffectAmount(player, "menos_cero_damage_pct"), 0.0D, 50.0D);
		return (float) (baseDamage * (1.0D + pct / 100.0D));
	}

	public static float scaleMenosCeroWidth(Player player, float baseWidth) {
		double pct = clamp(getEffectAmount(player, "menos_cero_width_pct"), 0.0D, 40.0D);
		return (float) (baseWidth * (1.0D + pct / 100.0D));
	}

	public static int reduceMenosCeroCooldown(Player player, int baseTicks) {
		double pct = clamp(getEffectAmount(player, "menos_cero_cooldown_pct"), 0.0D, 45.0D);
		return Math.max(1, (int) Math.ceil(baseTicks * (1.0D - pct / 100.0D)));
	}

	public static double scaleStompRushArea(Player player, double baseRadius) {
		double pct = clamp(getEffectAmount(player, "menos_stomp_rush_area_pct"), 0.0D, 60.0D);
		return baseRadius * (1.0D + pct / 100.0D);
	}

	public static double scaleStompRushDistance(Player player, double baseDistance) {
		double pct = clamp(getEffectAmount(player, "menos_stomp_rush_distance_pct"), 0.0D, 150.0D);
		return baseDistance * (1.0D + pct / 100.0D);
	}

	public static int scaleStompRushControl(Player player, int baseTicks) {
		double pct = clamp(getEffectAmount(player, "menos_stomp_rush_control_pct"), 0.0D, 60.0D);
		return Math.max(1, (int) Math.ceil(baseTicks * (1.0D + pct / 100.0D)));
	}

	public static int reduceStompRushCooldown(Player player, int baseTicks) {
		double pct = clamp(getEffectAmount(player, "menos_stomp_rush_cooldown_pct"), 0.0D, 45.0D);
		return Math.max(1, (int) Math.ceil(baseTicks * (1.0D - pct / 100.0D)));
	}

	public static double scaleMenosM1StompArea(Player player, double baseRadius) {
		double pct = clamp(getEffectAmount(player, "menos_m1_stomp_area_pct"), 0.0D, 60.0D);
		return baseRadius * (1.0D + pct / 100.0D);
	}

	public static double scaleMenosM1StompKnockback(Player player, double baseStrength) {
		double pct = clamp(getEffectAmount(player, "menos_m1_stomp_knockback_pct"), 0.0D, 60.0D);
		return baseStrength * (1.0D + pct / 100.0D);
	}

	public static int getHollowHordeBeastSummonBonus(Player player) {
		// The effect sum is clamped to 0–4 and rounded, so 2.5 becomes 3 extra beasts.
		return (int) Math.round(clamp(getEffectAmount(player, "menos_hollow_horde_beast_add"), 0.0D, 4.0D));
	}

	public static boolean canUseStompRush(ServerPlayer player) {
		return canAssign(player, "menos_stomp_rush");
	}

	public static boolean canUseCeroBarrage(ServerPlayer player) {
		return canAssign(player, "menos_cero_barrage");
	}

	public static boolean canUseHollowHorde(ServerPlayer player) {
		return canAssign(player, "menos_hollow_horde");
	}

	/**
	 * Needs the path open and initialized progress. Ids are compared after normalizeAbility, so a
	 * namespaced or quoted id matches. Cero is always allowed, Stomp Rush after phase 1, Cero
	 * Barrage after phase 2 and Hollow Horde after the capstone; any other id is refused.
	 */
	public static boolean canAssign(ServerPlayer player, String abilityId) {
		if (player == null || abilityId == null || !isEvolutionVisible(player))
			return false;
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		if (progress == null || !progress.initialized)
			return false;
		String normalized = normalizeAbility(abilityId);
		if (normalizeAbility(MENOS_CERO_ID).equals(normalized))
			return true;
		if (normalizeAbility("menos_stomp_rush").equals(normalized))
			return hasCompletedPhase(progress, 1);
		if (normalizeAbility("menos_cero_barrage").equals(normalized))
			return hasCompletedPhase(progress, 2);
		if (normalizeAbility("menos_hollow_horde").equals(normalized))
			return progress.capstoneComplete;
		return false;
	}

	/**
	 * With the path closed, every known Menos ability is removed. Otherwise each Menos id in slots
	 * 1–5 is either cleared, when no longer allowed, or kept with its duplicates removed. Each
	 * allowed ability is then placed quietly in its default slot (Cero 1, Stomp Rush 2, Barrage 3,
	 * Horde 4). Cooldowns are reset and variables synced only when a slot changed.
	 */
	public static void sanitizeHotbar(ServerPlayer player) {
		if (player == null)
			return;
		BleachcraftModVariables.PlayerVariables variables = variables(player);
		if (variables == null)
			return;
		boolean changed = false;
		if (!isEvolutionVisible(player)) {
			changed |= MenosEvolutionAbilitySupport.clearKnownMenosAbilities(variables);
		} else {
			for (int slot = 1; slot <= 5; slot++) {
				String current = MenosEvolutionAbilitySupport.getMoveSlot(variables, slot);
				if (!MenosEvolutionAbility.isAbilityId(current))
					continue;
				if (!canAssign(player, current)) {
					MenosEvolutionAbilitySupport.setMoveSlot(variables, slot, "");
					changed = true;
				} else {
					changed |= MenosEvolutionAbilitySupport.clearDuplicateAbility(variables, current, slot);
				}
			}
			changed |= assignAbilityIfAllowed(player, variables, MENOS_CERO_ID, 1, false);
			changed |= assignAbilityIfAllowed(player, variables, "menos_stomp_rush", 2, false);
			changed |= assignAbilityIfAllowed(player, variables, "menos_cero_barrage", 3, false);
			changed |= assignAbilityIfAllowed(player, variables, "menos_hollow_horde", 4, false);
		}
		if (changed) {
			MenosEvolutionAbilityDispatcher.clearAllCooldowns(player);
			variables.syncPlayerVariables(player);
		}
	}

	/**
	 * Phase 1 grants Stomp Rush to slot 2 and phase 2 grants Cero Barrage to slot 3, both with a
	 * message; phase 3 and any other value only reconcile the hotbar.
	 */
	public static void onEvolutionPhaseCompleted(ServerPlayer player, int phase) {
		if (player == null)
			return;
		switch (phase) {
			case 1 -> grantAbility(player, "menos_stomp_rush", 2, true);
			case 2 -> grantAbility(player, "menos_cero_barrage", 3, true);
			default -> sanitizeHotbar(player);
		}
	}

	/**
	 * Same placement as sanitizeHotbar for one ability, plus a cooldown reset and a variables sync
	 * when a slot changed.
	 */
	private static boolean grantAbility(ServerPlayer player, String abilityId, int preferredSlot, boolean notify) {
		BleachcraftModVariables.PlayerVariables variables = variables(player);
		if (variables == null || !canAssign(player, abilityId))
			return false;
		boolean changed = assignAbilityIfAllowed(player, variables, abilityId, preferredSlot, notify);
		if (changed) {
			MenosEvolutionAbilityDispatcher.clearAllCooldowns(player);
			variables.syncPlayerVariables(player);
		}
		return changed;
	}

	/**
	 * An ability already on the bar keeps its slot, and only its duplicates are removed; the
	 * result then reports whether any duplicate existed. Otherwise it goes to rewardSlot's choice,
	 * duplicates are cleared, and the result is always true.
	 */
	private static boolean assignAbilityIfAllowed(ServerPlayer player,
			BleachcraftModVariables.PlayerVariables variables, String abilityId, int preferredSlot, boolean notify) {
		if (player == null || variables == null || !canAssign(player, abilityId))
			return false;
		int existingSlot = findAbilitySlot(variables, abilityId);
		if (existingSlot > 0)
			return MenosEvolutionAbilitySupport.clearDuplicateAbility(variables, abilityId, existingSlot);
		int slot = rewardSlot(variables, abilityId, preferredSlot);
		if (slot < 0)
			return false;
		MenosEvolutionAbilitySupport.setMoveSlot(variables, slot, abilityId);
		boolean changed = true;
		changed |= MenosEvolutionAbilitySupport.clearDuplicateAbility(variables, abilityId, slot);
		if (notify)
			player.sendSystemMessage(Component.literal(MenosEvolutionAbility.displayName(abilityId) + " assigned to slot "
					+ slot + "."), true);
		return changed;
	}

	private static int findAbilitySlot(BleachcraftModVariables.PlayerVariables variables, String abilityId) {
		for (int slot = 1; slot <= 5; slot++) {
			if (MenosEvolutionAbilitySupport.isAbility(MenosEvolutionAbilitySupport.getMoveSlot(variables, slot), abilityId))
				return slot;
		}
		return -1;
	}

	/**
	 * Uses the preferred slot when usable, else the first usable slot from 1 to 5, else -1.
	 * Because another Menos ability counts as usable, a reward can overwrite it, while non-Menos
	 * moves are never replaced.
	 */
	private static int rewardSlot(BleachcraftModVariables.PlayerVariables variables, String abilityId, int preferredSlot) {
		if (canUseRewardSlot(variables, preferredSlot, abilityId))
			return preferredSlot;
		for (int slot = 1; slot <= 5; slot++) {
			if (canUseRewardSlot(variables, slot, abilityId))
				return slot;
		}
		return -1;
	}

	// A slot is usable when empty, already holding this ability, or holding any other Menos ability.
	private static boolean canUseRewardSlot(BleachcraftModVariables.PlayerVariables variables, int slot, String abilityId) {
		if (slot < 1 || slot > 5)
			return false;
		String current = MenosEvolutionAbilitySupport.getMoveSlot(variables, slot);
		return MenosEvolutionAbilitySupport.isBlank(current)
				|| MenosEvolutionAbilitySupport.isAbility(current, abilityId)
				|| MenosEvolutionAbility.isAbilityId(current);
	}

	/**
	 * Returns the first of phases 1–3 not yet completed. Once all three are complete it still
	 * returns 3, so phase 3 tasks stay the ones consulted.
	 */
	public static int getActivePhase(MenosEvolutionProgress progress) {
		if (progress == null)
			return 1;
		for (int phase = 1; phase <= 3; phase++) {
			if (!progress.completedPhases.contains(phaseKey(phase)))
				return phase;
		}
		return 3;
	}

	public static int getPurchasedNodeCountForPhase(MenosEvolutionProgress progress, MenosEvolutionTree tree, int phase) {
		if (progress == null || tree == null || phase <= 0)
			return 0;
		int count = 0;
		for (MenosEvolutionTree.Node node : tree.nodes) {
			if (node.phase == phase && progress.purchasedNodes.contains(node.id))
				count++;
		}
		return count;
	}

	/**
	 * A node can be bought when its phase is at or below the active phase, so nodes of earlier
	 * phases stay available later.
	 */
	public static boolean isNodePhaseAvailable(MenosEvolutionProgress progress, MenosEvolutionTree.Node node) {
		return node != null && progress != null && node.phase > 0 && node.phase <= getActivePhase(progress);
	}

	/**
	 * A task is locked until every task listed before it in its phase is finished.
	 */
	public static boolean isTaskLocked(MenosEvolutionProgress progress, MenosEvolutionTree tree, MenosEvolutionTree.Task task) {
		return progress == null || tree == null || task == null
				|| !areTasksBeforeComplete(progress, tree, task);
	}

	public static boolean isWillTrialStarted(MenosEvolutionProgress progress, MenosEvolutionTree tree, int phase) {
		MenosEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, phase);
		return task != null && progress.startedTrials.contains(task.id);
	}

	/**
	 * Sends the player's private state to their own client and lets hollow missions react.
	 */
	public static void sync(ServerPlayer player) {
		if (player == null)
			return;
		BleachNetwork.sendPrivatePlayerStateToSelf(player);
		HollowMissions.onEvolutionChanged(player);
	}

	private static boolean hasActiveMenosEvolutionTraits(Player player, MenosEvolutionProgress progress) {
		return player != null && hasMenosPathOpen(player) && progress != null && progress.initialized;
	}

	/**
	 * Marks all three phases complete, raises earned points to at least 6 and sets both the
	 * capstone and Adjuchas flags. Purchased nodes are not touched. Returns whether any field
	 * changed.
	 */
	private static boolean migrateCompleteForAdjuchas(MenosEvolutionProgress progress) {
		if (progress == null)
			return false;
		boolean changed = false;
		if (!progress.initialized) {
			progress.initialized = true;
			changed = true;
		}
		for (int phase = 1; phase <= 3; phase++)
			changed |= progress.completedPhases.add(phaseKey(phase));
		int earned = 6;
		if (progress.earnedPoints < earned) {
			progress.earnedPoints = earned;
			changed = true;
		}
		if (!progress.capstoneComplete) {
			progress.capstoneComplete = true;
			changed = true;
		}
		if (!progress.readyForAdjuchas) {
			progress.readyForAdjuchas = true;
			changed = true;
		}
		if (changed) {
			progress.markDirty();
		}
		return changed;
	}

	/**
	 * Walks phases in order, skipping completed ones and stopping at the first unfinished one, so
	 * a later phase never completes before an earlier one. A single call can finish several phases
	 * in a row. Each completion awards 2 points, ends any trial encounter and grants that phase's
	 * ability.
	 */
	private static void completeEligiblePhases(ServerPlayer player, MenosEvolutionProgress progress, MenosEvolutionTree tree) {
		if (player == null || progress == null || tree == null)
			return;
		for (int phase = 1; phase <= 3; phase++) {
			String key = phaseKey(phase);
			if (progress.completedPhases.contains(key))
				continue;
			if (!arePhaseTasksComplete(progress, tree, phase))
				break;
			progress.completedPhases.add(key);
			progress.addEarnedPoints(2);
			progress.markDirty();
			clearTrialEncounter(player);
			MenosEvolutionTree.Phase phaseInfo = tree.getPhase(phase);
			String title = phaseInfo == null ? "Phase " + phase : phaseInfo.title;
			player.sendSystemMessage(Component.literal(title + " complete. +2 Menos Evolution Points."), true);
			onEvolutionPhaseCompleted(player, phase);
		}
	}

	/**
	 * A phase with no tasks counts as complete.
	 */
	private static boolean arePhaseTasksComplete(MenosEvolutionProgress progress, MenosEvolutionTree tree, int phase) {
		if (progress == null || tree == null)
			return false;
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if (progress.getTaskCount(task.id) < task.count)
				return false;
		}
		return true;
	}

	/**
	 * Drops one unit per successful roll, and only while the player holds fewer than still needed.
	 * For example, with 5 needed and 3 held, a successful roll makes 4 and reports "4/5". The unit
	 * is also recorded in progress.materials.
	 */
	private static boolean tryHarvestMaterial(ServerPlayer player, LivingEntity killed, MenosEvolutionProgress progress,
			MenosEvolutionTree.Task task, boolean menos) {
		if (player == null || killed == null || progress == null || task == null)
			return false;
		int deposited = progress.getTaskCount(task.id);
		int needed = Math.max(0, task.count - deposited);
		int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
		// Holding as many as still needed stops further drops, so farming past the requirement
		// gives nothing.
		if (needed <= 0 || held >= needed || !shouldHarvestDrop(killed, task, menos))
			return false;
		int applied = BleachInventoryService.addVirtualItemCountSilent(player, task.materialId, 1);
		if (applied <= 0)
			return false;
		progress.addMaterial(task.materialId, applied);
		int newHeld = Math.min(needed, held + applied);
		player.sendSystemMessage(Component.literal(task.materialName + " held: " + Math.max(0, newHeld) + "/"
				+ Math.max(1, needed) + ". Turn it in from Evolution."), true);
		return true;
	}

	/**
	 * Returns the first unfinished harvest task of the active phase, in the tree's task order.
	 */
	private static MenosEvolutionTree.Task getActiveHarvestTask(MenosEvolutionProgress progress, MenosEvolutionTree tree) {
		if (progress == null || tree == null)
			return null;
		int phase = getActivePhase(progress);
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("harvest".equals(task.type) && progress.getTaskCount(task.id) < task.count)
				return task;
		}
		return null;
	}

	private static MenosEvolutionTree.Task getActiveSurvivalTask(MenosEvolutionProgress progress, MenosEvolutionTree tree,
			int phase) {
		if (progress == null || tree == null)
			return null;
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("final_survive".equals(task.type) && progress.getTaskCount(task.id) < task.count)
				return task;
		}
		return null;
	}

	/**
	 * True when the active phase has an unfinished survival task that is not running and whose
	 * earlier tasks are all done; this feeds the auto-start hook.
	 */
	private static boolean isTrialReady(MenosEvolutionProgress progress, MenosEvolutionTree tree) {
		MenosEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		return task != null && progress.getTaskCount(task.id) < task.count
				&& !progress.startedTrials.contains(task.id)
				&& areTasksBeforeComplete(progress, tree, task);
	}

	/**
	 * Walks the target's phase task list in order: reaching the target gives true, and an earlier
	 * unfinished task gives false. A target not found in the list also gives true.
	 */
	private static boolean areTasksBeforeComplete(MenosEvolutionProgress progress, MenosEvolutionTree tree,
			MenosEvolutionTree.Task targetTask) {
		if (progress == null || tree == null || targetTask == null)
			return false;
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(targetTask.phase)) {
			if (task == targetTask || task.id.equals(targetTask.id))
				return true;
			if (progress.getTaskCount(task.id) < task.count)
				return false;
		}
		return true;
	}

	/**
	 * Only runs for a started trial. It spawns the next wave when due, then keeps the window open
	 * while any of the player's live trial Menos is within range.
	 */
	private static void refreshWillTrialCombat(ServerPlayer player, MenosEvolutionProgress progress,
			MenosEvolutionTree tree, int phase) {
		MenosEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, phase);
		if (player == null || task == null || !progress.startedTrials.contains(task.id))
			return;
		maintainWillTrialPressure(player);
		if (countAliveWillTrialMenos(player, TRIAL_SCAN_RANGE) > 0)
			extendWillTrialCombatWindow(player);
	}

	/**
	 * Only kills of mobs tagged for this player's trial extend the window.
	 */
	private static boolean recordWillTrialCombat(ServerPlayer player, LivingEntity threat) {
		if (player == null || threat == null)
			return false;
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		MenosEvolutionTree tree = getActiveTree(player);
		MenosEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
		if (task == null || !progress.startedTrials.contains(task.id) || !isWillTrialEncounterMob(player, threat))
			return false;
		extendWillTrialCombatWindow(player);
		return true;
	}

	private static void maintainWillTrialPressure(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return;
		long now = player.level().getGameTime();
		if (now >= player.getPersistentData().getLongOr(WILL_TRIAL_NEXT_WAVE_KEY, 0L))
			spawnWillTrialPressure(player);
	}

	private static boolean isWillTrialCombatActive(ServerPlayer player) {
		return player != null && player.getPersistentData().getLongOr(WILL_TRIAL_COMBAT_UNTIL_KEY, 0L) >= player.level().getGameTime();
	}

	private static void extendWillTrialCombatWindow(ServerPlayer player) {
		if (player == null)
			return;
		player.getPersistentData().putLong(WILL_TRIAL_COMBAT_UNTIL_KEY, player.level().getGameTime() + TRIAL_COMBAT_WINDOW_TICKS);
	}

	/**
	 * Spawns one Menos-tier Gillian hollow. It is tagged to the player, placed at random around
	 * them, healed to full, kept from despawning and set to target them. It then schedules the
	 * next wave 180 ticks ahead and opens the combat window.
	 */
	private static void spawnWillTrialPressure(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level))
			return;
		var hollow = ProceduralHollowEntity.create(level, ProceduralHollowEntity.HollowTier.MENOS,
				ProceduralHollowEntity.HollowVariant.GILLIAN);
		tagTrialEncounter(hollow, player);
		// Radius is 28 to 36 before placeNearPlayer applies its own random scale.
		placeNearPlayer(hollow, player, TRIAL_SPAWN_RADIUS + player.getRandom().nextDouble() * 8.0D);
		hollow.setHealth(hollow.getMaxHealth());
		hollow.setPersistenceRequired();
		hollow.setTarget(player);
		level.addFreshEntity(hollow);
		player.getPersistentData().putLong(WILL_TRIAL_NEXT_WAVE_KEY, level.getGameTime() + TRIAL_WAVE_INTERVAL_TICKS);
		extendWillTrialCombatWindow(player);
	}

	private static void tagTrialEncounter(Entity entity, ServerPlayer player) {
		if (entity == null || player == null)
			return;
		entity.getPersistentData().putString(TRIAL_TYPE_KEY, TRIAL_TYPE_ADJUCHAS_INSTINCT);
		entity.getPersistentData().putString(TRIAL_OWNER_KEY, player.getUUID().toString());
	}

	/**
	 * Both tags must match, so another player's trial mobs and untagged Menos never count.
	 */
	private static boolean isWillTrialEncounterMob(ServerPlayer player, Entity entity) {
		if (player == null || entity == null)
			return false;
		return TRIAL_TYPE_ADJUCHAS_INSTINCT.equals(entity.getPersistentData().getStringOr(TRIAL_TYPE_KEY, ""))
				&& player.getUUID().toString().equals(entity.getPersistentData().getStringOr(TRIAL_OWNER_KEY, ""));
	}

	/**
	 * Counts only living Menos-tier procedural hollows tagged to this player inside the inflated
	 * bounding box.
	 */
	private static int countAliveWillTrialMenos(ServerPlayer player, double range) {
		if (player == null)
			return 0;
		List<ProceduralHollowEntity.CustomEntity> hollows = player.level().getEntitiesOfClass(
				ProceduralHollowEntity.CustomEntity.class,
				player.getBoundingBox().inflate(range),
				hollow -> hollow != null
						&& hollow.isAlive()
						&& hollow.getTier() == ProceduralHollowEntity.HollowTier.MENOS
						&& isWillTrialEncounterMob(player, hollow));
		return hollows.size();
	}

	/**
	 * Removing the timers makes the next maintainWillTrialPressure spawn immediately and closes
	 * the combat window. Tagged mobs beyond TRIAL_SCAN_RANGE are not found and stay in the world.
	 */
	private static void clearTrialEncounter(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return;
		player.getPersistentData().remove(WILL_TRIAL_COMBAT_UNTIL_KEY);
		player.getPersistentData().remove(WILL_TRIAL_NEXT_WAVE_KEY);
		player.level().getEntitiesOfClass(
				ProceduralHollowEntity.CustomEntity.class,
				player.getBoundingBox().inflate(TRIAL_SCAN_RANGE),
				hollow -> hollow != null && isWillTrialEncounterMob(player, hollow))
				.forEach(Entity::discard);
	}

	/**
	 * Picks a random angle and a distance of radius × 0.75 to 1.2, never under 3 blocks; with
	 * radius 30 that is 22.5 to 36. The entity keeps the player's Y, with a random yaw and level
	 * pitch.
	 */
	private static void placeNearPlayer(LivingEntity entity, ServerPlayer player, double radius) {
		if (entity == null || player == null)
			return;
		double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
		double distance = Math.max(3.0D, radius * (0.75D + player.getRandom().nextDouble() * 0.45D));
		double x = player.getX() + Math.cos(angle) * distance;
		double z = player.getZ() + Math.sin(angle) * distance;
		entity.setPos(x, player.getY(), z);
		entity.setYRot(player.getRandom().nextFloat() * 360.0F);
		entity.setXRot(0.0F);
	}

	/**
	 * Mobs excluded from progression rewards never count. Known hollow classes always count, and
	 * anything else counts if its lowercase registry id contains "hollow".
	 */
	private static boolean isHollowTarget(LivingEntity entity) {
		if (HostileLootService.excludesProgressionRewards(entity))
			return false;
		if (entity instanceof ProceduralHollowEntity.CustomEntity || entity instanceof AbstractStaticHollowEntity)
			return true;
		return registryName(entity).contains("hollow");
	}

	/**
	 * Procedural hollows count by tier. Others count when their registry id contains "menos" or
	 * "gillian". The reward exclusion used for hollows is not checked here.
	 */
	private static boolean isMenosTarget(LivingEntity entity) {
		if (entity instanceof ProceduralHollowEntity.CustomEntity hollow)
			return hollow.getTier() == ProceduralHollowEntity.HollowTier.MENOS;
		String id = registryName(entity);
		return id.contains("menos") || id.contains("gillian");
	}

	/**
	 * A blank or "any_hollow" target accepts any hollow or Menos, "menos" accepts only Menos, and
	 * any other target never matches.
	 */
	private static boolean matchesTarget(String target, boolean anyHollow, boolean menos) {
		String normalized = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty() || "any_hollow".equals(normalized))
			return anyHollow || menos;
		if ("menos".equals(normalized))
			return menos;
		return false;
	}

	private static boolean matchesRequiredAbility(MenosEvolutionTree.Task task, String abilityId) {
		if (task == null)
			return false;
		String required = normalizeAbility(task.requiredAbilityId);
		return required.isEmpty() || required.equals(normalizeAbility(abilityId));
	}

	private static boolean shouldHarvestDrop(LivingEntity killed, MenosEvolutionTree.Task task, boolean menos) {
		if (killed == null || task == null)
			return false;
		return killed.getRandom().nextDouble() < getHarvestDropChance(task, menos);
	}

	/**
	 * 60% for a Menos kill, 38% for other kills on phase 3 or later tasks, 45% otherwise, and 0
	 * for non-harvest tasks.
	 */
	public static double getHarvestDropChance(MenosEvolutionTree.Task task, boolean menos) {
		if (task == null || !"harvest".equals(task.type))
			return 0.0D;
		if (menos)
			return 0.60D;
		if (task.phase >= 3)
			return 0.38D;
		return 0.45D;
	}

	/**
	 * Walks every task in the tree, not just harvest ones; tasks without a material id are skipped
	 * inside clearMaterialItem.
	 */
	private static void clearAllMenosMaterialItems(ServerPlayer player, MenosEvolutionProgress progress) {
		if (player == null || progress == null)
			return;
		for (MenosEvolutionTree.Task task : MenosEvolutionRegistry.getTree().tasks)
			clearMaterialItem(player, progress, task.materialId);
	}

	private static void clearMaterialItem(ServerPlayer player, MenosEvolutionProgress progress, String materialId) {
		if (player == null || progress == null || materialId == null || materialId.trim().isEmpty())
			return;
		int held = BleachInventoryService.getVirtualItemCount(player, materialId);
		if (held > 0)
			BleachInventoryService.addVirtualItemCountSilent(player, materialId, -held);
		if (progress.materials.remove(materialId) != null)
			progress.markDirty();
	}

	/**
	 * Subtracts from the stored count and drops the entry at zero. For example, 5 stored minus 3
	 * leaves 2, and 5 minus 7 removes the entry.
	 */
	private static void removeStoredMaterial(MenosEvolutionProgress progress, String materialId, int amount) {
		if (progress == null || materialId == null || materialId.trim().isEmpty() || amount <= 0)
			return;
		int next = Math.max(0, progress.getMaterialCount(materialId) - amount);
		if (next <= 0) {
			if (progress.materials.remove(materialId) != null)
				progress.markDirty();
		} else {
			progress.materials.put(materialId, next);
			progress.markDirty();
		}
	}

	/**
	 * The path is open to a Hollow whose rank is exactly Menos Grande, or to any player whose
	 * Beast evolution is flagged ready for Menos.
	 */
	private static boolean hasMenosPathOpen(Player player) {
		return isMenosGrande(player)
				|| isBeastReadyForMenos(player);
	}

	private static boolean isBeastReadyForMenos(Player player) {
		BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
		return progress != null && progress.readyForMenos;
	}

	/**
	 * Legacy rank names are migrated first, then compared by index, so only the Menos Grande rank
	 * itself matches, not ranks above it.
	 */
	private static boolean isMenosGrande(Player player) {
		BleachcraftModVariables.PlayerVariables variables = variables(player);
		if (variables == null || !"hollow".equals(normalize(variables.Race)))
			return false;
		String rank = RankData.migrateRank("hollow", variables.Rank);
		return RankData.getRankIndex("hollow", rank) == RankData.getRankIndex("hollow", "Menos Grande");
	}

	private static boolean isAdjuchasOrBeyond(Player player) {
		BleachcraftModVariables.PlayerVariables variables = variables(player);
		return variables != null
				&& "hollow".equals(normalize(variables.Race))
				&& RankData.isAtOrAbove("hollow", variables.Rank, "Adjuchas");
	}

	/**
	 * Needs at least 6 spent points and all three phase keys.
	 */
	private static boolean isCapstoneReady(MenosEvolutionProgress progress) {
		if (progress == null || progress.getPointsSpent() < 6)
			return false;
		for (int phase = 1; phase <= 3; phase++) {
			if (!progress.completedPhases.contains(phaseKey(phase)))
				return false;
		}
		return true;
	}

	private static boolean hasCompletedPhase(MenosEvolutionProgress progress, int phase) {
		return progress != null && progress.completedPhases.contains(phaseKey(phase));
	}

	/**
	 * Returns null when there is no damage source; otherwise KillCreditResolver decides which
	 * player gets credit.
	 */
	private static ServerPlayer sourcePlayer(LivingDeathEvent event) {
		if (event == null || event.getSource() == null || !(event.getEntity() instanceof LivingEntity killed))
			return null;
		return KillCreditResolver.resolveResponsiblePlayer(event.getSource(), killed);
	}

	/**
	 * Returns the full lowercase "namespace:path" id, so the substring checks above also look at
	 * the namespace.
	 */
	private static String registryName(LivingEntity entity) {
		if (entity == null || entity.getType() == null)
			return "";
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
	}

	private static String phaseKey(int phase) {
		return "phase_" + phase;
	}

	/**
	 * Strips one pair of surrounding quotes, then everything up to the first colon, then
	 * lowercases. For example, "\"bleachcraft:Menos_Stomp_Rush\"" becomes "menos_stomp_rush". A
	 * trailing colon with nothing after it is left in place.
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
		return trimmed.trim().toLowerCase(Locale.ROOT);
	}

	private static BleachcraftModVariables.PlayerVariables variables(Player player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
