package net.mcreator.bleachcraft.story.arcs;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.story.academy.AcademyRules;
import net.mcreator.bleachcraft.story.academy.AcademyService;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Flags;
import net.mcreator.bleachcraft.story.arcs.hear.HearArc;
import net.mcreator.bleachcraft.story.arcs.seat.SeatArc;
import net.mcreator.bleachcraft.story.arcs.seat.SeatFlags;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.arrancar.ArrancarFlags;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.DivisionPicker;
import net.mcreator.bleachcraft.story.oasis.OasisRules;
import net.mcreator.bleachcraft.story.quest.QuestCondition;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.trainee.TraineeField;
import net.mcreator.bleachcraft.story.trainee.TraineeRules;
import net.mcreator.bleachcraft.story.trainee.TraineeService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * /skip - step the active storyline forward.
 *
 * Two modes:
 *   - /skip quest [&lt;player&gt;] [&lt;id&gt;] completes one quest (the tracked or earliest open one by default)
 *     and then opens the quest that comes next, leaving out closed branch siblings and "again" quests.
 *   - /skip to &lt;milestone&gt; completes every open step of the storyline before the milestone's quest,
 *     then opens the milestone quest. Milestones differ by race (shinigami: arc1..arc6/shikai/bankai;
 *     quincy: arc1..arc6/schrift/vollstandig; arrancar: arc1/arc2/resurreccion).
 */
public final class SkipQuest {
	/** Flags set before a quest is force-completed, since its own code would normally set them. */
	public static final Map<String, List<String>> CODE_FLAGS = Map.of("shinigami_hear/worthy", List.of("shinigami.shikai.named"), "quincy_hear/blood",
			List.of("quincy.blood_drunk"), "shinigami_tenshintai/yoruichi", List.of("shinigami_tenshintai.yoruichi_passed"), "quincy_vollstandig/candice",
			List.of("quincy_vollstandig.candice_passed"), "shinigami_tenshintai/lieutenant", List.of("shinigami.lieutenant.accepted"), "quincy_vollstandig/schutzstaffel",
			List.of("quincy.schutzstaffel.accepted"), "arrancar_resurreccion/pledge", List.of("arrancar_resurreccion.gin_passed"));
	/** Flags set when a quest is opened or skipped past. */
	static final Map<String, List<String>> OPEN_FLAGS = Map.of("academy/aftermath", List.of("academy.scene.aftermath"), "quincy_trainee/hide", List.of("quincy_trainee.choice.hide"),
			"quincy_trainee/fight", List.of("quincy_trainee.choice.fight"));
	/** Mutually exclusive choices: once one has been started, its siblings are closed. */
	public static final List<List<String>> BRANCHES = List.of(List.of("academy/daichi_hunt", "academy/sighting_report"), List.of("academy/demo_kido", "academy/demo_zanjutsu", "academy/demo_hoho"),
			List.of("academy/retreat", "academy/hold_the_line"), List.of("quincy_trainee/chase", "quincy_trainee/report"), List.of("quincy_trainee/hide", "quincy_trainee/fight"));
	/** Quests a skip never opens or completes on its way. */
	public static final Set<String> NOT_OPENED = Set.of("shinigami_tenshintai/lieutenant_again", "quincy_vollstandig/schutzstaffel_again");
	/** Ticks between opening a quest's prerequisites and starting the quest itself. */
	static final int OPEN_DELAY = 40;

