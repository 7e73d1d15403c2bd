/*
 * Turns the GUI size into pixel geometry for the splash HUD, and works out how much of each layer
 * to show. Each layer is drawn at 0.92 of its texture size, so the main layer is 267x74 and the
 * backplate is 348x94. compute picks a scale for those sizes, and layout centres the backplate on
 * the main layer inside an 8-pixel margin. fillRegion clips a horizontal bar to a fill ratio.
 * sheetRegion uses that clip and also picks which of 8 frames, laid side by side in a 2320-wide
 * sheet, to show.
 */
package net.mcreator.bleachcraft.client.hud;

/**
 * Client-side geometry for the 290x80 splash HUD layers.
 *
 * The fixed layout draws at scale 1; compute scales against a 640x360 reference
 * GUI size within fixed bounds.
 */
public final class BleachStatusHudLayout {
	public static final int TEXTURE_WIDTH = 290;
	public static final int TEXTURE_HEIGHT = 80;
	public static final int DRAW_WIDTH = Math.round(TEXTURE_WIDTH * 0.92F);
	public static final int DRAW_HEIGHT = Math.round(TEXTURE_HEIGHT * 0.92F);
	public static final int BACKPLATE_TEXTURE_WIDTH = 378;
	public static final int BACKPLATE_TEXTURE_HEIGHT = 102;
	public static final int BACKPLATE_DRAW_WIDTH = Math.round(BACKPLATE_TEXTURE_WIDTH * 0.92F);
	public static final int BACKPLATE_DRAW_HEIGHT = Math.round(BACKPLATE_TEXTURE_HEIGHT * 0.92F);
	public static final int EFFECT_FRAME_COUNT = 8;
	public static final int EFFECT_SHEET_WIDTH = TEXTURE_WIDTH * EFFECT_FRAME_COUNT;

	private static final float REFERENCE_GUI_WIDTH = 640.0F;
	private static final float REFERENCE_GUI_HEIGHT = 360.0F;
	private static final float REFERENCE_SCALE = 0.675F;
	private static final float MIN_SCALE = 0.50F;
	private static final float MAX_SCALE = 1.35F;
	private static final int MARGIN = 8;

	private BleachStatusHudLayout() {
	}

	public static Layout fixed() {
		return layout(1.0F);
	}

	public static Layout compute(int guiWidth, int guiHeight) {
		// Math.max(1, ...) keeps a zero or negative GUI size from giving a scale of zero or less.
		// For example, 960x540 gives 1.5 on both axes, times 0.675, for a scale of 1.0125.
		float widthScale = Math.max(1, guiWidth) / REFERENCE_GUI_WIDTH;
		float heightScale = Math.max(1, guiHeight) / REFERENCE_GUI_HEIGHT;
		// The smaller axis sets the scale, so the HUD keeps its aspect ratio. A 1280x720 GUI gives
		// 2 * 0.675 = 1.35, which is exactly the cap.
		float scale = clamp(Math.min(widthScale, heightScale) * REFERENCE_SCALE, MIN_SCALE, MAX_SCALE);
		return layout(scale);
	}

	/**
	 * Clips a horizontal fill layer without squashing it.  A zero result hides the
	 * layer entirely rather than drawing an empty quad or a one-pixel slice.
	 */
	public static FillRegion fillRegion(float ratio) {
		float normalized;
		// NaN must be caught here, because clamp built on Math.max and Math.min would pass NaN
		// through.
		if (Float.isNaN(ratio) || ratio == Float.NEGATIVE_INFINITY)
			normalized = 0.0F;
		else if (ratio == Float.POSITIVE_INFINITY)
			normalized = 1.0F;
		else
			normalized = clamp(ratio, 0.0F, 1.0F);
		// At ratio 0.5 the draw width is round(133.5) = 134 and the source width is round(145) =
		// 145.
		int drawWidth = Math.max(0, Math.min(DRAW_WIDTH, Math.round(DRAW_WIDTH * normalized)));
		// A ratio of 0.001 gives a draw width of 0, which forces the source width to 0. A ratio of
		// 0.003 gives a draw width of 1, and the source width is floored at 1.
		int sourceWidth = drawWidth <= 0 ? 0 : Math.max(1, Math.min(TEXTURE_WIDTH, Math.round(TEXTURE_WIDTH * normalized)));
		return new FillRegion(drawWidth, sourceWidth);
	}

