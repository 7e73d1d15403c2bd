/*
 * Turns the status HUD's fixed texture sizes into on-screen sizes and texture spans, using plain
 * integer and float math. compute picks a scale from the GUI size and passes it to layout, which
 * places the bar at a scaled margin and centres the larger backplate on it; fixed does the same at
 * scale 1. fillRegion maps a 0..1 fill to matching draw and texture widths. sheetRegion adds a
 * looping frame index into a horizontal strip of frames.
 */
package net.mcreator.bleachcraft.client.hud;

/**
 * Pure sizing/source-mapping math for the status HUD, kept free of
 * Minecraft classes.
 */
public final class BleachStatusHudLayout {
	public static final int TEXTURE_WIDTH = 290;
	public static final int TEXTURE_HEIGHT = 80;
	// Drawn at 0.92x of the texture size, the same factor as the backplate.
	public static final int DRAW_WIDTH = Math.round(TEXTURE_WIDTH * 0.92F);
	/**
	 * After rounding, the bar draws at 267x74, since 290*0.92 is 266.8 and 80*0.92 is 73.6.
	 */
	public static final int DRAW_HEIGHT = Math.round(TEXTURE_HEIGHT * 0.92F);
	public static final int BACKPLATE_TEXTURE_WIDTH = 378;
	public static final int BACKPLATE_TEXTURE_HEIGHT = 102;
	/**
	 * The backplate draws at 348x94.
	 */
	public static final int BACKPLATE_DRAW_WIDTH = Math.round(BACKPLATE_TEXTURE_WIDTH * 0.92F);
	public static final int BACKPLATE_DRAW_HEIGHT = Math.round(BACKPLATE_TEXTURE_HEIGHT * 0.92F);
	public static final int EFFECT_FRAME_COUNT = 8;
	/**
	 * Frames sit side by side, so frame n starts at texture column n*290, and the strip is 2320
	 * wide.
	 */
	public static final int EFFECT_SHEET_WIDTH = TEXTURE_WIDTH * EFFECT_FRAME_COUNT;

	/** Texture columns spanned by the mode bar art. */
	public static final int MODE_ART_FIRST_COLUMN = 66;
	public static final int MODE_ART_LAST_COLUMN = 213;

	private static final float REFERENCE_GUI_WIDTH = 640F;
	private static final float REFERENCE_GUI_HEIGHT = 360F;
	private static final float REFERENCE_SCALE = 0.675F;
	private static final float MIN_SCALE = 0.50F;
	private static final float MAX_SCALE = 1.35F;
	private static final int MARGIN = 8;

	private BleachStatusHudLayout() {
	}

	public static Layout fixed() {
		return layout(1F);
	}

	public static Layout compute(int guiWidth, int guiHeight) {
		// Math.max(1, ...) stops a zero or negative GUI size from giving a zero or negative ratio.
		// A 640x360 GUI gives exactly 0.675. A 1280x720 GUI gives 1.35, and 320x180 gives 0.3375,
		// which is raised to 0.5.
		float byWidth = Math.max(1, guiWidth) / REFERENCE_GUI_WIDTH;
		float byHeight = Math.max(1, guiHeight) / REFERENCE_GUI_HEIGHT;
		float scale = clamp(Math.min(byWidth, byHeight) * REFERENCE_SCALE, MIN_SCALE, MAX_SCALE);
		return layout(scale);
	}

	/**
	 * Returns the right edge of the filled part of columns firstColumn..lastColumn (inclusive) as
	 * a fraction of TEXTURE_WIDTH. A NaN or non-positive fill gives 0, not firstColumn/290. For
	 * the mode bar at fill 0.5 the span is 148 columns, so the result is (66+74)/290, about 0.483.
	 */
	public static float artRatio(float fill, int firstColumn, int lastColumn) {
		if (Float.isNaN(fill) || fill <= 0F)
			return 0F;
		float clamped = Math.min(1F, fill);
		float columns = lastColumn - firstColumn + 1F;
		return (firstColumn + clamped * columns) / TEXTURE_WIDTH;
	}

