package net.mcreator.bleachcraft.client.characterflow;

/**
 * Colour ladders and dither primitives for the character-select flow.
 */
public final class CharacterSelectRamps {
	private CharacterSelectRamps() {
	}

	/** Deterministic hashed threshold in [0, 1), keyed by screen cell. */
	public static float threshold(int cellX, int cellY) {
		// Same inputs always give the same value, so the dither pattern stays fixed from frame to
		// frame instead of shimmering.
		double value = Math.sin((double) cellX * 12.9898 + (double) cellY * 78.233) * 43_758.545_3;
		return (float) (value - Math.floor(value));
	}

	/** Linear gradient position in [0, 1] at a cell for a CSS-style angle (0deg = up, 90deg = right). */
	public static float linearPosition(int cellX, int cellY, int cellsWide, int cellsHigh, float degrees) {
		double radians = Math.toRadians(degrees - 90.0);
		double dx = Math.cos(radians);
		double dy = Math.sin(radians);
		// Length of the direction's projection across the whole box, so the far corner maps to 1;
		// a 90 degree angle on a 40-cell-wide area divides by 40.
		double halfSpan = Math.abs(dx) * cellsWide + Math.abs(dy) * cellsHigh;
		// Starts from the edge the gradient runs away from, so position 0 sits on that edge for
		// negative directions too.
		double originX = dx < 0 ? cellsWide : 0.0;
		double originY = dy < 0 ? cellsHigh : 0.0;
		double along = (cellX - originX) * dx + (cellY - originY) * dy;
		return clamp01((float) (along / halfSpan));
	}

	/** Radial gradient position in [0, 1] for a centre given in [0, 1] space. */
	public static float radialPosition(int cellX, int cellY, int cellsWide, int cellsHigh, float centreX, float centreY) {
		double cx = centreX * cellsWide;
		double cy = centreY * cellsHigh;
		// Normalising by the farthest corner puts 1 at that corner, whatever the centre.
		double farthest = Math.max(
				Math.max(Math.hypot(0 - cx, 0 - cy), Math.hypot(cellsWide - cx, 0 - cy)),
				Math.max(Math.hypot(0 - cx, cellsHigh - cy), Math.hypot(cellsWide - cx, cellsHigh - cy)));
		return clamp01((float) (Math.hypot(cellX - cx, cellY - cy) / farthest));
	}

	/**
	 * Picks the ramp stop for a gradient position, dithered by the per-cell threshold.
	 * {@code softness} < 1 narrows the dithered crossing zone around each stop boundary.
	 */
	public static int[] pick(int[][] stops, float position, float softness, int cellX, int cellY) {
		int last = stops.length - 1;
		float scaled = position * last;
		// Position 1 scales to last exactly, so the index is capped to stay in range.
		int index = Math.min(last, (int) Math.floor(scaled));
		float frac = scaled - index;
		// With softness 0.5, frac 0.25 maps to 0 and frac 0.75 to 1, so only the middle half of
		// each step is dithered.
		float local = softness == 1.0F ? frac : clamp01((frac - 0.5F) / softness + 0.5F);
		int bump = local > threshold(cellX, cellY) ? 1 : 0;
		// A bump past the final stop is held on the last stop.
		return stops[Math.min(last, index + bump)];
	}

	public static int argb(int[] stop) {
		// Three-channel stops are treated as fully opaque.
		int alpha = stop.length > 3 ? stop[3] : 255;
		return (alpha & 0xFF) << 24 | (stop[0] & 0xFF) << 16 | (stop[1] & 0xFF) << 8 | (stop[2] & 0xFF);
	}

	/**
	 * Expands RGB or RGBA anchors into an N-stop ramp by linear interpolation.
	 */
	public static int[][] ramp(int[][] anchors, int stops) {
		int[][] out = new int[stops][4];
		int segments = anchors.length - 1;
		for (int i = 0; i < stops; i++) {
			// A single-stop ramp takes the first anchor; otherwise t runs from 0 to the anchor
			// segment count.
			float t = stops == 1 ? 0.0F : (float) i / (stops - 1) * segments;
			// Capping low and high keeps the final stop on the last anchor, with frac 0.
			int low = Math.min(segments, (int) Math.floor(t));
			int high = Math.min(segments, low + 1);
			float frac = t - low;
			int[] a = anchors[low];
			int[] b = anchors[high];
			for (int channel = 0; channel < 3; channel++) {
				out[i][channel] = Math.round(a[channel] + (b[channel] - a[channel]) * frac);
			}
			int alphaA = a.length > 3 ? a[3] : 255;
			int alphaB = b.length > 3 ? b[3] : 255;
			out[i][3] = Math.round(alphaA + (alphaB - alphaA) * frac);
		}
		return out;
	}

	/** A flat ramp of one colour for a number of stops. */
	public static int[][] hold(int[] rgba, int stops) {
		int[][] out = new int[stops][];
		for (int i = 0; i < stops; i++) {
			// Each stop gets its own copy, so editing one stop leaves the others alone.
			out[i] = rgba.clone();
		}
		return out;
	}

	/** Stitches ramps into one, in order. */
	public static int[][] concat(int[][]... pieces) {
		int total = 0;
		for (int[][] piece : pieces) {
			total += piece.length;
		}
		int[][] out = new int[total][];
		int cursor = 0;
		for (int[][] piece : pieces) {
			// Copies references only; the result shares stop arrays with the pieces.
			System.arraycopy(piece, 0, out, cursor, piece.length);
			cursor += piece.length;
		}
		return out;
	}

	static float clamp01(float value) {
		return value < 0.0F ? 0.0F : value > 1.0F ? 1.0F : value;
	}

	/** Hall backdrop: slate grey rising to near white. */
	public static final int[][] HALL = ramp(new int[][] {
			{104, 113, 130}, {156, 165, 179}, {202, 209, 218}, {232, 236, 241}, {250, 251, 253}
	}, 18);

	/** Server masthead panel: near-opaque -> held -> transparent. */
	public static final int[][] MASTHEAD = concat(
			ramp(new int[][] {{7, 8, 12, 244}, {9, 11, 16, 236}}, 3),
			hold(new int[]{9, 11, 16, 236}, 9),
			ramp(new int[][] {{9, 11, 16, 236}, {10, 12, 18, 0}}, 8));

	/** Dossier column: transparent -> held -> transparent. */
	public static final int[][] DOSSIER = concat(
			ramp(new int[][] {{10, 12, 17, 0}, {10, 12, 17, 208}}, 2),
			hold(new int[]{10, 12, 17, 208}, 15),
			ramp(new int[][] {{10, 12, 17, 208}, {10, 12, 17, 0}}, 7));

	/** Line colour between dossier and centre stage. */
	public static final int[] DOSSIER_EDGE = {221, 228, 238, 74};

	/** Cursor-follow curtain: silver haze that fades to nothing. */
	public static final int[][] STRIP = ramp(new int[][] {
			{248, 250, 252, 255}, {231, 236, 243, 250}, {208, 216, 228, 220}, {196, 205, 220, 90}, {196, 205, 220, 0}
	}, 12);

	/** Wing palette: a dark navy ramp. */
	public static final int[][] WING = ramp(new int[][] {
			{5, 6, 10}, {18, 21, 38}, {34, 40, 66}, {52, 60, 96}
	}, 14);
}
