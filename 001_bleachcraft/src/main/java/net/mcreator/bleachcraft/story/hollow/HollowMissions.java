package net.mcreator.bleachcraft.story.hollow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.LevelingSystem;
import net.mcreator.bleachcraft.RaceStateResolver;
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
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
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

import org.jspecify.annotations.Nullable;

/**
 * Wires the hollow storyline into the {@link QuestService} lifecycle.
 *
 * <p>Starts the missions of the player's current hollow form and line,
 * mirrors their progress from the form's evolution capability and raises
 * the player's level to a mission's level once its story flag is set.
 * Active hollow missions of another line are dropped.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowMissions {

	/** Delay (ticks) before an auto-start check, so joins/reloads settle. */
	private static final int START_DELAY = 10;

	private static boolean registered;

	/** Players with a pending start check, keyed by UUID (never the player entity). */
	private static final Set<UUID> QUEUED = ConcurrentHashMap.newKeySet();

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		register();
	}

	public static synchronized void register() {
		// Guards against a second registration, whether from setup or a direct call, adding a
		// duplicate story listener.
		if (registered)
			return;
		registered = true;
		StoryState.listen(HollowMissions::onStoryChange);
	}

	private HollowMissions() {
	}

	// ===================================================================
	// ===== Public hooks ================================================
	// ===================================================================

	/** Queues a start check for the player's current form. */
	public static void onCharacterReady(ServerPlayer player) {
		queueStart(player);
	}

	/** Queues a start check; missions of an old line are dropped in {@link #tryStart}. */
	public static void onRankReached(ServerPlayer player, String rank) {
		queueStart(player);
	}

	/**
	 * Refreshes the counters of every active non-demi hollow mission from
	 * the player's evolution progress.
	 */
	public static void onEvolutionChanged(ServerPlayer player) {
		// Client-side players are ignored; quest state is only touched on the server.
		if (player == null || player.level().isClientSide())
			return;
		QuestLog log = QuestService.log(player);
		for (String id : log.active()) {
			HollowMissionData.Mission mission = HollowMissionData.mission(id);
			// Ids with no hollow mission entry are skipped, as are demi missions.
			if (mission == null || mission.stage() == HollowMissionData.Stage.DEMI)
				continue;
			mirror(player, mission);
		}
	}

	/** Records the first or second demi move as quest progress. */
	public static void onDemiMove(ServerPlayer player, boolean second) {
		if (player == null)
			return;
		QuestService.onEvolution(player, second ? "demi.move_2" : "demi.move_1", 1);
	}

	// ===================================================================
	// ===== Story trigger ==============================================
	// ===================================================================

	static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
		if (player == null || change.kind() != StoryState.Change.Kind.FLAG
				|| change.after() != 1)
			return;
		String key = change.key();
		if (!key.startsWith("hollow_") || !key.endsWith(".done"))
			return;
		// The flag key is the mission id with "/" swapped for the first "." and ".done" appended,
		// e.g. "hollow_x.y.done" maps back to mission "hollow_x/y". Keys without a dot after
		// stripping the suffix are not missions.
		String id = key.substring(0, key.length() - ".done".length());
		int dot = id.indexOf('.');
		if (dot < 0)
			return;
		HollowMissionData.Mission mission = HollowMissionData.mission(
				id.substring(0, dot) + "/" + id.substring(dot + 1));
		if (mission == null)
			return;
		// Raise the level a tick after completion, then look for the next mission.
		later(player, 1, p -> {
			raiseLevel(p, mission.level());
			queueStart(p);
		});
	}

	// ===================================================================
	// ===== Level + form resolution ====================================
	// ===================================================================

	/** Raises the player's level to {@code target} (never lowers it). */
	static void raiseLevel(ServerPlayer player, int target) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;
		// The stored level is fractional; it is floored and clamped at 0, so 4.7 counts as 4 and a
		// negative value as 0.
		int level = Math.max(0, (int) Math.floor(vars.Level));
		if (level >= target)
			return;
		// One increment at a time: each rung is the leveling hook point.
		while (level < target) {
			vars.Level = ++level;
			BleachStatService.onLevelGained(vars);
		}
		vars.syncPlayerVariables(player);
		LevelingSystem.afterLevelGained(player);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
			SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9F, 1.2F);
		player.sendSystemMessage(Component.translatableWithFallback(
			"bleachcraft.hollow.level", "Level %s", level), true);
	}

	/** The current hollow evolution stage, or {@code null} off-track. */
	static HollowMissionData.@Nullable Stage stageOf(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return null;
		String race = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
		if (!"hollow".equals(race))
			return null;
		// The stored rank is passed through migrateRank first, so older rank names still resolve
		// to a stage.
		return HollowMissionData.Stage.ofRank(RankData.migrateRank("hollow", vars.Rank));
	}

	/** The player's variant for {@code stage} — the lineage key. Gillian
	 *  has no variant (singleton form). */
	static String lineageOf(ServerPlayer player, HollowMissionData.Stage stage) {
		AppearanceVariables appearance = AppearanceVariables.get(player);
		String form = appearance == null ? "" : appearance.HollowFormType;
		String variant = switch (stage) {
			case BEAST -> {
				BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
				// An empty or missing capability variant falls back to the appearance form type,
				// or "" when no appearance data exists.
				yield p == null || p.variant.isEmpty() ? form : p.variant;
			}
			case ADJUCHAS -> {
				AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
				yield p == null || p.variant.isEmpty() ? form : p.variant;
			}
			case VASTO -> {
				VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
				yield p == null || p.variant.isEmpty() ? form : p.variant;
			}
			// Stages without a variant, such as Gillian, use "" as the variant.
			default -> "";
		};
		return HollowMissionData.lineageOf(stage, variant);
	}

	// ===================================================================
	// ===== Activation =================================================
	// ===================================================================

	private static void queueStart(ServerPlayer player) {
		// Only server-level players get a scheduled check.
		if (player == null || !(player.level() instanceof ServerLevel))
			return;
		// Only the first request per player schedules a check; later requests within the delay
		// fold into it. The UUID is removed before tryStart runs, so a start triggered during
		// tryStart can queue a fresh check.
		if (QUEUED.add(player.getUUID()))
			later(player, START_DELAY, p -> {
				QUEUED.remove(p.getUUID());
				tryStart(p);
			});
	}

	/**
	 * Drops every active hollow mission whose arc isn't the current line's,
	 * then handles the current line's missions in order: completed ones
	 * re-apply their level, and the first unfinished one is started (if
	 * needed) and, unless it is a demi mission, mirrored.
	 */
	public static void tryStart(ServerPlayer player) {
		// Dead players are skipped; a later hook has to queue a new check for them.
		if (player == null || !player.isAlive())
			return;

		HollowMissionData.Stage stage = stageOf(player);
		HollowMissionData.Line line = stage == null ? null
				: HollowMissionData.line(stage, lineageOf(player, stage));

		// Drop anything from another line (its choices AND its demi).
		QuestLog log = QuestService.log(player);
		// Iterates over a copy because QuestService.reset changes the active set during the loop.
		for (String id : new ArrayList<>(log.active())) {
			HollowMissionData.Mission active = HollowMissionData.mission(id);
			if (active == null)
				continue;
			// With no current line (off-track), every active hollow mission is dropped, not just
			// those of other arcs.
			if (line == null || !line.arc().equals(active.arc())) {
				QuestService.reset(player, id);
				BleachcraftMod.LOGGER.info("Hollow mission {} dropped for {} (another line now)",
					id, player.getGameProfile().name());
			}
		}
		if (line == null)
			return; // off-track ⇒ nothing to start

		// The first not-yet-finished mission of the line gets the player.
		for (HollowMissionData.Mission mission : line.missions()) {
			QuestConditions.State state = QuestService.state(player, mission.id());
			if (state == QuestConditions.State.COMPLETE) {
				// Re-apply the level of an already completed mission.
				raiseLevel(player, mission.level());
				continue;
			}
			if (state == QuestConditions.State.NONE) {
				// Stops the whole walk, so no later mission of the line is started or mirrored
				// while this definition is absent.
				if (QuestRegistry.get(mission.id()) == null)
					return; // definition missing ⇒ don't touch anything below
				if (QuestService.start(player, mission.id(), true) == QuestService.StartResult.STARTED)
					BleachcraftMod.LOGGER.info("Hollow mission {} started for {}",
						mission.id(), player.getGameProfile().name());
			}
			// Demi missions are never mirrored; their progress arrives only through onDemiMove.
			if (mission.stage() != HollowMissionData.Stage.DEMI)
				mirror(player, mission);
			// Only the first mission that is not complete is handled; later missions wait until it
			// completes and its flag queues another check.
			return;
		}
		// Every mission of this line is done.
	}

	// ===================================================================
	// ===== Progress source =============================================
	// ===================================================================

	private static void mirror(ServerPlayer player, HollowMissionData.Mission mission) {
		QuestService.mirror(player, mission.id(),
			objective -> {
				HollowMissionData.Step step = stepFor(mission, objective);
				// -1 marks an objective with no matching step, or progress that can't be read, for
				// QuestService.mirror to handle.
				return step == null ? -1 : count(player, mission, step);
			});
	}

	private static HollowMissionData.@Nullable Step stepFor(HollowMissionData.Mission mission,
			QuestDefinition.Objective objective) {
		for (HollowMissionData.Step step : mission.steps()) {
			if (step.id().equals(objective.id()))
				return step;
		}
		return null;
	}

	/** Reads {@code step}'s live count straight off the player's progress. */
	static int count(ServerPlayer player, HollowMissionData.Mission mission,
			HollowMissionData.Step step) {
		// The evolution tree is looked up under "<stage id>_<lineage>", so a mission whose lineage
		// has no tree reads -1 for every step.
		String form = mission.stage().id + "_" + mission.lineage();
		return switch (mission.stage()) {
			case BEAST -> {
				BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
				BeastEvolutionTree tree = BeastEvolutionRegistry.getTree(form);
				if (p == null || tree == null)
					yield -1;
				yield switch (step.source()) {
					case TASK -> p.getTaskCount(step.ref());
					case TRAITS -> traits(p.purchasedNodes,
						id -> tree.getNode(id) == null ? 0 : tree.getNode(id).phase, step);
					case CAPSTONE -> p.capstoneComplete ? 1 : 0;
					case EVOLVE -> p.readyForMenos ? 1 : 0;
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
					case TRAITS -> traits(p.purchasedNodes,
						id -> tree.getNode(id) == null ? 0 : tree.getNode(id).phase, step);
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
				yield switch (step.source()) {
					case TASK -> p.getTaskCount(step.ref());
					case TRAITS -> traits(p.purchasedNodes,
						id -> tree.getNode(id) == null ? 0 : tree.getNode(id).phase, step);
					case CAPSTONE -> p.capstoneComplete ? 1 : 0;
					// Vasto has no EVOLVE step source, so such a step reads -1.
					default -> -1;
				};
			}
			case GILLIAN -> {
				MenosEvolutionProgress p = MenosEvolutionCapability.get(player);
				// Gillian has one shared tree, looked up without a form key. Only the progress is
				// checked for null here, not the tree.
				MenosEvolutionTree tree = MenosEvolutionRegistry.getTree();
				if (p == null)
					yield -1;
				yield switch (step.source()) {
					case TASK -> p.getTaskCount(step.ref());
					case TRAITS -> traits(p.purchasedNodes,
						id -> tree.getNode(id) == null ? 0 : tree.getNode(id).phase, step);
					case CAPSTONE -> p.capstoneComplete ? 1 : 0;
					case EVOLVE -> p.readyForAdjuchas ? 1 : 0;
					default -> -1;
				};
			}
			default -> -1;
		};
	}

	private static int traits(Set<String> purchased, ToIntFunction<String> phaseOf, HollowMissionData.Step step) {
		// A TRAITS step's ref is the phase number, e.g. "2" counts purchased nodes in phase 2. A
		// ref that isn't an integer throws NumberFormatException.
		int wanted = Integer.parseInt(step.ref());
		int n = 0;
		for (String id : purchased) {
			if (phaseOf.applyAsInt(id) == wanted)
				n++;
		}
		return n;
	}

	// ===================================================================
	// ===== Scheduling ==================================================
	// ===================================================================

	/** Runs {@code action} on the player after {@code ticks}. */
	static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
		MinecraftServer server = player.level().getServer();
		if (server == null)
			return;
		UUID id = player.getUUID();
		// Scheduled on the overworld whatever level the player is in. The player is looked up
		// again by UUID when the task runs, so a respawn or dimension change still reaches the
		// current entity.
		KendoScheduler.runLater(server.overworld(), ticks, () -> {
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			if (now != null)
				action.accept(now);
			else
				QUEUED.remove(id);
		});
	}

	/** Every hollow mission id. */
	public static List<String> ids() {
		return List.copyOf(HollowMissionData.missions().keySet());
	}
}
