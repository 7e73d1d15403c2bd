/*
 * Maps hotbar slot numbers to Battle Mode roles and level gates, with no state of its own. It also
 * converts between slot numbers and one flat tracked index. Visible slots 1..9 take indexes 0..8,
 * and staged slots 10..14 follow at indexes 9..13. trackedIndex and trackedSlot are inverses over
 * that range.
 */
package net.mcreator.bleachcraft.combat.hotbar;

/**
 * Battle Mode hotbar slot rules.
 *
 * Hotbar slots:
 * 1..5 = base basic slots
 * 6..8 = extra basic slots, unlocked at the levels in EXTRA_SLOT_LEVELS
 * 9    = special modifier slot
 */
public final class BattleHotbarSlots {
	public static final int BASE_BASIC_SLOT_COUNT = 5;
	public static final int BASIC_SLOT_COUNT = 8;
	public static final int[] EXTRA_SLOT_LEVELS = new int[] {10, 30, 50};
	public static final int SPECIAL_SLOT = 9;
	public static final int VISIBLE_SLOT_COUNT = 9;
	public static final int LEGACY_SLOT_COUNT = 9;

	// Staged slots. Keys R/G/Z/X/C map to slots 10..14.
	public static final int STAGED_FIRST = 10;
	public static final String[] STAGED_KEYS = {"r", "g", "z", "x", "c"};
	public static final int STAGED_COUNT = STAGED_KEYS.length;
	public static final int TRACKED_SLOT_COUNT = VISIBLE_SLOT_COUNT + STAGED_COUNT;

	private BattleHotbarSlots() {
	}

	public static boolean isBasicSlot(int slot1to9) {
		return slot1to9 >= 1 && slot1to9 <= BASIC_SLOT_COUNT;
	}

	/**
	 * Only slots 6..8 have a gate; any other value yields level 1. Slot 7 gives extra 2, which
	 * reads EXTRA_SLOT_LEVELS[1] = 30.
	 */
	public static int requiredLevel(int basicSlot) {
		int extra = basicSlot - BASE_BASIC_SLOT_COUNT;
		if (extra < 1 || extra > EXTRA_SLOT_LEVELS.length)
			return 1;
		return EXTRA_SLOT_LEVELS[extra - 1];
	}

	/**
	 * Counts every threshold the level meets, so level 35 passes 10 and 30 and yields 5 + 2 = 7
	 * unlocked basic slots. With ascending thresholds the unlocked slots are exactly 1..count.
	 */
	public static int unlockedBasicSlots(double bleachcraftLevel) {
		int count = BASE_BASIC_SLOT_COUNT;
		for (int required : EXTRA_SLOT_LEVELS)
			if (bleachcraftLevel >= required)
				count++;
		return count;
	}

	public static boolean isUnlockedBasicSlot(int slot1to9, double bleachcraftLevel) {
		return isBasicSlot(slot1to9) && slot1to9 <= unlockedBasicSlots(bleachcraftLevel);
	}

	public static boolean isUsableSlot(int slot1to9, double bleachcraftLevel) {
		return isSpecialSlot(slot1to9) || isUnlockedBasicSlot(slot1to9, bleachcraftLevel);
	}

	public static boolean isSpecialSlot(int slot1to9) {
		return slot1to9 == SPECIAL_SLOT;
	}

	public static boolean isVisibleSlot(int slot1to9) {
		return isBasicSlot(slot1to9) || isSpecialSlot(slot1to9);
	}

	public static int toVisibleIndex(int slot1to9) {
		// Clamps instead of rejecting: slot 0 maps to index 0 and slot 12 maps to index 8. An
		// out-of-range slot is therefore never signalled here.
		return Math.max(1, Math.min(VISIBLE_SLOT_COUNT, slot1to9)) - 1;
	}

	public static boolean isStagedSlot(int slot) {
		return slot >= STAGED_FIRST && slot < STAGED_FIRST + STAGED_COUNT;
	}

	public static int stagedSlot(int stagedIndex) {
		return STAGED_FIRST + stagedIndex;
	}

	public static String stagedKey(int stagedIndex) {
		if (stagedIndex < 0 || stagedIndex >= STAGED_COUNT)
			return null;
		return STAGED_KEYS[stagedIndex];
	}

	public static boolean isTrackedSlot(int slot) {
		return isVisibleSlot(slot) || isStagedSlot(slot);
	}

	/**
	 * Staged slot 12 maps to 9 + (12 - 10) = 11. Every non-staged value goes through the clamping
	 * visible mapping.
	 */
	public static int trackedIndex(int slot) {
		if (isStagedSlot(slot))
			return VISIBLE_SLOT_COUNT + (slot - STAGED_FIRST);
		return toVisibleIndex(slot);
	}

	/**
	 * Index 11 maps back to 10 + (11 - 9) = 12. There is no range check, so index 14 or above
	 * yields a slot beyond the staged range.
	 */
	public static int trackedSlot(int index) {
		if (index < VISIBLE_SLOT_COUNT)
			return index + 1;
		return STAGED_FIRST + (index - VISIBLE_SLOT_COUNT);
	}
}
