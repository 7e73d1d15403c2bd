/*
 * Defines the battle hotbar slot numbering and converts between slot numbers and dense indices.
 * Basic slots 1-5 and the special slot 6 form six visible slots. Five staged slots follow,
 * numbered from 10 and tied to letter keys. trackedIndex and trackedSlot map these eleven slots to
 * 0..10 and back.
 */
package net.mcreator.bleachcraft.combat.hotbar;

public final class BattleHotbarSlots {
	public static final int BASIC_SLOT_COUNT = 5;
	public static final int SPECIAL_SLOT = 6;
	public static final int VISIBLE_SLOT_COUNT = BASIC_SLOT_COUNT + 1;
	public static final int LEGACY_SLOT_COUNT = 9;

	// Staged slots 10..14 correspond to the keys R, G, Z, X and C.
	public static final int STAGED_FIRST = LEGACY_SLOT_COUNT + 1;
	public static final String[] STAGED_KEYS = {"r", "g", "z", "x", "c"};
	public static final int STAGED_COUNT = STAGED_KEYS.length;
	public static final int TRACKED_SLOT_COUNT = VISIBLE_SLOT_COUNT + STAGED_COUNT;

	private BattleHotbarSlots() {
	}

	public static boolean isBasicSlot(int slot1to9) {
		return slot1to9 >= 1 && slot1to9 <= BASIC_SLOT_COUNT;
	}

	public static boolean isSpecialSlot(int slot1to9) {
		return slot1to9 == SPECIAL_SLOT;
	}

	public static boolean isVisibleSlot(int slot1to9) {
		return isBasicSlot(slot1to9) || isSpecialSlot(slot1to9);
	}

	public static int toVisibleIndex(int slot1to9) {
		// Out-of-range input is clamped rather than rejected, so slot 0 gives 0 and slots 7, 8 and
		// 9 all give 5, the same index as the special slot 6.
		return Math.max(1, Math.min(VISIBLE_SLOT_COUNT, slot1to9)) - 1;
	}

	public static boolean isStagedSlot(int slot) {
		return slot >= STAGED_FIRST && slot < STAGED_FIRST + STAGED_COUNT;
	}

	public static int stagedSlot(int stagedIndex) {
		// No bounds check is done here. Index 2 gives slot 12, whose key from stagedKey is "z".
		return STAGED_FIRST + stagedIndex;
	}

	public static String stagedKey(int stagedIndex) {
		// Returns null for an index outside 0..4, so callers must handle a missing key.
		return (stagedIndex >= 0 && stagedIndex < STAGED_COUNT) ? STAGED_KEYS[stagedIndex] : null;
	}

	public static boolean isTrackedSlot(int slot) {
		return isVisibleSlot(slot) || isStagedSlot(slot);
	}

	/**
	 * Maps basic slots 1-5, visible special (6), then staged R/G/Z/X/C to a
	 * contiguous tracked index 0..10.
	 */
	public static int trackedIndex(int slot) {
		return isStagedSlot(slot) ? VISIBLE_SLOT_COUNT + (slot - STAGED_FIRST)
				: toVisibleIndex(slot);
	}

	public static int trackedSlot(int index) {
		// This is the inverse of trackedIndex over 0..10. Index 5 gives slot 6 (special), and
		// index 6 gives slot 10, the first staged slot.
		return index < VISIBLE_SLOT_COUNT ? index + 1 : STAGED_FIRST + (index - VISIBLE_SLOT_COUNT);
	}
}
