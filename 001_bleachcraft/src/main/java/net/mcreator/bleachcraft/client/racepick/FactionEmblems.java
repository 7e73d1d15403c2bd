package net.mcreator.bleachcraft.client.racepick;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.Texels;

/** hand-drawn race emblems and their medallion and row-badge framings */
public final class FactionEmblems {
	private FactionEmblems() {}

	private static final int[] LINE = { 0, 0, 0 };
	private static final int[] PAPER = { 246, 248, 251 };
	private static final int[] BONE_BODY = { 232, 226, 212 };
	private static final int[] BONE_SHADE = { 160, 152, 138 };
	private static final int[] RIM_SHADE = { 196, 214, 226 };
	private static final int[] CUT = { 8, 16, 38 };
	// the quincy disc's cyan rings
	private static final int[] CYAN_WHITE = { 236, 252, 255 };
	private static final int[] CYAN_LIGHT = { 150, 236, 255 };
	private static final int[] CYAN_MID = { 44, 200, 248 };
	private static final int[] CYAN_DEEP = { 14, 104, 170 };

	/** half-contour mirrored about x=0.5 into a closed loop, so every
	 * emblem is symmetric by construction */
	private static double[][] mirror(double[][] half) {
		List<double[]> out = new ArrayList<>(List.of(half));
		// The first and last points sit on the axis and are not repeated; the rest return in
		// reverse so the loop stays closed.
		for (int i = half.length - 2; i >= 1; i--) {
			double[] p = half[i];
			// The third value, the smoothing marker, is carried over to the mirrored point.
			out.add(p.length > 2 ? new double[] { 1 - p[0], p[1], p[2] } : new double[] { 1 - p[0], p[1] });
		}
		return out.toArray(double[][]::new);
	}

	/** polygon over contour points authored in 0..1 plate space, with a
	 * one-pixel margin */
	private static RaceEmblems.Mask unitPolygon(RaceEmblems.Mask mask, double[][] points, int w, int h, boolean smooth) {
		double[][] mapped = new double[points.length][];
		for (int i = 0; i < points.length; i++) {
			double[] p = points[i];
			// Mapping 0..1 onto 1..w-1 leaves a one-pixel border free for the outline.
			double x = 1 + p[0] * (w - 2);
			double y = 1 + p[1] * (h - 2);
			mapped[i] = p.length > 2 ? new double[] { x, y, p[2] } : new double[] { x, y };
		}
		return mask.polygon(smooth ? RaceEmblems.smoothLoop(mapped) : mapped);
	}

	// a flame rising around a skull, left half. the third value marks
	// points passed on to the smoothing (flame tongue apexes)
	private static final double[][] FLAME = mirror(new double[][] { { 0.500, 0.000, 1 }, { 0.430, 0.140 },
			{ 0.380, 0.260, 1 }, { 0.300, 0.160 }, { 0.220, 0.040, 1 }, { 0.120, 0.200 },
			{ 0.070, 0.380 }, { 0.000, 0.300, 1 }, { 0.020, 0.560 }, { 0.100, 0.740 },
			{ 0.260, 0.860 }, { 0.500, 0.900 } });

	// the skull, mirrored
	private static final double[][] SKULL = mirror(new double[][] { { 0.500, 0.260 }, { 0.340, 0.280 },
			{ 0.220, 0.370 }, { 0.180, 0.500 }, { 0.210, 0.630 }, { 0.290, 0.700 }, { 0.300, 0.860 },
			{ 0.360, 0.980 }, { 0.500, 0.990 } });

	// eye and nose holes cut into the skull
	private static final double[][] EYE = { { 0.26, 0.46 }, { 0.46, 0.53 }, { 0.44, 0.63 },
			{ 0.30, 0.60 } };
	private static final double[][] EYE_RIGHT = { { 0.74, 0.46 }, { 0.54, 0.53 }, { 0.56, 0.63 },
			{ 0.70, 0.60 } };
	private static final double[][] NOSE = { { 0.47, 0.67 }, { 0.53, 0.67 }, { 0.50, 0.74 } };

	/** flame split by a skull cut; the flame is tinted by the race tone,
	 * the skull drawn as bone. the nose only appears from 14px; the jaw
	 * gets a mouth bar and two teeth columns */
	private static Texels shinigami(int height, RaceData.Tone tone) {
		// At least 10px tall and 9px wide, so the eyes and mouth still fit.
		int h = Math.max(10, height);
		int w = (int) Math.max(9, Math.round(h * 0.920));
		RaceEmblems.Mask flame = unitPolygon(new RaceEmblems.Mask(w, h), FLAME, w, h, true);
		RaceEmblems.Mask skull = unitPolygon(new RaceEmblems.Mask(w, h), SKULL, w, h, true);
		RaceEmblems.Mask holes = new RaceEmblems.Mask(w, h);
		unitPolygon(holes, EYE, w, h, false);
		unitPolygon(holes, EYE_RIGHT, w, h, false);
		// Below 14px the nose would merge with the eyes and mouth.
		if (h >= 14)
			unitPolygon(holes, NOSE, w, h, false);
		// the dark mouth: a bar plus two teeth columns hanging from it
		int mouthY = (int) Math.round(1 + 0.820 * (h - 2));
		int jawL = (int) Math.round(1 + 0.370 * (w - 2));
		// The right jaw end mirrors the left, keeping the mouth bar symmetric.
		int jawR = w - 1 - jawL;
		for (int x = jawL; x <= jawR; x++)
			holes.set(x, mouthY);
		// The 0.5 bias moves the tooth column half a pixel inward before rounding.
		int gap = (int) Math.round(1 + 0.430 * (w - 2) - 0.5);
		int mouthFoot = (int) Math.round(1 + 0.950 * (h - 2));
		for (int y = mouthY; y < mouthFoot; y++) {
			holes.set(gap, y);
			holes.set(w - 1 - gap, y); // mirrored tooth column
		}
		Texels tex = new Texels(w, h);
		// The flame is painted only where the skull is not, so the skull sits in a cut-out.
		RaceEmblems.solid(tex, flame.copy().subtract(skull), tone.light(), tone.mid(), tone.deep(), null);
		RaceEmblems.solid(tex, skull.copy().subtract(holes), PAPER, BONE_BODY, BONE_SHADE, null);
		// holes inside the skull are drawn black
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (holes.get(x, y) && skull.get(x, y))
					tex.put(x, y, LINE);
		// outline the skull edge where it meets the flame, above the mouth
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (skull.edge(x, y) && !holes.get(x, y) && flame.get(x, y)) {
					// Only the left, right and upper sides count, so the lower skull edge gets no
					// line.
					boolean outside = !skull.get(x - 1, y) || !skull.get(x + 1, y) || !skull.get(x, y - 1);
					if (outside && y < mouthY)
						tex.put(x, y, LINE);
				}
		// The outer outline goes last so it wraps both flame and skull.
		RaceEmblems.outline(tex);

		return tex;
	}

