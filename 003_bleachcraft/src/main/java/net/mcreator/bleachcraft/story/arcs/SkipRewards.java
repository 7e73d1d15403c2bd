package net.mcreator.bleachcraft.story.arcs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerPlayer;

/**
 * The quests of a line still owed to a player, their reward totals, and
 * completing them.
 */
public final class SkipRewards {

	/**
	 * Static helpers only; never instantiated.
	 */
	private SkipRewards() {}

	/// The known quests of the line that are neither complete nor in
	/// notOpened, in line order. A branch quest is left out once a sibling
	/// has begun, and while unstarted unless it is its group's first option.
	public static List<String> pending(List<String> order, List<List<String>> branches,
			Set<String> notOpened, Function<String, QuestConditions.State> state,
			Function<String, Boolean> known) {
		List<String> out = new ArrayList<>();
		for (String id : order) {
			// An unknown id is dropped before its state is read.
			if (notOpened.contains(id) || !known.apply(id)) continue;
			if (state.apply(id) == QuestConditions.State.COMPLETE) continue;
			List<String> group = groupOf(branches, id);
			if (group != null) {
				boolean siblingBegun = false;
				for (String member : group) {
					if (!member.equals(id) && state.apply(member) != QuestConditions.State.NONE) {
						siblingBegun = true;
					}
				}
				// && binds tighter than ||: dropped when a sibling began, or when unstarted and
				// not the group's first option; so an unstarted group is paid through its first
				// option only.
				if (siblingBegun || state.apply(id) == QuestConditions.State.NONE
						&& !group.getFirst().equals(id)) continue;
			}
			out.add(id);
		}
		return out;
	}

	private static List<String> groupOf(List<List<String>> branches, String id) {
		for (List<String> group : branches) {
			if (group.contains(id)) return group;
		}
		// Null means the quest is in no branch group.
		return null;
	}

	public record Totals(long souls, Map<String, Integer> items, Set<String> flags) {}

	/// The summed rewards of the given quests: souls, items and flags,
	/// including the flags skipping sets (SkipQuest.CODE_FLAGS).
	public static Totals totals(List<String> pending, Function<String, QuestDefinition> defs) {
		long souls = 0;
		Map<String, Integer> items = new LinkedHashMap<>();
		Set<String> flags = new LinkedHashSet<>();
		for (String id : pending) {
			QuestDefinition def = defs.apply(id);
			if (def == null) continue;
			souls += def.rewards().souls();
			// Counts of the same item token add up across quests, in first-seen order.
			def.rewards().items().forEach((token, count) -> items.merge(token, count, Integer::sum));
			flags.addAll(def.rewards().flags());
			// Sets remove duplicate flags, so each appears once however many quests grant it.
			flags.addAll(SkipQuest.CODE_FLAGS.getOrDefault(id, List.of()));
		}
		return new Totals(souls, items, flags);
	}

	/// Completes every pending quest of the line; returns how many were
	/// completed.
	public static int pay(ServerPlayer player, List<String> order) {
		// Null or empty input pays nothing.
		if (player == null || order == null || order.isEmpty()) return 0;
		int paid = 0;
		// The pending list is fixed before paying, so completing one quest does not re-decide
		// later branch choices.
		for (String id : pending(player, order)) {
			// Side effects are not run; only completions that succeed are counted.
			if (SkipQuest.complete(player, id, false)) paid++;
		}
		return paid;
	}

	/// The pending set for one player against the shared rules.
	public static List<String> pending(ServerPlayer player, List<String> order) {
		return pending(order, SkipQuest.BRANCHES, SkipQuest.NOT_OPENED,
				id -> QuestService.state(player, id),
				id -> QuestRegistry.get(id) != null);
	}

	/// Pays the line up to and including {@code last}; the whole line when
	/// {@code last} is not in it.
	public static int payThrough(ServerPlayer player, List<String> order, String last) {
		int cut = order.indexOf(last);
		// subList end is exclusive, so cut + 1 includes last itself.
		return pay(player, cut < 0 ? order : order.subList(0, cut + 1));
	}
}
