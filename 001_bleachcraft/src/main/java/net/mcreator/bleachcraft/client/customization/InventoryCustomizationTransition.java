/*
 * Animates a 220 ms slide between the inventory page and the customization page as a single
 * horizontal seam eased by smoothstep. While entering, the seam moves from the viewport bottom to
 * 0; after beginReturn it moves back from 0 to the full height. captureInventoryOffsetY computes
 * the seam for the current frame, caches it together with the viewport height, and places the
 * inventory directly above it. customizationOffsetY then reuses that cached seam so that both
 * pages meet on the same line.
 */
package net.mcreator.bleachcraft.client.customization;

/**
 * Pure, render-independent description of the inventory/customizer page seam.
 *
 * <p>The seam computed for the inventory frame is reused for the customization
 * page while the viewport height is unchanged.</p>
 */
public final class InventoryCustomizationTransition {
	public static final long DURATION_MILLIS = 220L;

	enum Direction {TO_CUSTOMIZATION, TO_INVENTORY}

	private Direction direction = Direction.TO_CUSTOMIZATION;
	/**
	 * The start of the current phase, measured on the same millisecond clock that callers pass as
	 * now.
	 */
	private long phaseStartedAt;
	private int renderedSeamY;
	private int renderedViewportHeight;
	private boolean renderedSeamAvailable;

	public InventoryCustomizationTransition(long startedAt) {
		this.phaseStartedAt = startedAt;
	}

	public void beginReturn(long startedAt) {
		direction = Direction.TO_INVENTORY;
		phaseStartedAt = startedAt;
		renderedSeamAvailable = false;
	}

	public int captureInventoryOffsetY(long now, int viewportHeight) {
		renderedViewportHeight = Math.max(1, viewportHeight);
		renderedSeamY = pageSeamY(direction, now - phaseStartedAt, renderedViewportHeight);
		renderedSeamAvailable = true;
		// For a height of 400 and a seam of 300 this returns -100, so the inventory's bottom edge
		// lies on the seam.
		return renderedSeamY - renderedViewportHeight;
	}

	public int customizationOffsetY(long now, int viewportHeight) {
		int safeHeight = Math.max(1, viewportHeight);
		// The cached seam is used only for the same height; after a resize the seam is recomputed
		// from the clock.
		if (renderedSeamAvailable && renderedViewportHeight == safeHeight)
			return renderedSeamY;
		return pageSeamY(direction, now - phaseStartedAt, safeHeight);
	}

	public boolean isEntering(long now) {
		return direction == Direction.TO_CUSTOMIZATION && !phaseComplete(now);
	}

	public boolean isReturning() {
		return direction == Direction.TO_INVENTORY;
	}

	public boolean returnComplete(long now) {
		return isReturning() && phaseComplete(now);
	}

	private boolean phaseComplete(long now) {
		// Once 220 ms have passed, isEntering turns false and returnComplete can turn true.
		return now - phaseStartedAt >= DURATION_MILLIS;
	}

	static int pageSeamY(Direction direction, long elapsedMillis, int viewportHeight) {
		int safeHeight = Math.max(1, viewportHeight);
		// An elapsed time of 55 gives progress 0.25 and eased 0.15625, so while entering with
		// height 400 the seam is 0.84375 × 400 = 337.5, which rounds to 338.
		float eased = smoothStep(progress(elapsedMillis));
		float seam = direction == Direction.TO_CUSTOMIZATION ? 1.0F - eased : eased;
		return Math.round(safeHeight * seam);
	}

	private static float progress(long elapsedMillis) {
		// Negative elapsed time clamps to 0, and any time at or beyond the duration clamps to 1.
		return Math.clamp(elapsedMillis / (float) DURATION_MILLIS, 0.0F, 1.0F);
	}

	private static float smoothStep(float progress) {
		float clamped = Math.clamp(progress, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}
}
