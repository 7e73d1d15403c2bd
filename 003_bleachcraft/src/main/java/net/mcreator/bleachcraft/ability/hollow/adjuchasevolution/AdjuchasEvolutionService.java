/*
 * Runs a hollow player's Adjuchas-stage evolution on the server. It keeps a per-player progress
 * record in step with race, rank and body variant. It credits kills, harvested materials, ability
 * uses and survival-trial seconds to the tasks of the first incomplete phase, and grants two
 * points for each phase finished in order. Event handlers and nearly every public entry point call
 * initializeIfNeeded first, and changes end in sync. Points buy tree nodes whose effects the scale
 * helpers sum, clamp and apply. Trial timers, marks and ability-finish credit live in entity
 * persistent data.
 */
package net.mcreator.bleachcraft.ability.hollow.adjuchasevolution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.AdjuchasEvolutionAbility;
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
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.HollowEncounterFactory;
import net.mcreator.bleachcraft.hollowform.HollowBodyReroll;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Holds only static members and constants. Per-player state lives in the capability record, the
 * player variables and entity persistent data, so every method reads it from the player or entity
 * it is given.
 */
public final class AdjuchasEvolutionService {
    /**
     * sanitizeHotbar pins this id to slot 1 and adds it to the unlocked list. recordAbilityHit
     * accepts it without the branch unlock that other abilities need.
     */
    public static final String BASIC_CERO_ID = "cero";

    /**
     * Player-side trial timers, stored as absolute game times: the moment until which combat
     * counts as active, and the moment the next wave is due. clearTrialEncounter removes both, so
     * a new trial starts without stale timers.
     */
    private static final String THRESHOLD_TRIAL_COMBAT_UNTIL_KEY = "bc_adjuchas_threshold_trial_combat_until";
    private static final String THRESHOLD_TRIAL_NEXT_WAVE_KEY = "bc_adjuchas_threshold_trial_next_wave";
    /**
     * Written onto each spawned trial mob by tagTrialEncounter. isThresholdTrialEncounterMob needs
     * both the owner's UUID string and one of the two type values below before it treats a mob as
     * part of the player's trial.
     */
    private static final String TRIAL_OWNER_KEY = "bc_adjuchas_evolution_trial_owner";
    private static final String TRIAL_TYPE_KEY = "bc_adjuchas_evolution_trial_type";
    private static final String TRIAL_TYPE_THRESHOLD = "adjuchas_threshold";
    private static final String TRIAL_TYPE_VASTO_PROJECTION = "adjuchas_vasto_projection";
    /**
     * Each mark pair holds the marking player's UUID string and an absolute expiry game time. A
     * mark counts only while that expiry is at or after the target level's current game time.
     */
    private static final String ROAR_MARK_OWNER_KEY = "bc_adjuchas_roar_mark_owner";
    private static final String ROAR_MARK_UNTIL_KEY = "bc_adjuchas_roar_mark_until";
    private static final String TENTACLE_MARK_OWNER_KEY = "bc_adjuchas_tentacle_mark_owner";
    private static final String TENTACLE_MARK_UNTIL_KEY = "bc_adjuchas_tentacle_mark_until";
    /**
     * Written on the target by recordAbilityHit and read back by recentAbilityFinishId when the
     * target dies, to decide whether the kill was an ability finish.
     */
    private static final String ABILITY_FINISH_PLAYER_KEY = "bc_adjuchas_ability_finish_player";
    private static final String ABILITY_FINISH_ID_KEY = "bc_adjuchas_ability_finish_id";
    private static final String ABILITY_FINISH_TIME_KEY = "bc_adjuchas_ability_finish_time";
    /**
     * The survival count only advances at a check where the combat window is still open. Each wave
     * opens a 100-tick window, and any live trial mob within TRIAL_SCAN_RANGE extends it. A new
     * wave is due 120 ticks after the last one.
     */
    private static final int TRIAL_COMBAT_WINDOW_TICKS = 100;
    private static final int TRIAL_WAVE_INTERVAL_TICKS = 120;
    /**
     * Mobs beyond this many blocks are neither counted as keeping combat active nor discarded by
     * clearTrialEncounter.
     */
    private static final double TRIAL_SCAN_RANGE = 96.0D;
    /**
     * Base ring size for wave spawns. spawnProceduralTrialHollow adds up to 8 more, and
     * placeNearPlayer then scales the result.
     */
    private static final double TRIAL_SPAWN_RADIUS = 24.0D;
    /**
     * Base lifetime of a pressure mark. markSignaturePressure stretches it with the roar control
     * bonus.
     */
    private static final int MARK_TICKS = 200;
    /**
     * The gap allowed between the recorded ability hit and the death. For example, a hit at game
     * time 1000 credits a death at 1008 but not one at 1009.
     */
    private static final long ABILITY_FINISH_CREDIT_TICKS = 8L;
    /**
     * Used by scaleAdjuchasMeleeDamage when the caller passes zero or a negative base.
     */
    private static final float ADJUCHAS_MELEE_BASE_DAMAGE = 23.0F;
    /**
     * Percent caps on summed node bonuses. The bone-cero caps bound the sum of two effect types,
     * not a single one.
     */
    private static final double ADJUCHAS_MELEE_DAMAGE_CAP_PCT = 20.0D;
    private static final double ADJUCHAS_ROAR_DAMAGE_CAP_PCT = 35.0D;
    /**
     * Applied before the percent bonus. Full and close roar hits scale by 1.15, while edge hits
     * scale by 0.55.
     */
    private static final double ADJUCHAS_ROAR_BASE_DAMAGE_MULTIPLIER = 1.15D;
    private static final double ADJUCHAS_ROAR_EDGE_DAMAGE_MULTIPLIER = 0.55D;
    /**
     * Applied in scaleAdjuchasRoarRadius only when the base radius is 1.75 or less.
     */
    private static final double ADJUCHAS_ROAR_BASE_RADIUS_MULTIPLIER = 4.0D;
    private static final double ADJUCHAS_CRUSH_DAMAGE_CAP_PCT = 35.0D;
    private static final double ADJUCHAS_BITE_DAMAGE_CAP_PCT = 35.0D;
    private static final double ADJUCHAS_BONE_CERO_DAMAGE_CAP_PCT = 55.0D;
    private static final double ADJUCHAS_BONE_CERO_RADIUS_CAP_PCT = 65.0D;
    private static final double ADJUCHAS_BONE_CERO_RANGE_CAP_PCT = 35.0D;
    /**
     * The ×1.30 bite bonus needs the execute trait and a live mark owned by the biter. The ×1.18
     * bonus applies at or below 35% health. When a mark was consumed, 6% of the damage dealt is
     * added to the heal.
     */
    private static final float BITE_MARK_DAMAGE_MULTIPLIER = 1.30F;
    private static final float BITE_LOW_HEALTH_DAMAGE_MULTIPLIER = 1.18F;
    private static final float BITE_MARK_HEAL_MULTIPLIER = 0.06F;

    private AdjuchasEvolutionService() {}

