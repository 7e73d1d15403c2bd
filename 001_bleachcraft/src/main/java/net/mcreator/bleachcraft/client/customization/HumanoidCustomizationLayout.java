/*
 * Maps rectangles from the 1920x1080 design space onto the screen by scaling x and width with the
 * screen width and y and height with the screen height, each on its own, so the design aspect
 * ratio is not kept. unitScale gives the smaller of the two factors for sizes that must scale
 * uniformly. translatedY makes shifted copies, and Rect supplies edge, centre, hit-test and inset
 * helpers on the scaled result.
 */
package net.mcreator.bleachcraft.client.customization;

import java.util.Arrays;

/**
 * Scales rectangles from the 1920x1080 design coordinate space to the
 * current screen size.
 */
public final class HumanoidCustomizationLayout {
	public static final int DESIGN_WIDTH = 1920;
	public static final int DESIGN_HEIGHT = 1080;

	private final int width;
	private final int height;
	private final int offsetY;

	public HumanoidCustomizationLayout(int width, int height) {
		this(width, height, 0);
	}

	private HumanoidCustomizationLayout(int width, int height, int offsetY) {
		// Dimensions are floored at 1 so that both scale factors stay positive.
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
		// This offset is in screen pixels and is added after scaling, never scaled itself.
		this.offsetY = offsetY;
	}

	/**
	 * Returns a copy whose rectangles are shifted vertically by the given offset.
	 */
	public HumanoidCustomizationLayout translatedY(int offsetY) {
		// Offsets add up, so translatedY(10).translatedY(5) shifts by 15.
		return new HumanoidCustomizationLayout(width, height, this.offsetY + offsetY);
	}

	/**
	 * Maps a rectangle given in the 1920x1080 design coordinate space.
	 */
	public Rect rect(int x, int y, int width, int height) {
		// On a 1280x720 screen, rect(960, 540, 100, 50) maps to x 640, y 360, width 67 (66.67
		// rounded) and height 33, and any size that rounds to 0 is raised to 1.
		return new Rect(scaleX(x), scaleY(y) + offsetY, Math.max(1, scaleWidth(width)),
				Math.max(1, scaleHeight(height)));
	}

	/**
	 * Accepts a rectangle in the `{ x, y, width, height }` form.
	 */
	public Rect rect(int[] designRect) {
		if (designRect == null || designRect.length != 4)
			throw new IllegalArgumentException("A design rectangle must contain exactly four values.");
		return rect(designRect[0], designRect[1], designRect[2], designRect[3]);
	}

	public float unitScale() {
		// On a 2560x1080 screen the factors are 1.333 and 1.0, so this returns 1.0.
		return Math.min(width / (float) DESIGN_WIDTH, height / (float) DESIGN_HEIGHT);
	}

	private int scaleX(int value) {
		return Math.round(value * width / (float) DESIGN_WIDTH);
	}

	private int scaleY(int value) {
		return Math.round(value * height / (float) DESIGN_HEIGHT);
	}

	private int scaleWidth(int value) {
		return Math.round(value * width / (float) DESIGN_WIDTH);
	}

	private int scaleHeight(int value) {
		return Math.round(value * height / (float) DESIGN_HEIGHT);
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

		public boolean contains(double mouseX, double mouseY) {
			// Both edges are inclusive, so a point exactly on right() or bottom() counts as
			// inside.
			return mouseX >= x && mouseX <= right() && mouseY >= y && mouseY <= bottom();
		}

		public Rect inset(int amount) {
			int safe = Math.max(0, amount);
			// Negative amounts count as 0, and an oversized inset still moves x and y but keeps a
			// 1-pixel size.
			return new Rect(x + safe, y + safe, Math.max(1, width - safe * 2),
					Math.max(1, height - safe * 2));
		}

		public int[] toArray() {
			return new int[] { x, y, width, height };
		}

		@Override
		public String toString() {
			return Arrays.toString(toArray());
		}
	}
}
