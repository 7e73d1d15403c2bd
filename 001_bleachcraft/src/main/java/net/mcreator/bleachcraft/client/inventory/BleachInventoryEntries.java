/*
 * Turns BleachInventoryData into display rows and lays them out. build lists gear entries first,
 * sorted by key. Virtual items follow, with the PREFERRED ids ahead of the alphabetical rest, and
 * physical stacks come last, merged per item id. view filters rows by kind and slot, and
 * BleachInventoryViewPolicy then applies search and sort; paginate splits the result into
 * height-limited pages with group header rules. The remaining helpers map ids to a use action,
 * build display names and parse slot and item ids.
 */
package net.mcreator.bleachcraft.client.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachVirtualItemCatalog;
import net.mcreator.bleachcraft.souls.SoulItemTier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BleachInventoryEntries {
	public static final List<String> SLOTS = List.of("outfit", "head", "face", "torso", "torso_outer", "back", "legs");
	// Listed first, in this order, ahead of the alphabetically sorted rest.
	private static final List<String> PREFERRED = List.of(
			"item:clan_reroll", "item:character_customization_reroll", "item:element_reroll",
			"item:spirit_weapon_reroll", "item:reishi_sewing_needle", "item:zanpakuto_customization_reroll",
			"item:element_bag", "progression:hogyoku_fragment", "item:character_slot");
	private BleachInventoryEntries() {}

	public enum Kind { GEAR, VIRTUAL, PHYSICAL }
	/**
	 * For gear, id has its "gear:" prefix removed. typeRank follows the Kind order, so gear ranks
	 * before virtual and virtual before physical. uid adds the kind so that equal ids of different
	 * kinds stay distinct.
	 */
	public record Entry(
			Kind kind, String id, String label, String subtitle, int count, ItemStack stack,
			String iconItem, Identifier sprite, String slot) implements BleachInventoryViewPolicy.EntryView {
		@Override public String key() { return id; }
		@Override public int typeRank() { return kind.ordinal(); }
		public String uid() { return kind + ":" + id; }
	}
	public enum Filter { ALL, GEAR, ITEMS }

	public static List<Entry> build(BleachInventoryData data) {
		List<Entry> rows = new ArrayList<>();
		Map<String, Integer> virtual = data.getVirtualItems();
		// Only "gear:" keys with a positive count are listed. Label, description and slot come
		// from the wearable catalog first, then the virtual catalog, then fallbacks built from the
		// id.
		virtual.entrySet().stream()
				.filter(e -> e.getKey() != null && e.getKey().startsWith("gear:")
						&& e.getValue() != null && e.getValue() > 0)
				.sorted(Map.Entry.comparingByKey())
				.forEach(e -> {
					String id = e.getKey().substring("gear:".length());
					var gear = BleachWearableCatalog.get(id);
					var catalog = BleachVirtualItemCatalog.get(e.getKey());
					String label = gear != null ? gear.displayName()
							: catalog == null ? prettify(id) : catalog.getDisplayName();
					String desc = gear != null ? gear.description()
							: catalog == null ? "Gear" : catalog.getDescription();
					String slot = gear != null ? gear.slot().id()
							: catalog == null ? "" : normaliseSlot(catalog.getSlotHint());
					rows.add(new Entry(Kind.GEAR, id, label, desc, e.getValue(), ItemStack.EMPTY, "",
							catalog == null ? null : catalog.getSprite(), slot));
				});

		Map<String, Integer> otherVirtual = new LinkedHashMap<>();
		for (var e : virtual.entrySet()) {
			String id = e.getKey();
			// A null count becomes zero and is then dropped by the at-least-one check.
			int amount = e.getValue() == null ? 0 : e.getValue();
			if (id != null && !id.startsWith("gear:") && amount >= 1) {
				// The element bag's storage entry is not listed as an item.
				if ("item:element_bag_storage".equals(id)) continue;
				otherVirtual.put(id, amount);
			}
		}
		for (String id : PREFERRED) {
			// remove takes preferred ids out of the map, so the sorted pass below does not list
			// them a second time.
			Integer amount = otherVirtual.remove(id);
			if (amount != null && amount > 0) rows.add(virtualEntry(id, amount));
		}
		otherVirtual.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.map(entry -> virtualEntry(entry.getKey(), entry.getValue()))
				.forEach(rows::add);

		// Stacks of the same item merge into one row: counts are summed, with each stack counting
		// at least 1, so stacks of 32 and 16 give 48. The first stack's copy supplies the icon and
		// name, and the data of later stacks is not shown.
		Map<Identifier, int[]> counts = new LinkedHashMap<>();
		Map<Identifier, ItemStack> exemplars = new LinkedHashMap<>();
		for (ItemStack stack : data.getPhysicalItems()) {
			if (stack == null || stack.isEmpty()) continue;
			Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
			// Stacks whose id is missing or equals the registry's default key are skipped.
			if (key == null || key.equals(BuiltInRegistries.ITEM.getDefaultKey())) continue;
			exemplars.putIfAbsent(key, stack.copy());
			counts.computeIfAbsent(key, ignored -> new int[1])[0] += Math.max(1, stack.getCount());
		}
		for (var entry : counts.entrySet()) {
			ItemStack stack = exemplars.get(entry.getKey());
			rows.add(new Entry(Kind.PHYSICAL, entry.getKey().toString(), stack.getHoverName().getString(),
							entry.getKey().toString(), entry.getValue()[0], stack, "", null, ""));
		}
		return List.copyOf(rows);
	}

	private static Entry virtualEntry(String id, int amount) {
		var catalog = BleachVirtualItemCatalog.get(id);
		String iconItem = catalog == null || catalog.getIconItemId() == null
				? ""
				: catalog.getIconItemId();
		return new Entry(Kind.VIRTUAL, id, catalog == null ? prettify(id) : catalog.getDisplayName(),
				catalog == null ? id : catalog.getDescription(), amount, ItemStack.EMPTY, iconItem,
				catalog == null ? null : catalog.getSprite(), "");
	}

	/**
	 * GEAR keeps only gear rows, ITEMS keeps virtual and physical rows, and ALL keeps every row. A
	 * non-empty slot keeps only rows with exactly that slot, which drops every virtual and
	 * physical row because their slot is "".
	 */
	public static List<Entry> view(List<Entry> entries, Filter filter, String slot, String search,
			BleachInventoryViewPolicy.SortMode sort) {
		List<Entry> base = new ArrayList<>();
		for (Entry entry : entries) {
			if ((filter == Filter.GEAR && entry.kind() != Kind.GEAR)
					|| (filter == Filter.ITEMS && entry.kind() == Kind.GEAR)) continue;
			if (slot != null && !slot.isEmpty() && !slot.equals(entry.slot())) continue;
			base.add(entry);
		}
		return BleachInventoryViewPolicy.apply(base, search, sort, Integer.MAX_VALUE);
	}

	/**
	 * Under DEFAULT and TYPE, each kind forms its own group; every other sort puts all entries
	 * under one group name.
	 */
	public static String group(Entry entry, BleachInventoryViewPolicy.SortMode sort) {
		return switch (sort) {
			case DEFAULT, TYPE -> entry.kind().name().toLowerCase(Locale.ROOT);
			case NEW -> "new";
			case NAME_A_Z -> "name";
			case COUNT_HIGH_LOW -> "count";
		};
	}

	public record PageItem(boolean rule, String group, int groupSize, boolean continued, int index) {}

	/**
	 * Greedy packing: each entry costs step, plus ruleHeight when it starts a page or a new group.
	 * If it does not fit on a non-empty page, that page closes and the entry opens the next one
	 * under a fresh rule. An entry taller than height still goes on an empty page. With height
	 * 100, step 20, rule 10 and one group, a page holds the rule and 4 entries (90), and the fifth
	 * would reach 110. At least one page is always returned, and it is empty when there are no
	 * entries.
	 */
	public static List<List<PageItem>> paginate(
			List<Entry> entries, BleachInventoryViewPolicy.SortMode sort, float height, float step,
			float ruleHeight) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (Entry entry : entries) counts.merge(group(entry, sort), 1, Integer::sum);
		List<List<PageItem>> pages = new ArrayList<>();
		List<PageItem> page = new ArrayList<>();
		float used = 0;
		String previous = null;
		for (int i = 0; i < entries.size(); i++) {
			String group = group(entries.get(i), sort);
			boolean needRule = page.isEmpty() || !group.equals(previous);
			float cost = step + (needRule ? ruleHeight : 0);
			if (used + cost > height && !page.isEmpty()) {
				pages.add(page);
				page = new ArrayList<>();
				used = 0;
				needRule = true;
				cost = step + ruleHeight;
			}
			if (needRule) {
				// A group carried over from the previous page is marked as continued.
				page.add(new PageItem(true, group, counts.get(group), group.equals(previous), -1));
				used += ruleHeight;
			}
			page.add(new PageItem(false, group, counts.get(group), false, i));
			used += step;
			previous = group;
		}
		if (!page.isEmpty() || pages.isEmpty()) pages.add(page);
		return pages;
	}

	/**
	 * Returns 0 when the index is on no page.
	 */
	public static int pageOf(List<List<PageItem>> pages, int entryIndex) {
		for (int page = 0; page < pages.size(); page++) {
			for (PageItem item : pages.get(page)) {
				if (!item.rule() && item.index() == entryIndex) return page;
			}
		}
		return 0;
	}

	public enum Use {
		NONE, USE,
		OPEN,
		CONFIRM,
		SPEND_IN_CHARACTER, SPEND_IN_WEAPON,
		QUINCY_ONLY,
		CRUSH
	}
	/**
	 * Exact ids map to fixed actions; any other id that names a soul item tier can be crushed, and
	 * everything else has no use.
	 */
	public static Use useOf(String id) {
		if (id == null) return Use.NONE;
		if ("item:element_bag".equals(id)) return Use.OPEN;
		if ("item:clan_reroll".equals(id)) return Use.CONFIRM;
		if ("item:character_customization_reroll".equals(id)) return Use.SPEND_IN_CHARACTER;
		if ("item:zanpakuto_customization_reroll".equals(id)) return Use.SPEND_IN_WEAPON;
		if ("item:spirit_weapon_reroll".equals(id)) return Use.QUINCY_ONLY;
		if (id.equals("item:reishi_sewing_needle")
								|| id.equals("item:element_reroll")
								|| id.equals("progression:hogyoku_fragment")
								|| id.equals("item:denreishinki")
								|| id.equals("item:character_slot")) return Use.USE;
		return SoulItemTier.byVirtualKey(id) != null ? Use.CRUSH : Use.NONE;
	}
	/**
	 * Torso and legs count as covered whenever any non-blank outfit id is equipped; every other
	 * slot is never covered.
	 */
	public static boolean coveredByOutfit(String slot, String equipped) {
		return equipped != null && !equipped.isBlank() && ("torso".equals(slot) || "legs".equals(slot));
	}
	/**
	 * A first name "Sora" with clan "Hara" gives "Sora Hara". A clan that is blank or "none" gives
	 * just "Sora". A blank first name falls back to fallback, or to "Player" when that is blank
	 * too.
	 */
	public static String characterName(String first, String clan, String fallback) {
		String safeFirst = first == null ? "" : first.trim();
		String safeClan = clan == null ? "" : clan.trim();
		if (safeFirst.isEmpty()) return fallback == null || fallback.isBlank() ? "Player" : fallback;
		return safeClan.isEmpty() || safeClan.equalsIgnoreCase("none") ? safeFirst : safeFirst + " " + safeClan;
	}
	static String normaliseSlot(String raw) {
		if (raw == null) return "";
		// Trims, lowercases and turns spaces into underscores, so "Torso Outer" becomes
		// "torso_outer"; unknown slots give "".
		var slot = BleachWearableCatalog.Slot.from(raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_'));
		return slot == null ? "" : slot.id();
	}

	public static ItemStack itemStack(String id) {
		// Blank or unparsable ids, and ids that resolve to null or air, all give ItemStack.EMPTY.
		Identifier key = id == null || id.isBlank() ? null : Identifier.tryParse(id);
		if (key == null) return ItemStack.EMPTY;
		var item = BuiltInRegistries.ITEM.getValue(key);
		return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
	}

	/**
	 * The namespace is dropped, separators become single spaces and each word's first letter is
	 * uppercased, so "item:clan_reroll" gives "Clan Reroll". An id with nothing left gives "Item".
	 */
	static String prettify(String id) {
		String value = id == null ? "" : id.trim();
		int namespace = value.indexOf(':');
		if (namespace >= 0 && namespace + 1 < value.length()) {
			value = value.substring(namespace + 1);
		}
		value = value.replace('_', ' ').replace('-', ' ').trim();
		if (value.isEmpty()) return "Item";
		StringBuilder result = new StringBuilder(value.length());
		boolean upper = true;
		for (int index = 0; index < value.length(); index++) {
			char current = value.charAt(index);
			if (Character.isWhitespace(current)) {
				if (!result.isEmpty() && result.charAt(result.length() - 1) != ' ') result.append(' ');
				upper = true;
				continue;
			}
			result.append(upper ? Character.toUpperCase(current) : current);
			upper = false;
		}
		return result.toString();
	}
}
