package net.mcreator.bleachcraft.story.arcs;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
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
 * {@code /skip quest [player] [quest]}: completes a story quest, by default
 * the open one. When nothing is open it opens the next step in the story
 * order instead.
 */
public final class SkipQuest {

	/**
	 * Holds only static command logic; never instantiated.
	 */
	private SkipQuest() {}

	/// Flags set when a quest is completed by skipping, standing in for what
	/// the quest's real gate would have set.
	public static final Map<String, List<String>> CODE_FLAGS = Map.of(
			"shinigami_hear/worthy", List.of("shinigami.shikai.named"),
			"quincy_hear/blood", List.of("quincy.blood_drunk"),
			"shinigami_tenshintai/yoruichi", List.of("shinigami_tenshintai.yoruichi_passed"),
			"quincy_vollstandig/candice", List.of("quincy_vollstandig.candice_passed"),
			"shinigami_tenshintai/lieutenant", List.of("shinigami.lieutenant.accepted"),
			"quincy_vollstandig/schutzstaffel", List.of("quincy.schutzstaffel.accepted"),
			"arrancar_resurreccion/pledge", List.of("arrancar_resurreccion.gin_passed"));

	/// Flags set when /skip opens a quest, for quests whose opener is a
	/// scene or choice flag.
	static final Map<String, List<String>> OPEN_FLAGS = Map.of(
			"academy/aftermath", List.of("academy.scene.aftermath"),
			"quincy_trainee/hide", List.of("quincy_trainee.choice.hide"),
			"quincy_trainee/fight", List.of("quincy_trainee.choice.fight"));

	/// Mutually exclusive quest choices: once one of a group has begun, the
	/// others stay closed.
	public static final List<List<String>> BRANCHES = List.of(
			List.of("academy/daichi_hunt", "academy/sighting_report"),
			List.of("academy/demo_kido", "academy/demo_zanjutsu", "academy/demo_hoho"),
			List.of("academy/retreat", "academy/hold_the_line"),
			List.of("quincy_trainee/chase", "quincy_trainee/report"),
			List.of("quincy_trainee/hide", "quincy_trainee/fight"));

	/// Quests /skip never opens as the next step.
	public static final Set<String> NOT_OPENED = Set.of(
			"shinigami_tenshintai/lieutenant_again",
			"quincy_vollstandig/schutzstaffel_again");

