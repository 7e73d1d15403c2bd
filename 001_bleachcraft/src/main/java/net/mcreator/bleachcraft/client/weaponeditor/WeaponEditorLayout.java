/*
 * Converts rectangles laid out in a 1920x1080 design space into screen rectangles for the weapon
 * editor. Every region method passes design coordinates to rect. rect scales x and width by the
 * width ratio and y and height by the height ratio on their own, so regions stretch with the
 * screen; unitScale gives one uniform factor for sizes that must not stretch. An instance holds
 * only the screen size and a vertical pixel offset and never changes, so translatedY builds a new
 * layout, and all regions of one layout share its offset.
 */
package net.mcreator.bleachcraft.client.weaponeditor;

/**
 * Screen regions of the weapon editor, authored in the 1920x1080 design space and scaled to the
 * current screen: the preview, info and customization cards side by side, the tab row above them,
 * and the exit and back buttons.
 */
public final class WeaponEditorLayout {
	public static final int DESIGN_WIDTH = 1920;
	public static final int DESIGN_HEIGHT = 1080;

	/** Cards: preview (its texture is 555x583), info and customization. */
	private static final int CARD_Y = 200;
	private static final int CARD_HEIGHT = 583;
	private static final int PREVIEW_X = 140;
	private static final int PREVIEW_WIDTH = 555;
	private static final int INFO_X = 725;
	private static final int INFO_WIDTH = 500;
	private static final int ACTION_X = 1255;
	private static final int ACTION_WIDTH = 525;
	/** The preview frame texture is 501x506, set into the preview card. */
	private static final int FRAME_WIDTH = 501;
	private static final int FRAME_HEIGHT = 506;
	/** Header band of a card, in design units of a full-height card. */
	private static final int HEADER = 44;
	private static final int CARD_PAD = 24;
	private static final int ROW_GAP = 8;
	private static final int SPLIT_GAP = 6;

	private final int width;
	private final int height;
	private final int offsetY;

	public WeaponEditorLayout(int width, int height) {
		this(width, height, 0);
	}

	private WeaponEditorLayout(int width, int height, int offsetY) {
		// Clamping to 1 keeps both ratios positive, so a zero or negative window size cannot give
		// zero or negative scales.
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		this.offsetY = offsetY;
	}

	/** A copy whose regions are shifted down by the given screen pixels; offsets add up. */
	public WeaponEditorLayout translatedY(int offsetY) {
		return new WeaponEditorLayout(width, height, this.offsetY + offsetY);
	}

