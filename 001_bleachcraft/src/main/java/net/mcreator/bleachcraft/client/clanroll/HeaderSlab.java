package net.mcreator.bleachcraft.client.clanroll;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;

/**
 * The header-plaque slab: painted pixels only, size in, Texels out.
 *
 * A lit and a dimmed variant share one shape: a rounded plate whose flared
 * ends break up into a seeded, per-band runout instead of a rounded corner.
 */
public final class HeaderSlab {
	private HeaderSlab() {
	}

	// Paper and off-white faces with a silver rim.
	private static final int[] PAPER = {0xF6, 0xF8, 0xFB};
	private static final int[] OFFWHITE = {0xEE, 0xF1, 0xF5};
	private static final int[] SILVER = {0xB7, 0xBE, 0xC9};
	private static final int[] SILVER_DIM = {0x8B, 0x93, 0xA0}; // darker silver for the dimmed variant

	/**
	 * Upper bound on the runout length in pixels.
	 */
	public static final int SLAB_CAP = 28;

	private record Tones(int[] top, int[] body, int[] low, int[] edge, int[] grain) {}

	/** Lit slab: paper top, off-white body, silver bottom edge. */
	private static final Tones LIT = new Tones(PAPER, OFFWHITE, new int[] {0xE2, 0xE7, 0xEE}, SILVER, new int[] {0xE2, 0xE7, 0xEE});

	/** Dimmed slab: the same layout in darker tones. */
	private static final Tones DIM = new Tones(
			new int[] {0x96, 0x9e, 0xaa}, SILVER_DIM, new int[] {0x80, 0x88, 0x96}, new int[] {0x64, 0x6b, 0x78}, new int[] {0x81, 0x89, 0x96});

	/**
	 * Per-row inset of a rounded corner of the given radius, applied to the top
	 * rows and mirrored to the bottom rows. insets[y] is the pixels to trim
	 * from a rounded end of row y.
	 */
	static int[] cornerInsets(int rows, int cornerRadius) {
		int[] insets = new int[rows];
		// Only the top half of rows, up to the radius, is walked; each row is mirrored to the
		// bottom and the larger inset wins where they meet.
		for (int y = 0; y < Math.min(cornerRadius, (int) Math.ceil(rows / 2.0)); y++) {
			double dy = cornerRadius - (y + 0.5);
			int inset = (int) Math.round(cornerRadius - Math.sqrt(Math.max(0, cornerRadius * cornerRadius - dy * dy)));
			insets[y] = Math.max(insets[y], inset);
			insets[rows - 1 - y] = Math.max(insets[rows - 1 - y], inset);
		}
		return insets;
	}

	/**
	 * Per 2px band one runout cut (quadratic centre taper plus seeded random
	 * streak, rounded to even), a tail-fade flag, and a fleck flag on deep cuts.
	 */
	static List<Band> slabRunout(int rows, int cap) {
		int bands = Math.max(1, rows / 2);
		// The seed depends only on rows and cap, so slabs of the same size always get identical
		// runouts.
		DoubleSupplier rand = ClanRollArt.seeded(hashString("slab:" + rows + ":" + cap));
		List<Band> out = new ArrayList<>();
		for (int b = 0; b < bands; b++) {
			// Goes from 0 at the middle band to near 1 at the outer bands, so the taper cuts
			// deepest at the top and bottom.
			double across = Math.abs((b + 0.5) / bands * 2.0 - 1.0);
			double taper = cap * 0.3 * StrictMath.pow(across, 2);
			double streak = cap * 0.7 * rand.getAsDouble();
			// Cut is always even; with cap 28, taper 4.2 and streak 9.8 sum to 14, and the cut is
			// 14.
			int cut = 2 * (int) Math.round((taper + streak) / 2.0);
			boolean tail = rand.getAsDouble() < 0.6;
			// Short-circuits, so the third random draw happens only for deep cuts; this changes
			// the sequence seen by later bands.
			boolean fleck = cut >= 8 && rand.getAsDouble() < 0.3;
			out.add(new Band(cut, tail, fleck));
		}
		return out;
	}

