/*
 * Static arithmetic for a catalog screen that grants items, with no state kept. It decides who may
 * open the catalog and how many units one grant gives, capped at 64 for physical stacks and 999
 * for virtual ones. It maps a slider fraction to a grant amount and back. It also lays entries out
 * on two-column pages that arrow-key steps move through.
 */
package net.mcreator.bleachcraft.client.inventory;

public final class BleachCatalogViewPolicy {
	public static final int QUICK_STACK = 99;
	public static final int MAX_VIRTUAL_GRANT = 999;
	public static final int MAX_PHYSICAL_GRANT = 64;

	private BleachCatalogViewPolicy() {}

	public static boolean canUseCatalog(boolean creativeMode, boolean permissionLevelTwo) {
		return creativeMode || permissionLevelTwo;
	}

	/**
	 * Gear and physical items grant one unit per quick click; only plain virtual items grant a
	 * full QUICK_STACK.
	 */
	public static int quickGrant(boolean gear, boolean physical) {
		if (gear || physical) {
			return 1;
		}
		return QUICK_STACK;
	}

	public static int maximumGrant(boolean physical) {
		return physical ? MAX_PHYSICAL_GRANT : MAX_VIRTUAL_GRANT;
	}

	public static int clampGrant(int requested, boolean physical) {
		return Math.clamp(requested, 1, maximumGrant(physical));
	}

	public static int grantFromFraction(float fraction, boolean physical) {
		float clamped = Math.clamp(fraction, 0.0F, 1.0F);
		int maximum = maximumGrant(physical);
		// Maps 0..1 linearly onto 1..maximum, so a virtual fraction of 0.5 gives round(1 + 0.5 *
		// 998) = 500 and 0 always gives 1.
		return clampGrant(Math.round(1.0F + clamped * (maximum - 1)), physical);
	}

	public static float fractionOfGrant(int amount, boolean physical) {
		int maximum = maximumGrant(physical);
		// Inverse of grantFromFraction: an amount of 1 maps to 0, the maximum maps to 1, and
		// amounts out of range are clamped.
		return maximum <= 1 ? 0.0F : Math.clamp((float) (amount - 1) / (maximum - 1), 0.0F, 1.0F);
	}

	public static int[] presets(boolean physical) {
		return physical ? new int[] { 1, 8, 16, 32, 64 } : new int[] { 1, 16, 64, 99, 999 };
	}

	public static int rowsPerColumn(float usableHeight, int rowHeight, int gap) {
		// Adding one gap to the height allows for the last row having no gap after it; a height of
		// 100 with 20-pixel rows and 5-pixel gaps gives floor(105 / 25) = 4 rows, and the result
		// is never below 3.
		return Math.max(3, (int) Math.floor((usableHeight + gap) / Math.max(1, rowHeight + gap)));
	}

	public static int pageCount(int entries, int perPage) {
		return Math.max(1, Math.ceilDiv(Math.max(0, entries), Math.max(1, perPage)));
	}

	public static int pageOf(int index, int perPage) {
		return Math.max(0, index) / Math.max(1, perPage);
	}

	/**
	 * Each page is a spread of two columns filled column by column, so index = page * perPage +
	 * col * perColumn + row. Returns -1 only when total is zero, and the result is clamped to the
	 * last index, so stepping past the end stays on the last entry.
	 */
	public static int step(int index, int total, int perColumn, int dx, int dy) {
		if (total <= 0) return -1;
		int perPage = perColumn * 2;
		int i = Math.clamp(index, 0, total - 1);
		int page = i / perPage;
		int local = i - page * perPage;
		int col = local / perColumn;
		int row = local % perColumn;

		if (dy != 0) {
			row += dy;
			if (row < 0) {
				// Up from right column crosses to the visual left column.
				// Up from left column crosses to the previous spread, if any.
				if (col == 1) {
					col = 0;
					row = perColumn - 1;
				} else if (page > 0) {
					page--;
					col = 1;
					row = perColumn - 1;
				} else {
					row = 0;
				}
			} else if (row >= perColumn) {
				if (col == 0) {
					col = 1;
					row = 0;
				} else {
					page++;
					col = 0;
					row = 0;
				}
			}
		} else if (dx != 0) {
			col += dx;
			if (col < 0) {
				if (page > 0) {
					page--;
					col = 1;
				} else {
					col = 0;
				}
			} else if (col > 1) {
				page++;
				col = 0;
			}
		}

		int next = page * perPage + col * perColumn + row;
		// With perColumn 4, moving down from index 3 gives row 4, which switches to column 1, row
		// 0, and returns index 4.
		return Math.clamp(next, 0, total - 1);
	}
}
