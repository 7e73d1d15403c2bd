/*
 * Holds the rules for a list of element slots: what the bag and each extra slot cost, how many
 * slots a player's virtual item counts allow, and how slots are read, written, cleared and
 * swapped. An empty slot is a placeholder entry, not a removed one. Writes pad the list with
 * placeholders up to the target index and then drop trailing placeholders. The class also maps
 * race text or element ids to a race key and label, and turns ids into display names.
 */
package net.mcreator.bleachcraft.inventory;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/** Pure rules for bag capacity, slot prices, slot lifecycle, and element names. */
public final class ElementBagRules {
	public static final long BAG_PRICE = 5000L;
	private static final long[] SLOT_PRICES = {2500L, 5000L, 10000L, 20000L};
	/**
	 * Five: the slot that comes with the bag plus one per entry in SLOT_PRICES.
	 */
	public static final int MAX_SLOTS = 1 + SLOT_PRICES.length;

	private ElementBagRules() {
	}

	/** Cost of the next purchasable slot; the first slot comes with the bag price. */
	public static long price(int slotsOwned) {
		if (slotsOwned <= 0)
			return BAG_PRICE;
		// With 1 slot owned the index is 0, so the price is 2500; with 5 owned the index is 4,
		// past the table, so -1 means no slot is left to buy.
		int index = slotsOwned - 1;
		return index < SLOT_PRICES.length ? SLOT_PRICES[index] : -1L;
	}

	public static int capacity(Map<String, Integer> virtualItems) {
		if (virtualItems == null)
			return 0;
		// Negative counts are treated as zero; without at least one bag the capacity is zero
		// whatever storage was bought.
		int bags = Math.max(0, virtualItems.getOrDefault("item:element_bag", 0));
		if (bags < 1)
			return 0;
		int purchased = Math.max(0, virtualItems.getOrDefault("item:element_bag_storage", 0));
		// Example: 1 bag and 7 storage items gives min(5, 8) = 5.
		return Math.min(MAX_SLOTS, 1 + purchased);
	}

	public static boolean isEmpty(BleachInventoryData.ElementSlot slot) {
		return slot == null || (slot.getElementId().isEmpty() && slot.getWeapon().isEmpty());
	}

	/**
	 * Returns null both for an out-of-range index and for a placeholder, so callers need one null
	 * check.
	 */
	public static BleachInventoryData.ElementSlot get(List<BleachInventoryData.ElementSlot> storage, int index) {
		if (storage == null || index < 0 || index >= storage.size())
			return null;
		BleachInventoryData.ElementSlot slot = storage.get(index);
		return isEmpty(slot) ? null : slot;
	}

	public static void put(List<BleachInventoryData.ElementSlot> storage, int index, BleachInventoryData.ElementSlot slot) {
		if (storage == null || index < 0)
			return;
		// Padding keeps set from throwing when the index lies past the end of the list.
		while (storage.size() <= index)
			storage.add(empty());
		// Null is stored as a placeholder, so put never leaves a null entry.
		storage.set(index, slot == null ? empty() : slot);
		trim(storage);
	}

	public static BleachInventoryData.ElementSlot clear(List<BleachInventoryData.ElementSlot> storage, int index) {
		BleachInventoryData.ElementSlot removed = get(storage, index);
		if (removed == null)
			return null;
		// A placeholder replaces the entry rather than removing it, so later slots keep their
		// indices.
		storage.set(index, empty());
		trim(storage);
		return removed;
	}

	public static void swap(List<BleachInventoryData.ElementSlot> storage, int first, int second) {
		if (storage == null || first < 0 || second < 0 || first == second)
			return;
		// Both slots are read before either is written; an empty side reads as null and put turns
		// it back into a placeholder, then trims the tail.
		BleachInventoryData.ElementSlot a = get(storage, first);
		BleachInventoryData.ElementSlot b = get(storage, second);
		put(storage, first, b);
		put(storage, second, a);
	}

	/**
	 * Indices past the list's end count as empty; returns -1 when every slot up to capacity is
	 * filled or capacity is zero or less.
	 */
	public static int firstEmpty(List<BleachInventoryData.ElementSlot> storage, int capacity) {
		for (int i = 0; i < capacity; i++)
			if (get(storage, i) == null)
				return i;
		return -1;
	}

	public static int count(List<BleachInventoryData.ElementSlot> storage) {
		int amount = 0;
		if (storage != null)
			for (BleachInventoryData.ElementSlot slot : storage)
				if (!isEmpty(slot))
					amount++;
		return amount;
	}

	public static void trim(List<BleachInventoryData.ElementSlot> storage) {
		if (storage == null)
			return;
		// Only trailing placeholders go; placeholders between filled slots stay so indices are
		// kept.
		while (!storage.isEmpty() && isEmpty(storage.get(storage.size() - 1)))
			storage.remove(storage.size() - 1);
	}

	public static BleachInventoryData.ElementSlot empty() {
		return new BleachInventoryData.ElementSlot("", "", ItemStack.EMPTY);
	}

	/**
	 * Race text wins over the element: "quincy" is checked first, so text containing both "quincy"
	 * and "hollow" gives quincy, and any other non-blank race gives shinigami. Only a blank race
	 * falls back to the quote-stripped element id, and a blank id gives "".
	 */
	public static String raceKey(String race, String elementId) {
		String token = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
		if (token.contains("quincy"))
			return "quincy";
		if (token.contains("arrancar") || token.contains("hollow"))
			return "hollow";
		if (!token.isEmpty())
			return "shinigami";
		String element = elementId == null ? "" : elementId.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		return switch (element) {
			case "pantera", "tiburon", "los_lobos" -> "hollow";
			case "v", "d", "e", "visionary", "deathdealing", "explode" -> "quincy";
			case "" -> "";
			default -> "shinigami";
		};
	}

	public static String raceName(String raceKey) {
		// The default also covers "" and null, so an unknown key shows as Shinigami.
		return switch (raceKey == null ? "" : raceKey) {
			case "hollow" -> "Arrancar";
			case "quincy" -> "Quincy";
			default -> "Shinigami";
		};
	}

	public static String displayName(String labId) {
		String id = labId == null ? "" : labId.trim();
		// The letter cases match exactly after trimming, so "v" takes the default path and becomes
		// "V".
		return switch (id) {
			case "V" -> "V - Visionary";
			case "D" -> "D - Deathdealing";
			case "E" -> "E - Explode";
			default -> {
				if (id.isEmpty())
					yield "the element";
				StringBuilder built = new StringBuilder();
				// Example: "los_lobos" becomes "Los Lobos"; empty parts from doubled underscores
				// are skipped.
				for (String part : id.split("_")) {
					if (part.isEmpty())
						continue;
					if (built.length() > 0)
						built.append(' ');
					built.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase(Locale.ROOT));
				}
				yield built.toString();
			}
		};
	}
}
