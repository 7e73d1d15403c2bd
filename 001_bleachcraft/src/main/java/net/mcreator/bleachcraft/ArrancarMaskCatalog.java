/*
 * Catalogs the arrancar mask types as integer ids from 1 to 8, with 0 meaning no mask. It mirrors
 * the hollow-hole catalog's normalize, random, reroll and parse logic. Starrk is the only mask
 * whose bone and texture depend on a second flag, the full-release stage. That flag is applied by
 * the two-argument getBoneName and the texture predicates.
 */
package net.mcreator.bleachcraft;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public final class ArrancarMaskCatalog {
	public static final int NONE = 0;
	public static final int DORDONI = 1;
	public static final int GRANZ = 2;
	public static final int GRIMMJOW = 3;
	public static final int MENOSCAR = 4;
	public static final int YAMMY = 5;
	public static final int ULQUIORRA = 6;
	public static final int LUPPI = 7;
	public static final int STARRK = 8;

	/**
	 * These bounds fix the valid range for isValidMaskId, normalizeMaskId and randomMaskId. A new
	 * mask needs an id inside them or a new MAX_MASK_ID.
	 */
	public static final int MIN_MASK_ID = DORDONI;
	public static final int MAX_MASK_ID = STARRK;

	private ArrancarMaskCatalog() {
	}

	public static boolean isValidMaskId(int maskId) {
		return maskId >= MIN_MASK_ID && maskId <= MAX_MASK_ID;
	}

	public static int normalizeMaskId(double maskId) {
		int safe = (int) Math.round(maskId);
		return isValidMaskId(safe) ? safe : NONE;
	}

	public static int randomMaskId() {
		return ThreadLocalRandom.current().nextInt(MIN_MASK_ID, MAX_MASK_ID + 1);
	}

	/**
	 * Draws at most twice, so a repeat of the current mask is unlikely but possible. If the
	 * current id is invalid it becomes NONE, which can never be drawn, so the first pick is kept.
	 */
	public static int rerollMaskId(int currentMaskId) {
		int resolvedCurrent = isValidMaskId(currentMaskId) ? currentMaskId : NONE;
		int next = randomMaskId();
		if (next == resolvedCurrent) {
			next = randomMaskId();
		}
		return next;
	}

	public static String getBoneName(int maskId) {
		return switch (maskId) {
			case DORDONI -> "dordoni";
			case GRANZ -> "granz";
			case GRIMMJOW -> "grimmjow";
			case MENOSCAR -> "menoscar";
			case YAMMY -> "yammy";
			case ULQUIORRA -> "ulquiorra";
			case LUPPI -> "luppi";
			case STARRK -> "starrk";
			default -> "";
		};
	}

	/**
	 * Only the Starrk mask in its full-release stage switches to the starrk_res bone. For any
	 * other id the flag is ignored and the one-argument lookup is used.
	 */
	public static String getBoneName(int maskId, boolean fullReleaseStarrkStage) {
		if (maskId == STARRK && fullReleaseStarrkStage) {
			return "starrk_res";
		}
		return getBoneName(maskId);
	}

	public static String getDisplayName(int maskId) {
		return switch (maskId) {
			case DORDONI -> "Dordoni";
			case GRANZ -> "Granz";
			case GRIMMJOW -> "Grimmjow";
			case MENOSCAR -> "Menoscar";
			case YAMMY -> "Yammy";
			case ULQUIORRA -> "Ulquiorra";
			case LUPPI -> "Luppi";
			case STARRK -> "Starrk";
			default -> "None";
		};
	}

	public static boolean usesStarrkTexture(int maskId) {
		return maskId == STARRK;
	}

	/**
	 * This is true only when both conditions hold. usesStarrkTexture stays true for Starrk
	 * whatever the stage.
	 */
	public static boolean usesStarrkReleaseTexture(int maskId, boolean fullReleaseStarrkStage) {
		return maskId == STARRK && fullReleaseStarrkStage;
	}

	/**
	 * Matching is by trimmed, Locale.ROOT-lowercased mask name, with "stark" also accepted for
	 * Starrk. "starrk_res" is not a name here: it fails the numeric parse and returns NONE.
	 */
	public static int parseId(String rawValue) {
		if (rawValue == null) {
			return NONE;
		}
		String normalized = rawValue.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty() || "none".equals(normalized)) {
			return NONE;
		}
		if ("dordoni".equals(normalized))
			return DORDONI;
		if ("granz".equals(normalized))
			return GRANZ;
		if ("grimmjow".equals(normalized))
			return GRIMMJOW;
		if ("menoscar".equals(normalized))
			return MENOSCAR;
		if ("yammy".equals(normalized))
			return YAMMY;
		if ("ulquiorra".equals(normalized))
			return ULQUIORRA;
		if ("luppi".equals(normalized))
			return LUPPI;
		if ("starrk".equals(normalized) || "stark".equals(normalized))
			return STARRK;
		// Numeric strings are range-checked through normalizeMaskId, so "8" gives STARRK and "9"
		// gives NONE.
		try {
			return normalizeMaskId(Integer.parseInt(normalized));
		} catch (NumberFormatException ignored) {
			return NONE;
		}
	}
}
