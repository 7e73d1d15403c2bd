package net.mcreator.bleachcraft.client.quest;

import java.util.Locale;

import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** resolves quest wording, kicker path, and reward titles for the quest ui. */
final class QuestUiText {

	private QuestUiText() {}

	// resolve a lang key via the client locale
	static String tr(String key) {
		// A null or empty key gives an empty string rather than a lookup, so a quest with no title
		// makes an empty kicker prefix.
		if (key == null || key.isEmpty())
			return "";
		return Component.translatable(key).getString();
	}

	/** resolve a lang key with format args via the client locale. */
	static String tr(String key, Object... args) {
		// Unlike the one-argument form this does not guard null or empty keys.
		return Component.translatable(key, args).getString();
	}

	// quest-screen chrome string, localized via the client language
	static String screen(String key) {
		return tr("screen.bleachcraft.quests." + key);
	}

	/** chrome string with format args (e.g. %s faction name). */
	static String screen(String key, Object... args) {
		return tr("screen.bleachcraft.quests." + key, args);
	}

	// questline header name. key convention:
	// screen.bleachcraft.quests.line.<id>; without a translation the raw
	// id is shown with underscores as spaces
	static String lineName(QuestSyncPayload.Quest quest) {
		// Orders always use the shared order heading, whatever questline they carry.
		if (quest.category().equals("order"))
			return screen("line.order");
		String line = quest.questline();
		if (line.isEmpty())
			return screen("line.side");
		String key = "screen.bleachcraft.quests.line." + line;
		// Checking the language table first avoids showing the raw key when no translation exists;
		// "soul_society" would show as "soul society".
		return Language.getInstance().has(key) ? tr(key) : line.replace('_', ' ');
	}

	// kicker: "QUESTLINE - <title prefix>", or just the line name when the
	// title has no prefix
	static String kicker(QuestSyncPayload.Quest quest) {
		// The first part of the split translated title is the prefix; an empty prefix falls back
		// to the bare line name.
		String kicker = QuestUiPaint.splitTitle(tr(quest.title()))[0];
		return kicker.isEmpty() ? lineName(quest) : lineName(quest) + " - " + kicker;
	}

	/** "progress/count" for a counted objective, blank for turn-ins and single counts. */
	static String count(QuestSyncPayload.Line line) {
		// A count of 0 or 1 reads as a single task, so no "0/1" appears.
		if (line.type().equals("TURN_IN") || line.count() <= 1)
			return "";
		return line.progress() + "/" + line.count();
	}

	/** presentational read of one reward string. */
	record Reward(String name, String amount, boolean loss) {}

	// turns a reward token ("kind:a:b") into a display name and amount.
	// unknown kinds fall through readable rather than blank
	static Reward reward(String reward) {
		// Tokens with the wrong number of parts for their kind drop to the raw-token fallback at
		// the end.
		String[] parts = reward.split(":");
		if (parts[0].equals("souls") && parts.length == 2)
			return new Reward(screen("reward.souls"), "+" + parts[1], false);
		if (parts[0].equals("loyalty") && parts.length == 3) {
			String faction = screen("faction." + parts[1].toLowerCase(Locale.ROOT));
			int change;
			try {
				// A malformed loyalty amount shows as 0 and is not flagged as a loss.
				change = Integer.parseInt(parts[2]);
			} catch (NumberFormatException exception) {
				change = 0;
			}
			// Positive changes get an explicit "+", negatives keep their own "-", so
			// "loyalty:x:-5" reads "-5" and marks a loss.
			return new Reward(screen("reward.loyalty", faction), (change > 0 ? "+" : "") + change, change < 0);
		}
		if (parts[0].equals("item") && parts.length == 4) {
			// Parts 1 and 2 are the namespace and path; an unparseable id is treated like air.
			Identifier id = Identifier.tryParse(parts[1] + ":" + parts[2]);
			Item item = id == null ? Items.AIR
					: BuiltInRegistries.ITEM.getValue(id);
			// Air or a missing item shows the bare path, so an unknown item still has a readable
			// name.
			String name = item == null || item == Items.AIR ? parts[2]
					: new ItemStack(item).getHoverName().getString();
			return new Reward(name, "x" + parts[3], false);
		}
		return new Reward(reward, "", false);
	}
}
