/*
 * Decides whether a target stays engaged and how far tracking reaches.
 */
package net.mcreator.bleachcraft.entity.bawa;

public final class BawaEngagement {
	private BawaEngagement() {
	}

	public static boolean retains(boolean validTarget, double horizontalDistance, double trackingRange,
			boolean trackedThisEngagement, boolean trackedNow) {
		return validTarget && horizontalDistance <= trackingRange && (!trackedThisEngagement || trackedNow);
	}

	public static double trackingRange(int typeRangeChunks, int viewDistanceChunks) {
		// With type range 10 and view distance 6, min(10, 6) = 6, times 16 gives 96.
		return Math.max(1, Math.min(typeRangeChunks, Math.max(2, viewDistanceChunks))) * 16.0D;
	}
}