	public static LayerRegion fullLayerRegion() {
		return new LayerRegion(DRAW_WIDTH, DRAW_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
	}

	public static LayerRegion backplateLayerRegion() {
		return new LayerRegion(BACKPLATE_DRAW_WIDTH, BACKPLATE_DRAW_HEIGHT, BACKPLATE_TEXTURE_WIDTH, BACKPLATE_TEXTURE_HEIGHT);
	}

	public static SheetRegion sheetRegion(float fillRatio, long elapsedMillis, long millisecondsPerFrame) {
		FillRegion fill = fillRegion(fillRatio);
		long safeElapsed = Math.max(0L, elapsedMillis);
		long safeFrameMillis = Math.max(1L, millisecondsPerFrame);
		// Negative elapsed time counts as 0, and a non-positive frame length counts as 1 ms. For
		// example, 1000 ms at 100 ms per frame gives 10 % 8 = frame 2, at source U 580.
		int frame = (int) ((safeElapsed / safeFrameMillis) % EFFECT_FRAME_COUNT);
		return new SheetRegion(frame, frame * TEXTURE_WIDTH, fill.drawWidth(), fill.sourceWidth());
	}

	private static Layout layout(float scale) {
		int originX = Math.round(MARGIN * scale);
		int originY = Math.round(MARGIN * scale);
		int drawWidth = Math.max(1, Math.round(DRAW_WIDTH * scale));
		int drawHeight = Math.max(1, Math.round(DRAW_HEIGHT * scale));
		int backplateWidth = Math.max(1, Math.round(BACKPLATE_DRAW_WIDTH * scale));
		int backplateHeight = Math.max(1, Math.round(BACKPLATE_DRAW_HEIGHT * scale));
		// At scale 1 this gives 8 - (348 - 267) / 2 = -32, so the backplate can start off-screen
		// to the left. Y gives 8 - 10 = -2.
		int backplateX = originX - (backplateWidth - drawWidth) / 2;
		int backplateY = originY - (backplateHeight - drawHeight) / 2;
		return new Layout(scale, originX, originY, drawWidth, drawHeight,
				backplateX, backplateY, backplateWidth, backplateHeight);
	}

	static float clamp(float value, float minimum, float maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	public record Layout(float scale, int originX, int originY,
						 int drawWidth, int drawHeight,
						 int backplateX, int backplateY,
						 int backplateWidth, int backplateHeight) {
		/** Scales a 290x80 source coordinate by the draw-to-texture ratio. */
		public int sourceX(int localX) {
			// Uses the fixed 267/290 ratio rather than the record's scale, so localX 100 maps to
			// 92 whatever the layout.
			return Math.round(localX * (DRAW_WIDTH / (float) TEXTURE_WIDTH));
		}

		public int sourceY(int localY) {
			return Math.round(localY * (DRAW_HEIGHT / (float) TEXTURE_HEIGHT));
		}

		public int sourceWidth(int localWidth) {
			return sourceX(localWidth);
		}

		public int sourceHeight(int localHeight) {
			return sourceY(localHeight);
		}
	}

	/** Horizontal clip shared by a layer's screen rectangle and source rectangle. */
	public record FillRegion(int drawWidth, int sourceWidth) {
	}

	public record LayerRegion(int drawWidth, int drawHeight, int sourceWidth, int sourceHeight) {
	}

	public record SheetRegion(int frame, int sourceU, int drawWidth, int sourceWidth) {
	}
}