    /**
     * initializeIfNeeded runs before sanitizeHotbar so the hotbar is rebuilt against the record's
     * current variant and phase state.
     */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            initializeIfNeeded(player);
            sanitizeHotbar(player);
        }
    }

    /**
     * Changing dimension abandons any running trial. Started trials are cleared, and trial mobs
     * still near the player in the new level are discarded.
     */
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            initializeIfNeeded(player);
            sanitizeHotbar(player);
            cleanupTrialState(player);
        }
    }

    /**
     * Respawning also clears any running trial. The survival count itself is left for
     * startThresholdTrial to reset when the trial begins again.
     */
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            initializeIfNeeded(player);
            sanitizeHotbar(player);
            cleanupTrialState(player);
        }
    }

    /**
     * Only every 20th game tick reaches syncPlayerTick. Each call that finds the trial's combat
     * window open therefore adds one to a survival count measured in these 20-tick steps.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.level().isClientSide()) {
                return;
            }
            if (player.level().getGameTime() % 20L == 0L) {
                syncPlayerTick(player);
            }
        }
    }

    /**
     * Client-side deaths and null events are ignored. The rest of the work decides which player,
     * if any, gets kill credit.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || event.getEntity() == null || event.getEntity().level().isClientSide()) {
            return;
        }
        // A dying player loses any running trial. The method then carries on, so that player can
        // also count as another player's kill.
        if (event.getEntity() instanceof ServerPlayer player) {
            handlePlayerDeath(player);
        }
        // When the killer is not a player, hornedEchoOwner is asked for an owning player. If one
        // is returned, a horned_echo_call hit is recorded on the victim at this game time first.
        // handleKill then finds it through recentAbilityFinishId within the credit window. Without
        // an echo owner, KillCreditResolver picks the credited player.
        Entity sourceEntity = event.getSource() == null ? null : event.getSource().getEntity();
        ServerPlayer echoOwner = sourceEntity instanceof ServerPlayer ? null : AdjuchasEvolutionAbility.hornedEchoOwner(sourceEntity);
        ServerPlayer source = echoOwner != null ? echoOwner : sourcePlayer(event);
        if (echoOwner != null && event.getEntity() instanceof LivingEntity killed) {
            recordAbilityHit(echoOwner, killed, "horned_echo_call");
        }
        if (source != null && event.getEntity() instanceof LivingEntity killed) {
            handleKill(source, killed);
        }
    }

    /**
     * Called when a player reaches Adjuchas. It sets up the record, tidies the hotbar, and pushes
     * state before the awakening hint is shown; the hint only appears if the evolution is visible.
     */
    public static void onAdjuchasUnlocked(ServerPlayer player) {
        if (player == null) {
            return;
        }
        initializeIfNeeded(player);
        sanitizeHotbar(player);
        sync(player);
        if (isEvolutionVisible(player)) {
            player.sendSystemMessage(Component.literal("Adjuchas Evolution awakened. Press U to shape the Vasto Threshold."), true);
        }
    }

    /**
     * Brings the record up to date for the player's current race, rank and variant, and returns
     * whether anything changed. Players without access are left untouched and get false. Because a
     * second call with nothing new neither changes nor syncs, it is called freely at the start of
     * most entry points.
     */
    public static boolean initializeIfNeeded(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        if (progress == null || !hasAdjuchasEvolutionAccess(player)) {
            return false;
        }
        boolean changed = false;
        // Arrancar players and hollows ranked at or above Vasto Lorde bypass the stage.
        // migrateReadyForChapter6 marks their record as fully complete instead.
        if (shouldMigrateReady(player)) {
            changed |= migrateReadyForChapter6(player, progress);
        } else if (isHollowAdjuchas(player)) {
            // On the first visit as Adjuchas, a fresh record is started for the variant inferred
            // from the body appearance, and the player is told.
            if (!progress.initialized) {
                progress.resetToVariant(inferAdjuchasVariant(player));
                changed = true;
                player.sendSystemMessage(Component.literal("Adjuchas Evolution awakened. Hunt, harvest, and hold territory to reopen Chapter 6."), true);
            } else {
                changed |= reconcileVariant(player, progress);
            }
        }
        // This runs for every player with access, migrated ones included. Nodes the current tree
        // lacks are dropped, and the stored harvest count is matched to the inventory.
        changed |= reconcilePurchasedNodes(progress, getTree(player));
        changed |= reconcileActiveHarvestMaterial(player, progress);
        // isDirty catches changes made elsewhere since the last sync. sync clears the flag, so an
        // unchanged record is not pushed again.
        if (changed || progress.isDirty()) {
            sanitizeHotbar(player);
            sync(player);
        }
        return changed;
    }

    /**
     * The evolution screen and progression counting need a hollow Adjuchas with a supported
     * variant, a record that is not yet ready for Chapter 6, and access.
     */
    public static boolean isEvolutionVisible(Player player) {
        if (player == null || !isHollowAdjuchas(player) || !isSupportedAdjuchasVariant(player)) {
            return false;
        }
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        return progress != null && !progress.readyForChapter6 && hasAdjuchasEvolutionAccess(player);
    }

    /**
     * Ambient hunt pressure is on while the evolution is visible and the capstone is not done. It
     * is off only while the active phase's survival trial is running.
     */
    public static boolean isAmbientHuntPressureActive(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        initializeIfNeeded(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
            return false;
        }
        // If the active phase has no unfinished final_survive task, survival is null and pressure
        // stays on.
        AdjuchasEvolutionTree.Task survival = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
        return survival == null || !progress.startedTrials.contains(survival.id);
    }

    /**
     * Returns 0 when there is no ambient pressure, otherwise the first incomplete phase number
     * from getActivePhase.
     */
    public static int getActiveHuntPhase(ServerPlayer player) {
        return isAmbientHuntPressureActive(player) ? getActivePhase(AdjuchasEvolutionCapability.get(player)) : 0;
    }

    /**
     * Asks whether a kill of the requested category would still help an unfinished non-survival
     * task of the active phase. isAmbientTargetMatch does the category comparison.
     */
    public static boolean needsAmbientHuntTarget(ServerPlayer player, String target) {
        if (player == null || target == null || target.trim().isEmpty() || !isAmbientHuntPressureActive(player)) {
            return false;
        }
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null) {
            return false;
        }
        int phase = getActivePhase(progress);
        for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
            // Survival tasks and tasks already at their count never ask for ambient targets.
            if (task == null || "final_survive".equals(task.type) || progress.getTaskCount(task.id) >= task.count) {
                continue;
            }
            if (isAmbientTargetMatch(task.target, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Buys one trait node from the current tree. The checks run in order: known and not yet owned,
     * phase reached, a point available, fewer than two nodes in that phase, and no sibling in its
     * exclusive group already bought. Each refusal after the first returns a chat reason.
     */
    public static boolean purchaseNode(ServerPlayer player, String nodeId) {
        if (player == null || nodeId == null || nodeId.trim().isEmpty()) {
            return false;
        }
        initializeIfNeeded(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null || progress.capstoneComplete || progress.readyForChapter6) {
            return false;
        }
        AdjuchasEvolutionTree.Node node = tree.getNode(nodeId);
        if (node == null || progress.purchasedNodes.contains(node.id)) {
            return false;
        }
        if (!isNodePhaseAvailable(progress, node)) {
            player.sendSystemMessage(Component.literal("Complete earlier Adjuchas phases before shaping that trait."), true);
            return false;
        }
        if (progress.getUnspentPoints() <= 0) {
            player.sendSystemMessage(Component.literal("No Adjuchas evolution points are available."), true);
            return false;
        }
        // The limit is two nodes per phase, counted over the current tree's nodes only.
        if (getPurchasedNodeCountForPhase(progress, tree, node.phase) >= 2) {
            player.sendSystemMessage(Component.literal("That phase is already shaped."), true);
            return false;
        }
        // A node with a non-empty exclusiveGroup is refused once any other node of the same group
        // is owned.
        if (!node.exclusiveGroup.isEmpty() && isExclusiveBlocked(tree, progress, node)) {
            player.sendSystemMessage(Component.literal("That Adjuchas branch choice has already been shaped."), true);
            return false;
        }
        progress.purchasedNodes.add(node.id);
        progress.markDirty();
        player.sendSystemMessage(Component.literal("Adjuchas trait shaped: " + node.title), true);
        sync(player);
        return true;
    }

    /**
     * Sets readyForChapter6 once the capstone is complete. It returns true again on later calls
     * without re-syncing, and false while the capstone is pending.
     */
    public static boolean openVastoPath(ServerPlayer player) {
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        if (progress == null || !progress.capstoneComplete) {
            return false;
        }
        if (!progress.readyForChapter6) {
            progress.readyForChapter6 = true;
            progress.markDirty();
            sync(player);
        }
        return true;
    }

    /**
     * Needs every phase completed and enough points spent (isCapstoneReady) before the capstone
     * can be set.
     */
    public static boolean activateCapstone(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        initializeIfNeeded(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        if (progress == null || progress.capstoneComplete || progress.readyForChapter6 || !isCapstoneReady(progress)) {
            return false;
        }
        progress.capstoneComplete = true;
        // Running trials, trial mobs and every tree's material items are cleared. Completed phases
        // and bought nodes remain, so getEffectAmount keeps applying trait effects.
        progress.startedTrials.clear();
        progress.markDirty();
        clearTrialEncounter(player);
        clearAllAdjuchasMaterialItems(player, progress);
        sanitizeHotbar(player);
        player.sendSystemMessage(Component.literal("Adjuchas evolution complete."), true);
        sync(player);
        return true;
    }

    /**
     * Deposits held material into the active phase's first unfinished harvest task. For example,
     * with a count of 6, 2 already deposited and 7 held: remaining is 4, requested is 4, and 4
     * items are removed and credited. That can finish the phase.
     */
    public static boolean turnInActiveHarvest(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        initializeIfNeeded(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
            return false;
        }
        AdjuchasEvolutionTree.Task task = getActiveHarvestTask(progress, tree);
        if (task == null) {
            player.sendSystemMessage(Component.literal("No Adjuchas material is ready to turn in."), true);
            return false;
        }
        int remaining = Math.max(0, task.count - progress.getTaskCount(task.id));
        int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
        // The stored material count is corrected to what the inventory really holds before
        // deciding, so items lost elsewhere are not counted.
        syncStoredMaterialToHeld(progress, task.materialId, held);
        int requested = Math.min(remaining, held);
        if (requested <= 0) {
            player.sendSystemMessage(Component.literal("No " + task.materialName + " to turn in."), true);
            sync(player);
            return false;
        }
        // The negative delta asks for a removal. The returned value is treated as the signed
        // change actually made, so only items really taken out are credited.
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
     * Starts the active phase's final_survive trial. The earlier tasks of that phase must be
     * complete, and the trial must not already be running.
     */
    public static boolean startThresholdTrial(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        initializeIfNeeded(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
            return false;
        }
        int phase = getActivePhase(progress);
        AdjuchasEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, phase);
        if (task == null || progress.getTaskCount(task.id) >= task.count) {
            return false;
        }
        if (!areTasksBefore(progress, tree, task)) {
            player.sendSystemMessage(Component.literal("Finish the other tasks of this phase first."), true);
            return false;
        }
        if (progress.startedTrials.contains(task.id)) {
            player.sendSystemMessage(Component.literal("The trial is already running."), true);
            return false;
        }
        // The count is reset to 0 so the first wave uses the weakest tier. Leftover trial mobs are
        // discarded before the first wave spawns, and that wave also opens the combat window and
        // schedules the next one.
        progress.startedTrials.add(task.id);
        progress.setTaskCount(task.id, 0);
        progress.markDirty();
        clearTrialEncounter(player);
        spawnThresholdTrialWave(player, progress, task);
        player.sendSystemMessage(Component.literal("Trial started. Stay alive until the timer runs out."), true);
        sync(player);
        return true;
    }

    /**
     * Credits a kill to the tasks of the active phase. It returns true only when some task count
     * changed, and only then does it complete phases and sync.
     */
    public static boolean handleKill(ServerPlayer player, LivingEntity killed) {
        if (player == null || killed == null) {
            return false;
        }
        initializeIfNeeded(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
            return false;
        }
        boolean anyHollow = isHollowTarget(killed);
        boolean demi = isDemiTarget(killed);
        boolean menos = isMenosTarget(killed);
        boolean adjuchas = isAdjuchasTarget(killed);
        boolean eliteAdjuchas = isEliteAdjuchasTarget(killed);
        boolean vasto = isVastoTarget(killed);
        // Kills outside every hollow category that are also not HollowPrey give no credit.
        if (!anyHollow && !demi && !menos && !adjuchas && !eliteAdjuchas && !vasto && !HollowPrey.isPrey(killed)) {
            return false;
        }
        // The finish id is read once before the loop, so every ability_kill task in the phase sees
        // the same credit.
        String abilityFinishId = recentAbilityFinishId(player, killed);
        boolean changed = false;
        int phase = getActivePhase(progress);
        for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
            // Harvest tasks do not count the kill directly. They may drop one material item, which
            // must later be turned in.
            if ("harvest".equals(task.type)) {
                changed |= tryHarvestMaterial(player, progress, task, adjuchas, eliteAdjuchas, vasto, matchesTarget(task.target, anyHollow, demi, menos, adjuchas, eliteAdjuchas, vasto));
            } else if ("kill".equals(task.type)) {
                // Themed prey targets are matched by HollowPrey. Every other target uses the
                // hollow category flags through matchesTarget.
                boolean matched = HollowPrey.isThemed(task.target)
                        ? HollowPrey.matches(task.target, killed)
                        : matchesTarget(task.target, anyHollow, demi, menos, adjuchas, eliteAdjuchas, vasto);
                if (matched) {
                    changed |= progress.addTaskCount(task.id, 1, task.count);
                }
            } else if ("ability_kill".equals(task.type) && !abilityFinishId.isEmpty() && matchesRequiredAbility(task, abilityFinishId)
                    && matchesTarget(task.target, anyHollow, demi, menos, adjuchas, eliteAdjuchas, vasto)) {
                // An ability_kill task needs a fresh finish credit whose ability matches the task
                // (an empty requirement accepts any) and a matching target category.
                changed |= progress.addTaskCount(task.id, 1, task.count);
            }
        }
        // completeEligiblePhases may also roll past the active phase into later phases whose tasks
        // are already full.
        if (changed) {
            completeEligiblePhases(player, progress, tree);
            sync(player);
        }
        return changed;
    }

    /**
     * Counts a use of the given ability toward use_ability tasks of the active phase. Ids are
     * compared after normalizeAbility, so "ns:Pressure Roar" and "pressure_roar" match.
     */
    public static boolean recordAbilityUse(ServerPlayer player, String abilityId) {
        if (player == null || abilityId == null) {
            return false;
        }
        initializeIfNeeded(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
            return false;
        }
        String normalized = normalizeAbility(abilityId);
        boolean changed = false;
        for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(getActivePhase(progress))) {
            if ("use_ability".equals(task.type) && normalizeAbility(task.requiredAbilityId).equals(normalized)) {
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
     * Marks the target as last hit by this player's ability, so a death soon afterwards counts as
     * an ability finish. Unlike most entry points, it does not call initializeIfNeeded.
     */
    public static boolean recordAbilityHit(ServerPlayer player, LivingEntity target, String abilityId) {
        if (player == null || target == null || abilityId == null || player.level().isClientSide()) {
            return false;
        }
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
            return false;
        }
        String normalized = normalizeAbility(abilityId);
        // Basic cero always qualifies. Branch abilities qualify only once canUseBranchAbility
        // reports them unlocked.
        if (!BASIC_CERO_ID.equals(normalized) && !canUseBranchAbility(player, normalized)) {
            return false;
        }
        if (!isHollowTarget(target) && !isVastoTarget(target)) {
            return false;
        }
        // Each later hit overwrites the earlier one, so the last recorded ability within the
        // credit window is the one the kill is attributed to.
        target.getPersistentData().putString(ABILITY_FINISH_PLAYER_KEY, player.getUUID().toString());
        target.getPersistentData().putString(ABILITY_FINISH_ID_KEY, normalized);
        target.getPersistentData().putLong(ABILITY_FINISH_TIME_KEY, player.level().getGameTime());
        return true;
    }

    /**
     * Removes the finish credit only when this player owns it, leaving another player's credit on
     * the same target in place.
     */
    public static void clearAbilityFinishCredit(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) {
            return;
        }
        if (player.getUUID().toString().equals(target.getPersistentData().getStringOr(ABILITY_FINISH_PLAYER_KEY, ""))) {
            target.getPersistentData().remove(ABILITY_FINISH_PLAYER_KEY);
            target.getPersistentData().remove(ABILITY_FINISH_ID_KEY);
            target.getPersistentData().remove(ABILITY_FINISH_TIME_KEY);
        }
    }

    /**
     * Records a hit with the current tree's signature ability. It returns false when no tree is
     * registered for the variant.
     */
    public static boolean recordRoarHit(ServerPlayer player, LivingEntity target) {
        AdjuchasEvolutionTree tree = getTree(player);
        return tree != null && recordAbilityHit(player, target, tree.signatureAbilityId);
    }

    /**
     * Does the per-second trial work: set up the record, tidy the hotbar, possibly auto-start the
     * trial, keep waves coming, and add one survival second while combat is active.
     */
    public static boolean syncPlayerTick(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        initializeIfNeeded(player);
        sanitizeHotbar(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null || !isEvolutionVisible(player) || progress.capstoneComplete) {
            return false;
        }
        // HollowTrialAutoStart.tick is given whether a trial could start right now and
        // startThresholdTrial as the way to start it.
        HollowTrialAutoStart.tick(player, isTrialReady(progress, tree), AdjuchasEvolutionService::startThresholdTrial);
        AdjuchasEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
        if (task == null || !progress.startedTrials.contains(task.id)) {
            return false;
        }
        // Waves are maintained first, so a wave spawned on this call reopens the combat window
        // before the window is checked.
        maintainThresholdTrialPressure(player, progress, task);
        if (!isThresholdTrialCombatActive(player)) {
            return false;
        }
        boolean changed = progress.addTaskCount(task.id, 1, task.count);
        if (changed) {
            completeEligiblePhases(player, progress, tree);
            sync(player);
        }
        return changed;
    }

    /**
     * A death during a running survival trial fails it. The trial is unmarked, its count is set to
     * 0, and its mobs are discarded.
     */
    public static boolean handlePlayerDeath(ServerPlayer player) {
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (player == null || progress == null || tree == null || !isEvolutionVisible(player)) {
            return false;
        }
        AdjuchasEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
        // remove returns false when the trial was not running. In that case only stray trial mobs
        // are discarded and progress is left alone.
        if (task == null || !progress.startedTrials.remove(task.id)) {
            clearTrialEncounter(player);
            return false;
        }
        progress.setTaskCount(task.id, 0);
        progress.markDirty();
        clearTrialEncounter(player);
        player.sendSystemMessage(Component.literal("Trial failed: you died. It starts again by itself."), true);
        sync(player);
        return true;
    }

    /**
     * Forgets every started trial and discards nearby trial mobs. Survival counts are left as they
     * are, since startThresholdTrial resets the count when a trial begins again.
     */
    public static void cleanupTrialState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        if (progress != null && !progress.startedTrials.isEmpty()) {
            progress.startedTrials.clear();
            progress.markDirty();
            sync(player);
        }
        clearTrialEncounter(player);
    }

    /**
     * Looks up the tree for the resolved variant. The registry may return null, which most callers
     * treat as "nothing to do".
     */
    public static AdjuchasEvolutionTree getTree(Player player) {
        return AdjuchasEvolutionRegistry.getTree(getCurrentVariant(player));
    }

    /**
     * Prefers the variant stored in the record, normalized. A blank or missing one falls back to
     * inferring it from the body appearance.
     */
    public static String getCurrentVariant(Player player) {
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        if (progress != null && progress.variant != null && !progress.variant.trim().isEmpty()) {
            return AdjuchasEvolutionRegistry.normalizeVariant(progress.variant);
        }
        return inferAdjuchasVariant(player);
    }

    /**
     * Requires a hollow of exactly Adjuchas rank whose resolved variant the registry supports.
     */
    public static boolean isSupportedAdjuchas(Player player) {
        return isHollowAdjuchas(player) && isSupportedAdjuchasVariant(player);
    }

    /**
     * The branch predicates compare the resolved variant from getCurrentVariant against fixed
     * variant ids.
     */
    public static boolean isDefaultBranch(Player player) {
        return "adjuchas_default".equals(getCurrentVariant(player));
    }

    public static boolean isFishboneBranch(Player player) {
        return "adjuchas_fishbone".equals(getCurrentVariant(player));
    }

    public static boolean isHornedBranch(Player player) {
        return "adjuchas_horned".equals(getCurrentVariant(player));
    }

    public static boolean isTentacleBranch(Player player) {
        return "adjuchas_tentacles".equals(getCurrentVariant(player));
    }

    public static boolean isPantherBranch(Player player) {
        return "adjuchas_panther".equals(getCurrentVariant(player));
    }

    /**
     * Decides whether a branch ability may be used or slotted. Only the current tree's signature
     * and secondary abilities can pass.
     */
    public static boolean canUseBranchAbility(ServerPlayer player, String abilityId) {
        if (player == null || abilityId == null || !isSupportedAdjuchas(player) || !hasAdjuchasEvolutionAccess(player)) {
            return false;
        }
        String normalized = normalizeAbility(abilityId);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        // During the active evolution, the signature needs phase 1 completed and the secondary
        // needs phase 2. Once readyForChapter6 is set, both are free. A null record counts as an
        // active evolution with no phases done, so nothing is unlocked.
        boolean activeEvolution = progress == null || !progress.readyForChapter6;
        AdjuchasEvolutionTree tree = getTree(player);
        if (tree == null) {
            return false;
        }
        if (normalizeAbility(tree.signatureAbilityId).equals(normalized)) {
            return !activeEvolution || hasCompletedPhase(progress, 1);
        }
        if (normalizeAbility(tree.secondaryAbilityId).equals(normalized)) {
            return !activeEvolution || hasCompletedPhase(progress, 2);
        }
        return false;
    }

    /**
     * Checks every registered tree, not just the player's own, so any variant's signature or
     * secondary id counts.
     */
    public static boolean isBranchAbilityId(String abilityId) {
        String normalized = normalizeAbility(abilityId);
        if (normalized.isEmpty()) {
            return false;
        }
        for (AdjuchasEvolutionTree tree : AdjuchasEvolutionRegistry.getTrees()) {
            if (tree == null) {
                continue;
            }
            if (normalized.equals(normalizeAbility(tree.signatureAbilityId)) || normalized.equals(normalizeAbility(tree.secondaryAbilityId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assignment uses exactly the same unlock rule as use.
     */
    public static boolean canAssign(ServerPlayer player, String abilityId) {
        return canUseBranchAbility(player, abilityId);
    }

    /**
     * Sums the amounts of all effects of the given type across the bought nodes of the current
     * tree. For example, one node with adjuchas_defense_pct 10 and another with 15 give 25.
     * Callers then clamp the total.
     */
    public static double getEffectAmount(Player player, String effectType) {
        if (player == null || effectType == null) {
            return 0.0D;
        }
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        // Traits apply whenever the record is initialized and the variant supported. That includes
        // after readiness for Chapter 6, and it does not depend on isEvolutionVisible.
        if (tree == null || !hasActiveAdjuchasEvolutionTraits(player, progress)) {
            return 0.0D;
        }
        double amount = 0.0D;
        for (AdjuchasEvolutionTree.Node node : tree.nodes) {
            if (!progress.purchasedNodes.contains(node.id)) {
                continue;
            }
            for (AdjuchasEvolutionTree.Effect effect : node.effects) {
                if (effectType.equals(effect.type)) {
                    amount += effect.amount;
                }
            }
        }
        return amount;
    }

    public static boolean hasActiveAdjuchasEvolutionTraits(Player player) {
        return hasActiveAdjuchasEvolutionTraits(player, AdjuchasEvolutionCapability.get(player));
    }

    /**
     * The public overload fetches the record; this one reuses a record the caller already holds.
     */
    private static boolean hasActiveAdjuchasEvolutionTraits(Player player, AdjuchasEvolutionProgress progress) {
        return player != null && progress != null && progress.initialized && isSupportedAdjuchasVariant(player);
    }

    /**
     * Flat health bonus with no cap, unlike the percentage bonuses below.
     */
    public static double getMaxHealthBonus(Player player) {
        return getEffectAmount(player, "adjuchas_max_health_add");
    }

    /**
     * The percentage helpers clamp the summed bonus to [0, cap] before use. For example, a summed
     * defense bonus of 50 reports 35.
     */
    public static double getDefenseBonusPct(Player player) {
        return clamp(getEffectAmount(player, "adjuchas_defense_pct"), 0.0D, 35.0D);
    }

    public static double getMoveSpeedBonusPct(Player player) {
        return clamp(getEffectAmount(player, "adjuchas_move_speed_pct"), 0.0D, 35.0D);
    }

    public static double getReiryokuRegenBonusPct(Player player) {
        return clamp(getEffectAmount(player, "adjuchas_reiryoku_regen_pct"), 0.0D, 70.0D);
    }

    /**
     * Example: a base of 4 with the capped 70% bonus gives 4 × 1.7 = 6.8.
     */
    public static double scaleReiryokuRegen(Player player, double baseAmount) {
        return baseAmount * (1.0D + getReiryokuRegenBonusPct(player) / 100.0D);
    }

    /**
     * Example: a base of 10 with a 25% bonus gives 12.5. Totals above 60 are treated as 60.
     */
    public static float scaleAdjuchasCeroDamage(Player player, float baseDamage) {
        double pct = clamp(getEffectAmount(player, "adjuchas_cero_damage_pct"), 0.0D, 60.0D);
        return (float) (baseDamage * (1.0D + pct / 100.0D));
    }

    public static float scaleAdjuchasCeroWidth(Player player, float baseWidth) {
        double pct = clamp(getEffectAmount(player, "adjuchas_cero_width_pct"), 0.0D, 40.0D);
        return (float) (baseWidth * (1.0D + pct / 100.0D));
    }

    /**
     * Cooldowns shrink by the capped percentage, rounded up, and never go below 1 tick. For
     * example, 100 ticks with 45% gives 55, and 1 tick with 45% stays 1.
     */
    public static int reduceAdjuchasCeroCooldown(Player player, int baseTicks) {
        double pct = clamp(getEffectAmount(player, "adjuchas_cero_cooldown_pct"), 0.0D, 45.0D);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0D - pct / 100.0D)));
    }

    /**
     * Example: a base of 0 falls back to 23, and with the full 20% bonus that gives 27.6.
     */
    public static float scaleAdjuchasMeleeDamage(Player player, float baseDamage) {
        double pct = clamp(getEffectAmount(player, "adjuchas_melee_damage_pct"), 0.0D, ADJUCHAS_MELEE_DAMAGE_CAP_PCT);
        return (float) ((baseDamage <= 0.0F ? ADJUCHAS_MELEE_BASE_DAMAGE : baseDamage) * (1.0D + pct / 100.0D));
    }

    /**
     * Durations grow by the percentage, rounded up, with a floor of 1 tick. For example, 100 ticks
     * with 80% gives 180.
     */
    public static int scaleHornedEchoLifetime(Player player, int baseTicks) {
        double pct = clamp(getEffectAmount(player, "adjuchas_horned_echo_duration_pct"), 0.0D, 80.0D);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0D + pct / 100.0D)));
    }

    /**
     * The additive bonus is rounded to the nearest whole number. For example, 1.4 adds 1. The
     * result stays at least 1.
     */
    public static int scaleHornedEchoMaxCount(Player player, int baseCount) {
        return Math.max(1, baseCount + (int) Math.round(getEffectAmount(player, "adjuchas_horned_echo_count_add")));
    }

    public static double scaleHornedEchoHealth(Player player, double baseHealth) {
        double pct = clamp(getEffectAmount(player, "adjuchas_horned_echo_health_pct"), 0.0D, 80.0D);
        return baseHealth * (1.0D + pct / 100.0D);
    }

    public static float scaleHornedEchoDamage(Player player, float baseDamage) {
        double pct = clamp(getEffectAmount(player, "adjuchas_horned_echo_control_pct"), 0.0D, 60.0D);
        return (float) (baseDamage * (1.0D + pct / 200.0D));
    }

    /**
     * Same rounding and 1-tick floor as reduceAdjuchasCeroCooldown, with a 45% cap.
     */
    public static int reduceHornedEchoCooldown(Player player, int baseTicks) {
        double pct = clamp(getEffectAmount(player, "adjuchas_horned_echo_cooldown_pct"), 0.0D, 45.0D);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0D - pct / 100.0D)));
    }

    public static int scaleHornedEchoControl(Player player, int baseTicks) {
        double pct = clamp(getEffectAmount(player, "adjuchas_horned_echo_control_pct"), 0.0D, 70.0D);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0D + pct / 100.0D)));
    }

    /**
     * Flag traits are on as soon as the summed amount for their effect type is positive.
     */
    public static boolean hasHornedPressurePulse(Player player) {
        return getEffectAmount(player, "adjuchas_horned_pressure_pulse") > 0.0D;
    }

    /**
     * Barrage damage draws on both the barrage bonus and the general cero bonus, capped together
     * at 65%.
     */
    public static float scaleHornedBarrageDamage(Player player, float baseDamage) {
        double pct = clamp(
                getEffectAmount(player, "adjuchas_horned_barrage_damage_pct")
                        + getEffectAmount(player, "adjuchas_cero_damage_pct"),
                0.0D,
                65.0D
        );
        return (float) (baseDamage * (1.0D + pct / 100.0D));
    }

    /**
     * Extra shots are added after rounding, and the result is at least one shot.
     */
    public static int scaleHornedBarrageShots(Player player, int baseCount) {
        return Math.max(1, baseCount + (int) Math.round(getEffectAmount(player, "adjuchas_horned_barrage_shots_add")));
    }

    /**
     * Barrage and stomp ranges each scale by their own bonus, capped at 55%.
     */
    public static double scaleHornedBarrageRange(Player player, double baseRange) {
        double pct = clamp(getEffectAmount(player, "adjuchas_horned_barrage_range_pct"), 0.0D, 55.0D);
        return baseRange * (1.0D + pct / 100.0D);
    }

    public static double scaleHornedBarrageStompRange(Player player, double baseRange) {
        double pct = clamp(getEffectAmount(player, "adjuchas_horned_barrage_stomp_range_pct"), 0.0D, 55.0D);
        return baseRange * (1.0D + pct / 100.0D);
    }

    public static int scaleHornedBarrageStompControl(Player player, int baseTicks) {
        double pct = clamp(getEffectAmount(player, "adjuchas_horned_barrage_stomp_control_pct"), 0.0D, 70.0D);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0D + pct / 100.0D)));
    }

    /**
     * The tentacle bind and pull helpers each read their own effect type. Damage is capped at 50%,
     * radius and range at 60%, and control and pull strength at 80%.
     */
    public static float scaleTentacleBindDamage(Player player, float baseDamage) {
        double pct = clamp(getEffectAmount(player, "adjuchas_tentacle_bind_damage_pct"), 0.0D, 50.0D);
        return (float) (baseDamage * (1.0D + pct / 100.0D));
    }

    public static double scaleTentacleBindRadius(Player player, double baseRadius) {
        double pct = clamp(getEffectAmount(player, "adjuchas_tentacle_bind_radius_pct"), 0.0D, 60.0D);
        return baseRadius * (1.0D + pct / 100.0D);
    }

    public static double scaleTentacleBindRange(Player player, double baseRange) {
        double pct = clamp(getEffectAmount(player, "adjuchas_tentacle_bind_range_pct"), 0.0D, 60.0D);
        return baseRange * (1.0D + pct / 100.0D);
    }

    /**
     * Also sets how long a tentacle mark lasts, through markTentacleBound's 100-tick base.
     */
    public static int scaleTentacleBindControl(Player player, int baseTicks) {
        double pct = clamp(getEffectAmount(player, "adjuchas_tentacle_bind_control_pct"), 0.0D, 80.0D);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0D + pct / 100.0D)));
    }

    public static float scaleTentaclePullDamage(Player player, float baseDamage) {
        double pct = clamp(getEffectAmount(player, "adjuchas_tentacle_pull_damage_pct"), 0.0D, 50.0D);
        return (float) (baseDamage * (1.0D + pct / 100.0D));
    }

    public static double scaleTentaclePullRadius(Player player, double baseRadius) {
        double pct = clamp(getEffectAmount(player, "adjuchas_tentacle_pull_radius_pct"), 0.0D, 60.0D);
        return baseRadius * (1.0D + pct / 100.0D);
    }

    public static double scaleTentaclePullStrength(Player player, double baseStrength) {
        double pct = clamp(getEffectAmount(player, "adjuchas_tentacle_pull_strength_pct"), 0.0D, 80.0D);
        return baseStrength * (1.0D + pct / 100.0D);
    }

    public static boolean hasTentacleMarkConsume(Player player) {
        return getEffectAmount(player, "adjuchas_tentacle_mark_consume") > 0.0D;
    }

    /**
     * The plain and close variants both apply the 1.15 multiplier; only the edge variant uses
     * 0.55.
     */
    public static float scaleAdjuchasRoarDamage(Player player, float baseDamage) {
        return scaleAdjuchasRoarDamage(player, baseDamage, ADJUCHAS_ROAR_BASE_DAMAGE_MULTIPLIER);
    }

    public static float scaleAdjuchasRoarCloseDamage(Player player, float baseDamage) {
        return scaleAdjuchasRoarDamage(player, baseDamage, ADJUCHAS_ROAR_BASE_DAMAGE_MULTIPLIER);
    }

    public static float scaleAdjuchasRoarEdgeDamage(Player player, float baseDamage) {
        return scaleAdjuchasRoarDamage(player, baseDamage, ADJUCHAS_ROAR_EDGE_DAMAGE_MULTIPLIER);
    }

    /**
     * Small base radii are also multiplied by 4 after the bonus. For example, base 1.5 with 20%
     * gives 1.8 × 4 = 7.2, while base 2 with 20% gives only 2.4.
     */
    public static double scaleAdjuchasRoarRadius(Player player, double baseRadius) {
        double pct = clamp(getEffectAmount(player, "adjuchas_roar_radius_pct"), 0.0D, 80.0D);
        double scaled = baseRadius * (1.0D + pct / 100.0D);
        if (baseRadius <= 1.75D) {
            scaled *= ADJUCHAS_ROAR_BASE_RADIUS_MULTIPLIER;
        }
        return scaled;
    }

    /**
     * Also sets the pressure-mark lifetime through markSignaturePressure.
     */
    public static int scaleAdjuchasRoarControl(Player player, int baseTicks) {
        double pct = clamp(getEffectAmount(player, "adjuchas_roar_control_pct"), 0.0D, 80.0D);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0D + pct / 100.0D)));
    }

    public static double scaleAdjuchasRoarKnockback(Player player, double baseKnockback) {
        double pct = clamp(getEffectAmount(player, "adjuchas_roar_knockback_pct"), 0.0D, 80.0D);
        return baseKnockback * (1.0D + pct / 100.0D);
    }

    /**
     * Bone cero shares bonuses with other stats. Damage uses roar plus cero damage (capped at
     * 55%), radius uses roar radius plus cero width (capped at 65%), and range uses cero width
     * alone (capped at 35%).
     */
    public static float scaleFishboneBoneCeroDamage(Player player, float baseDamage) {
        double pct = clamp(getEffectAmount(player, "adjuchas_roar_damage_pct") + getEffectAmount(player, "adjuchas_cero_damage_pct"),
                0.0D,
                ADJUCHAS_BONE_CERO_DAMAGE_CAP_PCT);
        return (float) (baseDamage * (1.0D + pct / 100.0D));
    }

    public static float scaleFishboneBoneCeroRadius(Player player, float baseRadius) {
        double pct = clamp(getEffectAmount(player, "adjuchas_roar_radius_pct") + getEffectAmount(player, "adjuchas_cero_width_pct"),
                0.0D,
                ADJUCHAS_BONE_CERO_RADIUS_CAP_PCT);
        return (float) (baseRadius * (1.0D + pct / 100.0D));
    }

    public static double scaleFishboneBoneCeroRange(Player player, double baseRange) {
        double pct = clamp(getEffectAmount(player, "adjuchas_cero_width_pct"), 0.0D, ADJUCHAS_BONE_CERO_RANGE_CAP_PCT);
        return baseRange * (1.0D + pct / 100.0D);
    }

    /**
     * Crush damage is capped at 35%. Its range, radius and control bonuses are capped at 80%.
     */
    public static float scaleSavageCrushDamage(Player player, float baseDamage) {
        double pct = clamp(getEffectAmount(player, "adjuchas_crush_damage_pct"), 0.0D, ADJUCHAS_CRUSH_DAMAGE_CAP_PCT);
        return (float) (baseDamage * (1.0D + pct / 100.0D));
    }

    public static double scaleSavageCrushRange(Player player, double baseRange) {
        double pct = clamp(getEffectAmount(player, "adjuchas_crush_range_pct"), 0.0D, 80.0D);
        return baseRange * (1.0D + pct / 100.0D);
    }

    public static double scaleSavageCrushRadius(Player player, double baseRadius) {
        double pct = clamp(getEffectAmount(player, "adjuchas_crush_radius_pct"), 0.0D, 80.0D);
        return baseRadius * (1.0D + pct / 100.0D);
    }

    public static int scaleSavageCrushControl(Player player, int baseTicks) {
        double pct = clamp(getEffectAmount(player, "adjuchas_crush_control_pct"), 0.0D, 80.0D);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0D + pct / 100.0D)));
    }

    public static boolean hasSavageCrushAftershock(Player player) {
        return getEffectAmount(player, "adjuchas_crush_aftershock") > 0.0D;
    }

    /**
     * The multipliers stack in order. For example, base 10 with a 20% bonus gives 12. A target at
     * or below 35% health raises that to 14.16, and a live own mark with the execute trait raises
     * it to 18.408. The mark is read here but not consumed.
     */
    public static float scaleRendingBiteDamage(ServerPlayer player, LivingEntity target, float baseDamage) {
        double pct = clamp(getEffectAmount(player, "adjuchas_bite_damage_pct"), 0.0D, ADJUCHAS_BITE_DAMAGE_CAP_PCT);
        float damage = (float) (baseDamage * (1.0D + pct / 100.0D));
        if (target != null && target.getHealth() <= target.getMaxHealth() * 0.35F) {
            damage *= BITE_LOW_HEALTH_DAMAGE_MULTIPLIER;
        }
        if (hasRendingBiteExecute(player) && isRoarMarkedBy(player, target)) {
            damage *= BITE_MARK_DAMAGE_MULTIPLIER;
        }
        return damage;
    }

    public static double scaleRendingBiteRange(Player player, double baseRange) {
        double pct = clamp(getEffectAmount(player, "adjuchas_bite_range_pct"), 0.0D, 80.0D);
        return baseRange * (1.0D + pct / 100.0D);
    }

    public static int scaleRendingBiteControl(Player player, int baseTicks) {
        double pct = clamp(getEffectAmount(player, "adjuchas_bite_control_pct"), 0.0D, 80.0D);
        return Math.max(1, (int) Math.ceil(baseTicks * (1.0D + pct / 100.0D)));
    }

    /**
     * The floor is 0 here, so a negative summed bonus can remove every needle.
     */
    public static int scaleRendingBiteNeedleBurstCount(Player player, int baseCount) {
        return Math.max(0, baseCount + (int) Math.round(getEffectAmount(player, "adjuchas_bite_needle_burst_add")));
    }

    /**
     * Heals a percentage of the damage dealt, plus 6% more if a mark was consumed. For example, 20
     * damage with 10% heals 2 + 1.2 = 3.2. With no heal trait the method returns early, so the
     * mark bonus alone never heals.
     */
    public static void applyRendingBiteHeal(ServerPlayer player, float damageDealt, boolean consumedRoarMark) {
        double pct = clamp(getEffectAmount(player, "adjuchas_bite_heal_pct"), 0.0D, 40.0D);
        if (player == null || damageDealt <= 0.0F || pct <= 0.0D) {
            return;
        }
        float heal = (float) (damageDealt * pct / 100.0D);
        if (consumedRoarMark) {
            heal += damageDealt * BITE_MARK_HEAL_MULTIPLIER;
        }
        if (heal > 0.0F) {
            player.heal(heal);
        }
    }

    /**
     * Uses the pressure-roar id, so the mark is only placed once canUseBranchAbility allows that
     * ability.
     */
    public static void markRoared(ServerPlayer player, LivingEntity target) {
        markSignaturePressure(player, target, "adjuchas_pressure_roar");
    }

    /**
     * Places or refreshes this player's mark on the target. It expires after 200 ticks stretched
     * by the roar control bonus; for example, a 50% bonus gives 300 ticks. A mark by another
     * player is overwritten.
     */
    public static void markSignaturePressure(ServerPlayer player, LivingEntity target, String abilityId) {
        if (player == null || target == null || !canUseBranchAbility(player, abilityId)) {
            return;
        }
        target.getPersistentData().putString(ROAR_MARK_OWNER_KEY, player.getUUID().toString());
        target.getPersistentData().putLong(ROAR_MARK_UNTIL_KEY, target.level().getGameTime() + scaleAdjuchasRoarControl(player, MARK_TICKS));
    }

    /**
     * Only a live mark owned by this player is removed. The return value tells the caller whether
     * a mark was spent.
     */
    public static boolean consumeRoarMark(ServerPlayer player, LivingEntity target) {
        if (!isRoarMarkedBy(player, target)) {
            return false;
        }
        target.getPersistentData().remove(ROAR_MARK_OWNER_KEY);
        target.getPersistentData().remove(ROAR_MARK_UNTIL_KEY);
        return true;
    }

    public static boolean consumePressureMark(ServerPlayer player, LivingEntity target) {
        return consumeRoarMark(player, target);
    }

    /**
     * Marks are placed only when the mark-consume trait is bought. They last 100 ticks stretched
     * by the tentacle bind control bonus.
     */
    public static void markTentacleBound(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null || !hasTentacleMarkConsume(player)) {
            return;
        }
        target.getPersistentData().putString(TENTACLE_MARK_OWNER_KEY, player.getUUID().toString());
        target.getPersistentData().putLong(TENTACLE_MARK_UNTIL_KEY, target.level().getGameTime() + scaleTentacleBindControl(player, 100));
    }

    public static boolean consumeTentacleBound(ServerPlayer player, LivingEntity target) {
        if (!isTentacleBoundBy(player, target)) {
            return false;
        }
        target.getPersistentData().remove(TENTACLE_MARK_OWNER_KEY);
        target.getPersistentData().remove(TENTACLE_MARK_UNTIL_KEY);
        return true;
    }

    /**
     * Rebuilds the five move slots to match branch unlocks. Basic cero goes in slot 1, the
     * signature in slot 2 and the secondary in slot 3 once unlocked, and otherwise those slots are
     * emptied. Player variables are re-sent only when a slot or the unlocked list changed.
     */
    public static void sanitizeHotbar(ServerPlayer player) {
        if (player == null || !isSupportedAdjuchas(player) || !hasAdjuchasEvolutionAccess(player)) {
            return;
        }
        BleachcraftModVariables.PlayerVariables vars = variables(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (vars == null || tree == null) {
            return;
        }
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        // Unlocks follow the same phase rules as canUseBranchAbility. After readyForChapter6 both
        // abilities are unlocked and slots 4 and 5 are left alone.
        boolean activeEvolutionHotbar = progress == null || !progress.readyForChapter6;
        boolean primaryUnlocked = !activeEvolutionHotbar || hasCompletedPhase(progress, 1);
        boolean secondaryUnlocked = !activeEvolutionHotbar || hasCompletedPhase(progress, 2);
        boolean changed = false;
        changed |= ensureBasicCeroUnlocked(vars);
        changed |= clearObsoleteAdjuchasHotbarAbilities(vars, tree, primaryUnlocked, secondaryUnlocked);
        changed |= forcePreferredSlot(vars, 1, BASIC_CERO_ID);
        changed |= primaryUnlocked
                ? forcePreferredSlot(vars, 2, tree.signatureAbilityId)
                : clearMoveSlot(vars, 2);
        changed |= secondaryUnlocked
                ? forcePreferredSlot(vars, 3, tree.secondaryAbilityId)
                : clearMoveSlot(vars, 3);
        // During the active evolution, slots 4 and 5 are kept empty.
        if (activeEvolutionHotbar) {
            changed |= clearMoveSlot(vars, 4);
            changed |= clearMoveSlot(vars, 5);
        }
        if (changed) {
            vars.syncPlayerVariables(player);
        }
    }

    /**
     * Fills every task, completes every phase, sets eight earned points and buys two nodes per
     * phase. It clears trials and materials. The capstone and Chapter 6 flags are left unset for
     * the player to finish.
     */
    public static boolean debugCompleteEvolution(ServerPlayer player) {
        if (player == null || !isSupportedAdjuchas(player)) {
            return false;
        }
        initializeIfNeeded(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        AdjuchasEvolutionTree tree = getTree(player);
        if (progress == null || tree == null) {
            return false;
        }
        for (AdjuchasEvolutionTree.Task task : tree.tasks) {
            progress.setTaskCount(task.id, task.count);
            clearMaterialItem(player, progress, task.materialId);
        }
        progress.completedPhases.clear();
        for (int phase = 1; phase <= AdjuchasEvolutionRegistry.MAX_PHASE; phase++) {
            progress.completedPhases.add(phaseKey(phase));
        }
        progress.earnedPoints = 8;
        progress.purchasedNodes.clear();
        // Picks the first two nodes of each phase in tree order.
        addDebugPurchasedNodes(progress, tree);
        progress.startedTrials.clear();
        progress.materials.clear();
        progress.capstoneComplete = false;
        progress.readyForChapter6 = false;
        progress.initialized = true;
        progress.markDirty();
        clearTrialEncounter(player);
        clearAllAdjuchasMaterialItems(player, progress);
        sanitizeHotbar(player);
        sync(player);
        player.sendSystemMessage(Component.literal("Adjuchas Evolution requirements completed for testing. Use U to finish the Vasto Threshold."), true);
        return true;
    }

    /**
     * Moves the player to a different random branch. It is refused while a trial is running.
     */
    public static boolean resetEvolution(ServerPlayer player) {
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        if (player == null || progress == null || !isHollowAdjuchas(player) || !hasAdjuchasEvolutionAccess(player)) {
            return false;
        }
        if (!progress.startedTrials.isEmpty()) {
            player.sendSystemMessage(Component.literal("Finish or leave the active Adjuchas trial before rerolling your branch."), true);
            return false;
        }
        String oldVariant = AdjuchasEvolutionRegistry.normalizeVariant(getCurrentVariant(player));
        String newVariant = rerollVariant(player, oldVariant);
        clearTrialEncounter(player);
        // The record is reset for the new variant before material items are cleared and the
        // appearance is updated, so the hotbar and sync see the new branch.
        progress.resetToVariantPreservingEarnedPoints(newVariant);
        clearAllAdjuchasMaterialItems(player, progress);
        setCurrentAdjuchasVariant(player, newVariant);
        sanitizeHotbar(player);
        sync(player);
        player.sendSystemMessage(Component.literal("Adjuchas branch shifted: " + displayVariant(newVariant) + "."), true);
        return true;
    }

    /**
     * A bought new branch that keeps what was earned: completed phases and points stay, spent nodes
     * are refunded, and each task's count carries over to the task in the same slot of the new tree
     * (HollowBodyReroll.taskSlot); an unfinished survival trial starts over.
     */
    public static boolean rerollBody(ServerPlayer player) {
        AdjuchasEvolutionProgress progress = player == null ? null : AdjuchasEvolutionCapability.get(player);
        if (progress == null || !isHollowAdjuchas(player) || !hasAdjuchasEvolutionAccess(player)) {
            return false;
        }
        if (!progress.startedTrials.isEmpty()) {
            player.sendSystemMessage(Component.literal("Finish or leave the active Adjuchas trial before rerolling your branch."), true);
            return false;
        }
        String oldVariant = AdjuchasEvolutionRegistry.normalizeVariant(getCurrentVariant(player));
        AdjuchasEvolutionTree oldTree = AdjuchasEvolutionRegistry.getTree(oldVariant);
        String newVariant = rerollVariant(player, oldVariant);
        AdjuchasEvolutionTree newTree = AdjuchasEvolutionRegistry.getTree(newVariant);
        if (newTree == null) {
            return false;
        }
        // Old task counts are keyed by HollowBodyReroll.taskSlot, so a new task in the same slot
        // inherits them. For example, a slot holding 7 on the old tree fills a new task of count 5
        // to 5.
        java.util.Map<String, Integer> carried = new java.util.HashMap<>();
        if (oldTree != null) {
            for (AdjuchasEvolutionTree.Task task : oldTree.tasks) {
                carried.put(HollowBodyReroll.taskSlot(task.id), progress.getTaskCount(task.id));
            }
        }
        clearTrialEncounter(player);
        clearAllAdjuchasMaterialItems(player, progress);
        progress.variant = newVariant;
        progress.capstoneComplete = false;
        progress.taskProgress.clear();
        progress.materials.clear();
        progress.purchasedNodes.clear();
        for (AdjuchasEvolutionTree.Task task : newTree.tasks) {
            // Survival tasks of unfinished phases are skipped, so their trial is run again. Tasks
            // of finished phases are set full.
            boolean finished = progress.completedPhases.contains(phaseKey(task.phase));
            if (("survive".equals(task.type) || "final_survive".equals(task.type)) && !finished) {
                continue;
            }
            int count = finished ? task.count
                    : Math.min(task.count, carried.getOrDefault(HollowBodyReroll.taskSlot(task.id), 0));
            if (count > 0) {
                progress.setTaskCount(task.id, count);
            }
        }
        progress.markDirty();
        setCurrentAdjuchasVariant(player, newVariant);
        // Carried counts may already satisfy phases that were not completed, which completes them
        // here and grants their points.
        completeEligiblePhases(player, progress, newTree);
        sanitizeHotbar(player);
        player.sendSystemMessage(Component.literal("Adjuchas branch shifted: " + displayVariant(newVariant)
                + ". Progress kept; " + progress.getUnspentPoints() + " evolution points to spend."), true);
        sync(player);
        return true;
    }

    /**
     * Applies a variant change made outside this service. Unsupported variants are rejected.
     * Unlike the rerolls above, it does not refuse while a trial is running, and it does not
     * discard trial mobs.
     */
    public static boolean onExternalAdjuchasTypeReroll(ServerPlayer player, String newVariantRaw) {
        if (player == null) {
            return false;
        }
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        if (progress == null) {
            return false;
        }
        String newVariant = AdjuchasEvolutionRegistry.normalizeVariant(newVariantRaw);
        if (!AdjuchasEvolutionRegistry.isSupportedVariant(newVariant)) {
            return false;
        }
        progress.resetToVariantPreservingEarnedPoints(newVariant);
        setCurrentAdjuchasVariant(player, newVariant);
        clearAllAdjuchasMaterialItems(player, progress);
        sanitizeHotbar(player);
        sync(player);
        return true;
    }

    /**
     * Returns the first phase missing from completedPhases, or MAX_PHASE when all are done. For
     * example, with phase_1 and phase_3 completed it returns 2. A null record counts as phase 1.
     */
    public static int getActivePhase(AdjuchasEvolutionProgress progress) {
        if (progress == null) {
            return 1;
        }
        for (int phase = 1; phase <= AdjuchasEvolutionRegistry.MAX_PHASE; phase++) {
            if (!progress.completedPhases.contains(phaseKey(phase))) {
                return phase;
            }
        }
        return AdjuchasEvolutionRegistry.MAX_PHASE;
    }

    /**
     * Counts bought nodes of one phase, looking only at nodes present in the given tree.
     */
    public static int getPurchasedNodeCountForPhase(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree, int phase) {
        if (progress == null || tree == null) {
            return 0;
        }
        int count = 0;
        for (AdjuchasEvolutionTree.Node node : tree.nodes) {
            if (node.phase == phase && progress.purchasedNodes.contains(node.id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Nodes of the active phase and of any earlier phase can be bought. For example, with phase 2
     * active, phase 1 and phase 2 nodes qualify. Phases at or below 0 never do.
     */
    public static boolean isNodePhaseAvailable(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree.Node node) {
        return node != null && progress != null && node.phase > 0 && node.phase <= getActivePhase(progress);
    }

    /**
     * A task is locked while any task listed before it in its phase is unfinished, or when any
     * argument is null.
     */
    public static boolean isTaskLocked(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree, AdjuchasEvolutionTree.Task task) {
        return progress == null || tree == null || task == null || !areTasksBefore(progress, tree, task);
    }

    public static boolean isActiveSurvivalTask(AdjuchasEvolutionTree.Task task) {
        return task != null && "final_survive".equals(task.type);
    }

    /**
     * True when the phase has an unfinished final_survive task that is marked as started.
     */
    public static boolean isThresholdTrialStarted(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree, int phase) {
        AdjuchasEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, phase);
        return task != null && progress.startedTrials.contains(task.id);
    }

    /**
     * Pushes state to the client and notifies hollow missions, then clears the dirty flag so
     * initializeIfNeeded does not push again.
     */
    public static void sync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        BleachNetwork.sendPrivatePlayerStateToSelf(player);
        HollowMissions.onEvolutionChanged(player);
        AdjuchasEvolutionProgress progress = AdjuchasEvolutionCapability.get(player);
        if (progress != null) {
            progress.clearDirty();
        }
    }

    /**
     * Marks the whole stage as done for players who bypass it: every phase is completed and at
     * least eight points are earned. Items and trial mobs are cleared. Returns false without
     * touching anything when the record already has all three flags.
     */
    private static boolean migrateReadyForChapter6(ServerPlayer player, AdjuchasEvolutionProgress progress) {
        if (progress.readyForChapter6 && progress.capstoneComplete && progress.initialized) {
            return false;
        }
        progress.initialized = true;
        progress.readyForChapter6 = true;
        progress.capstoneComplete = true;
        progress.completedPhases.clear();
        for (int phase = 1; phase <= AdjuchasEvolutionRegistry.MAX_PHASE; phase++) {
            progress.completedPhases.add(phaseKey(phase));
        }
        progress.earnedPoints = Math.max(progress.earnedPoints, 8);
        clearAllAdjuchasMaterialItems(player, progress);
        clearTrialEncounter(player);
        progress.markDirty();
        return true;
    }

    /**
     * Completes phases strictly in order. Each newly satisfied phase grants 2 points, clears its
     * started trials and material items, and re-checks the hotbar so newly unlocked abilities are
     * slotted. For example, with phase 1 done, phase 2 full and phase 3 partial, only phase 2 is
     * completed.
     */
    private static void completeEligiblePhases(ServerPlayer player, AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree) {
        if (player == null || progress == null || tree == null) {
            return;
        }
        for (int phase = 1; phase <= AdjuchasEvolutionRegistry.MAX_PHASE; phase++) {
            String key = phaseKey(phase);
            if (progress.completedPhases.contains(key)) {
                continue;
            }
            // The first unsatisfied phase stops the loop, so a later phase can never complete
            // ahead of an earlier one.
            if (!arePhaseTasksComplete(progress, tree, phase)) {
                break;
            }
            progress.completedPhases.add(key);
            progress.addEarnedPoints(2);
            clearStartedTrialsForPhase(progress, tree, phase);
            clearPhaseMaterialItems(player, tree, phase, progress);
            progress.markDirty();
            AdjuchasEvolutionTree.Phase phaseInfo = tree.getPhase(phase);
            String title = phaseInfo == null ? "Phase " + phase : phaseInfo.title;
            player.sendSystemMessage(Component.literal(title + " complete. +2 Adjuchas Evolution Points."), true);
            sanitizeHotbar(player);
        }
    }

    /**
     * A phase with no tasks counts as complete.
     */
    private static boolean arePhaseTasksComplete(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree, int phase) {
        for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
            if (progress.getTaskCount(task.id) < task.count) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first unfinished harvest task of the active phase, in tree order, or null when
     * there is none.
     */
    private static AdjuchasEvolutionTree.Task getActiveHarvestTask(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree) {
        if (progress == null || tree == null) {
            return null;
        }
        int phase = getActivePhase(progress);
        for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
            if ("harvest".equals(task.type) && progress.getTaskCount(task.id) < task.count) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns the first unfinished final_survive task of the given phase, or null.
     */
    private static AdjuchasEvolutionTree.Task getActiveSurvivalTask(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree, int phase) {
        if (progress == null || tree == null) {
            return null;
        }
        for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
            if ("final_survive".equals(task.type) && progress.getTaskCount(task.id) < task.count) {
                return task;
            }
        }
        return null;
    }

    /**
     * Ready means the active phase has an unfinished survival task that is not running and whose
     * earlier tasks are all finished.
     */
    private static boolean isTrialReady(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree) {
        AdjuchasEvolutionTree.Task task = getActiveSurvivalTask(progress, tree, getActivePhase(progress));
        return task != null
                && progress.getTaskCount(task.id) < task.count
                && !progress.startedTrials.contains(task.id)
                && areTasksBefore(progress, tree, task);
    }

    /**
     * Walks the phase's tasks in order until it reaches the target, failing at the first
     * unfinished one. For example, with [kill, harvest, final_survive], the trial unlocks only
     * when both kill and harvest are full. A target absent from its phase's list passes.
     */
    private static boolean areTasksBefore(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree, AdjuchasEvolutionTree.Task targetTask) {
        if (progress == null || tree == null || targetTask == null) {
            return false;
        }
        for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(targetTask.phase)) {
            if (task == targetTask || targetTask.id.equals(task.id)) {
                return true;
            }
            if (progress.getTaskCount(task.id) < task.count) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps combat open while any of the player's trial mobs is alive within TRIAL_SCAN_RANGE, and
     * spawns the next wave once its time has come. With no stored next-wave time, the default of 0
     * makes a wave due at once.
     */
    private static void maintainThresholdTrialPressure(ServerPlayer player, AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree.Task task) {
        if (player == null || progress == null || task == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (countAliveThresholdTrialMobs(player, TRIAL_SCAN_RANGE) > 0) {
            player.getPersistentData().putLong(THRESHOLD_TRIAL_COMBAT_UNTIL_KEY, level.getGameTime() + TRIAL_COMBAT_WINDOW_TICKS);
        }
        if (level.getGameTime() >= player.getPersistentData().getLongOr(THRESHOLD_TRIAL_NEXT_WAVE_KEY, 0L)) {
            spawnThresholdTrialWave(player, progress, task);
        }
    }

    /**
     * With no stored timer, the default of 0 makes combat count as inactive.
     */
    private static boolean isThresholdTrialCombatActive(ServerPlayer player) {
        return player != null && player.getPersistentData().getLongOr(THRESHOLD_TRIAL_COMBAT_UNTIL_KEY, 0L) >= player.level().getGameTime();
    }

    /**
     * Wave strength follows the survival count. Below 20 it spawns a default and a fishbone
     * Adjuchas at base health. From 20 to 39 it spawns one random default-or-fishbone at 1.08× and
     * a default at 1.15×. From 40 on it spawns both at 1.20× plus a Vasto projection, white 35% of
     * the time and otherwise water.
     */
    private static void spawnThresholdTrialWave(ServerPlayer player, AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree.Task task) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        int seconds = task == null ? 0 : progress.getTaskCount(task.id);
        if (seconds < 20) {
            spawnProceduralTrialHollow(player, level, ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT, TRIAL_TYPE_THRESHOLD, 1.0D);
            spawnProceduralTrialHollow(player, level, ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE, TRIAL_TYPE_THRESHOLD, 1.0D);
        } else if (seconds < 40) {
            spawnProceduralTrialHollow(player, level, ProceduralHollowEntity.HollowTier.ADJUCHAS, level.getRandom().nextBoolean() ? ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT : ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE, TRIAL_TYPE_THRESHOLD, 1.08D);
            spawnProceduralTrialHollow(player, level, ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT, TRIAL_TYPE_THRESHOLD, 1.15D);
        } else {
            spawnProceduralTrialHollow(player, level, ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT, TRIAL_TYPE_THRESHOLD, 1.20D);
            spawnProceduralTrialHollow(player, level, ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE, TRIAL_TYPE_THRESHOLD, 1.20D);
            spawnProceduralTrialHollow(player, level, ProceduralHollowEntity.HollowTier.VASTO, level.getRandom().nextFloat() < 0.35F ? ProceduralHollowEntity.HollowVariant.VASTO_WHITE : ProceduralHollowEntity.HollowVariant.VASTO_WATER, TRIAL_TYPE_VASTO_PROJECTION, 1.0D);
        }
        // Every wave also sets the next-wave time and reopens the combat window.
        player.getPersistentData().putLong(THRESHOLD_TRIAL_NEXT_WAVE_KEY, level.getGameTime() + TRIAL_WAVE_INTERVAL_TICKS);
        player.getPersistentData().putLong(THRESHOLD_TRIAL_COMBAT_UNTIL_KEY, level.getGameTime() + TRIAL_COMBAT_WINDOW_TICKS);
    }

    /**
     * Builds one trial mob, tags it to the player, places it on a ring around them, scales its
     * health, and adds it to the level aimed at the player. Returns quietly if the factory gives
     * null.
     */
    private static void spawnProceduralTrialHollow(ServerPlayer player, ServerLevel level, ProceduralHollowEntity.HollowTier tier, ProceduralHollowEntity.HollowVariant variant, String trialType, double healthScale) {
        Mob hollow = HollowEncounterFactory.create(level, tier, variant);
        if (hollow == null) {
            return;
        }
        tagTrialEncounter(hollow, player, trialType);
        placeNearPlayer(hollow, player, TRIAL_SPAWN_RADIUS + level.getRandom().nextDouble() * 8.0D);
        if (hollow.getAttribute(Attributes.MAX_HEALTH) != null && healthScale > 1.0D) {
            // The base max health is scaled before setHealth, so the mob starts full at the scaled
            // value. For example, 200 × 1.15 gives 230. Scales of 1.0 or less leave health
            // unchanged.
            hollow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hollow.getMaxHealth() * healthScale);
        }
        hollow.setHealth(hollow.getMaxHealth());
        // Persistence keeps the mob from despawning while the trial is running.
        hollow.setPersistenceRequired();
        hollow.setTarget(player);
        level.addFreshEntity(hollow);
    }

    private static void tagTrialEncounter(Entity entity, ServerPlayer player, String type) {
        if (entity == null || player == null) {
            return;
        }
        entity.getPersistentData().putString(TRIAL_TYPE_KEY, type);
        entity.getPersistentData().putString(TRIAL_OWNER_KEY, player.getUUID().toString());
    }

    /**
     * Requires both a trial type tag and ownership by this player, so trial mobs of other players
     * are ignored.
     */
    private static boolean isThresholdTrialEncounterMob(ServerPlayer player, Entity entity) {
        if (player == null || entity == null) {
            return false;
        }
        String type = entity.getPersistentData().getStringOr(TRIAL_TYPE_KEY, "");
        return (TRIAL_TYPE_THRESHOLD.equals(type) || TRIAL_TYPE_VASTO_PROJECTION.equals(type))
                && player.getUUID().toString().equals(entity.getPersistentData().getStringOr(TRIAL_OWNER_KEY, ""));
    }

    /**
     * Counts only living trial mobs of this player inside the player's bounding box inflated by
     * the range.
     */
    private static int countAliveThresholdTrialMobs(ServerPlayer player, double range) {
        if (player == null) {
            return 0;
        }
        List<LivingEntity> entities = CombatGeometry.livingEntities(
                player.level(),
                player.getBoundingBox().inflate(range),
                entity -> entity != null && entity.isAlive() && isThresholdTrialEncounterMob(player, entity)
        );
        return entities.size();
    }

    /**
     * Drops both player-side timers and discards every owned trial mob within TRIAL_SCAN_RANGE,
     * alive or not. Owned mobs farther away are left in the world.
     */
    private static void clearTrialEncounter(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }
        player.getPersistentData().remove(THRESHOLD_TRIAL_COMBAT_UNTIL_KEY);
        player.getPersistentData().remove(THRESHOLD_TRIAL_NEXT_WAVE_KEY);
        CombatGeometry.livingEntities(player.level(), player.getBoundingBox().inflate(TRIAL_SCAN_RANGE), entity -> entity != null && isThresholdTrialEncounterMob(player, entity))
                .forEach(Entity::discard);
    }

    /**
     * Places the entity at a random angle and a distance of 0.75 to 1.2 times the radius, never
     * closer than 3 blocks. For example, radius 28 with a factor of 0.975 gives 27.3 blocks, at
     * the player's height.
     */
    private static void placeNearPlayer(LivingEntity entity, ServerPlayer player, double radius) {
        if (entity == null || player == null) {
            return;
        }
        double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
        double distance = Math.max(3.0D, radius * (0.75D + player.getRandom().nextDouble() * 0.45D));
        double x = player.getX() + Math.cos(angle) * distance;
        double z = player.getZ() + Math.sin(angle) * distance;
        entity.setPos(x, player.getY(), z);
        entity.setYRot(player.getRandom().nextFloat() * 360.0F);
        entity.setXRot(0.0F);
    }

    /**
     * Entities excluded from progression rewards never count as hollows. Otherwise the custom and
     * static hollow classes count, as does any entity type id containing "hollow".
     */
    private static boolean isHollowTarget(LivingEntity entity) {
        if (HostileLootService.excludesProgressionRewards(entity)) {
            return false;
        }
        if (entity instanceof ProceduralHollowEntity.CustomEntity || entity instanceof AbstractStaticHollowEntity) {
            return true;
        }
        return registryName(entity).contains("hollow");
    }

    /**
     * Procedural hollows are judged by tier. Other entities are judged by id substrings, so any id
     * containing "fishbone" or "spider" also counts as demi.
     */
    private static boolean isDemiTarget(LivingEntity entity) {
        if (entity instanceof ProceduralHollowEntity.CustomEntity hollow) {
            return hollow.getTier() == ProceduralHollowEntity.HollowTier.DEMI;
        }
        String id = registryName(entity);
        return id.contains("demi") || id.contains("fishbone") || id.contains("spider");
    }

    /**
     * Same pattern as isDemiTarget: tier for procedural hollows, "menos" or "gillian" in the id
     * otherwise.
     */
    private static boolean isMenosTarget(LivingEntity entity) {
        if (entity instanceof ProceduralHollowEntity.CustomEntity hollow) {
            return hollow.getTier() == ProceduralHollowEntity.HollowTier.MENOS;
        }
        String id = registryName(entity);
        return id.contains("menos") || id.contains("gillian");
    }

    /**
     * "adjucha" is also a substring of "adjuchas", so the id check matches both spellings.
     */
    private static boolean isAdjuchasTarget(LivingEntity entity) {
        if (entity instanceof ProceduralHollowEntity.CustomEntity hollow) {
            return hollow.getTier() == ProceduralHollowEntity.HollowTier.ADJUCHAS;
        }
        String id = registryName(entity);
        return id.contains("adjuchas") || id.contains("adjucha");
    }

    /**
     * Elite status is judged only from the entity type id, never from a procedural tier.
     */
    private static boolean isEliteAdjuchasTarget(LivingEntity entity) {
        String id = registryName(entity);
        return id.contains("tentacle") || id.contains("horned") || id.contains("elite_adjuchas");
    }

    /**
     * Trial mobs tagged as the Vasto projection count as Vasto whatever their tier or id.
     */
    private static boolean isVastoTarget(LivingEntity entity) {
        if (entity instanceof ProceduralHollowEntity.CustomEntity hollow && hollow.getTier() == ProceduralHollowEntity.HollowTier.VASTO) {
            return true;
        }
        String type = entity == null ? "" : entity.getPersistentData().getStringOr(TRIAL_TYPE_KEY, "");
        return TRIAL_TYPE_VASTO_PROJECTION.equals(type) || registryName(entity).contains("vasto");
    }

    /**
     * Named targets need their own category, and "adjuchas" also accepts elite. Any other target,
     * such as "any_hollow", accepts any category. For example, target "adjuchas" with only
     * eliteAdjuchas true matches, while target "vasto" with the same flags does not.
     */
    private static boolean matchesTarget(String target, boolean anyHollow, boolean demi, boolean menos, boolean adjuchas, boolean eliteAdjuchas, boolean vasto) {
        String normalized = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        if ("demi".equals(normalized)) {
            return demi;
        }
        if ("menos".equals(normalized)) {
            return menos;
        }
        if ("vasto".equals(normalized)) {
            return vasto;
        }
        if ("elite_adjuchas".equals(normalized)) {
            return eliteAdjuchas;
        }
        if ("adjuchas".equals(normalized)) {
            return adjuchas || eliteAdjuchas;
        }
        return anyHollow || demi || menos || adjuchas || eliteAdjuchas || vasto;
    }

    /**
     * Matches on exact equality, a task of "any_hollow", an elite request against an "adjuchas"
     * task, or a request of "any_hollow".
     */
    private static boolean isAmbientTargetMatch(String taskTarget, String requestedTarget) {
        if (taskTarget == null || requestedTarget == null) {
            return false;
        }
        if (taskTarget.equals(requestedTarget) || "any_hollow".equals(taskTarget)) {
            return true;
        }
        if ("adjuchas".equals(taskTarget) && "elite_adjuchas".equals(requestedTarget)) {
            return true;
        }
        return "any_hollow".equals(requestedTarget);
    }

    /**
     * Returns the normalized ability id only when this player recorded the hit no more than
     * ABILITY_FINISH_CREDIT_TICKS ago. Otherwise it returns the empty string.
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
     * An empty requiredAbilityId accepts any ability.
     */
    private static boolean matchesRequiredAbility(AdjuchasEvolutionTree.Task task, String abilityId) {
        if (task == null) {
            return false;
        }
        String required = normalizeAbility(task.requiredAbilityId);
        return required.isEmpty() || required.equals(normalizeAbility(abilityId));
    }

    /**
     * Rolls a single material drop for a matching kill, but only while the player holds fewer
     * items than the task still needs. For example, with a count of 5 and 2 deposited, 3 are
     * needed and holding 3 blocks further drops. The chat message shows the held count capped at
     * what is needed.
     */
    private static boolean tryHarvestMaterial(ServerPlayer player, AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree.Task task, boolean adjuchas, boolean eliteAdjuchas, boolean vasto, boolean matchedTarget) {
        if (player == null || progress == null || task == null || !matchedTarget) {
            return false;
        }
        int deposited = progress.getTaskCount(task.id);
        int needed = Math.max(0, task.count - deposited);
        int held = BleachInventoryService.getVirtualItemCount(player, task.materialId);
        if (needed <= 0 || held >= needed || !shouldHarvestDrop(player, task, adjuchas, eliteAdjuchas, vasto)) {
            return false;
        }
        int applied = BleachInventoryService.addVirtualItemCountSilent(player, task.materialId, 1);
        if (applied <= 0) {
            return false;
        }
        // The record's material count mirrors the inventory gain, so turn-in and reconciliation
        // start from the same number.
        progress.addMaterial(task.materialId, applied);
        int newHeld = Math.min(needed, held + applied);
        player.sendSystemMessage(Component.literal(task.materialName + " held: " + Math.max(0, newHeld) + "/" + Math.max(1, needed) + ". Turn it in from Evolution."), true);
        return true;
    }

    private static boolean shouldHarvestDrop(ServerPlayer player, AdjuchasEvolutionTree.Task task, boolean adjuchas, boolean eliteAdjuchas, boolean vasto) {
        return player != null
                && task != null
                && player.getRandom().nextDouble() < getHarvestDropChance(task, adjuchas, eliteAdjuchas, vasto);
    }

    /**
     * The first matching rule wins, checking either the task target or the kill's category: Vasto
     * 0.75, elite 0.62, Adjuchas 0.55, otherwise 0.45. For example, a "demi" harvest task that is
     * credited by an Adjuchas kill rolls at 0.55.
     */
    public static double getHarvestDropChance(AdjuchasEvolutionTree.Task task, boolean adjuchas, boolean eliteAdjuchas, boolean vasto) {
        if (task == null || !"harvest".equals(task.type)) {
            return 0.0D;
        }
        if ("vasto".equals(task.target) || vasto) {
            return 0.75D;
        }
        if ("elite_adjuchas".equals(task.target) || eliteAdjuchas) {
            return 0.62D;
        }
        if ("adjuchas".equals(task.target) || adjuchas) {
            return 0.55D;
        }
        return 0.45D;
    }

    /**
     * Clears the material of every task in the phase. Ids outside the Adjuchas material prefix are
     * ignored by clearMaterialItem.
     */
    private static void clearPhaseMaterialItems(ServerPlayer player, AdjuchasEvolutionTree tree, int phase, AdjuchasEvolutionProgress progress) {
        if (tree == null) {
            return;
        }
        for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
            clearMaterialItem(player, progress, task.materialId);
        }
    }

    /**
     * Walks every registered tree, so material from a previous branch is removed as well.
     */
    private static void clearAllAdjuchasMaterialItems(ServerPlayer player, AdjuchasEvolutionProgress progress) {
        for (AdjuchasEvolutionTree tree : AdjuchasEvolutionRegistry.getTrees()) {
            for (AdjuchasEvolutionTree.Task task : tree.tasks) {
                clearMaterialItem(player, progress, task.materialId);
            }
        }
    }

    /**
     * Acts only on ids starting with "progression:adjuchas_". It drops the record's count and
     * removes every held item of that id.
     */
    private static void clearMaterialItem(ServerPlayer player, AdjuchasEvolutionProgress progress, String materialId) {
        if (materialId == null || !materialId.startsWith("progression:adjuchas_")) {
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
     * Matches the record's count for the active harvest material to the inventory, so turn-in and
     * the client see the real number.
     */
    private static boolean reconcileActiveHarvestMaterial(ServerPlayer player, AdjuchasEvolutionProgress progress) {
        if (player == null || progress == null) {
            return false;
        }
        AdjuchasEvolutionTree.Task task = getActiveHarvestTask(progress, getTree(player));
        return task != null && syncStoredMaterialToHeld(progress, task.materialId, BleachInventoryService.getVirtualItemCount(player, task.materialId));
    }

    /**
     * Drops bought nodes that the current tree does not contain, so effects are never summed from
     * another branch's node ids.
     */
    private static boolean reconcilePurchasedNodes(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree) {
        if (progress == null || tree == null || progress.purchasedNodes.isEmpty()) {
            return false;
        }
        Set<String> valid = new HashSet<>();
        for (AdjuchasEvolutionTree.Node node : tree.nodes) {
            valid.add(node.id);
        }
        boolean changed = progress.purchasedNodes.removeIf(nodeId -> !valid.contains(nodeId));
        if (changed) {
            progress.markDirty();
        }
        return changed;
    }

    /**
     * Sets the record's count to the held amount, removing the entry at 0 or below. Returns true
     * only when the record changed.
     */
    private static boolean syncStoredMaterialToHeld(AdjuchasEvolutionProgress progress, String materialId, int held) {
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
     * Lowers the record's count by the amount and removes the entry when it reaches 0. Amounts of
     * 0 or below do nothing.
     */
    private static void removeStoredMaterial(AdjuchasEvolutionProgress progress, String materialId, int amount) {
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

    /**
     * Unmarks every task of the phase, so a completed phase leaves no trial marked as started.
     */
    private static void clearStartedTrialsForPhase(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree, int phase) {
        if (progress == null || tree == null) {
            return;
        }
        for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
            progress.startedTrials.remove(task.id);
        }
    }

    /**
     * Arrancar players, or hollows ranked at or above Vasto Lorde by RankData, bypass the Adjuchas
     * stage.
     */
    private static boolean shouldMigrateReady(Player player) {
        BleachcraftModVariables.PlayerVariables vars = variables(player);
        if (vars == null) {
            return false;
        }
        if ("arrancar".equals(normalizeToken(vars.Race))) {
            return true;
        }
        return RankData.isAtOrAbove("hollow", vars.Rank, "Vasto Lorde");
    }

    /**
     * Requires race "hollow" (trimmed, case-insensitive) and a rank index equal to that of
     * Adjuchas, so both lower and higher ranks fail.
     */
    private static boolean isHollowAdjuchas(Player player) {
        BleachcraftModVariables.PlayerVariables vars = variables(player);
        return vars != null
                && "hollow".equals(normalizeToken(vars.Race))
                && RankData.getRankIndex("hollow", vars.Rank) == RankData.getRankIndex("hollow", "Adjuchas");
    }

    private static boolean isSupportedAdjuchasVariant(Player player) {
        return AdjuchasEvolutionRegistry.isSupportedVariant(getCurrentVariant(player));
    }

    private static boolean hasMenosReadyForAdjuchas(Player player) {
        MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
        return progress != null && progress.readyForAdjuchas;
    }

    /**
     * Requires a supported variant. Players who are not Adjuchas get access only when
     * shouldMigrateReady holds; Adjuchas players pass.
     */
    private static boolean hasAdjuchasEvolutionAccess(Player player) {
        if (player == null || !isSupportedAdjuchasVariant(player)) {
            return false;
        }
        if (!isHollowAdjuchas(player)) {
            return shouldMigrateReady(player);
        }
        return hasMenosReadyForAdjuchas(player) || isHollowAdjuchas(player);
    }

    private static boolean setPreferredSlot(BleachcraftModVariables.PlayerVariables vars, int slot, String abilityId) {
        if (vars == null || isBlank(abilityId)) {
            return false;
        }
        String current = getMoveSlot(vars, slot);
        if (isAbility(current, abilityId)) {
            return clearDuplicateAbility(vars, abilityId, slot);
        }
        int existingSlot = findAbilitySlot(vars, abilityId);
        if (existingSlot > 0) {
            setMoveSlot(vars, existingSlot, "");
        }
        preserveDisplacedMove(vars, current, slot);
        setMoveSlot(vars, slot, abilityId);
        clearDuplicateAbility(vars, abilityId, slot);
        return true;
    }

    /**
     * Puts the ability in the slot, emptying any other slot that held it. Whatever the slot held
     * before is overwritten without being moved. Returns whether any slot changed.
     */
    private static boolean forcePreferredSlot(BleachcraftModVariables.PlayerVariables vars, int slot, String abilityId) {
        if (vars == null || isBlank(abilityId)) {
            return false;
        }
        boolean changed = false;
        int existingSlot = findAbilitySlot(vars, abilityId);
        if (existingSlot > 0 && existingSlot != slot) {
            setMoveSlot(vars, existingSlot, "");
            changed = true;
        }
        if (!isAbility(getMoveSlot(vars, slot), abilityId)) {
            setMoveSlot(vars, slot, abilityId);
            changed = true;
        }
        return clearDuplicateAbility(vars, abilityId, slot) || changed;
    }

    /**
     * Empties slots holding pre-Adjuchas abilities, or branch abilities that are not the current
     * tree's unlocked signature or secondary. Basic cero and non-branch moves are kept.
     */
    private static boolean clearObsoleteAdjuchasHotbarAbilities(BleachcraftModVariables.PlayerVariables vars,
                                                                AdjuchasEvolutionTree tree,
                                                                boolean primaryUnlocked,
                                                                boolean secondaryUnlocked) {
        if (vars == null || tree == null) {
            return false;
        }
        boolean changed = false;
        for (int slot = 1; slot <= 5; slot++) {
            String ability = normalizeAbility(getMoveSlot(vars, slot));
            if (ability.isEmpty() || BASIC_CERO_ID.equals(ability)) {
                continue;
            }
            boolean currentPrimary = ability.equals(normalizeAbility(tree.signatureAbilityId));
            boolean currentSecondary = ability.equals(normalizeAbility(tree.secondaryAbilityId));
            boolean allowedCurrentBranch = (currentPrimary && primaryUnlocked) || (currentSecondary && secondaryUnlocked);
            if (isPreAdjuchasAbility(ability) || (isAnyAdjuchasBranchAbility(ability) && !allowedCurrentBranch)) {
                setMoveSlot(vars, slot, "");
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns false when the slot is already blank, so callers only flag real changes.
     */
    private static boolean clearMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot) {
        if (vars == null || isBlank(getMoveSlot(vars, slot))) {
            return false;
        }
        setMoveSlot(vars, slot, "");
        return true;
    }

    private static void preserveDisplacedMove(BleachcraftModVariables.PlayerVariables vars, String current, int targetSlot) {
        if (isBlank(current) || BASIC_CERO_ID.equals(normalizeAbility(current)) || isAnyAdjuchasBranchAbility(normalizeAbility(current)) || slotHasNormalizedExcept(vars, normalizeAbility(current), targetSlot)) {
            return;
        }
        int blank = firstBlankBasicSlotFrom(vars, Math.max(4, targetSlot + 1));
        if (blank <= 0) {
            blank = firstBlankBasicSlotFrom(vars, 4);
        }
        if (blank > 0) {
            setMoveSlot(vars, blank, current);
        }
    }

    /**
     * Parses the unlocked list, and only when cero is missing rewrites it as normalized,
     * de-duplicated CSV with cero appended.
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
     * True only for a mark placed by this player whose expiry is at or after the current game
     * time.
     */
    private static boolean isRoarMarkedBy(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) {
            return false;
        }
        return player.getUUID().toString().equals(target.getPersistentData().getStringOr(ROAR_MARK_OWNER_KEY, ""))
                && target.getPersistentData().getLongOr(ROAR_MARK_UNTIL_KEY, 0L) >= target.level().getGameTime();
    }

    private static boolean isTentacleBoundBy(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) {
            return false;
        }
        return player.getUUID().toString().equals(target.getPersistentData().getStringOr(TENTACLE_MARK_OWNER_KEY, ""))
                && target.getPersistentData().getLongOr(TENTACLE_MARK_UNTIL_KEY, 0L) >= target.level().getGameTime();
    }

    /**
     * Stores the normalized variant, or the inferred one when none is stored, and copies it to the
     * appearance. The comparison is against the raw stored string, so a value that normalizes
     * differently is rewritten.
     */
    private static boolean reconcileVariant(ServerPlayer player, AdjuchasEvolutionProgress progress) {
        if (player == null || progress == null) {
            return false;
        }
        String current = progress.variant == null || progress.variant.trim().isEmpty()
                ? inferAdjuchasVariant(player)
                : AdjuchasEvolutionRegistry.normalizeVariant(progress.variant);
        if (!current.equals(progress.variant)) {
            progress.variant = current;
            progress.markDirty();
            setCurrentAdjuchasVariant(player, current);
            return true;
        }
        return false;
    }

    /**
     * Uses the appearance form when the registry supports it. Otherwise "fishbone" maps to the
     * fishbone branch and "spider" to tentacles, and anything else, or a missing appearance, maps
     * to the default branch.
     */
    private static String inferAdjuchasVariant(Player player) {
        AppearanceVariables appearance = AppearanceVariables.get(player);
        String form = appearance == null ? "adjuchas_default" : HollowFormTypes.normalize(appearance.HollowFormType);
        if (AdjuchasEvolutionRegistry.isSupportedVariant(form)) {
            return AdjuchasEvolutionRegistry.normalizeVariant(form);
        }
        return switch (form) {
            case "fishbone" -> "adjuchas_fishbone";
            case "spider" -> "adjuchas_tentacles";
            default -> "adjuchas_default";
        };
    }

    /**
     * The body appearance and the evolution variant are kept in step; the appearance is re-synced
     * to clients.
     */
    private static void setCurrentAdjuchasVariant(ServerPlayer player, String variant) {
        AppearanceVariables appearance = AppearanceVariables.get(player);
        String normalized = AdjuchasEvolutionRegistry.normalizeVariant(variant);
        if (appearance != null) {
            appearance.HollowFormType = normalized;
            appearance.syncAppearance(player);
        }
    }

    /**
     * Draws up to 16 times for a variant different from the current one. If all draws match it, it
     * returns adjuchas_default.
     */
    private static String rerollVariant(ServerPlayer player, String currentVariant) {
        String current = AdjuchasEvolutionRegistry.normalizeVariant(currentVariant);
        String[] supported = {
                "adjuchas_default",
                "adjuchas_fishbone",
                "adjuchas_horned",
                "adjuchas_tentacles",
                "adjuchas_panther"
        };
        for (int i = 0; i < 16; i++) {
            String candidate = supported[player.getRandom().nextInt(supported.length)];
            if (!current.equals(candidate)) {
                return candidate;
            }
        }
        return "adjuchas_default";
    }

    /**
     * Falls back to "Adjuchas" when the variant has no registered tree.
     */
    private static String displayVariant(String variant) {
        AdjuchasEvolutionTree tree = AdjuchasEvolutionRegistry.getTree(variant);
        return tree == null ? "Adjuchas" : tree.displayName;
    }

    /**
     * Needs at least REQUIRED_PURCHASED_NODES points spent and every phase from 1 to MAX_PHASE
     * completed.
     */
    private static boolean isCapstoneReady(AdjuchasEvolutionProgress progress) {
        if (progress == null || progress.getPointsSpent() < AdjuchasEvolutionRegistry.REQUIRED_PURCHASED_NODES) {
            return false;
        }
        for (int phase = 1; phase <= AdjuchasEvolutionRegistry.MAX_PHASE; phase++) {
            if (!progress.completedPhases.contains(phaseKey(phase))) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasCompletedPhase(AdjuchasEvolutionProgress progress, int phase) {
        return progress != null && progress.completedPhases.contains(phaseKey(phase));
    }

    /**
     * Nodes are compared by reference to skip the node itself. Any other owned node with the same
     * group blocks it.
     */
    private static boolean isExclusiveBlocked(AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree.Node node) {
        if (tree == null || progress == null || node == null || node.exclusiveGroup.isEmpty()) {
            return false;
        }
        for (AdjuchasEvolutionTree.Node other : tree.nodes) {
            if (other != node && node.exclusiveGroup.equals(other.exclusiveGroup) && progress.purchasedNodes.contains(other.id)) {
                return true;
            }
        }
        return false;
    }

    private static void addDebugPurchasedNodes(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree) {
        for (int phase = 1; phase <= AdjuchasEvolutionRegistry.MAX_PHASE; phase++) {
            int added = 0;
            for (AdjuchasEvolutionTree.Node node : tree.nodes) {
                if (node.phase == phase && added < 2) {
                    progress.purchasedNodes.add(node.id);
                    added++;
                }
            }
        }
    }

    /**
     * Delegates kill credit to KillCreditResolver. Returns null for a missing source or a
     * non-living victim.
     */
    private static ServerPlayer sourcePlayer(LivingDeathEvent event) {
        if (event == null || event.getSource() == null || !(event.getEntity() instanceof LivingEntity killed)) {
            return null;
        }
        return KillCreditResolver.resolveResponsiblePlayer(event.getSource(), killed);
    }

    /**
     * Returns the full lower-case "namespace:path" id, or an empty string for an unknown type, so
     * substring checks fail rather than throw.
     */
    private static String registryName(LivingEntity entity) {
        if (entity == null || entity.getType() == null) {
            return "";
        }
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Phases below 1 map to "phase_1".
     */
    private static String phaseKey(int phase) {
        return "phase_" + Math.max(1, phase);
    }

    /**
     * Trims, strips one pair of surrounding quotes, drops everything up to the first colon unless
     * it is the last character, then lower-cases and turns spaces into underscores. For example,
     * "\"ns:Pressure Roar\"" becomes "pressure_roar", while "cero:" stays "cero:".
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

    /**
     * Covers the branch abilities of every variant, so abilities from a previous branch can be
     * found and removed.
     */
    private static boolean isAnyAdjuchasBranchAbility(String ability) {
        String normalized = normalizeAbility(ability);
        return normalized.equals("adjuchas_pressure_roar")
                || normalized.equals("adjuchas_savage_crush")
                || normalized.equals("fishbone_bone_cero")
                || normalized.equals("fishbone_rending_bite")
                || normalized.equals("horned_echo_call")
                || normalized.equals("horned_cero_barrage")
                || normalized.equals("tentacle_ground_bind")
                || normalized.equals("tentacle_maw_pull")
                || normalized.equals("panther_roar")
                || normalized.equals("panther_lunge")
                || normalized.equals("fishbone_roar");
    }

    /**
     * Abilities from the earlier spider form, which the Adjuchas hotbar always removes.
     */
    private static boolean isPreAdjuchasAbility(String ability) {
        String normalized = normalizeAbility(ability);
        return normalized.equals("spider_web_snare") || normalized.equals("spider_venom_thread");
    }

    /**
     * Empties every other slot holding the ability, keeping it only in protectedSlot.
     */
    private static boolean clearDuplicateAbility(BleachcraftModVariables.PlayerVariables vars, String abilityId, int protectedSlot) {
        boolean changed = false;
        for (int slot = 1; slot <= 5; slot++) {
            if (slot == protectedSlot) {
                continue;
            }
            if (isAbility(getMoveSlot(vars, slot), abilityId)) {
                setMoveSlot(vars, slot, "");
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns the lowest slot from 1 to 5 holding the ability, or -1.
     */
    private static int findAbilitySlot(BleachcraftModVariables.PlayerVariables vars, String abilityId) {
        for (int slot = 1; slot <= 5; slot++) {
            if (isAbility(getMoveSlot(vars, slot), abilityId)) {
                return slot;
            }
        }
        return -1;
    }

    private static boolean slotHasNormalizedExcept(BleachcraftModVariables.PlayerVariables vars, String normalized, int ignoredSlot) {
        if (vars == null || normalized == null || normalized.isEmpty()) {
            return false;
        }
        for (int slot = 1; slot <= 5; slot++) {
            if (slot == ignoredSlot) {
                continue;
            }
            if (normalized.equals(normalizeAbility(getMoveSlot(vars, slot)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * An ability id that normalizes to empty never matches, so blank slots are not mistaken for
     * it.
     */
    private static boolean isAbility(String value, String abilityId) {
        String normalized = normalizeAbility(abilityId);
        return !normalized.isEmpty() && normalized.equals(normalizeAbility(value));
    }

    private static int firstBlankBasicSlotFrom(BleachcraftModVariables.PlayerVariables vars, int firstSlot) {
        for (int slot = Math.max(1, firstSlot); slot <= 5; slot++) {
            if (isBlank(getMoveSlot(vars, slot))) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Slots are numbered 1 to 5. Any other number reads as empty and is ignored on write.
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
     * The execute trait enables the marked-target bite bonus in scaleRendingBiteDamage.
     */
    private static boolean hasRendingBiteExecute(Player player) {
        return getEffectAmount(player, "adjuchas_bite_execute") > 0.0D;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Strips every double quote, splits on commas and normalizes each part, dropping blanks and
     * duplicates. For example, "\"cero, Cero ,x:bala\"" becomes [cero, bala].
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
     * Joins the normalized non-blank values with commas. An empty or null list gives "".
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
     * The base multiplier is applied first, then the roar damage bonus capped at 35%. For example,
     * base 10 with 20% gives 10 × 1.15 × 1.2 = 13.8.
     */
    private static float scaleAdjuchasRoarDamage(Player player, float baseDamage, double baseMultiplier) {
        double pct = clamp(getEffectAmount(player, "adjuchas_roar_damage_pct"), 0.0D, ADJUCHAS_ROAR_DAMAGE_CAP_PCT);
        return (float) (baseDamage * baseMultiplier * (1.0D + pct / 100.0D));
    }

    /**
     * Clamps into [min, max].
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
