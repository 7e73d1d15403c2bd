/*
 * Runs the Hollow story mission line for each server player. It works out the player's stage from
 * race and rank and the lineage from evolution progress, starts the first unfinished mission of
 * that line through QuestService, and copies evolution-tree counters into the objectives of
 * non-demi missions. When a "hollow_*.done" story flag turns on, it fills the matching tree phase
 * or capstone, raises the level to the mission's reward and queues the next start. Start requests
 * pass through QUEUED and `later`, so several triggers inside START_DELAY ticks collapse into one
 * `tryStart`, run against the player looked up again by UUID.
 */
package net.mcreator.bleachcraft.story.hollow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.LevelingSystem;
import net.mcreator.bleachcraft.RaceStateResolver;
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
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionTree;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Hollow story missions. Active missions live in {@link QuestService}; this class feeds their
 * counters from the evolution trees, starts the next mission and hands out the chapter level reward.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowMissions {

	/**
	 * Ticks between a queued start request and the `tryStart` it causes; triggers arriving in this
	 * window share that one run.
	 */
	private static final int START_DELAY = 10;
	/**
	 * Guarded by the synchronized `register`, so the story listener is added at most once.
	 */
	private static boolean registered;
	/**
	 * Players with a pending start task; `add` returning false drops duplicate requests, and the
	 * entry is cleared when the task runs or finds the player offline.
	 */
	private static final Set<UUID> QUEUED = ConcurrentHashMap.newKeySet();

	private HollowMissions() {
	}

	/** Ensures {@link #register()} runs during common setup. */
	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		register();
	}

	/** Wires the triggers. Idempotent. */
	public static synchronized void register() {
		// Without this guard each extra call would add another StoryState listener, and every done
		// flag would then be handled once per listener.
		if (registered) {
			return;
		}
		registered = true;
		StoryState.listen(HollowMissions::onStoryChange);
	}

	// ── Triggers ───────────────────────────────────────────────────────────────

	/** Hollow character created or restored from persistence. */
	public static void onCharacterReady(ServerPlayer player) {
		queueStart(player);
	}

	/** A respawned Hollow gets its current mission queued again. */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// `stageOf` is null for anyone whose effective race is not hollow, so only Hollows are
		// requeued.
		if (event.getEntity() instanceof ServerPlayer player && stageOf(player) != null)
			queueStart(player);
	}

	/** A new rank was reached; the next mission may now be available. */
	public static void onRankReached(ServerPlayer player, String rank) {
		queueStart(player);
	}

	/** The evolution tree changed: active non-demi missions mirror it again. */
	public static void onEvolutionChanged(ServerPlayer player) {
		// Quest and evolution state exist only on the server, so client-side calls stop here.
		if (player == null || player.level().isClientSide())
			return;
		QuestLog log = QuestService.log(player);
		HollowMissionData.Stage stage = stageOf(player);
		// `line` stays null when the player has no Hollow stage; then no mission is requeued and
		// every non-demi active mission is only mirrored.
		HollowMissionData.Line line = stage == null ? null : HollowMissionData.line(stage, lineageOf(player, stage));
		for (String id : log.active()) {
			HollowMissionData.Mission mission = HollowMissionData.mission(id);
			// Active quests that are not Hollow missions are skipped.
			if (mission == null)
				continue;
			// The running mission belongs to another arc than the current line: requeue so it gets replaced.
			if (line != null && !line.arc().equals(mission.arc()))
				queueStart(player);
			else if (mission.stage() != HollowMissionData.Stage.DEMI)
				mirror(player, mission);
		}
	}

	/** A demi-soul move was learned. */
	public static void onDemiMove(ServerPlayer player, boolean second) {
		if (player == null)
			return;
		// Each learned move adds 1 to the "demi.move_1" or "demi.move_2" evolution objective of
		// the active demi mission.
		QuestService.onEvolution(player, second ? "demi.move_2" : "demi.move_1", 1);
	}

	/** Mission completion arrives as a "hollow_*.done" story flag. */
	static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
		// Only flag changes whose new value is 1 count, so clearing a flag or setting it to
		// another value does nothing.
		if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1)
			return;
		String key = change.key();
		if (!key.startsWith("hollow_") || !key.endsWith(".done"))
			return;

		// The first dot becomes the id separator, for example "hollow_x.y.done" gives "hollow_x.y"
		// and then mission id "hollow_x/y"; a key with no dot after trimming is ignored.
		String id = key.substring(0, key.length() - ".done".length());
		int dot = id.indexOf('.');
		if (dot < 0)
			return;
		HollowMissionData.Mission mission = HollowMissionData.mission(id.substring(0, dot) + "/" + id.substring(dot + 1));
		if (mission == null)
			return;

		// Give observers a tick, then pay the chapter and bring up the next mission.
		later(player, 1, p -> {
			catchUpTree(p, mission);
			raiseLevel(p, mission.level());
			queueStart(p);
		});
	}

	/**
	 * Brings the evolution tree up to the completed mission: a phase mission fills its tasks and grants
	 * its points, a capstone mission (phase 0) completes the capstone and opens the next stage.
	 */
	static void catchUpTree(ServerPlayer player, HollowMissionData.Mission mission) {
		// Demi missions have no tree, and a mission of a lineage other than the player's current
		// one must not write into the current tree.
		if (mission.stage() == HollowMissionData.Stage.DEMI
				|| !mission.lineage().equals(lineageOf(player, mission.stage())))
			return;
		// Tree key is the stage id, an underscore and the lineage; the Menos tree is a single tree
		// and does not use it.
		String form = mission.stage().id + "_" + mission.lineage();
		String key = "phase_" + mission.phase();
		boolean changed = false;
		switch (mission.stage()) {
			case BEAST -> {
				BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
				BeastEvolutionTree tree = BeastEvolutionRegistry.getTree(form);
				if (p == null || tree == null)
					return;
				// A phase is filled only once: every task of the phase is set to its required
				// count, the phase is marked done and 2 points are added, so a repeated flag
				// grants no extra points.
				if (mission.phase() > 0 && !p.completedPhases.contains(key)) {
					for (BeastEvolutionTree.Task t : tree.getTasksForPhase(mission.phase())) {
						p.setTaskCount(t.id, t.count);
					}
					p.completedPhases.add(key);
					p.addEarnedPoints(POINTS_PER_PHASE);
					changed = true;
				} else if (mission.phase() == 0 && !p.readyForMenos) {
					// Guarded by `readyForMenos` so a repeated capstone flag does not evolve the
					// player again; the flag is saved before `becomeMenos` runs.
					p.capstoneComplete = true;
					p.markDirty();
					BeastEvolutionService.becomeMenos(player);
				}
				// Only the phase branch syncs here; the capstone branch leaves that to the
				// evolution call.
				if (changed) {
					p.markDirty();
					BeastEvolutionService.sync(player);
				}
			}
			case GILLIAN -> {
				MenosEvolutionProgress p = MenosEvolutionCapability.get(player);
				MenosEvolutionTree tree = MenosEvolutionRegistry.getTree();
				if (p == null || tree == null)
					return;
				// Same phase filling as the beast tree, against the single Menos tree.
				if (mission.phase() > 0 && !p.completedPhases.contains(key)) {
					for (MenosEvolutionTree.Task t : tree.getTasksForPhase(mission.phase())) {
						p.setTaskCount(t.id, t.count);
					}
					p.completedPhases.add(key);
					p.addEarnedPoints(POINTS_PER_PHASE);
					changed = true;
				} else if (mission.phase() == 0 && !p.readyForAdjuchas) {
					// Guarded by `readyForAdjuchas` so the Adjuchas path opens at most once per
					// capstone.
					p.capstoneComplete = true;
					p.markDirty();
					MenosEvolutionService.openAdjuchasPath(player);
				}
				if (changed) {
					p.markDirty();
					MenosEvolutionService.sync(player);
				}
			}
			case ADJUCHAS -> {
				AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
				AdjuchasEvolutionTree tree = AdjuchasEvolutionRegistry.getTree(form);
				if (p == null || tree == null)
					return;
				// Same phase filling as the beast tree, looked up by form.
				if (mission.phase() > 0 && !p.completedPhases.contains(key)) {
					for (AdjuchasEvolutionTree.Task t : tree.getTasksForPhase(mission.phase())) {
						p.setTaskCount(t.id, t.count);
					}
					p.completedPhases.add(key);
					p.addEarnedPoints(POINTS_PER_PHASE);
					changed = true;
				} else if (mission.phase() == 0 && !p.readyForChapter6) {
					// Guarded by `readyForChapter6` so the Vasto path opens at most once.
					p.capstoneComplete = true;
					p.markDirty();
					AdjuchasEvolutionService.openVastoPath(player);
				}
				if (changed) {
					p.markDirty();
					AdjuchasEvolutionService.sync(player);
				}
			}
			case VASTO -> {
				// Vasto phases are granted through the service rather than filled in here.
				VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
				if (p == null)
					return;
				// Every Vasto phase flag is passed on to the service; only the capstone is
				// guarded, by `capstoneComplete`.
				if (mission.phase() > 0) {
					VastoEvolutionService.grantStoryPhase(player, mission.phase());
				} else if (!p.capstoneComplete) {
					p.capstoneComplete = true;
					p.markDirty();
					VastoEvolutionService.sync(player);
				}
			}
			// Demi missions already returned above, so any other stage does nothing.
			default -> {
			}
		}
		// A capstone may move the player to the next stage; let the progression service settle it.
		if (mission.phase() == 0)
			HollowProgressionService.reconcile(player);
	}

	/** Chapter reward: raises the level to the target, one level-up at a time. */
	public static void raiseLevel(ServerPlayer player, int target) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;
		// The stored level is floored and kept at 0 or more; for example 4.7 with target 7 gives
		// 4, then levels 5, 6 and 7 are each applied through `onLevelGained`, followed by one
		// sync, one level-up hook, one sound and a message showing 7.
		int level = Math.max(0, (int) Math.floor(vars.Level));
		// Already at or above the target means no sound or message, so repeated reward calls are
		// harmless.
		if (level >= target)
			return;
		while (level < target) {
			level++;
			vars.Level = level;
			BleachStatService.onLevelGained(vars);
		}
		vars.syncPlayerVariables(player);
		LevelingSystem.afterLevelGained(player);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_LEVELUP,
				SoundSource.PLAYERS, 0.9f, 1.2f);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.hollow.level", "Level %s", level),
				true);
	}

	// ── Brains ─────────────────────────────────────────────────────────────────

	static HollowMissionData.@Nullable Stage stageOf(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return null;
		// Rank is migrated to its current name before being mapped to a stage; a rank with no
		// stage also yields null.
		String race = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
		if (!"hollow".equals(race))
			return null;
		return HollowMissionData.Stage.ofRank(RankData.migrateRank("hollow", vars.Rank));
	}

	/** Mission ids of every stage below the given one (all stages when null). */
	public static List<String> skipLine(ServerPlayer player, HollowMissionData.@Nullable Stage below) {
		// Uses the player's live lineage for every stage.
		return skipLine(below, stage -> lineageOf(player, stage));
	}

	/** Same, with the lineage supplied by the caller. */
	public static List<String> skipLine(HollowMissionData.@Nullable Stage below,
			Function<HollowMissionData.Stage, String> lineage) {
		List<String> ids = new ArrayList<>();
		// Stages are walked in declaration order and the walk stops at `below`, so only earlier
		// stages contribute; a null `below` takes them all.
		for (HollowMissionData.Stage stage : HollowMissionData.Stage.values()) {
			if (below != null && stage.ordinal() >= below.ordinal())
				break;
			HollowMissionData.Line line = HollowMissionData.line(stage, lineage.apply(stage));
			// When the lineage has no line for this stage, the first line declared for the stage
			// is used, so the stage still lists its missions; a stage with no line at all is
			// skipped.
			if (line == null) {
				for (HollowMissionData.Line other : HollowMissionData.lines()) {
					if (other.stage() == stage) {
						line = other;
						break;
					}
				}
			}
			if (line == null)
				continue;
			for (HollowMissionData.Mission mission : line.missions())
				ids.add(mission.id());
		}
		// Ids come out grouped by stage, each group in its line's mission order.
		return ids;
	}

	/** The lineage for a stage: the tree's chosen variant, otherwise the appearance form. */
	static String lineageOf(ServerPlayer player, HollowMissionData.Stage stage) {
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// With no appearance data the fallback form is the empty string.
		String form = appearance == null ? "" : appearance.HollowFormType;
		// A non-empty variant chosen in the tree wins over the appearance form; other stages, such
		// as GILLIAN and DEMI, pass an empty variant and leave the lineage to HollowMissionData.
		String variant = switch (stage) {
			case BEAST -> {
				BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
				yield p != null && !p.variant.isEmpty() ? p.variant : form;
			}
			case ADJUCHAS -> {
				AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
				yield p != null && !p.variant.isEmpty() ? p.variant : form;
			}
			case VASTO -> {
				VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
				yield p != null && !p.variant.isEmpty() ? p.variant : form;
			}
			default -> "";
		};
		return HollowMissionData.lineageOf(stage, variant);
	}

	// ── Start pump ─────────────────────────────────────────────────────────────

	private static void queueStart(ServerPlayer player) {
		// Skips null players, players not in a ServerLevel, and players who already have a start
		// pending.
		if (player == null || !(player.level() instanceof ServerLevel) || !QUEUED.add(player.getUUID()))
			return;
		later(player, START_DELAY, p -> {
			// Cleared before `tryStart` so a trigger raised during the start can queue a new one.
			QUEUED.remove(p.getUUID());
			tryStart(p);
		});
	}

	public static void tryStart(ServerPlayer player) {
		// Dead players are skipped; the respawn trigger queues them again.
		if (player == null || !player.isAlive())
			return;
		HollowMissionData.Stage stage = stageOf(player);
		// Drop any active mission that does not belong to the player's current line.
		HollowMissionData.Line line = stage == null ? null : HollowMissionData.line(stage, lineageOf(player, stage));
		QuestLog log = QuestService.log(player);
		// Iterates a copy because resetting a quest changes the active list.
		for (String id : new ArrayList<>(log.active())) {
			HollowMissionData.Mission mission = HollowMissionData.mission(id);
			// With no current line every active Hollow mission is reset; otherwise only those of a
			// different arc.
			if (mission != null && (line == null || !line.arc().equals(mission.arc()))) {
				QuestService.reset(player, id);
				BleachcraftMod.LOGGER.info("Hollow mission {} dropped for {} (another line now)", id,
						player.getGameProfile().name());
			}
		}
		if (line == null)
			return;
		// Missions are walked in order: completed ones re-pay their level reward, which does
		// nothing once reached, and the first unfinished one is started if new, mirrored, and ends
		// the walk.
		for (HollowMissionData.Mission mission : line.missions()) {
			QuestConditions.State state = QuestService.state(player, mission.id());
			if (state == QuestConditions.State.COMPLETE) {
				raiseLevel(player, mission.level());
				continue;
			}
			if (state == QuestConditions.State.NONE) {
				// A mission with no registered quest definition stops the walk, so no later
				// mission starts past it.
				if (QuestRegistry.get(mission.id()) == null)
					return;
				if (QuestService.start(player, mission.id(), true) == QuestService.StartResult.STARTED) {
					// Starting the Vasto capstone resets its Aizen win counter.
					if (mission.stage() == HollowMissionData.Stage.VASTO && mission.phase() == 0) {
						// Set only when this call actually started the mission, so resuming an
						// already running capstone keeps its counter.
						StoryState.of(player).set("hollow_vasto.aizen_wins", 0);
					}
					BleachcraftMod.LOGGER.info("Hollow mission {} started for {}", mission.id(),
							player.getGameProfile().name());
				}
			}
			// Non-demi missions mirror the tree right away; demi missions count only events that happen.
			if (mission.stage() != HollowMissionData.Stage.DEMI)
				mirror(player, mission);
			return; // one at a time: the next starts when this one is done
		}
	}

	private static void mirror(ServerPlayer player, HollowMissionData.Mission mission) {
		// Each objective is matched to the step with the same id; unmatched objectives and
		// unreadable counts both report -1.
		QuestService.mirror(player, mission.id(), objective -> {
			HollowMissionData.Step step = stepFor(mission, objective);
			return step == null ? -1 : count(player, mission, step);
		});
	}

	private static HollowMissionData.@Nullable Step stepFor(HollowMissionData.Mission mission,
			QuestDefinition.Objective objective) {
		// The first step whose id equals the objective id wins.
		for (HollowMissionData.Step step : mission.steps()) {
			if (step.id().equals(objective.id()))
				return step;
		}
		return null;
	}

	/** The live count behind a step's source, or -1 when it cannot be read. */
	static int count(ServerPlayer player, HollowMissionData.Mission mission, HollowMissionData.Step step) {
		// Same tree key as in `catchUpTree`.
		String form = mission.stage().id + "_" + mission.lineage();
		return switch (mission.stage()) {
			case BEAST -> {
				BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
				BeastEvolutionTree tree = BeastEvolutionRegistry.getTree(form);
				if (p == null || tree == null)
					yield -1;
				// TASK reads the task counter, TRAITS derives points for a phase, and CAPSTONE and
				// EVOLVE report their flags as 0 or 1.
				yield switch (step.source()) {
					case TASK -> p.getTaskCount(step.ref());
					case TRAITS -> traits(p.getPointsSpent(), p.getUnspentPoints(), p.completedPhases, step);
					case CAPSTONE -> p.capstoneComplete ? 1 : 0;
					case EVOLVE -> p.readyForMenos ? 1 : 0;
					default -> -1;
				};
			}
			case GILLIAN -> {
				MenosEvolutionProgress p = MenosEvolutionCapability.get(player);
				MenosEvolutionRegistry.getTree();
				// For the Menos tree only missing progress gives -1.
				if (p == null)
					yield -1;
				yield switch (step.source()) {
					case TASK -> p.getTaskCount(step.ref());
					case TRAITS -> traits(p.getPointsSpent(), p.getUnspentPoints(), p.completedPhases, step);
					case CAPSTONE -> p.capstoneComplete ? 1 : 0;
					case EVOLVE -> p.readyForAdjuchas ? 1 : 0;
					default -> -1;
				};
			}
			case ADJUCHAS -> {
				AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
				AdjuchasEvolutionTree tree = AdjuchasEvolutionRegistry.getTree(form);
				if (p == null || tree == null)
					yield -1;
				yield switch (step.source()) {
					case TASK -> p.getTaskCount(step.ref());
					case TRAITS -> traits(p.getPointsSpent(), p.getUnspentPoints(), p.completedPhases, step);
					case CAPSTONE -> p.capstoneComplete ? 1 : 0;
					case EVOLVE -> p.readyForChapter6 ? 1 : 0;
					default -> -1;
				};
			}
			case VASTO -> {
				VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
				VastoEvolutionTree tree = VastoEvolutionRegistry.getTree(form);
				if (p == null || tree == null)
					yield -1;
				// Vasto steps have no EVOLVE source, so such a step reads -1.
				yield switch (step.source()) {
					case TASK -> p.getTaskCount(step.ref());
					case TRAITS -> traits(p.getPointsSpent(), p.getUnspentPoints(), p.completedPhases, step);
					case CAPSTONE -> p.capstoneComplete ? 1 : 0;
					default -> -1;
				};
			}
			default -> -1; // demi missions are action chains observed by their triggers
		};
	}

	/** Points spent toward one phase; a completed phase counts in full once no points are left unspent. */
	static int traits(int spent, int unspent, Set<String> completedPhases, HollowMissionData.Step step) {
		// The step ref must be a phase number, since a non-numeric ref makes `parseInt` throw; a
		// count of 0 or less is treated as 1.
		int phase = Integer.parseInt(step.ref());
		int need = Math.max(1, step.count());
		// A completed phase with no unspent points reads as fully met.
		if (completedPhases.contains("phase_" + phase) && unspent <= 0)
			return need;
		// Points beyond the earlier phases' share count toward this phase.
		return Math.max(0, Math.min(need, spent - POINTS_PER_PHASE * (phase - 1)));
	}

	/** Tree points granted per completed phase. */
	static final int POINTS_PER_PHASE = 2;

	public static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
		MinecraftServer server = player.level().getServer();
		if (server == null)
			return;
		UUID id = player.getUUID();
		// Scheduled on the overworld, then the player is looked up again by UUID so a relogged
		// player gets the action on their new entity.
		KendoScheduler.runLater(server.overworld(), ticks, () -> {
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			if (now != null)
				action.accept(now);
			else
				QUEUED.remove(id);
		});
	}

	public static List<String> ids() {
		// Returns an unmodifiable copy of the mission id set taken at call time.
		return List.copyOf(HollowMissionData.missions().keySet());
	}
}