	private SkipQuest() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The root node needs the configured skip permission. Naming another player needs
		// gamemaster level on top. A bare word after "quest" first tries the player argument;
		// playerOrOwnQuest falls back to reading it as a quest id.
		dispatcher.register(Commands
				.literal("skip").requires(s -> BleachServerConfig.skipQuestPermission().check(s.permissions()))
				.then(Commands.literal("quest").executes(c -> run(c, c.getSource().getPlayerOrException(), null))
						.then(Commands.argument("player", EntityArgument.player()).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
								.executes(SkipQuest::playerOrOwnQuest)
								.then(Commands.argument("quest", StringArgumentType.greedyString())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(QuestRegistry.ids(), b))
										.executes(c -> run(c, EntityArgument.getPlayer(c, "player"), questId(StringArgumentType.getString(c, "quest"))))))
						.then(Commands.argument("quest_id", StringArgumentType.greedyString())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(QuestRegistry.ids(), b))
								.executes(c -> run(c, c.getSource().getPlayerOrException(), questId(StringArgumentType.getString(c, "quest_id"))))))
				.then(Commands.literal("to")
						.then(Commands
								.argument("milestone", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(
										c.getSource().getPlayer() == null ? MILESTONE_NAMES : milestones(c.getSource().getPlayer()).keySet(), b))
								.executes(c -> runTo(c, c.getSource().getPlayerOrException()))
								.then(Commands.argument("player", EntityArgument.player()).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
										.executes(c -> runTo(c, EntityArgument.getPlayer(c, "player")))))));
	}

	// --- /skip to <milestone> -------------------------------------------------------------------

	/** Suggestion fallback (no player context yet): the union of the milestones, race-checked at run. */
	static final List<String> MILESTONE_NAMES = List.of("arc1", "arc2", "arc3", "arc4", "arc5", "arc6", "shikai", "bankai", "schrift", "vollstandig", "resurreccion");

	/**
	 * The milestone to quest map for {@code player}'s race: arrancar, quincy or shinigami;
	 * empty for any other race.
	 */
	public static Map<String, String> milestones(ServerPlayer player) {
		// Only HOLLOW with the ARRANCAR sub-faction gets the arrancar map; other hollows fall
		// through to the empty map.
		FactionIdentity.Faction main = Factions.ofPlayer(player).main();
		if (main == FactionIdentity.Faction.HOLLOW && Factions.ofPlayer(player).sub() == FactionIdentity.SubFaction.ARRANCAR)
			return milestonesArrancar();
		if (main == FactionIdentity.Faction.QUINCY)
			return milestones(true);
		if (main == FactionIdentity.Faction.SHINIGAMI)
			return milestones(false);
		return Map.of();
	}

	/** Arrancar storyline milestones; resurreccion is another name for arc2. */
	static Map<String, String> milestonesArrancar() {
		Map<String, String> out = new LinkedHashMap<>();
		out.put("arc1", "arrancar_numeros/soulweaver");
		out.put("arc2", "arrancar_resurreccion/patrol");
		out.put("resurreccion", "arrancar_resurreccion/patrol");
		return out;
	}

	/**
	 * LinkedHashMap keeps insertion order, which is the order of the milestone list in skipTo's
	 * failure message.
	 */
	static Map<String, String> milestones(boolean quincy) {
		Map<String, String> out = new LinkedHashMap<>();
		// arc1 is the first trainee (quincy) or academy (shinigami) quest.
		out.put("arc1", (quincy ? TraineeRules.QUESTS : AcademyRules.QUESTS).getFirst());
		// arc2: the disappearance arc's first quest.
		out.put("arc2", quincy ? "quincy_disappearance/sensing" : "shinigami_disappearance/sensing");
		// arc3: the first oasis quest.
		out.put("arc3", (quincy ? OasisRules.QUINCY : OasisRules.SHINIGAMI).quests().getFirst());
		String arc4 = (quincy ? HearArc.QUINCY_ORDER : HearArc.SHINIGAMI_ORDER).getFirst();
		out.put("arc4", arc4);
		out.put(quincy ? "schrift" : "shikai", arc4); // same quest, race-appropriate name
		// arc5: the first seat-run quest.
		out.put("arc5", SeatFlags.quest(quincy, SeatFlags.STEPS.getFirst()));
		// arc6: the first arc-6 quest.
		String arc6 = (quincy ? Arc6Flags.QUINCY_ORDER : Arc6Flags.SHINIGAMI_ORDER).getFirst();
		out.put("arc6", arc6);
		out.put(quincy ? "vollstandig" : "bankai", arc6); // same quest, race-appropriate name
		return out;
	}

	private static int runTo(CommandContext<CommandSourceStack> context, ServerPlayer player) {
		String result = skipTo(player, StringArgumentType.getString(context, "milestone"));
		// A leading "!" marks failure; it is stripped before the text is sent.
		boolean ok = !result.startsWith("!");
		if (ok)
			context.getSource().sendSuccess(() -> Component.literal(result), true);
		else
			context.getSource().sendFailure(Component.literal(result.substring(1)));
		return ok ? 1 : 0;
	}

	/** Drop the player straight onto {@code milestone}: complete every step before it, then open it. */
	public static String skipTo(ServerPlayer player, String milestone) {
		String name = player.getGameProfile().name();
		Map<String, String> milestones = milestones(player);
		if (milestones.isEmpty())
			return "!" + name + "'s race has no storyline to skip through";
		// Keys are lower case, so the typed milestone is matched case-insensitively.
		String target = milestones.get(milestone.toLowerCase(Locale.ROOT));
		if (target == null)
			return "!No milestone " + milestone + " for " + name + "; one of " + String.join(", ", milestones.keySet());
		List<String> order = order(player);
		int index = order.indexOf(target);
		if (index < 0 || QuestRegistry.get(target) == null)
			return "!" + target + " is not in " + name + "'s storyline";
		// A milestone that is already complete is refused rather than reopened.
		if (QuestService.state(player, target) == QuestConditions.State.COMPLETE)
			return "!" + name + " is already past " + milestone;

		int skipped = 0;
		StoryState state = StoryState.of(player);
		// Only steps strictly before the target are completed; the target itself is opened
		// afterwards.
		for (int i = 0; i < index; i++) {
			String id = order.get(i);
			if (QuestService.state(player, id) == QuestConditions.State.COMPLETE)
				continue; // already done - leave it untouched
			// closed() is re-checked as the loop completes steps. In a branch group where nothing
			// was started, the first sibling in order gets completed and every later sibling then
			// counts as closed.
			if (NOT_OPENED.contains(id) || closed(player, id))
				continue; // again-quests and unchosen branches are not part of the completed path
			if (QuestRegistry.get(id) == null)
				continue; // not a registered quest - nothing to complete
			// Skipped steps never pass through open(), so their open flags are set here.
			for (String flag : OPEN_FLAGS.getOrDefault(id, List.of()))
				state.setFlag(flag, true);
			// Seat-run finals are completed without afterComplete, so SeatArc.afterFinal does not
			// run for them.
			boolean scenes = !id.equals(SeatFlags.quest(false, "final")) && !id.equals(SeatFlags.quest(true, "final")); // finals skip their after-completion work
			if (complete(player, id, scenes))
				skipped++;
		}
		BleachcraftMod.LOGGER.info("/skip to {}: {} steps completed for {}, opening {}", milestone, skipped, name, target);
		// The target is opened only if it has not been started, and five ticks later, after the
		// completions above.
		if (QuestService.state(player, target) == QuestConditions.State.NONE)
			StoryArcs.later(player, 5, p -> open(p, target));
		return "Skipped " + skipped + " steps for " + name + "; opening " + target;
	}

	/** /skip quest &lt;arg&gt;: a player name, or, if no such player, a quest id for the sender. */
	private static int playerOrOwnQuest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		try {
			return run(context, EntityArgument.getPlayer(context, "player"), null);
		} catch (CommandSyntaxException noPlayer) {
			// The last word of the typed input is taken as the quest id.
			String typed = context.getInput().substring(context.getInput().lastIndexOf(' ') + 1);
			String id = questId(typed);
			// If that word is not a registered quest either, the original "no player" error is
			// rethrown.
			if (QuestRegistry.get(id) == null)
				throw noPlayer;
			return run(context, context.getSource().getPlayerOrException(), id);
		}
	}

	/** Normalises typed quest text: strips quotes, leading slashes and the mod namespace. */
	public static String questId(String typed) {
		// A null input becomes "". Example: "\"/bleachcraft:Academy\\Graduation\"" becomes
		// "academy/graduation".
		String id = typed == null ? "" : typed.trim();
		// The length check keeps a lone quote from being treated as a quoted pair.
		if (id.length() >= 2 && (id.startsWith("\"") && id.endsWith("\"") || id.startsWith("'") && id.endsWith("'")))
			id = id.substring(1, id.length() - 1).trim();
		while (id.startsWith("/"))
			id = id.substring(1);
		// The namespace is matched before lower-casing, so only the lower-case prefix is stripped.
		if (id.startsWith("bleachcraft:"))
			id = id.substring("bleachcraft".length() + 1);
		return id.replace('\\', '/').toLowerCase(Locale.ROOT);
	}

	private static int run(CommandContext<CommandSourceStack> context, ServerPlayer player, @Nullable String quest) throws CommandSyntaxException {
		String result = skip(player, quest);
		boolean ok = !result.startsWith("!");
		if (ok)
			context.getSource().sendSuccess(() -> Component.literal(result), true);
		else
			context.getSource().sendFailure(Component.literal(result.substring(1)));
		return ok ? 1 : 0;
	}

	/** The skip, returning a chat line; a leading {@code !} marks failure (for the caller's feedback). */
	public static String skip(ServerPlayer player, @Nullable String questId) {
		List<String> order = order(player);
		// An empty id is treated like no id: the tracked or earliest open storyline quest is used.
		String target = questId != null && !questId.isEmpty() ? questId : current(player, order);
		String name = player.getGameProfile().name();
		if (target == null) {
			// No quest in progress: open the next story quest.
			String next = next(player, order, -1);
			if (next == null)
				return "!" + name + " has no open story quest and no next step";
			open(player, next);
			return "Opened " + next + " for " + name;
		}
		QuestDefinition quest = QuestRegistry.get(target);
		if (quest == null)
			return "!No quest " + target;
		// Repeatable quests may be completed again.
		if (QuestService.state(player, target) == QuestConditions.State.COMPLETE && !quest.repeatable())
			return "!" + target + " is already complete for " + name;
		if (!complete(player, target, true))
			return "!" + target + " could not be completed";
		BleachcraftMod.LOGGER.info("/skip quest: {} completed for {}", target, name);
		// A target outside the storyline gives index -1, so the search for the next quest starts
		// from the beginning.
		String next = next(player, order, order.indexOf(target));
		if (next == null) {
			// Nothing to open directly: let the story arcs start whatever comes next.
			StoryArcs.later(player, 5, StoryArcs::tryStart);
			return "Skipped " + target + " for " + name;
		}
		StoryArcs.later(player, 5, p -> open(p, next));
		return "Skipped " + target + " for " + name + "; next: " + next;
	}

	/**
	 * Complete one quest: set its code flags, update the seat round, force-complete it and, when
	 * {@code scenes} is true, run the work that follows its completion.
	 */
	public static boolean complete(ServerPlayer player, String quest, boolean scenes) {
		StoryState state = StoryState.of(player);
		// Code flags and the seat round are applied before forceComplete and stay applied if it
		// returns false.
		for (String flag : CODE_FLAGS.getOrDefault(quest, List.of()))
			state.setFlag(flag, true);
		seatRound(player, quest);
		if (!QuestService.forceComplete(player, quest))
			return false;
		if (scenes)
			afterComplete(player, quest);
		return true;
	}

	// --- the storyline -------------------------------------------------------------------------

	/** {@code player}'s storyline in order; empty for races without one. */
	public static List<String> order(ServerPlayer player) {
		FactionIdentity.Faction main = Factions.ofPlayer(player).main();
		boolean quincy = main == FactionIdentity.Faction.QUINCY;
		if (main == FactionIdentity.Faction.HOLLOW && Factions.ofPlayer(player).sub() == FactionIdentity.SubFaction.ARRANCAR)
			return ArrancarFlags.ORDER;
		if (quincy || main == FactionIdentity.Faction.SHINIGAMI)
			return order(quincy);
		return List.of();
	}

	/** The quincy or shinigami storyline, from the first arc to arc 6. */
	public static List<String> order(boolean quincy) {
		// Copied into a new list so the appends below leave the source lists untouched. The
		// concatenation order is the storyline order that skipTo's "before the milestone" relies
		// on.
		List<String> out = new ArrayList<>(quincy ? TraineeRules.QUESTS : AcademyRules.QUESTS);
		out.addAll(quincy ? StoryArcs.QUINCY_ORDER : StoryArcs.SHINIGAMI_ORDER);
		out.addAll((quincy ? OasisRules.QUINCY : OasisRules.SHINIGAMI).quests());
		out.addAll(quincy ? HearArc.QUINCY_ORDER : HearArc.SHINIGAMI_ORDER);
		for (String step : SeatFlags.STEPS)
			out.add(SeatFlags.quest(quincy, step));
		out.addAll(quincy ? Arc6Flags.QUINCY_ORDER : Arc6Flags.SHINIGAMI_ORDER);
		return out;
	}

	/** The storyline quest the player has effectively reached (tracked, else earliest open). */
	static @Nullable String current(ServerPlayer player, List<String> order) {
		QuestLog log = QuestService.log(player);
		String tracked = log.tracked();
		// The tracked quest wins only when it belongs to this storyline and is ACTIVE or READY.
		if (tracked != null && order.contains(tracked) && isOpen(player, tracked))
			return tracked;
		for (String id : order)
			if (isOpen(player, id))
				return id;
		return null; // nothing open
	}

	private static boolean isOpen(ServerPlayer player, String id) {
		QuestConditions.State state = QuestService.state(player, id);
		return state == QuestConditions.State.ACTIVE || state == QuestConditions.State.READY;
	}

	/** The next storyline quest to open after index {@code from} (skipping finished/branch-closed/again quests), or null if the next one is already started. */
	static @Nullable String next(ServerPlayer player, List<String> order, int from) {
		// Math.max turns the -1 from an unknown or absent index into a search from index 0.
		for (int i = Math.max(0, from + 1); i < order.size(); i++) {
			String id = order.get(i);
			QuestConditions.State state = QuestService.state(player, id);
			if (state == QuestConditions.State.COMPLETE || NOT_OPENED.contains(id) || closed(player, id))
				continue;
			// The first quest that is neither finished nor skipped decides. If it is ACTIVE or
			// READY, the result is null and later quests are not considered.
			return state == QuestConditions.State.NONE ? id : null; // only quests not started yet are opened
		}
		return null;
	}

	/**
	 * Any state other than NONE on a sibling closes the quest, so merely starting a branch closes
	 * the others.
	 */
	private static boolean closed(ServerPlayer player, String id) {
		for (List<String> group : BRANCHES)
			if (group.contains(id))
				for (String other : group)
					if (!other.equals(id) && QuestService.state(player, other) != QuestConditions.State.NONE)
						return true;
		return false;
	}

	/**
	 * Open a quest: grant its prerequisites, set its open flags, and after {@link #OPEN_DELAY} ticks
	 * start it if it is still not started.
	 */
	static void open(ServerPlayer player, String next) {
		QuestDefinition quest = QuestRegistry.get(next);
		// Unregistered or already started quests are left alone.
		if (quest == null || QuestService.state(player, next) != QuestConditions.State.NONE)
			return;
		StoryState state = StoryState.of(player);
		for (QuestCondition condition : quest.prerequisites())
			grant(player, condition);
		for (String flag : OPEN_FLAGS.getOrDefault(next, List.of()))
			state.setFlag(flag, true);
		// The arcs get a chance to start the quest themselves first. The forced start after
		// OPEN_DELAY (40 ticks) runs only if it is still NONE.
		StoryArcs.tryStart(player);
		StoryArcs.later(player, OPEN_DELAY, p -> {
			if (QuestService.state(p, next) == QuestConditions.State.NONE) {
				QuestService.StartResult result = QuestService.start(p, next, true);
				BleachcraftMod.LOGGER.info("/skip quest: {} opened for {} ({})", next, p.getGameProfile().name(), result);
			}
			// The top-up and mission resume run whether or not the quest was started here.
			AcademyService.topUpAfterSkip(p);
			TraineeField.resumeMissionsAfterSkip(p);
		});
	}

	/** Satisfy one prerequisite by its grant (flag set, level raised, quest completed, any/all recursed). */
	private static void grant(ServerPlayer player, QuestCondition cond) {
		// Conditions that already hold are left as they are, so satisfied prerequisites are not
		// re-applied.
		if (QuestConditions.test(cond, QuestService.context(player)))
			return;
		switch (cond.type()) {
			case "flag" -> StoryState.of(player).setFlag(cond.arg("flag"), true);
			case "not_flag" -> StoryState.of(player).setFlag(cond.arg("flag"), false);
			case "level_at_least" -> raiseLevel(player, intArg(cond.arg("value")));
			// A prerequisite quest is completed without its after-completion work.
			case "quest_complete" -> complete(player, cond.arg("quest"), false);
			case "all" -> cond.parts().forEach(part -> grant(player, part));
			case "any" -> {
				// For "any", only the first part is granted; an empty list grants nothing.
				if (!cond.parts().isEmpty())
					grant(player, cond.parts().getFirst());
			}
			default -> {
			}
		}
	}

	/** Levels only ever go up - skipping past a level gate raises, never lowers. */
	static void raiseLevel(ServerPlayer player, int level) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Without player variables nothing happens. The level is never lowered.
		if (vars == null || vars.Level >= level)
			return;
		// The new level is applied to stats, synced to the client and passed to race progression,
		// in that order, before the player is told.
		vars.Level = level;
		BleachStatService.onLevelSet(vars);
		vars.syncPlayerVariables(player);
		RaceProgression.afterAdminLevelSet(player);
		player.sendSystemMessage(Component.literal("Your level has been set to " + level));
	}

	/** A seat-run round quest (steps 1 to 4) raises the seat-round counter to its step and calls off a running bout. */
	private static void seatRound(ServerPlayer player, String quest) {
		for (boolean quincy : new boolean[]{false, true}) {
			// The step is the text after the first '/', and it counts only when the quest starts
			// with that race's seat line. Index 0 and indexes above 4 are ignored.
			int index = SeatFlags.STEPS.indexOf(quest.startsWith(SeatFlags.line(quincy) + "/") ? quest.substring(quest.indexOf('/') + 1) : "");
			if (index < 1 || index > 4)
				continue;
			// A running bout is called off before the round counter moves.
			if (Tournament.inBout(player))
				Tournament.callOff(player);
			StoryState state = StoryState.of(player);
			// The round counter only goes up. A step at index 3 lifts a counter of 1 to 3 and
			// leaves a counter of 4 alone.
			if (state.counter(SeatFlags.round(quincy)) < index)
				state.set(SeatFlags.round(quincy), index);
		}
	}

	/** Work that would have run when the step completed for real. */
	private static void afterComplete(ServerPlayer player, String quest) {
		if ("academy/graduation".equals(quest)) {
			// Open the division pick only when the player has no squad yet.
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			// The picker opens 20 ticks later.
			if (vars != null && vars.Squad == 0)
				StoryArcs.later(player, 20, p -> DivisionPicker.open(p, null));
		} else if ("quincy_trainee/oath".equals(quest)) {
			TraineeService.oath(player);
		} else if (quest.equals(SeatFlags.quest(false, "final")) || quest.equals(SeatFlags.quest(true, "final"))) {
			// The race passed on comes from the id's "quincy" prefix, not from which final
			// matched.
			SeatArc.afterFinal(player, quest.startsWith("quincy"));
		}
	}

	private static int intArg(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException bad) {
			// A level gate read as 0 then raises nothing, because raiseLevel never lowers.
			return 0; // a malformed value counts as 0
		}
	}
}