	record Band(int cut, boolean tail, boolean fleck) {
	}

	/**
	 * Runout coverage for a pixel d from the flared end: 0 cut away, 0.5 for
	 * the tail fade and the fleck, 1 fully in.
	 */
	static double runoutAlpha(Band band, int d) {
		if (d >= band.cut()) {
			return 1.0;
		}
		if (band.tail() && d >= band.cut() - 2) {
			return 0.5;
		}
		// The fleck is a two-pixel half-coverage spot 4 to 6 pixels inside the cut.
		if (band.fleck() && d >= band.cut() - 6 && d < band.cut() - 4) {
			return 0.5;
		}
		return 0.0;
	}

	/** 32-bit FNV-1a hash of a string, as an unsigned value. */
	static long hashString(String s) {
		int h = 0x811c9dc5;
		for (int i = 0; i < s.length(); i++) {
			h ^= s.charAt(i);
			// Int overflow is the intended mod 2^32 wraparound.
			h *= 0x01000193;
		}
		// Masking gives the unsigned 32-bit value as a non-negative long.
		return h & 0xffffffffL;
	}

	/**
	 * Paints one slab. flare picks the runout ends: "right" has a runout on its
	 * right end and a rounded left end, "left" is its mirror, "both" has
	 * runouts at both ends, and "none" is rounded at both ends.
	 */
	public static Texels paint(int cols, int rows, boolean brillianceUp, String flare) {
		Texels t = new Texels(cols, rows);
		int C = t.cols;
		int R = t.rows;
		Tones tones = brillianceUp ? LIT : DIM;
		int[] insets = cornerInsets(R, R >= 20 ? 5 : 4);
		// Runouts on both ends share the width, so each gets a quarter of the columns instead of a
		// third.
		int cap = Math.min(SLAB_CAP, C / ("both".equals(flare) ? 4 : 3));
		List<Band> runout = slabRunout(R, cap);
		int bands = runout.size();
		boolean roundNear = !"both".equals(flare);
		boolean roundFar = "none".equals(flare);
		int lowFrom = R - 3;
		for (int y = 0; y < R; y++) {
			// Odd trailing rows reuse the last band.
			Band band = runout.get(Math.min(bands - 1, y / 2));
			for (int u = 0; u < C; u++) {
				if (!inPlate(u, y, C, R, insets, roundNear, roundFar)) {
					continue;
				}
				// The plate is laid out in u; for "left" it is mirrored when written, so runout
				// logic only ever handles the right end.
				int x = "left".equals(flare) ? (C - 1 - u) : u;
				double alpha = 1.0;
				if (!roundFar) {
					alpha = Math.min(alpha, runoutAlpha(band, C - 1 - u));
				}
				if (!roundNear) {
					alpha = Math.min(alpha, runoutAlpha(band, u));
				}
				if (alpha <= 0) {
					continue;
				}
				int[] colour;
				// A pixel with no plate pixel below it is on the bottom rim and gets the edge
				// tone.
				if (!inPlate(u, y + 1, C, R, insets, roundNear, roundFar)) {
					colour = tones.edge();
				} else if (y == 0) {
					colour = tones.top();
				} else if (y >= lowFrom) {
					colour = tones.low();
				} else {
					// The x term is floored to even, so grain specks are two pixels wide.
					colour = Texels.threshold(2 * Math.floorDiv(x, 2) + 17, y * 3 + 5) > 0.93
							? tones.grain()
							: tones.body();
				}
				t.put(x, y, colour, alpha);
			}
		}
		return t;
	}

	/** Whether a pixel lies inside the plate rectangle, with corners cut on the rounded end(s). */
	private static boolean inPlate(int u, int y, int C, int R, int[] insets, boolean roundNear, boolean roundFar) {
		return y >= 0 && y < R && u >= 0 && u < C && (!roundNear || u >= insets[y]) && (!roundFar || u <= C - 1 - insets[y]);
	}

}
