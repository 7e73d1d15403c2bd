/*
 * Runs the Oasis story arc for players whose main faction maps to an OasisRules line. It starts
 * the line's quests as prerequisites allow and reacts to story flags that turn on. It also drives
 * a repeating per-player pulse while a hunt or Fraccion quest is active in Hueco Mundo. The pulse
 * spawns hunt targets, opens the ally-choice dialogue, places the Fraccion and ally, and raises a
 * square boundary that the server tick enforces. Per-player state is kept in four concurrent maps
 * keyed by UUID: voice generations, the pulse guard, boundary centres and cached fighter ids.
 * Delayed work looks the player up again by UUID when it runs, and register must run before the
 * Oasis dialogues can fire their actions.
 */
package net.mcreator.bleachcraft.story.oasis;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.seat.TournamentBoutPayload;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.QuestBiomes;
import net.mcreator.bleachcraft.story.quest.QuestCondition;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.mcreator.bleachcraft.story.trainee.TraineeWorld;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlock;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfires;
import net.mcreator.bleachcraft.world.inner.InnerWorldPayloads;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The Oasis arcs in Hueco Mundo, for the Shinigami and the Quincy line.
 *
 * <h3>Tags</h3>
 * <ul>
 *   <li>{@code bc_oasis_hunt}  - a target the player has been asked to kill</li>
 *   <li>{@code bc_oasis_fraccion} - the Fraccion quest mob</li>
 *   <li>{@code bc_oasis_ally} - the ally, either a Shinigami or a Quincy</li>
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class OasisService {
	/**
	 * Static-only holder; the private constructor prevents instances.
	 */
	private OasisService() {
	}

	/**
	 * Per-player counter that is bumped whenever pending voice callbacks must be cancelled. Each
	 * scheduled callback captures the value it was given and returns if the counter has moved on.
	 * For example, a callback scheduled at 3 does nothing once a logout has bumped the counter to
	 * 4.
	 */
	private static final Map<UUID, Integer> VOICE_GENERATION = new ConcurrentHashMap<>();
	/** Players with the Oasis pulse already running, so it cannot double up. */
	private static final Map<UUID, Boolean> PULSING = new ConcurrentHashMap<>();

	/**
	 * Read and written only inside the synchronized register, so the dialogue actions and the
	 * story listener are registered at most once.
	 */
	private static boolean registered;

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		register();
	}

	public static synchronized void register() {
		if (registered)
			return;
		registered = true;

		// Repeated triggers of this action are harmless because giveCampfire checks its own
		// once-only flag.
		DialogueActions.register("oasis_campfire", (player, args, context) -> {
			if (player != null)
				giveCampfire(player);
		});
		DialogueActions.register("oasis_allies", (player, args, context) -> {
			if (player == null)
				return;
			OasisRules.Line line = line(player);
			if (line == null)
				return;
			// Any choice other than "called" counts as going alone. The counter becomes 1 for
			// calling an ally and 2 for going alone, which leaves 0 to mean undecided for prompt.
			boolean called = "called".equals(context.string(args, "choice"));
			context.state().set(line.allyCounter(), called ? 1 : 2);
			// Reports the decision to the quest system under the line's allies key.
			QuestService.onInteract(player, line.alliesKey());
			context.end();
			// Let the dialogue finish closing before anything else happens, then get on with it.
			later(player, 10, OasisService::pulse);
		}, "choice");

		// Routes story changes to onStoryChange, which turns flags into voice scheduling, the
		// arrival dialogue and further calls to tryStart.
		StoryState.listen(OasisService::onStoryChange);
	}

	/**
	 * Returns null when the player's main faction has no Oasis line; every entry point checks for
	 * this before doing any arc work.
	 */
	static OasisRules.@Nullable Line line(ServerPlayer player) {
		return OasisRules.of(Factions.ofPlayer(player).main());
	}

	// ----- banners and order ------------------------------------------------------------

	public static void tryStart(ServerPlayer player) {
		if (player == null || !player.isAlive())
			return;
		OasisRules.Line line = line(player);
		if (line == null)
			return;

		// Records whether anything started, so the pulse runs once after the loop rather than once
		// per quest.
		boolean started = false;
		for (String id : line.quests()) {
			QuestDefinition quest = QuestRegistry.get(id);
			// Skips unknown ids and any quest the player already holds in a state other than NONE,
			// so repeated calls only ever start fresh quests.
			if (quest == null || QuestService.state(player, id) != QuestConditions.State.NONE)
				continue;
			QuestConditions.Context context = QuestService.context(player);
			if (!QuestConditions.all(quest.prerequisites(), context)) {
				// Level-gated, not broken.
				int level = levelGate(quest);
				if (level > 0 && QuestConditions.all(withoutLevel(quest), context))
					tellLevel(player, id, level);
				continue;
			}
			// Only a STARTED result counts. Starting the prologue also sends the line's order
			// messages.
			if (QuestService.start(player, id, false) == QuestService.StartResult.STARTED) {
				BleachcraftMod.LOGGER.info("Oasis quest {} started for {}", id, player.getGameProfile().name());
				if (id.equals(line.prologue()))
					order(player, line);
				started = true;
			}
		}
		if (started)
			pulse(player);
		// Runs whether or not anything started, so a Quincy who reloads at the report objective
		// still gets the quilge role placed.
		placeReport(player);
		// The once-only Reishi campfire, for anyone who has arrived.
		if (StoryState.of(player).flag(line.arrivedFlag()) && !StoryState.of(player).flag("oasis.campfire.given"))
			giveCampfire(player);
	}

	/**
	 * Place Quilge in Silbern for a Quincy whose Fraccion quest is at the report objective,
	 * unless he is already placed for this player.
	 */
	static void placeReport(ServerPlayer player) {
		// Only the Quincy line has this report placement.
		if (line(player) != OasisRules.QUINCY)
			return;
		if (!"report".equals(QuestService.currentObjective(player, OasisRules.QUINCY.fraccion())))
			return;
		// Skips when the quilge role already exists for this player, so the repeated calls from
		// tryStart and onDeath do not stack copies.
		if (AcademyWorld.has(player, "quilge"))
			return;
		MinecraftServer server = player.level().getServer();
		ServerLevel silbern = server.getLevel(BleachDimensions.SILBERN);
		if (silbern == null)
			return;

		Vec3 hall = SilbernSpots.feet(silbern, SilbernSpots.QUILGE_HALL);
		// Falls back to a point six blocks along +x and +z from Silbern's first bonfire when the
		// hall spot gives no position.
		BlockPos near = hall != null ? BlockPos.containing(hall) : silbernBonfire(silbern).offset(6, 0, 6);
		// Loads the chunk holding the target column before safeSpot inspects the terrain; shifting
		// block coordinates right by 4 gives chunk coordinates, so x 100 becomes chunk 6.
		silbern.getChunk(near.getX() >> 4, near.getZ() >> 4);
		Vec3 spot = OrderSites.safeSpot(silbern, near.getX(), near.getZ(), 3.0, silbern.getRandom());
		// The yaw is random in [0, 360) degrees, and the log line is written only when placement
		// returned an entity.
		if (AcademyWorld.place(player, silbern, "quilge", spot, silbern.getRandom().nextFloat() * 360.0F) != null)
			BleachcraftMod.LOGGER.info("Oasis report: Quilge placed for {} at {}",
					player.getGameProfile().name(), BlockPos.containing(spot));
	}

	/** The highest level_at_least prerequisite a quest carries, or 0 if it is not level-gated. */
	static int levelGate(QuestDefinition quest) {
		// Starts at 0, so a quest without level conditions yields 0 and tryStart stays silent
		// about levels.
		int level = 0;
		for (QuestCondition condition : quest.prerequisites()) {
			if (!"level_at_least".equals(condition.type()))
				continue;
			// Takes the maximum across all level conditions, so values "5" and " 12 " give 12. Any
			// RuntimeException from reading or parsing a value skips only that condition.
			try {
				level = Math.max(level, Integer.parseInt(condition.arg("value").trim()));
			} catch (RuntimeException malformed) {
				// A malformed gate is ignored.
			}
		}
		return level;
	}

	static List<QuestCondition> withoutLevel(QuestDefinition quest) {
		// The non-level prerequisites, used to test whether the level is the only thing blocking a
		// quest.
		return quest.prerequisites().stream().filter(c -> !"level_at_least".equals(c.type())).toList();
	}

	private static void tellLevel(ServerPlayer player, String questId, int level) {
		StoryState state = StoryState.of(player);
		// Slashes become dots so the quest id fits the flag key; a quest id "a/b" gives
		// "arcs.level_told.a.b".
		String told = "arcs.level_told." + questId.replace('/', '.');
		// The level message is sent once per quest for as long as this flag stays set.
		if (state.flag(told))
			return;
		state.setFlag(told, true);
		player.sendSystemMessage(Component.translatableWithFallback(
				"bleachcraft.arc.level_gate", "Reach level %s to continue. Spend your souls at a Reishi Bonfire.", level)
				.withStyle(ChatFormatting.GOLD));
	}

	static void order(ServerPlayer player, OasisRules.Line line) {
		// The Quincy line gets its own order and returns early. Every other line gets the
		// denreishinki order naming the squad's sponsor and division.
		if (line == OasisRules.QUINCY) {
			player.sendSystemMessage(Component.translatableWithFallback(
					"bleachcraft.arc.order.daten", "[Daten] Quilge Opie, Sternritter J").withStyle(ChatFormatting.AQUA));
			player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.order.quincy",
					"Directive: enter Hueco Mundo through the Schatten and report what hunts there.")
					.withStyle(ChatFormatting.WHITE));
			return;
		}
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.denreishinki",
				"[Denreishinki] %s, %s", sponsor(player), division(player)).withStyle(ChatFormatting.AQUA));
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.order.shinigami",
				"Order: enter Hueco Mundo through the Senkaimon and report what hunts there.")
				.withStyle(ChatFormatting.WHITE));
	}

	/** Indexed by squad 0-13; squad 0 reuses the first division's sponsor. */
	private static final List<String> SPONSORS = List.of(
			"Chojiro Sasakibe",
			"Chojiro Sasakibe",
			"Marechiyo Omaeda",
			"Izuru Kira",
			"Isane Kotetsu",
			"Momo Hinamori",
			"Renji Abarai",
			"Tetsuzaemon Iba",
			"Nanao Ise",
			"Shuhei Hisagi",
			"Rangiku Matsumoto",
			"Yachiru Kusajishi",
			"Nemu Kurotsuchi",
			"Kiyone Kotetsu");
	/**
	 * Boundary half-width in blocks, as sent to the client. The server-side guard enforces a
	 * slightly smaller limit.
	 */
	static final int BOUNDARY_RADIUS = 32;
	/**
	 * The boundary's base sits this far below the centre, so a centre y of 70.3 gives a base of
	 * 58.
	 */
	static final int BOUNDARY_DEPTH = 12;
	static final int BOUNDARY_HEIGHT = 44;

	private static int squad(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// A missing variables object falls back to squad 0, and out-of-range values are clamped so
		// SPONSORS.get stays in bounds. For example, Squad 20 becomes 13 and -1 becomes 0.
		return vars == null ? 0 : Math.clamp(vars.Squad, 0, 13);
	}

	private static String sponsor(ServerPlayer player) {
		return SPONSORS.get(squad(player));
	}

	private static Component division(ServerPlayer player) {
		int squad = squad(player);
		// Squad 0 gets the generic Gotei text instead of "Division 0".
		return squad == 0
				? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13")
				: Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad);
	}

	static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
		if (player == null)
			return;
		// Only flags turning on matter here.
		if (change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1)
			return;
		// The line is taken from the flag prefix alone, whatever faction the player is in.
		String key = change.key();
		// The line is taken from the flag's prefix.
		OasisRules.Line line = key.startsWith("shinigami_") ? OasisRules.SHINIGAMI
				: key.startsWith("quincy_") ? OasisRules.QUINCY : null;
		if (line == null)
			return;

		// These keys are compared against three distinct line flags, so at most one branch runs
		// per change.
		if (key.equals(line.disappearanceDone())) {
			// The voice starts once the disappearance is done.
			state.setFlag(line.voiceFlag(), true);
			scheduleVoice(player);
		} else if (key.equals(line.arrivedFlag())) {
			later(player, 20, p -> Dialogues.open(p, "oasis_arrival", null));
		} else if (key.equals(line.completeFlag())) {
			// The arc is complete: silence the voice and cancel any pending one.
			state.setFlag(line.voiceFlag(), false);
			// Bumping the generation makes any voice callback already waiting return without
			// speaking or rescheduling.
			VOICE_GENERATION.merge(player.getUUID(), 1, Integer::sum);
			if (line == OasisRules.SHINIGAMI) {
				player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.denreishinki",
						"[Denreishinki] %s, %s", sponsor(player), division(player)).withStyle(ChatFormatting.AQUA));
				player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.done.shinigami",
						"Order complete. You are promoted as your power allows.").withStyle(ChatFormatting.WHITE));
			}
		}

		// Any flag of the line may unlock its next quest.
		if (key.startsWith(line.id() + "."))
			later(player, 30, OasisService::tryStart);
	}

	// ----- hollow mutters (story voiceover) ---------------------------------------------

	static void scheduleVoice(ServerPlayer player) {
		OasisRules.Line line = line(player);
		if (line == null || !StoryState.of(player).flag(line.voiceFlag()))
			return;
		// Takes a new generation, which also supersedes any earlier chain. Calling scheduleVoice
		// twice, for example from login and from the disappearance flag, leaves only the newest
		// chain alive.
		int generation = VOICE_GENERATION.merge(player.getUUID(), 1, Integer::sum);
		// The delay comes from OasisRules.voiceDelay, fed a uniform double in [0, 1).
		int delay = OasisRules.voiceDelay(player.getRandom().nextDouble());
		later(player, delay, p -> {
			// The voice flag and the line are checked again when the callback fires, because
			// either may have changed during the delay.
			if (VOICE_GENERATION.getOrDefault(p.getUUID(), 0) != generation)
				return;
			OasisRules.Line now = line(p);
			if (now == null || !StoryState.of(p).flag(now.voiceFlag()))
				return;
			// A skipped voice still schedules the next one, so the chain keeps going.
			if (!Dialogues.active(p) && questRunning(p, now)) {
				// A quarter of spoken voices are sent with clear set.
				boolean clear = p.getRandom().nextDouble() < 0.25;
				PacketDistributor.sendToPlayer(p, new StoryVoicePayload(now.phrase(), clear,
						p.getRandom().nextInt(1 << 20), 40));
			}
			// Reschedules even when nothing was sent. This bumps the generation again, so this
			// callback's number is then stale and cannot run twice.
			scheduleVoice(p);
		});
	}

	/** The voice only speaks while one of the line's quests is active. */
	static boolean questRunning(ServerPlayer player, OasisRules.Line line) {
		// stage returns -1 for absent or inactive quests, so any non-negative stage means an
		// active quest.
		for (String id : line.quests())
			if (stage(player, id) >= 0)
				return true;
		return false;
	}

	public static void voiceNow(ServerPlayer player, boolean clear) {
		OasisRules.Line line = line(player);
		// Falls back to the Shinigami phrase without a line. Unlike the scheduled chain, this
		// checks no flag, quest or open dialogue.
		String phrase = line == null ? OasisRules.SHINIGAMI.phrase() : line.phrase();
		PacketDistributor.sendToPlayer(player, new StoryVoicePayload(phrase, clear, player.getRandom().nextInt(1 << 20), 40));
	}

	// ----- the Reishi campfire ----------------------------------------------------------

	/** Once-only. */
	static void giveCampfire(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		if (state.flag("oasis.campfire.given"))
			return;
		// The flag is set before the item is created, so a second call in the same moment cannot
		// grant another campfire.
		state.setFlag("oasis.campfire.given", true);
		ItemStack fire = new ItemStack(((ReishiBonfireBlock) ReishiBonfires.BLOCK.get()).asItem());
		// When the inventory cannot take the stack, whatever remains in it is dropped at the
		// player.
		if (!player.getInventory().add(fire))
			player.drop(fire, false);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.campfire",
				"Reishi Campfire received").withStyle(ChatFormatting.AQUA), true);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Neither chain survives a logout, so both restart 100 ticks after login once the
			// player is found online and alive.
			later(player, 100, p -> {
				scheduleVoice(p);
				pulse(p);
			});
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Clears only the voice counters when the server stops.
		VOICE_GENERATION.clear();
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Bumping the generation cancels any pending voice. Removing the PULSING entry lets
			// the next login start a fresh pulse chain.
			VOICE_GENERATION.merge(player.getUUID(), 1, Integer::sum);
			PULSING.remove(player.getUUID());
			endFight(player, false);
		}
	}

	/** Leaving the dimension ends the fight. */
	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// pulse is a no-op while a chain is still registered. Otherwise it restarts one after
			// 40 ticks, and that chain keeps running only if the new dimension is Hueco Mundo.
			endFight(player, false);
			later(player, 40, OasisService::pulse);
		}
	}

	@SubscribeEvent
	public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			later(player, 60, OasisService::pulse);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		// Deaths in a client-side level are ignored.
		if (dead.level().isClientSide())
			return;

		// A player's death ends their fight.
		if (dead instanceof ServerPlayer player) {
			endFight(player, true);
			return;
		}

		// A slain Fraccion lowers its owner's boundary; the ally speaks up and then leaves.
		if (!dead.entityTags().contains("bc_oasis_fraccion"))
			return;
		// The owner UUID string is written by fight() when the Fraccion is placed. The empty
		// default means there is no owner to look up.
		String owner = dead.getPersistentData().getStringOr("bc_trainee_owner", "");
		MinecraftServer server = dead.level().getServer();
		ServerPlayer player;
		try {
			// A missing server or an empty owner gives no player, and UUID.fromString rejects
			// malformed text with IllegalArgumentException, which is handled below.
			player = owner.isEmpty() || server == null ? null
					: server.getPlayerList().getPlayer(UUID.fromString(owner));
		} catch (IllegalArgumentException bad) {
			player = null;
		}
		if (player == null)
			return;
		// The boundary comes down at once. The ally speaks after 30 ticks and is dissolved 50
		// ticks after that, 80 in all, while placeReport runs at 20 ticks.
		lowerBoundary(player);
		later(player, 30, p -> {
			HumanNpcEntity ally = allyOf(p);
			if (ally == null)
				return;
			p.sendSystemMessage(Component.literal(ally.getName().getString() + ": "
					+ OasisRules.goodWork(p.getGameProfile().name())).withStyle(ChatFormatting.WHITE), true);
			later(p, 50, OasisService::dissolveAlly);
		});
		later(player, 20, OasisService::placeReport);
	}

	// ----- the hunt, the field choice, the Fraccion fight --------------------------------

	private static int stage(ServerPlayer player, String questId) {
		QuestLog.Progress progress = QuestService.log(player).get(questId);
		// Returns -1 for an absent or non-active quest, and otherwise the current stage index.
		return progress != null && progress.status() == QuestLog.Status.ACTIVE ? progress.stage() : -1;
	}

	private static int needed(ServerPlayer player, String questId, int stage) {
		QuestDefinition quest = QuestRegistry.get(questId);
		QuestLog.Progress progress = QuestService.log(player).get(questId);
		if (quest == null || progress == null || quest.objective(stage) == null)
			return 0;
		// Returns the remaining count, floored at 0, so an objective of 5 with progress 7 gives 0.
		// It also returns 0 whenever the quest, the progress or the objective is missing.
		return Math.max(0, quest.objective(stage).count() - progress.count(stage));
	}

	static boolean inHuecoMundo(ServerPlayer player) {
		return player.level().dimension().equals(BleachDimensions.HUECO_MUNDO);
	}

	/**
	 * Drive the whole online arc from the player's state. Reloading mid-story is ordinary, so
	 * nothing here assumes the previous tick happened.
	 */
	public static void pulse(ServerPlayer player) {
		if (player == null)
			return;
		// Only one pulse chain per player; login, respawn, dimension changes and story changes
		// may all ask for one at once.
		if (PULSING.putIfAbsent(player.getUUID(), Boolean.TRUE) != null)
			return;
		step(player);
	}

	private static void step(ServerPlayer player) {
		OasisRules.Line line = line(player);
		boolean keep = false;
		// The chain stops and frees its PULSING entry in several cases: the player has no line, is
		// dead, is outside Hueco Mundo, or has no hunt stage and no Fraccion stage 0 or 1 active.
		if (line != null && player.isAlive() && inHuecoMundo(player)) {
			int hunt = stage(player, line.hunts());
			if (hunt >= 0) {
				keep = true;
				hunts(player, line, hunt);
			}
			int fight = stage(player, line.fraccion());
			// Fraccion stage 0 is the ally choice and stage 1 is the fight. Later stages keep
			// nothing alive here.
			if (fight == 0) {
				keep = true;
				prompt(player, line);
			} else if (fight == 1) {
				keep = true;
				fight(player, line);
			}
		}
		if (!keep) {
			PULSING.remove(player.getUUID());
			return;
		}
		UUID id = player.getUUID();
		MinecraftServer server = player.level().getServer();
		// Re-runs every 100 ticks on the overworld scheduler and fetches the player again by UUID.
		// An offline player ends the chain here; a dead one ends it in step.
		KendoScheduler.runLater(server.overworld(), 100, () -> {
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			if (now == null) {
				PULSING.remove(id);
				return;
			}
			step(now);
		});
	}

	// -- the hunts -----------------------------------------------------------------------

	private static void hunts(ServerPlayer player, OasisRules.Line line, int stage) {
		// Picks the hunt type for this stage. An empty type means the stage has nothing to spawn.
		String type = OasisRules.huntType(stage, player.getRandom().nextInt(OasisRules.DUNE_TYPES.size()));
		if (type.isEmpty())
			return;

		// Drop hunt targets that have fallen too far behind.
		List<Entity> near = TraineeWorld.extras(player, entity -> entity.isAlive()
				&& entity.entityTags().contains("bc_oasis_hunt")
				&& entity.level() == player.level());
		for (Entity e : near) {
			// Targets more than 72 blocks away are discarded. The count below skips removed
			// entities, so they are replaced near the player.
			if (e.distanceTo(player) > 72.0)
				e.discard();
		}
		// Stage 0 counts any dune type, while later stages count only the exact type chosen above.
		long live = near.stream().filter(entity -> entity.isAlive() && !entity.isRemoved()
				&& (stage == 0
						? OasisRules.DUNE_TYPES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())
						: BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals(type)))
				.count();
		// OasisRules.keep sets the target population from the stage and the kills still needed.
		int want = OasisRules.keep(stage, needed(player, line.hunts(), stage));
		QuestDefinition quest = QuestRegistry.get(line.hunts());
		QuestDefinition.Objective objective = quest == null ? null : quest.objective(stage);
		// Nothing spawns while the player is outside the objective's biome, although distant
		// targets were already culled above.
		if (objective != null && objective.area() != null && !objective.area().biome().isEmpty()
				&& !QuestBiomes.inside(player, objective.area().biome()))
			return;
		ServerLevel level = player.level();
		// Spawns only the shortfall: with 1 live target and 3 wanted, two spawn, and none spawn
		// when live is already at or above want.
		for (long i = live; i < want; i++) {
			Vec3 at = spotNear(level, player);
			// The stage-0 warm-up may wander among sand types; real stages demand the exact
			// hollow so visible counts and the objective can never disagree.
			String spawn = stage == 0
					? OasisRules.huntType(0, player.getRandom().nextInt(OasisRules.DUNE_TYPES.size()))
					: type;
			TraineeWorld.hollow(player, level, spawn, at, 0, "bc_oasis_hunt");
		}
	}

	private static Vec3 spotNear(ServerLevel level, ServerPlayer player) {
		RandomSource random = player.getRandom();
		// Picks a uniform angle and a distance from 18 up to 30 blocks, measured from the player.
		double angle = random.nextDouble() * Math.PI * 2;
		double distance = 18.0 + random.nextDouble() * 12.0;
		// Flooring gives the block column that is handed to safeSpot.
		int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
		int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
		return OrderSites.safeSpot(level, x, z, 3.0, random);
	}

	// -- the field choice ----------------------------------------------------------------

	private static void prompt(ServerPlayer player, OasisRules.Line line) {
		// A non-zero counter means the choice is made. It is reported on every pulse for as long
		// as stage 0 stays active.
		if (StoryState.of(player).counter(line.allyCounter()) != 0) {
			// The choice is made; report it to the quest.
			QuestService.onInteract(player, line.alliesKey());
			return;
		}
		// The dialogue opens only when none is open, so the 100-tick pulse does not stack copies
		// of it.
		if (!Dialogues.active(player))
			Dialogues.open(player, "oasis_allies", null);
	}

	// -- the Fraccion --------------------------------------------------------------------

	private static void fight(ServerPlayer player, OasisRules.Line line) {
		ServerLevel level = player.level();
		HumanNpcEntity fraccion = AcademyWorld.find(player, "oasis_fraccion");
		// A Fraccion that is in another level or more than 72 blocks away is removed and placed
		// again near the player.
		if (fraccion != null && (fraccion.level() != level || fraccion.distanceTo(player) > 72.0)) {
			AcademyWorld.remove(player, "oasis_fraccion"::equals);
			fraccion = null;
		}
		if (fraccion == null) {
			Vec3 at = spotNear(level, player);
			// The Fraccion faces opposite to the player's current yaw.
			fraccion = AcademyWorld.place(player, level, "oasis_fraccion", at, player.getYRot() + 180.0F);
			if (fraccion == null)
				return;
			fraccion.addTag("bc_oasis_fraccion");
			// The tag and owner string are what onDeath uses to recognise the kill and find this
			// player.
			fraccion.getPersistentData().putString("bc_trainee_owner", player.getUUID().toString());
			BleachcraftMod.LOGGER.info("Oasis Fraccion placed for {} at {}",
					player.getGameProfile().name(), BlockPos.containing(at));
			// The boundary is centred halfway between the player and the new Fraccion.
			raiseBoundary(player, line, player.position().add(at).scale(0.5));
		} else if (!BOUNDARY.containsKey(player.getUUID())) {
			raiseBoundary(player, line, player.position().add(fraccion.position()).scale(0.5));
		}
		fraccion.remember(player);

		HumanNpcEntity ally = allyOf(player);
		// 1 means the player chose to call an ally.
		if (StoryState.of(player).counter(line.allyCounter()) == 1) {
			// An ally is summoned only when none can be found, so repeated pulses reuse the same
			// ally.
			if (ally == null)
				ally = summonAlly(player, line, level);
			if (ally != null) {
				ally.remember(fraccion);
				fraccion.remember(ally);
				// Runs on every pulse, using the player's current position.
				ally.markPlaced(player.position(), player.getUUID());
			}
		}
	}

	/** The ally, found by its tag or, for a Quincy, by its placed role. */
	public static @Nullable HumanNpcEntity allyOf(ServerPlayer player) {
		// Searches for a live entity tagged bc_oasis_ally first, then falls back to the placed
		// oasis_quincy_ally role if it is alive.
		for (Entity e : TraineeWorld.extras(player, entity -> entity.isAlive() && entity.entityTags().contains("bc_oasis_ally"))) {
			if (e instanceof HumanNpcEntity npc)
				return npc;
		}
		HumanNpcEntity placed = AcademyWorld.find(player, "oasis_quincy_ally");
		return placed != null && placed.isAlive() ? placed : null;
	}

	private static @Nullable HumanNpcEntity summonAlly(ServerPlayer player, OasisRules.Line line, ServerLevel level) {
		// Aims three blocks along +x and +z of the player. The int casts truncate toward zero
		// before safeSpot picks the final spot.
		Vec3 at = OrderSites.safeSpot(level, (int) player.getX() + 3, (int) player.getZ() + 3, 2.0, player.getRandom());
		HumanNpcEntity ally;
		if (line == OasisRules.QUINCY) {
			ally = AcademyWorld.place(player, level, "oasis_quincy_ally", at, player.getYRot());
			if (ally == null)
				return null;
		} else {
			// A lieutenant, tagged to this player.
			ally = RaceNpcs.spawnShinigami(level, RaceNpcs.ShinigamiRank.LIEUTENANT, at,
					player.getYRot(), player.getRandom().nextLong());
			if (ally == null)
				return null;
			TraineeWorld.tag(ally, player, 0);
			ally.markPlaced(at, player.getUUID());
		}
		// Both branches end with this tag, which is what allyOf's first search looks for.
		ally.addTag("bc_oasis_ally");
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.ally.arrives",
				"An ally answers your call").withStyle(ChatFormatting.AQUA), true);
		return ally;
	}

	private static void dissolveAlly(ServerPlayer player) {
		HumanNpcEntity ally = allyOf(player);
		if (ally == null)
			return;
		// kill needs a ServerLevel, so the ally is killed only when its level is one.
		if (ally.level() instanceof ServerLevel level)
			ally.kill(level);
	}

	/** Clean up whatever the fight left behind. Called on death, logout and dimension leave. */
	public static void endFight(ServerPlayer player, boolean died) {
		// Lowering the boundary also clears the fighter cache, even when no boundary was up.
		lowerBoundary(player);
		dissolveAlly(player);
		HumanNpcEntity fraccion = AcademyWorld.find(player, "oasis_fraccion");
		// Removes the role only while the Fraccion is still alive.
		if (fraccion != null && fraccion.isAlive())
			AcademyWorld.remove(player, "oasis_fraccion"::equals);
	}

	// -- the arena boundary ----------------------------------------------------

	/** Players currently inside an Oasis Fraccion boundary, and where it is. */
	private static final Map<UUID, Vec3> BOUNDARY = new ConcurrentHashMap<>();

	/**
	 * put replaces any earlier centre for the player, so raising the boundary again moves it.
	 */
	private static void raiseBoundary(ServerPlayer player, OasisRules.Line line, Vec3 centre) {
		BOUNDARY.put(player.getUUID(), centre);
		// Sends the centre column, the base y (centre floor minus BOUNDARY_DEPTH), the radius, the
		// height, a colour that depends on the line, and the current game time.
		PacketDistributor.sendToPlayer(player, new TournamentBoutPayload(TournamentBoutPayload.Phase.START,
				-1, "", (int) Math.floor(centre.x), (int) Math.floor(centre.z),
				(int) Math.floor(centre.y) - BOUNDARY_DEPTH, BOUNDARY_RADIUS,
				BOUNDARY_HEIGHT, line == OasisRules.QUINCY ? 0x6FA8FF : 0x8FD8FF,
				player.level().getGameTime()));
	}

	private static void lowerBoundary(ServerPlayer player) {
		FIGHTER_CACHE.remove(player.getUUID());
		// The NONE payload is sent only when a boundary was actually removed.
		if (BOUNDARY.remove(player.getUUID()) == null)
			return;
		PacketDistributor.sendToPlayer(player, TournamentBoutPayload.NONE);
	}

	/** No fighter wanders out of the Fraccion's boundary. */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (BOUNDARY.isEmpty())
			return;
		MinecraftServer server = event.getServer();
		// Iterates over a snapshot, so entries can be removed inside the loop.
		for (Map.Entry<UUID, Vec3> entry : List.copyOf(BOUNDARY.entrySet())) {
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			// An offline player, or one outside Hueco Mundo, loses the boundary and cache without
			// any NONE payload being sent.
			if (player == null || !inHuecoMundo(player)) {
				BOUNDARY.remove(entry.getKey());
				FIGHTER_CACHE.remove(entry.getKey());
				continue;
			}
			ServerLevel level = player.level();
			Vec3 centre = entry.getValue();
			guard(level, player, centre);
			// Two slots per player: index 0 holds the Fraccion's UUID and index 1 the ally's.
			UUID[] cached = FIGHTER_CACHE.computeIfAbsent(entry.getKey(), key -> new UUID[2]);
			// Look the fighters up again once a second if the cached ones are gone.
			boolean refresh = level.getGameTime() % 20L == 0L;
			HumanNpcEntity fraccion = cachedNpc(level, cached[0]);
			if (fraccion == null && refresh) {
				fraccion = AcademyWorld.find(player, "oasis_fraccion");
				cached[0] = fraccion == null ? null : fraccion.getUUID();
			}
			if (fraccion != null && fraccion.level() == level)
				guard(level, fraccion, centre);
			HumanNpcEntity ally = cachedNpc(level, cached[1]);
			if (ally == null && refresh) {
				ally = allyOf(player);
				cached[1] = ally == null ? null : ally.getUUID();
			}
			if (ally != null && ally.level() == level)
				guard(level, ally, centre);
		}
	}

	/** UUID cache per player: [0] Fraccion, [1] ally. */
	private static final Map<UUID, UUID[]> FIGHTER_CACHE = new ConcurrentHashMap<>();

	private static @Nullable HumanNpcEntity cachedNpc(ServerLevel level, @Nullable UUID id) {
		// Returns null when the id is null, is not in this level, is not a HumanNpcEntity, or
		// belongs to a dead entity.
		return id != null && level.getEntity(id) instanceof HumanNpcEntity npc && npc.isAlive()
				? npc : null;
	}

	private static void guard(ServerLevel level, Entity fighter, Vec3 centre) {
		// The limit is 31.4 against a radius of 32, and the check is square, per axis. For
		// example, a centre x of 100.7 gives cx 100.5, and a fighter at x 133 has dx 32.5, so it
		// is pulled back to 100.5 + 31.0 = 131.5.
		double limit = 31.4;
		double cx = Math.floor(centre.x) + 0.5;
		double cz = Math.floor(centre.z) + 0.5;
		double dx = fighter.getX() - cx;
		double dz = fighter.getZ() - cz;
		if (Math.abs(dx) <= limit && Math.abs(dz) <= limit)
			return;
		// Pull them back just inside the edge.
		double x = cx + Math.clamp(dx, -limit + 0.4, limit - 0.4);
		double z = cz + Math.clamp(dz, -limit + 0.4, limit - 0.4);
		// Players go through the level-aware teleport that keeps their rotation, while other
		// entities use the plain position teleport.
		if (fighter instanceof ServerPlayer player)
			player.teleportTo(level, x, fighter.getY(), z, Set.of(), player.getYRot(), player.getXRot(), false);
		else
			fighter.teleportTo(x, fighter.getY(), z);
		// Zeroing the velocity and setting hurtMarked makes the reset motion sync to clients, so
		// the fighter does not keep sliding outward.
		fighter.setDeltaMovement(Vec3.ZERO);
		fighter.hurtMarked = true;
		// A strike effect is sent on every fourth tick while a fighter is out of bounds, at the
		// offset clamped to 32 on each axis.
		if (level.getGameTime() % 4L == 0L)
			InnerWorldPayloads.sendStrike(level, new Vec3(
					cx + Math.clamp(dx, -32.0, 32.0),
					fighter.getY() + 1.0,
					cz + Math.clamp(dz, -32.0, 32.0)), 1.0F);
	}

	// ----- helpers ----------------------------------------------------------------------

	/** Run something on the player's behalf after a delay, with the usual liveness checks. */
	static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
		MinecraftServer server = player.level().getServer();
		UUID id = player.getUUID();
		// The action runs only if the player is online and alive when the delay ends; otherwise it
		// is dropped, not retried.
		KendoScheduler.runLater(server.overworld(), ticks, () -> {
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			if (now != null && now.isAlive())
				action.accept(now);
		});
	}

	/** Silbern's first arrival bonfire, or its anchor if none is recorded. */
	static BlockPos silbernBonfire(ServerLevel silbern) {
		List<BlockPos> bonfires = ArrivalBonfire.Data.get(silbern).bonfires();
		// Uses the first recorded bonfire, or the dimension's anchor when the list is empty.
		return bonfires.isEmpty() ? ArrivalBonfire.anchor(silbern) : bonfires.getFirst();
	}
}