	public static float modeArtRatio(float fill) {
		return artRatio(fill, MODE_ART_FIRST_COLUMN, MODE_ART_LAST_COLUMN);
	}

	public static FillRegion fillRegion(float fill) {
		// NaN must be caught here, before clamp, because Math.min and Math.max return NaN when
		// given NaN.
		float clamped = Float.isNaN(fill) || fill == Float.NEGATIVE_INFINITY ? 0F
				: fill == Float.POSITIVE_INFINITY ? 1F
						: clamp(fill, 0F, 1F);
		int draw = Math.max(0, Math.min(DRAW_WIDTH, Math.round(DRAW_WIDTH * clamped)));
		// The source width is at least 1 whenever something is drawn, and 0 when the draw width
		// rounds to 0. For example, fill 0.5 gives 134 drawn over 145 texture columns.
		int source = draw <= 0 ? 0 : Math.max(1, Math.min(TEXTURE_WIDTH, Math.round(TEXTURE_WIDTH * clamped)));
		return new FillRegion(draw, source);
	}

	public static LayerRegion fullLayerRegion() {
		return new LayerRegion(DRAW_WIDTH, DRAW_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
	}

	public static LayerRegion backplateLayerRegion() {
		return new LayerRegion(BACKPLATE_DRAW_WIDTH, BACKPLATE_DRAW_HEIGHT,
				BACKPLATE_TEXTURE_WIDTH, BACKPLATE_TEXTURE_HEIGHT);
	}

	public static SheetRegion sheetRegion(float fill, long elapsedMillis, long frameMillis) {
		FillRegion fillRegion = fillRegion(fill);
		long elapsed = Math.max(0L, elapsedMillis);
		long frameLength = Math.max(1L, frameMillis);
		// Negative elapsed time counts as 0, and a frame length below 1 counts as 1, which avoids
		// division by zero. For example, 1000 ms at 100 ms per frame is step 10, which gives frame
		// 2 and source U 580.
		int frame = (int)((elapsed / frameLength) % EFFECT_FRAME_COUNT);
		return new SheetRegion(frame, frame * TEXTURE_WIDTH,
				fillRegion.drawWidth(), fillRegion.sourceWidth());
	}

	private static Layout layout(float scale) {
		int x = Math.round(MARGIN * scale);
		int y = Math.round(MARGIN * scale);
		int drawWidth = Math.max(1, Math.round(DRAW_WIDTH * scale));
		int drawHeight = Math.max(1, Math.round(DRAW_HEIGHT * scale));
		int backplateWidth = Math.max(1, Math.round(BACKPLATE_DRAW_WIDTH * scale));
		int backplateHeight = Math.max(1, Math.round(BACKPLATE_DRAW_HEIGHT * scale));
		// At scale 1 the backplate lands at -32,-2: integer halving centres it on the bar, so its
		// origin can be negative.
		int backplateX = x - ((backplateWidth - drawWidth) / 2);
		int backplateY = y - ((backplateHeight - drawHeight) / 2);
		return new Layout(scale, x, y, drawWidth, drawHeight,
				backplateX, backplateY, backplateWidth, backplateHeight);
	}

	static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	public record Layout(float scale,
			int originX, int originY, int drawWidth, int drawHeight,
			int backplateX, int backplateY, int backplateWidth, int backplateHeight) {
		public int sourceX(int value) {
			// Multiplies by the fixed DRAW_WIDTH/TEXTURE_WIDTH ratio, not by this layout's scale,
			// so 100 becomes 92.
			return Math.round(value * (DRAW_WIDTH / (float)TEXTURE_WIDTH));
		}

		public int sourceY(int value) {
			return Math.round(value * (DRAW_HEIGHT / (float)TEXTURE_HEIGHT));
		}

		public int sourceWidth(int value) {
			return sourceX(value);
		}

		public int sourceHeight(int value) {
			return sourceY(value);
		}
	}

	public record FillRegion(int drawWidth, int sourceWidth) {
	}

	public record LayerRegion(int drawWidth, int drawHeight, int sourceWidth, int sourceHeight) {
	}

	public record SheetRegion(int frame, int sourceU, int drawWidth, int sourceWidth) {
	}
}
