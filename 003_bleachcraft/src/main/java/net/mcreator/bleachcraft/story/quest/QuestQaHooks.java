package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/** Quest entry points for tests and debugging, taking plain quest id
 *  strings. */
public final class QuestQaHooks {
	private QuestQaHooks() {
	}

	/** Normalizes a pasted quest id: tolerates surrounding quotes, a leading
	 *  slash and the namespace so any of them lands on the same quest. */
	public static String id(String raw) {
		String id = raw.trim();
		// Only a pair of quotes is stripped, and the inside is trimmed again; a lone quote is
		// kept.
		if (id.length() >= 2 && id.startsWith("\"") && id.endsWith("\""))
			id = id.substring(1, id.length() - 1).trim();
		// Only one leading slash is removed, before the namespace check, so "/bleachcraft:x"
		// becomes "x".
		if (id.startsWith("/"))
			id = id.substring(1);
		if (id.startsWith("bleachcraft:"))
			id = id.substring("bleachcraft:".length());
		return id;
	}

	public static boolean start(ServerPlayer player, String id) {
		// The third argument is passed as true; any result other than STARTED reads as false.
		return QuestService.start(player, id(id), true) == QuestService.StartResult.STARTED;
	}

	public static boolean complete(ServerPlayer player, String id) {
		return QuestService.forceComplete(player, id(id));
	}

	/** Turns the quest in without naming an NPC. */
	public static boolean turnIn(ServerPlayer player, String id) {
		return QuestService.turnIn(player, id(id), null) == QuestService.TurnInResult.COMPLETED;
	}

	public static boolean reset(ServerPlayer player, String id) {
		// A null id is passed through unnormalized, because id() would throw on null.
		return QuestService.reset(player, id == null ? null : id(id));
	}

	/** "[id] [state] stage N counts [..]" per quest in the player's log. */
	public static List<String> list(ServerPlayer player) {
		QuestLog log = QuestService.log(player);
		ArrayList<String> lines = new ArrayList<>();
		for (Map.Entry<String, QuestLog.Progress> entry : log.quests().entrySet()) {
			QuestDefinition quest = QuestRegistry.get(entry.getKey());
			QuestLog.Progress progress = entry.getValue();
			// Entries whose quest is gone still print; QuestRules.state is given a null quest in
			// that case.
			lines.add(entry.getKey() + " " + QuestRules.state(quest, progress)
					+ " stage " + progress.stage()
					+ " counts " + java.util.Arrays.toString(progress.counts())
					+ (quest == null ? " (no longer loaded)" : ""));
		}
		return lines;
	}

	/** The registry's errors from its last load — empty means every quest
	 *  loaded. */
	public static List<String> validate() {
		return QuestRegistry.lastErrors();
	}

	/** Order site check for this player with the given count. */
	public static OrderService.SiteCheck sites(
			ServerPlayer player, int count) {
		// count is forwarded unchecked to OrderService.siteCheck.
		return OrderService.siteCheck(player, count);
	}
}
