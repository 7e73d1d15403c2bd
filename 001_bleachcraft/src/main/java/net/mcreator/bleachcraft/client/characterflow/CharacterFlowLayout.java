package net.mcreator.bleachcraft.client.characterflow;

/** Screen-space rectangles shared by the character flow screens and their layouts. */
public final class CharacterFlowLayout {
	private CharacterFlowLayout() {
	}

	/** A rectangle in GUI pixels. */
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

		/** Inclusive of the left and top edges, exclusive of the right and bottom ones. */
		public boolean contains(double px, double py) {
			return px >= x && px < right() && py >= y && py < bottom();
		}
	}
}
