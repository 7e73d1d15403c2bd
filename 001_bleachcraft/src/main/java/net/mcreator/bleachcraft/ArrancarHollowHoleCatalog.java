/*
 * Catalogs the hollow-hole body locations as integer ids from 1 to 7, with 0 meaning no hole.
 * Incoming numbers and strings are mapped onto that range by normalizeHoleId and parseId, and
 * anything outside it collapses to NONE. Random picks and rerolls only ever draw valid ids. A
 * valid id is turned into a label with getDisplayName or into a model bone name with getBoneName,
 * which also picks the female chest variants.
 */
package net.mcreator.bleachcraft;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public final class ArrancarHollowHoleCatalog {
	public static final int NONE = 0;
	public static final int BODY_CHEST_CENTER = 1;
	public static final int BODY_STOMACH = 2;
	public static final int BODY_STOMACH2 = 3;
	public static final int BODY_CHEST_LEFT = 4;
	public static final int BODY_CHEST_RIGHT = 5;
	public static final int BODY_NECK = 6;
	public static final int BODY_CENTER = 7;

	/**
	 * These bounds define the valid range that isValidHoleId, normalizeHoleId and randomHoleId
	 * rely on. A new location must sit between them or MAX_HOLE_ID must be moved.
	 */
	public static final int MIN_HOLE_ID = BODY_CHEST_CENTER;
	public static final int MAX_HOLE_ID = BODY_CENTER;

	private ArrancarHollowHoleCatalog() {
	}

	public static boolean isValidHoleId(int holeId) {
		return holeId >= MIN_HOLE_ID && holeId <= MAX_HOLE_ID;
	}

	/**
	 * Rounds to the nearest whole id before the range check. For example, 2.6 becomes 3
	 * (BODY_STOMACH2), 0.4 becomes 0 and then NONE, and 8.0 is out of range and also yields NONE.
	 */
	public static int normalizeHoleId(double holeId) {
		int safe = (int) Math.round(holeId);
		return isValidHoleId(safe) ? safe : NONE;
	}

	public static int randomHoleId() {
		// The upper bound of nextInt is exclusive, so the +1 lets BODY_CENTER (7) be drawn.
		return ThreadLocalRandom.current().nextInt(MIN_HOLE_ID, MAX_HOLE_ID + 1);
	}

	/**
	 * Retries only once, so the same id can still come back, with a 1 in 49 chance. An invalid
	 * current id resolves to NONE, which randomHoleId never returns, so in that case the first
	 * draw is always kept.
	 */
	public static int rerollHoleId(int currentHoleId) {
		int resolvedCurrent = isValidHoleId(currentHoleId) ? currentHoleId : NONE;
		int next = randomHoleId();
		if (next == resolvedCurrent) {
			next = randomHoleId();
		}
		return next;
	}

	public static String getDisplayName(int holeId) {
		return switch (holeId) {
			case BODY_CHEST_CENTER -> "Chest Center";
			case BODY_STOMACH -> "Stomach";
			case BODY_STOMACH2 -> "Lower Stomach";
			case BODY_CHEST_LEFT -> "Chest Left";
			case BODY_CHEST_RIGHT -> "Chest Right";
			case BODY_NECK -> "Neck";
			case BODY_CENTER -> "Center";
			default -> "None";
		};
	}

	/**
	 * Only the two chest-side holes have separate female bones. Every other id gives the same bone
	 * for both genders.
	 */
	public static String getBoneName(int holeId, boolean femaleGender) {
		return switch (holeId) {
			case BODY_CHEST_CENTER -> "body_chest_center";
			case BODY_STOMACH -> "body_stomach";
			case BODY_STOMACH2 -> "body_stomach2";
			case BODY_CHEST_LEFT -> femaleGender ? "body_chest_left_female" : "body_chest_left";
			case BODY_CHEST_RIGHT -> femaleGender ? "body_chest_right_female" : "body_chest_right";
			case BODY_NECK -> "body_neck";
			case BODY_CENTER -> "body_center";
			default -> "";
		};
	}

	/**
	 * Input is trimmed and lowercased with Locale.ROOT, so " Chest_Left " gives 4. Bone names,
	 * including the female variants, and short aliases with or without an underscore are all
	 * accepted.
	 */
	public static int parseId(String rawValue) {
		if (rawValue == null) {
			return NONE;
		}
		String normalized = rawValue.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty() || "none".equals(normalized)) {
			return NONE;
		}
		if ("body_chest_center".equals(normalized) || "chestcenter".equals(normalized) || "chest_center".equals(normalized)) {
			return BODY_CHEST_CENTER;
		}
		if ("body_stomach".equals(normalized) || "stomach".equals(normalized)) {
			return BODY_STOMACH;
		}
		if ("body_stomach2".equals(normalized) || "stomach2".equals(normalized) || "lowerstomach".equals(normalized) || "lower_stomach".equals(normalized)) {
			return BODY_STOMACH2;
		}
		if ("body_chest_left".equals(normalized) || "body_chest_left_female".equals(normalized) || "chestleft".equals(normalized) || "chest_left".equals(normalized)) {
			return BODY_CHEST_LEFT;
		}
		if ("body_chest_right".equals(normalized) || "body_chest_right_female".equals(normalized) || "chestright".equals(normalized) || "chest_right".equals(normalized)) {
			return BODY_CHEST_RIGHT;
		}
		if ("body_neck".equals(normalized) || "neck".equals(normalized)) {
			return BODY_NECK;
		}
		if ("body_center".equals(normalized) || "center".equals(normalized)) {
			return BODY_CENTER;
		}
		// A numeric string passes through normalizeHoleId, so "5" gives BODY_CHEST_RIGHT while "9"
		// or "-1" gives NONE. Non-numeric text is caught and also gives NONE.
		try {
			return normalizeHoleId(Integer.parseInt(normalized));
		} catch (NumberFormatException ignored) {
			return NONE;
		}
	}
}
