package net.mcreator.bleachcraft.client.racepick;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.ClanRollPortals;
import net.mcreator.bleachcraft.client.clanroll.Texels;

/** shared pixel pieces for the race picker's chrome — keycaps, arrow
 * glyphs, hold fill and the status band */
public final class RacePieces {
	private RacePieces() {}

	// the panel palette
	private static final int[] PAPER = { 0xF6, 0xF8, 0xFB };
	private static final int[] OFFWHITE = { 0xEE, 0xF1, 0xF5 };
	private static final int[] SILVER = { 0xB7, 0xBE, 0xC9 };
	private static final int[] SILVER_DIM = { 0x8B, 0x93, 0xA0 };
	private static final int[] INK = { 0x06, 0x07, 0x0A };
	public static final int[] ACCENT = { 0x2B, 0x52, 0xF0 };
	/** a dim, dark plate */
	public static final ClanRollArt.Rarity DIM_PLATE = new ClanRollArt.Rarity(
			new int[] { 0x46, 0x4C, 0x5E }, new int[] { 0x1A, 0x1D, 0x28 }, new int[] { 0x10, 0x12, 0x1A }, "");

	/** ring index of a pixel in a box with cut corners, doubled, plus 1
	 * when nearer the right/bottom side; -1 outside the box */
	private static int boxAt(int x, int y, int w, int h, int[] cut) {
		int r = w - 1 - x;
		int b = h - 1 - y;
		// Each cut value trims its corner diagonally: index 0 top-left, 1 top-right, 2
		// bottom-right, 3 bottom-left.
		int up = Math.min(Math.min(Math.min(x, y), Math.min(x + y - cut[0], r + y - cut[1])),
				x + b - cut[3]);
		int down = Math.min(Math.min(r, b), r + b - cut[2]);
		int ring = Math.min(up, down);
		// The ring is doubled and the low bit marks the right/bottom half, so code >> 1 recovers
		// the ring.
		return ring < 0 ? -1 : ring * 2 + (down < up ? 1 : 0);
	}

	/** keycap: a one-px frame, a bevel row at top and bottom (lit top,
	 * shadow bottom) and a flat face */
	public static Texels keyCap(int cols, int rows, boolean onPaper) {
		// At least 5 by 5, so the frame, bevel rows and face all fit.
		int W = Math.max(5, cols), H = Math.max(5, rows);
		Texels tex = new Texels(W, H);
		// one-px corner steps
		int[] cut = { 1, 0, 1, 0 };
		// on paper the cap is dark; otherwise bevelled silver
		int[] lit = onPaper ? new int[] { 0x58, 0x5E, 0x6C } : SILVER;
		int[] shade = onPaper ? new int[] { 0x22, 0x26, 0x32 } : SILVER_DIM;
		int[] bevelLit = onPaper ? PAPER : new int[] { 0x22, 0x26, 0x34 };
		int[] bevelShade = onPaper ? new int[] { 0xCC, 0xD3, 0xDE } : new int[] { 0x0A, 0x0C, 0x11 };
		int[] face = onPaper ? new int[] { 0xE4, 0xE9, 0xF0 } : new int[] { 0x12, 0x15, 0x1E };
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int code = boxAt(x, y, W, H, cut);
				if (code < 0)
					continue;
				int ring = code >> 1;
				boolean down = (code & 1) == 1;
				if (ring == 0)
					tex.put(x, y, down ? shade : lit);
				else if (ring == 1 && (y == 1 || y == H - 2))
					tex.put(x, y, down ? bevelShade : bevelLit);
				else
					tex.put(x, y, face);
			}
		return tex;
	}

	/** a filled 3x5 arrow head: dir&lt;0 points left, otherwise right */
	public static Texels arrowGlyph(int dir, boolean onPaper) {
		Texels tex = new Texels(3, 5);
		int[] colour = onPaper ? INK : OFFWHITE;
		for (int i = 0; i < 3; i++) {
			int col = dir < 0 ? i : 2 - i; // column i from the tip
			int row = 2 - i; // the column widens away from the tip
			// Column i is 2i+1 tall, centred on row 2: heights 1, 3 and 5.
			for (int y = row; y < row + 1 + 2 * i; y++)
				tex.put(col, y, colour);
		}
		return tex;
	}

	/** hold-progress fill: accent dithered between two alphas */
	public static Texels holdFill(int cols, int rows) {
		Texels tex = new Texels(cols, rows);
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++) {
				// About 42% of pixels at threshold take alpha 120, the rest 60.
				int a = ClanRollArt.threshold(x, y) < 0.42 ? 120 : 60;
				tex.argb[y * cols + x] = (a << 24) | (ACCENT[0] << 16) | (ACCENT[1] << 8) | ACCENT[2];
			}
		return tex;
	}

	/** the dark status band at the default 11px height */
	public static Texels statusBand(int cols) {
		return statusBand(cols, 11);
	}

	/** the dark status band at a given height, 40px wider than the
	 * text, fading out toward its edges */
	public static Texels statusBand(int cols, int rows) {
		// The band is 20px wider than the text on each side.
		int w = cols + 40;
		return ClanRollPortals.paintFade(w, rows, new int[] { 9, 11, 16 }, (x, y) -> {
			double u = Math.abs((x + 0.5) / w * 2 - 1);
			double v = Math.abs((y + 0.5) / rows * 2 - 1);
			// The edges fade fully over the outer 10% of width and half the height, with alpha
			// peaking at 0.85.
			return 0.85 * ClanRollArt.clamp01((1 - u) / 0.2) * ClanRollArt.clamp01((1 - v) / 0.5);
		}, 4);
	}
}
