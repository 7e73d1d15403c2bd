package net.mcreator.bleachcraft.inventory;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Rules for the element bag's storage: price curve, trailing-trim
 * invariants, and execution-element display names.
 */
public final class ElementBagRules {
	// --- pricing ---------------------------------------------------------------

	/** Price of the second..fifth slot; index 0 is the 2nd slot. */
	private static final long[] SLOT_PRICES = {2_500L, 5_000L, 10_000L, 20_000L};

	/** One free base slot plus four purchasable — five max. */
	public static final int MAX_SLOTS = 1 + SLOT_PRICES.length;

	private ElementBagRules() {
	}

	/**
	 * Price of the NEXT slot given how many are already unlocked (1..MAX-1),
	 * or -1 when there is no further slot for sale.
	 */
	public static long price(int slotsOwned) {
		// The first slot is always owned, so 1 gives 2,500 (the second slot) and 4 gives 20,000
		// (the fifth). Values of 5 or more, or 0 or less, give -1.
		if (slotsOwned <= 0)
			return -1;
		int index = slotsOwned - 1;
		return index < SLOT_PRICES.length ? SLOT_PRICES[index] : -1;
	}

	/**
	 * Active capacity = 1 for the bag plus bought storage slots, capped at
	 * MAX_SLOTS. No bag, no slots.
	 */
	public static int capacity(Map<String, Integer> virtualItems) {
		if (virtualItems == null)
			return 0;
		// Without a bag, capacity is zero whatever storage was bought. Negative counts read as 0.
		int bags = Math.max(0, virtualItems.getOrDefault("item:element_bag", 0));
		if (bags < 1)
			return 0;
		int extra = Math.max(0, virtualItems.getOrDefault("item:element_bag_storage", 0));
		// A storage count of 2 gives 3 slots; a count of 10 is capped at 5.
		return Math.min(MAX_SLOTS, 1 + extra);
	}

	// --- storage ------------------------------------------------------------------

	public static boolean isEmpty(BleachInventoryData.ElementSlot slot) {
		return slot == null || (slot.getElementId().isEmpty() && slot.getWeapon().isEmpty());
	}

	public static BleachInventoryData.ElementSlot get(List<BleachInventoryData.ElementSlot> storage, int index) {
		if (storage == null || index < 0 || index >= storage.size())
			return null;
		BleachInventoryData.ElementSlot slot = storage.get(index);
		// Empty slots read as null, the same as out-of-range indices.
		return isEmpty(slot) ? null : slot;
	}

	/** Put a slot (an empty one clears). Trailing empties are trimmed afterwards. */
	public static void put(List<BleachInventoryData.ElementSlot> storage, int index,
			BleachInventoryData.ElementSlot slot) {
		if (storage == null || index < 0)
			return;
		// Pads with empty slots up to the index and does not check capacity. Because of the trim
		// afterwards, putting an empty slot at the end shrinks the list.
		while (storage.size() <= index)
			storage.add(empty());
		storage.set(index, slot == null ? empty() : slot);
		trim(storage);
	}

	/** Remove and return whatever sits in the slot (empty slots return nothing). */
	public static BleachInventoryData.ElementSlot clear(List<BleachInventoryData.ElementSlot> storage, int index) {
		BleachInventoryData.ElementSlot held = get(storage, index);
		if (held == null)
			return null;
		storage.set(index, empty());
		trim(storage);
		return held;
	}

	/** Swap contents of two slots (inside one bag). */
	public static void swap(List<BleachInventoryData.ElementSlot> storage, int a, int b) {
		if (storage == null || a < 0 || b < 0 || a == b)
			return;
		// Both slots are read before either write. A null read writes an empty slot.
		BleachInventoryData.ElementSlot first = get(storage, a);
		BleachInventoryData.ElementSlot second = get(storage, b);
		put(storage, a, second);
		put(storage, b, first);
	}

	public static int firstEmpty(List<BleachInventoryData.ElementSlot> storage, int capacity) {
		// Indices past the list end count as empty, so two filled slots with capacity 5 returns 2.
		// A capacity of 0 or less returns -1.
		for (int i = 0; i < capacity; i++) {
			if (get(storage, i) == null)
				return i;
		}
		return -1;
	}

	public static int count(List<BleachInventoryData.ElementSlot> storage) {
		int count = 0;
		if (storage != null)
			for (BleachInventoryData.ElementSlot slot : storage)
				if (!isEmpty(slot))
					count++;
		return count;
	}

	/** Storage must never carry trailing empty slots. */
	public static void trim(List<BleachInventoryData.ElementSlot> storage) {
		if (storage == null)
			return;
		while (!storage.isEmpty() && isEmpty(storage.get(storage.size() - 1)))
			storage.remove(storage.size() - 1);
	}

	public static BleachInventoryData.ElementSlot empty() {
		// Returns a new slot on each call.
		return new BleachInventoryData.ElementSlot("", "", ItemStack.EMPTY);
	}

	// --- element displays -----------------------------------------------------------

	/**
	 * Race key for an element slot: routes by the slot's recorded origin race,
	 * falling back to the element id when no race is recorded.
	 */
	public static String raceKey(String rawRace, String elementId) {
		String race = rawRace == null ? "" : rawRace.trim().toLowerCase(Locale.ROOT);
		// A recorded race wins over the element id. The checks match substrings, so "Arrancar"
		// maps to "hollow", and any other non-blank race maps to "shinigami".
		if (race.contains("quincy"))
			return "quincy";
		if (race.contains("arrancar") || race.contains("hollow"))
			return "hollow";
		if (!race.isEmpty())
			return "shinigami";
		// Unknown origin: identify by the element itself.
		String id = elementId == null ? "" : elementId.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		// Quotes are stripped before matching. A blank id gives "", which raceName shows as
		// "Shinigami".
		return switch (id) {
			case "" -> "";
			case "v", "d", "e", "u", "z", "visionary", "deathdealing", "explode", "underbelly", "zombie" ->
				"quincy";
			case "pantera", "tiburon", "los_lobos", "arrogante", "tigre", "giralda", "murcielago" ->
				"hollow";
			default -> "shinigami";
		};
	}

	/** Display name for a race key. */
	public static String raceName(String raceKey) {
		return switch (raceKey == null ? "" : raceKey) {
			case "quincy" -> "Quincy";
			// The "hollow" key is displayed as "Arrancar".
			case "hollow" -> "Arrancar";
			default -> "Shinigami";
		};
	}

	/** Element lab id -> display name. */
	public static String displayName(String labId) {
		String id = labId == null ? "" : labId.trim();
		// Matching is case-sensitive after trimming: "V" gets the long name, while "v" falls to
		// the default and shows as "V". The default splits on underscores, so "los_lobos" becomes
		// "Los Lobos".
		return switch (id) {
			case "V" -> "V - Visionary";
			case "D" -> "D - Deathdealing";
			case "E" -> "E - Explode";
			case "tigre" -> "Tigre Estoque";
			default -> {
				if (id.isEmpty())
					yield "the element";
				StringBuilder out = new StringBuilder();
				for (String word : id.split("_")) {
					if (word.isEmpty())
						continue;
					if (out.length() > 0)
						out.append(' ');
					out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.ROOT));
				}
				yield out.toString();
			}
		};
	}
}
