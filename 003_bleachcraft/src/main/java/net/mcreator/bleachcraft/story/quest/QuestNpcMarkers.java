package net.mcreator.bleachcraft.story.quest;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * Subscribes the static handlers below to the game event bus, so per-player marker state lives in
 * the static SENT map rather than in an instance.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestNpcMarkers {
	/** Each player's markers are recomputed once per this many ticks; the
	 *  payload only ships on change. */
	static final int REFRESH_TICKS = 20;

	private QuestNpcMarkers() {
	}

	/** What a quest-NPC glow shows the player. FIGHT is reserved for duel
	 *  steps. */
	public enum Mark {OFFER, NEXT, FIGHT}
	/**
	 * A main story is keyed by its questline; home may be empty, and such a story never falls back
	 * to a home step in guide.
	 */
	public record MainStory(String questline, String title, String home, String finale,
			java.util.List<String> order, net.mcreator.bleachcraft.faction.FactionIdentity.Faction faction) {
	}

	/** Duel steps — a step that is an interact with an academy duel key, so
	 *  the glow reads "fight", not "talk". */
	static boolean fightStep(QuestDefinition.@Nullable Objective objective) {
		return objective != null && objective.type() == ObjectiveType.INTERACT
				&& objective.key().startsWith("academy.duel.");
	}

	/**
	 * Both arrancar stories share the HOLLOW faction and split one ordered list at index 5, so
	 * ArrancarFlags.ORDER must hold at least ten entries or class init fails.
	 */
	public static final java.util.List<MainStory> MAIN_STORIES = java.util.List.of(
			new MainStory("academy", "quest.bleachcraft.story.academy", "onabara",
					"academy/graduation", net.mcreator.bleachcraft.story.academy.AcademyRules.QUESTS,
					net.mcreator.bleachcraft.faction.FactionIdentity.Faction.SHINIGAMI),
			new MainStory("quincy_trainee", "quest.bleachcraft.story.quincy_trainee", "quilge",
					"quincy_trainee/oath", net.mcreator.bleachcraft.story.trainee.TraineeRules.QUESTS,
					net.mcreator.bleachcraft.faction.FactionIdentity.Faction.QUINCY),
			new MainStory("arrancar_numeros", "quest.bleachcraft.story.arrancar_numeros", "",
					"arrancar_numeros/inner_vasto",
					net.mcreator.bleachcraft.story.arrancar.ArrancarFlags.ORDER.subList(0, 5),
					net.mcreator.bleachcraft.faction.FactionIdentity.Faction.HOLLOW),
			new MainStory("arrancar_resurreccion", "quest.bleachcraft.story.arrancar_resurreccion", "",
					"arrancar_resurreccion/pledge",
					net.mcreator.bleachcraft.story.arrancar.ArrancarFlags.ORDER.subList(5, 10),
					net.mcreator.bleachcraft.faction.FactionIdentity.Faction.HOLLOW));

	public record Step(MainStory story, String npc, String quest) {
	}

	/** Next main-story steps for the player: nothing while one of their story
	 *  quests is active, otherwise the givers of the story quests `available`
	 *  lets them take, in story order. With none of those, a begun but
	 *  unfinished story points at its home NPC. */
	public static java.util.List<Step> guide(Collection<QuestDefinition> quests, QuestLog log,
			Predicate<String> available) {
		// Passing a predicate that accepts every story means faction never filters these steps.
		return guide(quests, log, available, story -> true);
	}

	/** The next story chapter the player only lacks the level for, when none
	 *  of their story quests is in progress. */
	static net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload.@Nullable GuideLine levelWait(net.minecraft.server.level.ServerPlayer player,
			QuestLog log, QuestConditions.Context context) {
		net.mcreator.bleachcraft.faction.FactionIdentity.Faction faction = net.mcreator.bleachcraft.faction.Factions
				.ofPlayer(player).main();
		// Only Shinigami and Quincy have a level-gated chapter order here; every other faction
		// gets no waiting line.
		if (faction != net.mcreator.bleachcraft.faction.FactionIdentity.Faction.SHINIGAMI
				&& faction != net.mcreator.bleachcraft.faction.FactionIdentity.Faction.QUINCY)
			return null;
		java.util.List<String> order = net.mcreator.bleachcraft.story.arcs.SkipQuest
				.order(faction == net.mcreator.bleachcraft.faction.FactionIdentity.Faction.QUINCY);
		for (String id : order) {
			QuestLog.Progress progress = log.get(id);
			if (progress != null && progress.status() == QuestLog.Status.ACTIVE) return null;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Level is floored, so a level of 4.9 counts as 4 against a gate of 5.
		int level = vars == null ? 0 : (int) Math.floor(vars.Level);
		for (String id : order) {
			// Quests the log already knows, in any status, are skipped; only untouched chapters
			// can be waited on.
			if (log.get(id) != null) continue;
			QuestDefinition quest = QuestRegistry.get(id);
			if (quest == null) continue;
			int need = net.mcreator.bleachcraft.story.arcs.StoryArcs.levelGate(quest);
			// A gate at or below the player's level is not a wait, so the loop moves on to the
			// next chapter.
			if (need <= level)
				continue;
			// All other conditions must already pass, so the line only appears when level alone
			// blocks the chapter.
			if (!QuestConditions.all(net.mcreator.bleachcraft.story.arcs.StoryArcs.withoutLevel(quest), context))
				continue;
			return new net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload.GuideLine(
					"quest.bleachcraft.guide.next_chapter", "#level:" + need, quest.title());
		}
		return null;
	}

	static Predicate<MainStory> mine(net.minecraft.server.level.ServerPlayer player) {
		net.mcreator.bleachcraft.faction.FactionIdentity.Faction faction = net.mcreator.bleachcraft.faction.Factions
				.ofPlayer(player).main();
		return story -> story.faction() == faction;
	}

	public static java.util.List<Step> guide(Collection<QuestDefinition> quests, QuestLog log,
			Predicate<String> available, Predicate<MainStory> mine) {
		// Any active quest from one of the player's stories suppresses the whole guide, even one
		// the available predicate would reject.
		for (QuestDefinition quest : quests)
			if (mainStory(quest) == null)
				continue;
			else if (mine.test(mainStory(quest)) && log.get(quest.id()) != null
					&& log.get(quest.id()).status() == QuestLog.Status.ACTIVE)
				return java.util.List.of();
		java.util.List<Step> steps = new java.util.ArrayList<>();
		for (QuestDefinition quest : quests) {
			MainStory story = mainStory(quest);
			if (story == null || !mine.test(story) || quest.giver().isEmpty())
				continue;
			if (!available.test(quest.id()))
				continue;
			steps.add(new Step(story, quest.giver(), quest.id()));
		}
		// Steps whose quest is missing from the story order sort last; the sort is stable, so
		// their registry order is kept.
		steps.sort(java.util.Comparator.comparingInt(step -> {
			int at = step.story().order().indexOf(step.quest());
			return at < 0 ? Integer.MAX_VALUE : at;
		}));
		// Home steps are a fallback only: with any giver step present, no story points home.
		if (steps.isEmpty())
			for (MainStory story : MAIN_STORIES) {
				if (!mine.test(story) || story.home().isEmpty() || !begun(story, quests, log)
						|| complete(log, story.finale()))
					continue;
				// An empty quest id marks a home step; resolve then shows an empty title for it.
				steps.add(new Step(story, story.home(), ""));
			}
		return steps;
	}

	/**
	 * Begun means the log holds any quest of that questline, whatever its status.
	 */
	private static boolean begun(MainStory story, Collection<QuestDefinition> quests, QuestLog log) {
		for (QuestDefinition quest : quests)
			if (story.questline().equals(quest.questline()) && log.get(quest.id()) != null)
				return true;
		return false;
	}

	private static boolean complete(QuestLog log, String questId) {
		QuestLog.Progress progress = log.get(questId);
		return progress != null && progress.status() == QuestLog.Status.COMPLETE;
	}

	/** Which main story a quest belongs to, by its questline; orders and
	 *  quests without a questline belong to none. */
	static @Nullable MainStory mainStory(@Nullable QuestDefinition quest) {
		if (quest == null || quest.isOrder() || quest.questline().isEmpty())
			return null;
		for (MainStory story : MAIN_STORIES)
			if (story.questline().equals(quest.questline()))
				return story;
		return null;
	}

	/** NPC a step asks the player to seek out. */
	static String talkNpc(QuestDefinition quest, QuestDefinition.@Nullable Objective objective) {
		if (objective == null)
			return "";
		return switch (objective.type()) {
			// The npc field may list several NPCs joined by "|"; marks splits them.
			case TALK_TO, INTERACT -> objective.npc();
			case TURN_IN -> QuestRules.turnInNpc(quest, objective);
			default -> "";
		};
	}

	/** NPC → mark to glow for this player: the NPCs of active story steps,
	 *  then the guide steps, then givers of quests `available` lets the player
	 *  take. An NPC already marked keeps its first mark over an offer. */
	public static Map<String, Mark> marks(Collection<QuestDefinition> quests, QuestLog log,
			Predicate<String> available) {
		return marks(quests, log, available, story -> true);
	}

	public static Map<String, Mark> marks(Collection<QuestDefinition> quests, QuestLog log,
			Predicate<String> available, Predicate<MainStory> mine) {
		Map<String, Mark> marks = new LinkedHashMap<>();
		/* A tracked, active story quest pins the markers: while it runs, no
		   other story quest's step marks. */
		QuestLog.Progress trackedProgress = log.tracked().isEmpty() ? null : log.get(log.tracked());
		boolean trackedStory = false;
		if (trackedProgress != null && trackedProgress.status() == QuestLog.Status.ACTIVE)
			for (QuestDefinition quest : quests)
				if (quest.id().equals(log.tracked()) && mainStory(quest) != null)
					trackedStory = true;
		for (QuestDefinition quest : quests) {
			QuestLog.Progress progress = log.get(quest.id());
			if (mainStory(quest) != null
					&& progress != null && progress.status() == QuestLog.Status.ACTIVE && mine.test(mainStory(quest))
					&& (!trackedStory || quest.id().equals(log.tracked()))) {
				QuestDefinition.Objective current = QuestRules.current(quest, progress);
				String npc = talkNpc(quest, current);
				Mark mark = fightStep(current) ? Mark.FIGHT : Mark.NEXT;
				for (String one : npc.split("\\|"))
					if (!one.isEmpty())
						marks.put(one, mark);
			}
		}
		/* guide goes after the active steps but before the give-quests, so an
		   NPC serving both reads as the story's next step, not a new quest. */
		for (Step step : guide(quests, log, available, mine))
			marks.put(step.npc(), Mark.NEXT);
		for (QuestDefinition quest : quests) {
			// containsKey keeps any earlier mark, so an offer never displaces NEXT or FIGHT.
			if (quest.isOrder() || quest.giver().isEmpty() || marks.containsKey(quest.giver()))
				continue;
			if (mainStory(quest) != null && !mine.test(mainStory(quest)))
				continue;
			if (available.test(quest.id()))
				marks.put(quest.giver(), Mark.OFFER);
		}
		return marks;
	}

	/** The markers for one player's current quest state; NONE when nothing
	 *  needs showing. */
	public static QuestNpcMarkerPayload resolve(net.minecraft.server.level.ServerPlayer player) {
		QuestLog log = QuestService.log(player);
		/* `available` is memoized and reused by the guide below, so each
		   quest is checked once, not twice. */
		QuestConditions.Context context = QuestService.context(player, log);
		java.util.Map<String, Boolean> availableMemo = new java.util.HashMap<>();
		Predicate<String> ownRace = ownStory(player);
		// ownRace runs first, so quests from another faction's story are never evaluated or
		// memoized.
		Predicate<String> available = id -> ownRace.test(id)
				&& availableMemo.computeIfAbsent(id, context::available);
		Collection<QuestDefinition> quests = QuestRegistry.all().values();
		Predicate<MainStory> mine = mine(player);
		Map<String, Mark> marks = marks(quests, log, available, mine);
		java.util.List<QuestNpcMarkerPayload.GuideLine> guide = new java.util.ArrayList<>();
		// guide is computed a second time here, after marks already ran it; the memo makes the
		// repeated available checks cheap.
		for (Step step : guide(quests, log, available, mine)) {
			QuestDefinition quest = QuestRegistry.get(step.quest());
			net.mcreator.bleachcraft.story.npc.StoryNpcDefinition npc = net.mcreator.bleachcraft.story.npc.StoryNpcs
					.byId(step.npc());
			guide.add(new QuestNpcMarkerPayload.GuideLine(step.story().title(),
					npc == null ? step.npc() : npc.nameKey(), quest == null ? "" : quest.title()));
		}
		/* With no guide step, point at the level the next chapter needs. */
		QuestNpcMarkerPayload.GuideLine waiting = levelWait(player, log, context);
		// The level wait is computed regardless but only shown when there is no guide step.
		if (waiting != null && guide.isEmpty())
			guide.add(waiting);
		if (marks.isEmpty() && guide.isEmpty())
			return QuestNpcMarkerPayload.NONE;
		return new QuestNpcMarkerPayload(marks, guide);
	}

	/** Passes quests outside any main story, and main-story quests only of
	 *  the player's own faction's story. */
	static Predicate<String> ownStory(net.minecraft.server.level.ServerPlayer player) {
		net.mcreator.bleachcraft.faction.FactionIdentity.Faction main = net.mcreator.bleachcraft.faction.Factions
				.ofPlayer(player).main();
		String own = main == net.mcreator.bleachcraft.faction.FactionIdentity.Faction.SHINIGAMI ? "academy"
				: main == net.mcreator.bleachcraft.faction.FactionIdentity.Faction.QUINCY ? "quincy_trainee" : "";
		return id -> {
			QuestDefinition quest = QuestRegistry.get(id);
			MainStory story = quest == null ? null : mainStory(quest);
			return story == null || story.questline().equals(own) || story.faction() == main;
		};
	}

	/** The NPC of the first guide step — same steps the glow uses. */
	static @Nullable String guideNpc(net.minecraft.server.level.ServerPlayer player) {
		return guideNpc(player, QuestService.log(player));
	}

	/** Same, against the given quest log. */
	public static @Nullable String guideNpc(net.minecraft.server.level.ServerPlayer player, QuestLog log) {
		QuestConditions.Context context = QuestService.context(player, log);
		Predicate<String> ownRace = ownStory(player);
		java.util.List<Step> steps = guide(QuestRegistry.all().values(), log,
				id -> ownRace.test(id) && context.available(id), mine(player));
		return steps.isEmpty() ? null : steps.getFirst().npc();
	}

	/** Re-send this player their markers, only when they actually changed. */
	public static void refresh(net.minecraft.server.level.ServerPlayer player) {
		if (player == null || player.connection == null)
			return;
		QuestNpcMarkerPayload now = resolve(player);
		// put stores the new payload before the compare, so the map always holds the last resolved
		// state even when sending is skipped; this relies on payload equals comparing content.
		if (now.equals(SENT.put(player.getUUID(), now)))
			return;
		net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, now);
	}

	private static final Map<UUID, QuestNpcMarkerPayload> SENT =
			new java.util.concurrent.ConcurrentHashMap<>();

	/** The repeating push, staggered across players by entity id. The
	 *  shown-set dedup makes it a server-side compare, not a packet per tick. */
	@SubscribeEvent
	public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
		int tick = event.getServer().getTickCount();
		for (net.minecraft.server.level.ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			// floorMod keeps the phase non-negative; with 20 ticks each player refreshes once a
			// second at phase 10, spread by entity id.
			if (Math.floorMod(tick + player.getId(), REFRESH_TICKS) != REFRESH_TICKS / 2)
				continue;
			if (player.isAlive())
				refresh(player);
		}
	}

	/** Forget a player's shown set on logout, or the map slowly fills with
	 *  UUIDs that will never log in again. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		SENT.remove(event.getEntity().getUUID());
	}

	/**
	 * Same removal as on logout; a cleared entry forces the next refresh to send even if
	 * unchanged.
	 */
	static void forget(java.util.UUID player) {
		SENT.remove(player);
	}
}