	public Rect background() {
		return rect(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
	}

	/** Tab {@code index} of {@code count}, in one row centred above the cards. */
	public Rect tab(int index, int count) {
		int n = Math.max(1, count);
		int tabWidth = 240, gap = 12;
		int rowWidth = n * tabWidth + (n - 1) * gap;
		// With 3 tabs the row is 3*240 + 2*12 = 744 wide and starts at (1920-744)/2 = 588, so tab
		// 1 starts at 588 + 252 = 840. An index out of range lands on the first or last slot.
		int x = (DESIGN_WIDTH - rowWidth) / 2 + Math.clamp(index, 0, n - 1) * (tabWidth + gap);
		return rect(x, 128, tabWidth, 52);
	}

	public Rect exitButton() {
		return rect(1836, 24, 60, 60);
	}

	public Rect backButton() {
		return rect(PREVIEW_X, 990, 220, 60);
	}

	public Rect previewCard() {
		return rect(PREVIEW_X, CARD_Y, PREVIEW_WIDTH, CARD_HEIGHT);
	}

	/** The preview frame, centred across the card and set below its header. */
	public Rect previewContent() {
		// The frame is centred with (555-501)/2 = 27 units on each side, and its bottom sits 27
		// units above the card's bottom: its top is 200+583-506-27 = 250.
		return rect(PREVIEW_X + (PREVIEW_WIDTH - FRAME_WIDTH) / 2, CARD_Y + CARD_HEIGHT - FRAME_HEIGHT - 27,
				FRAME_WIDTH, FRAME_HEIGHT);
	}

	public Rect infoCard() {
		return rect(INFO_X, CARD_Y, INFO_WIDTH, CARD_HEIGHT);
	}

	public Rect infoContent() {
		// Content begins 12 units below the header band and keeps the card padding at the sides
		// and bottom, which leaves 583-44-12-24 = 503 units of height.
		return rect(INFO_X + CARD_PAD, CARD_Y + HEADER + 12, INFO_WIDTH - CARD_PAD * 2,
				CARD_HEIGHT - HEADER - 12 - CARD_PAD);
	}

	public Rect actionCard() {
		return rect(ACTION_X, CARD_Y, ACTION_WIDTH, CARD_HEIGHT);
	}

	/**
	 * Row {@code index} of {@code count} equal rows that fill the customization card below its
	 * header, with a gap between rows.
	 */
	public Rect actionRow(int index, int count) {
		int n = Math.max(1, count);
		int top = CARD_Y + HEADER + 12;
		int space = CARD_HEIGHT - HEADER - 12 - CARD_PAD;
		// Rows are capped at 64 units. For 5 rows, 503 less four 8-unit gaps gives 94 each, so the
		// cap wins; for 10 rows, (503-72)/10 = 43.
		int rowHeight = Math.min(64, (space - (n - 1) * ROW_GAP) / n);
		return rect(ACTION_X + CARD_PAD, top + Math.clamp(index, 0, n - 1) * (rowHeight + ROW_GAP),
				ACTION_WIDTH - CARD_PAD * 2, rowHeight);
	}

	/** Left half of a row, short of half the split gap. */
	public Rect splitLeft(Rect row) {
		// The gap uses the uniform factor, not the width ratio, and never drops below 2 pixels.
		// splitRight repeats this formula, so the two must stay identical for the halves to line
		// up.
		int gap = Math.max(2, Math.round(SPLIT_GAP * unitScale()));
		int half = Math.max(1, (row.width() - gap) / 2);
		return new Rect(row.x(), row.y(), half, row.height());
	}

	/** Right half of a row; it takes the rounding remainder. */
	public Rect splitRight(Rect row) {
		Rect left = splitLeft(row);
		int x = left.right() + Math.max(2, Math.round(SPLIT_GAP * unitScale()));
		return new Rect(x, row.y(), Math.max(1, row.right() - x), row.height());
	}

	/** The part color-link dialog, centred on the screen. */
	public Rect colorLinkModal() {
		return rect(720, 390, 480, 240);
	}

	/** Height of the header band of a card of the given screen height. */
	public int cardHeaderHeight(int cardHeight) {
		// Scales the 44-unit header by the card's screen height over 583, with a floor of 14
		// pixels. A 291-pixel card gives round(12804/583) = round(21.96) = 22.
		return Math.max(14, Math.round(cardHeight * HEADER / (float) CARD_HEIGHT));
	}

	/** The smaller axis ratio, so content scaled by it fits both axes. */
	public float unitScale() {
		return Math.min(width / (float) DESIGN_WIDTH, height / (float) DESIGN_HEIGHT);
	}

	/** Maps a design rectangle to the screen; only y gets the offset, and sizes stay at least 1. */
	public Rect rect(int x, int y, int width, int height) {
		// offsetY is already in screen pixels, so it is added after scaling. Each value is rounded
		// on its own, so one region's right edge can miss the next region's x by a pixel.
		return new Rect(Math.round(x * this.width / (float) DESIGN_WIDTH),
				Math.round(y * this.height / (float) DESIGN_HEIGHT) + offsetY,
				Math.max(1, Math.round(width * this.width / (float) DESIGN_WIDTH)),
				Math.max(1, Math.round(height * this.height / (float) DESIGN_HEIGHT)));
	}

	public record Rect(int x, int y, int width, int height) {
		public int right() {
			return x + width;
		}

		public int bottom() {
			return y + height;
		}

		public int centerX() {
			return x + width / 2;
		}

		public int centerY() {
			return y + height / 2;
		}

		/** Inclusive on all edges. */
		public boolean contains(double mouseX, double mouseY) {
			// Doubles let fractional mouse positions compare directly, and a point on the right or
			// bottom edge counts as inside.
			return mouseX >= x && mouseX <= right() && mouseY >= y && mouseY <= bottom();
		}

		/** Shrunk on every side; negative insets act as 0 and the result stays at least 1x1. */
		public Rect inset(int amount) {
			int safe = Math.max(0, amount);
			return new Rect(x + safe, y + safe, Math.max(1, width - safe * 2), Math.max(1, height - safe * 2));
		}
	}
}