	/// Ticks between granting a quest's prerequisites and starting it.
	static final int OPEN_DELAY = 40;

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The plain /skip quest needs the configured permission; naming another player also needs
		// gamemaster level.
		dispatcher.register(Commands.literal("skip")
				.requires(p -> BleachServerConfig.skipQuestPermission().check(p.permissions()))
				.then(Commands.literal("quest")
						.executes(c -> run(c, c.getSource().getPlayerOrException(), null))
						.then(Commands.argument("player", EntityArgument.player())
								.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
								// A quest id typed where the player is expected is
								// resolved by playerOrOwnQuest.
								.executes(SkipQuest::playerOrOwnQuest)
								.then(Commands.argument("quest", StringArgumentType.greedyString())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(QuestRegistry.ids(), b))
										.executes(c -> run(c,
												EntityArgument.getPlayer(c, "player"),
												questId(StringArgumentType.getString(c, "quest"))))))
						// `/skip quest <quest_id>` for the player running the command.
						.then(Commands.argument("quest_id", StringArgumentType.greedyString())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(QuestRegistry.ids(), b))
								.executes(c -> run(c,
										c.getSource().getPlayerOrException(),
										questId(StringArgumentType.getString(c, "quest_id")))))));
	}

	/// When the "player" argument does not resolve, the last typed word is
	/// tried as a quest id for the sender; if it names no quest, the player
	/// error is rethrown.
	private static int playerOrOwnQuest(CommandContext<CommandSourceStack> ctx)
			throws CommandSyntaxException {
		try {
			return run(ctx, EntityArgument.getPlayer(ctx, "player"), null);
		} catch (CommandSyntaxException missingPlayer) {
			// Only the text after the last space is tried, which is the whole greedy quest id when
			// it has no spaces.
			String typed = ctx.getInput().substring(ctx.getInput().lastIndexOf(' ') + 1);
			String questId = questId(typed);
			// Rethrowing keeps the original player error when the word names no quest either.
			if (QuestRegistry.get(questId) == null) throw missingPlayer;
			return run(ctx, ctx.getSource().getPlayerOrException(), questId);
		}
	}

	/// Normalises a typed quest id: strips surrounding quotes, leading
	/// slashes and a "bleachcraft:" namespace, turns backslashes into
	/// slashes and lowercases it.
	public static String questId(String raw) {
		// Null becomes empty, which skip treats like no quest given.
		String path = raw == null ? "" : raw.trim();
		// Quotes are stripped only when the same kind both opens and closes the text.
		if (path.length() >= 2 && ((path.startsWith("\"") && path.endsWith("\""))
				|| (path.startsWith("'") && path.endsWith("'")))) {
			path = path.substring(1, path.length() - 1).trim();
		}
		while (path.startsWith("/")) path = path.substring(1);
		// Strips the namespace and its colon: "bleachcraft:academy/x" becomes "academy/x".
		if (path.startsWith("bleachcraft:")) path = path.substring("bleachcraft".length() + 1);
		return path.replace('\\', '/').toLowerCase(Locale.ROOT);
	}

	private static int run(CommandContext<CommandSourceStack> ctx, ServerPlayer target,
			@Nullable String questId) throws CommandSyntaxException {
		String message = skip(target, questId);
		// The "!" prefix from skip marks failure; it is cut off before the message is shown.
		boolean ok = !message.startsWith("!");
		// The true flag also tells server operators about the success.
		if (ok) ctx.getSource().sendSuccess(() -> Component.literal(message), true);
		else ctx.getSource().sendFailure(Component.literal(message.substring(1)));
		return ok ? 1 : 0;
	}

	/// Skips an explicit quest when given one; otherwise skips the open quest
	/// or, when nothing is open, opens the next step in the story order.
	/// Returns the message, prefixed "!" on a problem.
	public static String skip(ServerPlayer player, @Nullable String explicitQuest) {
		List<String> order = order(player);
		// An empty explicit id counts as none, so the open quest is used instead.
		String target = (explicitQuest == null || explicitQuest.isEmpty())
				? current(player, order)
				: explicitQuest;
		String who = player.getGameProfile().name();

		if (target == null) {
			String next = next(player, order, -1);
			if (next == null) return "!" + who + " has no open story quest and no next step";
			open(player, next);
			return "Opened " + next + " for " + who;
		}
		QuestDefinition def = QuestRegistry.get(target);
		if (def == null) return "!No quest " + target;
		// Repeatable quests may be completed again even when already complete.
		if (QuestService.state(player, target) == QuestConditions.State.COMPLETE && !def.repeatable()) {
			return "!" + target + " is already complete for " + who;
		}
		if (!complete(player, target, true)) return "!" + target + " could not be completed";
		BleachcraftMod.LOGGER.info("/skip quest: {} completed for {}", target, who);
		// For a quest outside the order indexOf gives -1, so the search starts at the order's
		// first quest.
		String next = next(player, order, order.indexOf(target));
		if (next == null) {
			// Waits OPEN_DELAY / 8, i.e. 5 ticks, so the completion settles before the next step
			// opens or arcs start.
			StoryArcs.later(player, OPEN_DELAY / 8, StoryArcs::tryStart);
			return "Skipped " + target + " for " + who;
		}
		StoryArcs.later(player, OPEN_DELAY / 8, p -> open(p, next));
		return "Skipped " + target + " for " + who + "; next: " + next;
	}

	/// Completes one quest: sets its CODE_FLAGS, advances the seat round,
	/// force-completes the quest and, when asked, runs its completion side
	/// effects.
	///
	/// @param scenes run the completion side effects (afterComplete)
	public static boolean complete(ServerPlayer player, String questId, boolean scenes) {
		StoryState st = StoryState.of(player);
		// Flags go first so conditions checked during forced completion already see them.
		for (String flag : CODE_FLAGS.getOrDefault(questId, List.of())) st.setFlag(flag, true);
		// Runs before forced completion, so the round counter is raised even if completion then
		// fails.
		seatRound(player, questId);
		if (!QuestService.forceComplete(player, questId)) return false;
		if (scenes) afterComplete(player, questId);
		return true;
	}

	/// The story order for the player's faction; empty for factions without
	/// a story line.
	public static List<String> order(ServerPlayer player) {
		FactionIdentity.Faction main = Factions.ofPlayer(player).main();
		boolean quincy = main == FactionIdentity.Faction.QUINCY;
		// Arrancar follow their own quest order.
		if (main == FactionIdentity.Faction.HOLLOW
				&& Factions.ofPlayer(player).sub() == FactionIdentity.SubFaction.ARRANCAR) {
			// Arrancar are checked before the plain faction test, since HOLLOW alone has no story
			// line here.
			return ArrancarFlags.ORDER;
		}
		if (!quincy && main != FactionIdentity.Faction.SHINIGAMI) return List.of();
		return order(quincy);
	}

	/// The whole skippable sequence of the Quincy or Shinigami line,
	/// trainee quests first.
	public static List<String> order(boolean quincy) {
		// A new list every call, so callers may add to it without touching the shared source
		// lists.
		List<String> out = new ArrayList<>(quincy
				? TraineeRules.QUESTS : AcademyRules.QUESTS);
		out.addAll(quincy ? StoryArcs.QUINCY_ORDER : StoryArcs.SHINIGAMI_ORDER);
		out.addAll((quincy ? OasisRules.QUINCY : OasisRules.SHINIGAMI).quests());
		out.addAll(quincy ? HearArc.QUINCY_ORDER : HearArc.SHINIGAMI_ORDER);
		// Seat steps are turned into line-specific quest ids through SeatFlags.quest.
		for (String step : SeatFlags.STEPS) out.add(SeatFlags.quest(quincy, step));
		out.addAll(quincy ? Arc6Flags.QUINCY_ORDER : Arc6Flags.SHINIGAMI_ORDER);
		return out;
	}

	/// The open quest: the tracked one when it is actually open, else the
	/// first open quest in story order.
	static @Nullable String current(ServerPlayer player, List<String> order) {
		QuestLog log = QuestService.log(player);
		String tracked = log.tracked();
		// A tracked quest from another line or not open is ignored in favour of story order.
		if (tracked != null && order.contains(tracked) && isOpen(player, tracked)) return tracked;
		for (String id : order) if (isOpen(player, id)) return id;
		return null;
	}

	private static boolean isOpen(ServerPlayer player, String id) {
		QuestConditions.State s = QuestService.state(player, id);
		// Both ACTIVE and READY count as open; NONE and COMPLETE do not.
		return s == QuestConditions.State.ACTIVE || s == QuestConditions.State.READY;
	}

	/// The next quest to open after {@code from}, passing over completed
	/// quests, NOT_OPENED ones and closed branches. {@code null} when the
	/// next remaining quest is already started, or at the end of the order.
	static @Nullable String next(ServerPlayer player, List<String> order, int from) {
		// from of -1 starts at the beginning; Math.max also guards values below -1.
		for (int i = Math.max(0, from + 1); i < order.size(); i++) {
			String id = order.get(i);
			QuestConditions.State s = QuestService.state(player, id);
			if (s == QuestConditions.State.COMPLETE || NOT_OPENED.contains(id) || closed(player, id)) continue;
			// Stops at a quest already begun rather than skipping past it, so no later step opens
			// out of turn.
			if (s != QuestConditions.State.NONE) return null;
			return id;
		}
		return null;
	}

	/// Another option of this quest's branch group has already begun, so
	/// this one stays closed.
	private static boolean closed(ServerPlayer player, String id) {
		for (List<String> branch : BRANCHES) {
			if (!branch.contains(id)) continue;
			for (String other : branch) {
				// Any state other than NONE, including COMPLETE, closes the rest of the group.
				if (!other.equals(id) && QuestService.state(player, other) != QuestConditions.State.NONE) return true;
			}
		}
		return false;
	}

	/// Opens {@code questId}: grants its prerequisites and OPEN_FLAGS, then
	/// starts it after OPEN_DELAY ticks if it is still not started.
	static void open(ServerPlayer player, String questId) {
		QuestDefinition def = QuestRegistry.get(questId);
		// Only an unstarted quest is opened; anything else makes this a no-op.
		if (def == null || QuestService.state(player, questId) != QuestConditions.State.NONE) return;
		StoryState st = StoryState.of(player);
		for (QuestCondition p : def.prerequisites()) {
			grant(player, p);
		}
		for (String flag : OPEN_FLAGS.getOrDefault(questId, List.of())) st.setFlag(flag, true);
		// Gives arcs a chance to start the quest themselves now that its gates are met.
		StoryArcs.tryStart(player);
		StoryArcs.later(player, OPEN_DELAY, p -> {
			// Checked again after the delay, since tryStart or the player may have started it
			// meanwhile.
			if (QuestService.state(p, questId) == QuestConditions.State.NONE) {
				QuestService.StartResult started = QuestService.start(p, questId, true);
				BleachcraftMod.LOGGER.info("/skip quest: {} opened for {} ({})",
						questId, p.getGameProfile().name(), started);
			}
			// These run whether or not this call started the quest.
			AcademyService.topUpAfterSkip(p);
			TraineeField.resumeMissionsAfterSkip(p);
		});
	}

	/// Makes a prerequisite true if it is not already: recurses into
	/// all/any (only the first part of any), sets or clears flags, raises
	/// the level and completes required quests. Other kinds are left alone.
	private static void grant(ServerPlayer player, QuestCondition c) {
		// Only unmet conditions are granted, so met flags and levels are never changed.
		if (QuestConditions.test(c, QuestService.context(player))) return;
		switch (c.type()) {
			case "all" -> c.parts().forEach(p -> grant(player, p));
			// Granting the first part is enough to satisfy "any"; the others are left as they are.
			case "any" -> { if (!c.parts().isEmpty()) grant(player, c.parts().getFirst()); }
			case "flag" -> StoryState.of(player).setFlag(c.arg("flag"), true);
			case "not_flag" -> StoryState.of(player).setFlag(c.arg("flag"), false);
			// A missing or malformed value parses as 0, which never raises the level.
			case "level_at_least" -> raiseLevel(player, intArg(c.arg("value")));
			// Completes the required quest without its side effects, and sets its flags and seat
			// round.
			case "quest_complete" -> complete(player, c.arg("quest"), false);
			default -> { /* other condition kinds are not granted */ }
		}
	}

	/// Raises the level to {@code level}, never lowering it, and runs the
	/// same updates as an admin level set.
	static void raiseLevel(ServerPlayer player, int level) {
		var vars = BleachcraftModVariables.get(player);
		// Missing variables or an equal or higher level leave everything untouched.
		if (vars == null || vars.Level >= level) return;
		vars.Level = level;
		BleachStatService.onLevelSet(vars);
		vars.syncPlayerVariables(player);
		RaceProgression.afterAdminLevelSet(player);
		player.sendSystemMessage(Component.literal("Your level has been set to " + level));
	}

	/// A skipped seat round (steps 1-4) counts as cleared: any running bout
	/// is called off and the round counter is raised to that step.
	private static void seatRound(ServerPlayer player, String questId) {
		for (boolean quincy : new boolean[] {false, true}) {
			String step = questId.startsWith(SeatFlags.line(quincy) + "/")
					? questId.substring(questId.indexOf('/') + 1) : "";
			int round = SeatFlags.STEPS.indexOf(step);
			// Index 0 and steps past 4, like the final, do not set the counter.
			if (round < 1 || round > 4) continue;
			if (Tournament.inBout(player)) Tournament.callOff(player);
			StoryState state = StoryState.of(player);
			// The counter only ever rises, so skipping an earlier round never rewinds it.
			if (state.counter(SeatFlags.round(quincy)) < round) state.set(SeatFlags.round(quincy), round);
		}
	}

	/// Completion side effects: the division picker after graduation, the
	/// trainee oath, and the seat final.
	private static void afterComplete(ServerPlayer player, String questId) {
		if ("academy/graduation".equals(questId)) {
			var vars = BleachcraftModVariables.get(player);
			// The picker opens only for a player with no squad yet, 20 ticks later.
			if (vars != null && vars.Squad == 0) {
				StoryArcs.later(player, 20, p -> DivisionPicker.open(p, null));
			}
		} else if ("quincy_trainee/oath".equals(questId)) {
			TraineeService.oath(player);
		} else if (questId.equals(SeatFlags.quest(false, "final"))
				|| questId.equals(SeatFlags.quest(true, "final"))) {
			// The line is taken from the id prefix: ids starting "quincy" are the Quincy line.
			SeatArc.afterFinal(player, questId.startsWith("quincy"));
		}
	}

	private static int intArg(String s) {
		// Unparsable text gives 0 instead of an exception.
		try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
	}
}