	/** five notches around the quincy disc: each a round bulb with a
	 * tapering spike pointing toward the centre */
	private static boolean notchAt(double dx, double dy, double r) {
		for (int k = 0; k < 5; k++) {
			// The first notch sits at 90 degrees, with the five spaced evenly around.
			double a = Math.PI / 2 + k * 2 * Math.PI / 5;
			double along = dx * StrictMath.cos(a) + dy * StrictMath.sin(a);
			double side = -dx * StrictMath.sin(a) + dy * StrictMath.cos(a);
			double bulbAt = r * 0.6, bulb = r * 0.2;
			if (ClanRollArt.hypot(along - bulbAt, side) <= bulb)
				return true;
			double tipAt = r * 0.16;
			// The spike widens linearly from zero at tipAt to the bulb radius at bulbAt.
			if (along > tipAt && along < bulbAt && Math.abs(side) <= bulb * (along - tipAt) / (bulbAt - tipAt))
				return true;
		}
		return false;
	}

	private static Texels quincy(int height) {
		// Forcing an odd size gives a centre pixel; for example 12 becomes 13.
		int s = Math.max(9, height) | 1;
		double c = s / 2.0;
		// The radius leaves one pixel for the outline.
		double r = c - 1.0;
		Texels tex = new Texels(s, s);
		// paper rim, dark notches, a lit inner ring and the cyan body
		int rim = r >= 9 ? 2 : 1;
		for (int y = 0; y < s; y++)
			for (int x = 0; x < s; x++) {
				double dx = x + 0.5 - c;
				double dy = y + 0.5 - c;
				double d = ClanRollArt.hypot(dx, dy);
				if (d > r)
					continue;
				// how much this point faces the light from the upper left
				double facing = -(dx * 0.6 + dy * 0.8) / (d != 0 ? d : 1);
				int[] col;
				if (d > r - rim)
					col = facing < -0.3 ? RIM_SHADE : PAPER;
				else if (notchAt(dx, dy, r))
					col = notchAt(dx - 1, dy - 1, r) ? CUT : CYAN_DEEP;
				else if (d > r - rim - 1)
					col = facing > 0.2 ? CYAN_WHITE : CYAN_MID;
				else
					col = (dx * 0.6 + dy * 0.8) / r > 0.35 ? CYAN_MID : CYAN_LIGHT;
				tex.put(x, y, col);
			}
		RaceEmblems.outline(tex);
		return tex;
	}

	/** dispatch by race id; unknown ids fall back to the quincy disc */
	public static Texels paint(String id, int height, RaceData.Tone tone) {
		return switch (id) {
			case "shinigami" -> shinigami(height, tone);
			case "hollow" -> RaceEmblems.paintEmblem("hollow", height, tone);
			// Any id other than shinigami or hollow, including an empty one, draws the quincy
			// disc.
			default -> quincy(height);
		};
	}

	/** emblem centred on a medallion; emblem height 0.74 of the size for
	 * shinigami, 0.66 for hollow, the full inner size for quincy */
	public static Texels medallion(String id, int size, RaceData.Tone tone, double lit) {
		int paper = (int) Math.max(2, Math.round(size * 0.080));
		int metal = (int) Math.max(1, Math.round(size * 0.050));
		Texels art = RaceEmblems.paintMedallion(size, tone, lit, paper, metal, size >= 24 ? 8 : 0);
		// The quincy disc fills everything inside the paper rim plus one pixel on each side.
		int h = "quincy".equals(id) ? size - 2 * (paper + 1)
				: (int) Math.round(size * ("shinigami".equals(id) ? 0.74 : 0.66));
		Texels emblem = paint(id, h, tone);
		// Centring rounds halves up, so odd leftover space puts the extra pixel on the left or
		// top.
		art.blit(emblem, (int) Math.round((size - emblem.cols) / 2.0),
				(int) Math.round((size - emblem.rows) / 2.0), 1);
		return art;
	}

	/** emblem only, centred in a 14px cell */
	public static Texels rowMark(String id, RaceData.Tone tone) {
		Texels cell = new Texels(14, 14);
		// A height of 13 leaves one spare pixel in the 14px cell.
		Texels emblem = paint(id, 13, tone);
		cell.blit(emblem, (int) Math.round((14 - emblem.cols) / 2.0),
				(int) Math.round((14 - emblem.rows) / 2.0), 1);
		return cell;
	}
}
