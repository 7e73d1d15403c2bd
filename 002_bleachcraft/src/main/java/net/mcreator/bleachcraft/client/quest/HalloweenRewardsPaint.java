package net.mcreator.bleachcraft.client.quest;

/**
 * Painters for the Halloween rewards tab: the rewards card and framed item slots.
 */
public final class HalloweenRewardsPaint {
	public static final int COLS = 400;

	// slot corner palette
	private static final int GOLD = 0xFFC45C;
	private static final int GOLD_DARK = 0x966828;

	private HalloweenRewardsPaint() {}

	/**
	 * The rewards card: dark panel, rewards frame and a faint horizontal rule that fades out
	 * toward both ends.
	 */
	public static QuestMapCanvas card(int rows, double titleW, int ruleY) {
		QuestMapCanvas canvas = new QuestMapCanvas(COLS, rows);
		canvas.fill(2, 2, COLS - 4, rows - 4, 0x06070A, 0.72);
		QuestMapPaint.rewardsFrame(canvas, 0, 0, COLS, rows, titleW);
		for (int x = 22; x < COLS - 22; x++) {
			// Distance from the rule's centre, from 0 in the middle to 1 at x=22 and x=COLS-23.
			// Fade stays at 1 while this is up to 0.7, then falls linearly to 0 at the ends. For
			// example, x=200 gives 0 and full strength.
			double fromCenter = Math.abs((x - 22) / (double) (COLS - 44) * 2.0 - 1.0);
			double fade = QuestMapCanvas.clamp01((1.0 - fromCenter) / 0.3);
			canvas.dot(x, ruleY, 0xB7BEC9, QuestMapCanvas.level(0.5 * fade, 4, x, ruleY));
		}
		return canvas;
	}

	/**
	 * One item slot: dark fill, a 2px gray border and gold L-shaped corners.
	 */
	public static QuestMapCanvas slot(int size) {
		QuestMapCanvas canvas = new QuestMapCanvas(size, size);
		canvas.fill(0, 0, size, size, 0x06070A, 0.9);
		for (int i = 0; i < size; i++)
			for (int t = 0; t < 2; t++) {
				// The outer ring (t=0) uses the base gray and the inner ring is darkened.
				int color = t == 0 ? 0x8B93A0 : QuestMapCanvas.darken(0x8B93A0, 0.4);
				canvas.dot(i, t, color);
				canvas.dot(i, size - 1 - t, color);
				canvas.dot(t, i, color);
				canvas.dot(size - 1 - t, i, color);
			}
		// Each entry is a corner's origin and the x/y step inward. Arms are 6 px long and 2 px
		// thick, with the sixth pixel darker. They are drawn after the border, so they cover it.
		int[][] corners = {{0, 0, 1, 1}, {size - 1, 0, -1, 1}, {0, size - 1, 1, -1},
				{size - 1, size - 1, -1, -1}};
		for (int[] corner : corners)
			for (int i = 0; i < 6; i++)
				for (int t = 0; t < 2; t++) {
					canvas.dot(corner[0] + corner[2] * i, corner[1] + corner[3] * t,
							i < 5 ? GOLD : GOLD_DARK);
					canvas.dot(corner[0] + corner[2] * t, corner[1] + corner[3] * i,
							i < 5 ? GOLD : GOLD_DARK);
				}
		return canvas;
	}
}
