package net.mcreator.bleachcraft.client.adaptation;

import java.util.Map;

import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoArt;

/**
 * The Adaptation art: the accent colours, the poster wash painted behind a
 * card, and the round emblems of the six powers. A heavy rim, a dashed ring,
 * a ring of 24 ticks and the power's own glyph drawn in the middle.
 *
 * <p>Every picture here is built on a fixed pixel grid through {@link Texels}
 * and is a pure function of its arguments, including the small {@code step}
 * counter that animates it.
 */
public final class AdaptationArt {

	/** Per-body accent colours, keyed by body id. Unknown body ids take
	 * {@link #LEANING_ACCENT}. */
	private static final Map<String, int[]> BODY_ACCENTS = Map.ofEntries(
			Map.entry("beast_mindless", rgb(0xD94A36)),
			Map.entry("beast_scorpion", rgb(0x66D66B)),
			Map.entry("beast_mosquito", rgb(0xD83F7D)),
			Map.entry("beast_cyclops", rgb(0xB96BFF)),
			Map.entry("adjuchas_default", rgb(0x6DC8D8)),
			Map.entry("adjuchas_fishbone", rgb(0xE8D9B2)),
			Map.entry("adjuchas_horned", rgb(0xB64A38)),
			Map.entry("adjuchas_tentacles", rgb(0x9966C6)),
			Map.entry("adjuchas_panther", rgb(0x38B6E8)),
			Map.entry("vasto_water", rgb(0x27B7D7)),
			Map.entry("vasto_white", rgb(0xE8E6D8)));

	/** The accent of the undecided "leaning" kind, and the fallback for
	 * unknown bodies. */
	public static final int[] LEANING_ACCENT = rgb(0xCC2F35);

	/** Bone — the pale colour the marks are drawn in. */
	public static final int[] BONE = {244, 238, 223};
	/** The deep ground the screens are set on: near black with a plum cast. */
	public static final int[] ARRANCAR_INK = {18, 14, 20};

	/**
	 * Holds only static art helpers and constants, so it is never instantiated.
	 */
	private AdaptationArt() {
	}

	private static int[] rgb(int hex) {
		return EvoArt.rgb(hex);
	}

	/**
	 * The accent a card tints from: {@link #LEANING_ACCENT} for the
	 * {@code "leaning"} kind, otherwise the body's own accent. A body id that
	 * is unknown or {@code null} falls back to {@link #LEANING_ACCENT}, so a
	 * card never renders colourless.
	 */
	public static int[] accent(String kind, String variant) {
		if ("leaning".equals(kind)) return LEANING_ACCENT;
		// Immutable maps from Map.ofEntries throw on a null key lookup, so a null variant is
		// looked up as an empty id and falls through to the leaning accent.
		return BODY_ACCENTS.getOrDefault(variant == null ? "" : variant, LEANING_ACCENT);
	}

	/**
	 * The poster wash painted over a card's face: a tall glow of the card's
	 * own accent, strongest near column {@code fx} — where the emblem stands —
	 * and fading into {@link EvoArt#INK} gloom away from it.
	 */
	public static Texels wash(int[] tint, int w, int h, int fx) {
		Texels t = new Texels(w, h);
		for (int y = 0; y < h; y++) {
			// Brightest at the middle row: 0.55 at the top and bottom edges, 1.0 halfway down.
			double rowFade = 0.55 + 0.45 * Math.sin(Math.PI * y / h);
			for (int x = 0; x < w; x++) {
				// Distance from the emblem column as a share of the width, so the fade scales with
				// the card.
				double d = (double) Math.abs(x - fx) / w;
				double gloom = 0.40 + 0.12 * rowFade + 0.12 * EvoArt.smooth(0.30, 0.62, d);
				double ia = EvoArt.level(gloom, 6, x + 3, y + 1);
				double ta = EvoArt.level(0.34 * rowFade * (1.0 - 0.88 * EvoArt.smooth(0.0, 0.42, d)),
						5, x, y);
				// The tint is laid over the gloom, e.g. ta 0.3 over ia 0.5 gives 0.3 + 0.5 × 0.7 =
				// 0.65.
				double outA = ta + ia * (1.0 - ta);
				// Skips fully clear pixels, which also keeps the division by outA below from being
				// by zero.
				if (outA <= 0) continue;
				int[] c = new int[3];
				for (int i = 0; i < 3; i++)
					c[i] = (int) Math.round((tint[i] * ta + EvoArt.INK[i] * ia * (1.0 - ta)) / outA);
				t.over(x, y, c, outA);
			}
		}
		return t;
	}

	/** {@code [distance, t along the segment, side]}. */
	private static double[] seg(double x, double y, double ax, double ay, double bx, double by) {
		double vx = bx - ax, vy = by - ay;
		double d2 = vx * vx + vy * vy;
		// A zero-length segment measures from its start. Clamping keeps the nearest point on the
		// segment, not its extended line.
		double t = d2 <= 0 ? 0 : EvoArt.clamp01(((x - ax) * vx + (y - ay) * vy) / d2);
		double ex = ax + vx * t, ey = ay + vy * t;
		// The sign of the cross product tells which side of the a→b direction the point lies on.
		return new double[] {Math.hypot(x - ex, y - ey), t, vx * (y - ay) - vy * (x - ax)};
	}

	/** The turn of a point about the emblem's middle: 0 at the right, in
	 * [0,1). */
	private static double turn(double dx, double dy) {
		double a = Math.atan2(dy, dx) / (Math.PI * 2);
		// atan2 gives (-0.5, 0.5] turns here, so negative turns are moved up by one whole turn.
		return a < 0 ? a + 1 : a;
	}

	/** Hexagon distance of a point from the emblem's middle. */
	private static double hex(double dx, double dy) {
		// 0.866 is cos 30°, which gives a hexagon with flat top and bottom edges.
		return Math.max(Math.abs(dx) * 0.866 + Math.abs(dy) * 0.5, Math.abs(dy));
	}

	/**
	 * Whether a point is inside the tapered drop standing on the emblem's
	 * centre: a round foot below and a narrowing throat rising to a point.
	 */
	private static boolean inDrop(double dx, double dy, double m) {
		// Screen y grows downward, so the tip is 0.95 m above the centre and the foot's circle
		// sits 0.22 m below it.
		double top = -0.95 * m, shoulder = 0.22 * m, w = 0.66 * m;
		if (dy >= shoulder) return Math.hypot(dx, dy - shoulder) <= w; // the round foot
		if (dy < top) return false;
		// The half-width grows from 0 at the tip to w at the shoulder, where it meets the foot's
		// circle.
		return Math.abs(dx) <= w * Math.pow((dy - top) / (shoulder - top), 0.8); // the narrowing throat
	}

	/** The pulse line the hunt rhythm draws across the mark, left to right. */
	private static final double[][] PULSE = {{-1.0, 0.0}, {-0.42, 0.0}, {-0.28, -0.5}, {-0.10, 0.62},
			{0.10, -0.86}, {0.27, 0.30}, {0.38, 0.0}, {1.0, 0.0}};

	private static int mod(int v, int n) {
		// Stays in [0, n) for negative steps too: mod(-1, 3) is 2, where -1 % 3 is -1.
		return ((v % n) + n) % n;
	}

	/**
	 * One glyph: the mark's content for the power {@code id}, at offset
	 * {@code (dx, dy)} from the middle with reach {@code m}.
	 *
	 * @return {@code [tone index, alpha]} — 0 the accent colour, 1 the light
	 *         tone, 2 the shaded tone. {@code null} is untouched.
	 */
	private static double[] motif(String id, double dx, double dy, double m, int step) {
		// u scales strokes to the glyph. x keeps them at least one pixel wide on small emblems.
		double u = m / 24, x = Math.max(1.0, u);
		double r = Math.hypot(dx, dy);
		switch (id) {
			case "predator_instinct" -> {
				// three claw marks raking down the face, swelling in the
				// middle, each with a lit edge on one side
				for (int k = -1; k <= 1; k++) {
					double reach = k == 0 ? 0.92 : 0.80;
					double[] s = seg(dx, dy, k * 0.40 * m + 0.42 * m, -reach * m,
							k * 0.40 * m - 0.42 * m, reach * m);
					// The stroke is 0.5 px at both ends and 0.5 + 2.6 u wide at its middle.
					double w = 0.5 + 2.6 * u * Math.pow(Math.sin(Math.PI * s[1]), 0.7);
					if (s[0] < w / 2) return new double[] {s[2] < 0 && s[0] > w / 2 - 1.1 ? 1 : 0, 1};
				}
				return null;
			}
			case "dense_hierro" -> {
				double h = hex(dx, dy);
				// hexagonal plating: an outer rim lit on its upper half, a
				// central plate, an inner ring, three seams between them
				if (Math.abs(h - 0.92 * m) < 0.75 * x)
					return new double[] {dy < 0 ? 1 : 0, 1};
				if (h < 0.34 * m) // the central plate
					return new double[] {dx + dy < 0 ? 1 : 0, 1};
				if (Math.abs(h - 0.62 * m) < 0.60 * x)
					return new double[] {0, 0.85};
				// Turns 1/4, 7/12 and 11/12 put the three seams 120° apart, the first pointing
				// straight down.
				for (double c : new double[] {0.25, 0.5833333333333333, 0.9166666666666666}) {
					double[] s = seg(dx, dy, Math.cos(c * Math.PI * 2) * 0.34 * m, Math.sin(c * Math.PI * 2) * 0.34 * m,
							Math.cos(c * Math.PI * 2) * 0.92 * m, Math.sin(c * Math.PI * 2) * 0.92 * m);
					if (s[0] < 0.55 * x) return new double[] {2, 0.9};
				}
				if (h < 0.62 * m) return new double[] {0, 0.50};
				return h < 0.92 * m ? new double[] {0, 0.24} : null;
			}
			case "deep_reservoir" -> {
				if (!inDrop(dx, dy, m)) return null;
				// A pixel is on the outline when any of its four neighbours falls outside the
				// drop.
				boolean edge = !inDrop(dx - 1, dy, m) || !inDrop(dx + 1, dy, m)
						|| !inDrop(dx, dy - 1, m) || !inDrop(dx, dy + 1, m);
				if (edge) return new double[] {dx < 0 && dy < 0.22 * m ? 1 : 0, 1};
				// the water held in the drop, its surface rippling with the
				// step and striped every third row below it
				double water = 0.08 * m + Math.sin(dx * 0.35 + step * Math.PI * 2 / 8) * 1.2;
				if (dy > water)
					return Math.floorMod((long) Math.floor(dy - water), 3L) == 0L
							? new double[] {1, 0.85} : new double[] {0, 0.55};
				return new double[] {0, 0.10};
			}
			case "cero_compression" -> {
				// a charge core at the centre, a dashed ring around it, and
				// eight vanes pointing inward that creep closer with the step
				if (r < 0.26 * m - 0.8) return new double[] {1, 1};
				if (r < 0.26 * m + 0.4) return new double[] {0, 1};
				if (Math.abs(r - 0.50 * m) < 0.50
						&& Math.floorMod((long) Math.floor(turn(dx, dy) * 40), 2L) == 0L)
					return new double[] {0, 0.7};
				for (int i = 0; i < 8; i++) {
					double a = i * Math.PI * 2 / 8 + Math.PI / 8;
					double along = dx * Math.cos(a) + dy * Math.sin(a);
					double across = -dx * Math.sin(a) + dy * Math.cos(a);
					// The vanes' inner tips reach 0, 1 or 2 px further in on a 3-step cycle.
					double inner = 0.64 * m - mod(step, 3);
					if (along < inner || along > 0.98 * m) continue;
					// 0.5 px wide at the inner tip, widening to 0.17 m + 0.5 at the outer end.
					double halfW = (along - inner) / (0.98 * m - inner) * 0.17 * m + 0.5;
					if (Math.abs(across) <= halfW) return new double[] {across < 0 ? 1 : 0, 1};
				}
				return r < 0.42 * m ? new double[] {0, 0.35} : null;
			}
			case "sonido_instinct" -> {
				// three chevrons; the lead one, chosen by the step, is drawn
				// full and lit on its upper stroke, the others fainter
				int lead = mod(step, 3);
				double[] trail = {0.4, 0.62, 0.85};
				// Checked right to left, so where two chevrons touch the right one wins.
				for (int i = 2; i >= 0; i--) {
					double x0 = (-0.5 + 0.5 * i) * m;
					double[] s1 = seg(dx, dy, x0 - 0.24 * m, -0.62 * m, x0 + 0.22 * m, 0);
					double[] s2 = seg(dx, dy, x0 + 0.22 * m, 0, x0 - 0.24 * m, 0.62 * m);
					double w = 1.1 * x;
					if (s1[0] < w || s2[0] < w)
						return new double[] {i == lead && s1[0] < w ? 1 : 0, i == lead ? 1 : trail[i]};
				}
				// three short speed lines trailing on the left
				for (double ly : new double[] {-0.30, 0.0, 0.30})
					if (Math.abs(dy - ly * m) < 0.5 && dx < -0.8 * m && dx > -1.05 * m + Math.abs(ly) * m)
						return new double[] {0, 0.55};
				return null;
			}
			case "hunt_rhythm" -> {
				// the pulse line, left to right, with the current step riding
				// it as one bright stretch
				double bd = Double.MAX_VALUE, bt = 0;
				// walked by the segments' real lengths, so short strokes do
				// not weigh what long ones do
				double walked = 0, total = 0;
				for (int i = 1; i < PULSE.length; i++)
					total += Math.hypot((PULSE[i][0] - PULSE[i - 1][0]) * m,
							(PULSE[i][1] - PULSE[i - 1][1]) * m);
				for (int i = 1; i < PULSE.length; i++) {
					double[] s = seg(dx, dy, PULSE[i - 1][0] * m, PULSE[i - 1][1] * m,
							PULSE[i][0] * m, PULSE[i][1] * m);
					double len = Math.hypot((PULSE[i][0] - PULSE[i - 1][0]) * m,
							(PULSE[i][1] - PULSE[i - 1][1]) * m);
					// bt is the nearest point's distance along the whole line, measured from its
					// left end.
					if (s[0] < bd) { bd = s[0]; bt = walked + s[1] * len; }
					walked += len;
				}
				if (bd < 0.85 * x) {
					// the bright stretch sits at the step's share of the line
					double beat = mod(step, 8) / 8.0 * total;
					boolean atBeat = Math.abs(bt - beat) < 3.0 * x;
					return new double[] {atBeat ? 1 : 0, 1};
				}
				// a faint ring around the middle, and a shaded glow inside it
				if (Math.abs(r - 0.48 * m) < 0.5) return new double[] {0, 0.3};
				return r < 0.30 * m ? new double[] {2, 0.6} : null;
			}
			default -> { return r < 0.30 * m ? new double[] {0, 0.60} : null; }
		}
	}

	/**
	 * The mark, {@code size × size}, for the power {@code id}. Deterministic
	 * from {@code (id, size, colour, light, step)}: no clock beyond the
	 * {@code step} passed in.
	 *
	 * <p>{@code colour} is the card's accent, {@code light} the paler tone it
	 * highlights with, {@code step} the counter that animates the rings and
	 * the glyph; the tick at {@code step} mod 24 is lit.
	 */
	public static Texels emblem(String id, int size, int[] colour, int[] light, int step) {
		Texels t = new Texels(size, size);
		double c = size / 2.0;
		// With size 64: c 32, R 31, and the glyph reach m 19.
		double R = size / 2.0 - 1.0; // the outer rim the art may reach
		double m = R - 12.0;         // the glyph's own reach in from the rim

		int[] dark = EvoArt.mix(colour, EvoArt.INK, 0.45);
		int[][] tones = {colour, light, dark};
		int lit = mod(step, 24);

		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Measured from pixel centres so the emblem stays symmetric about c.
				double dx = x + 0.5 - c, dy = y + 0.5 - c;
				double d = Math.hypot(dx, dy);
				if (d >= R) continue;

				// the face itself: a soft disc of colour, then the rim drawn
				// hard and lit along its top, then the rings inside it
				if (d < R - 9.0)
					t.over(x, y, colour, EvoArt.level(0.06 + 0.16 * (1.0 - d / (R - 9.0)), 4, x, y));
				// The outermost pixel ring is the dark rim. The next one is bright along the top
				// and accent-coloured elsewhere.
				if (d >= R - 1.0)
					t.over(x, y, dark, 1.0);
				else if (d >= R - 2.0)
					t.over(x, y, dy < -R * 0.35 ? light : colour, 1.0);
				else if (Math.abs(d - (R - 4.5)) < 0.5) {
					// a dashed ring whose gaps turn with the step
					if (Math.floorMod((long) Math.floor(turn(dx, dy) * 36 + step), 3L) != 2)
						t.over(x, y, colour, EvoArt.level(0.55, 4, x, y));
				}
				else if (d >= R - 9.0 && d < R - 6.0) {
					// the step ring: 24 ticks, the one at the step lit bright
					double u = turn(dx, dy) * 24;
					// A u near 24 rounds to 24, so % 24 folds it onto tick 0.
					int i = (int) (Math.round(u) % 24);
					// Turns the angular offset into pixels of arc at the ring's middle radius, so
					// each tick is about 1.2 px wide.
					if (Math.abs(u - Math.round(u)) * (Math.PI * 2 * (R - 7.5) / 24) < 0.6)
						t.over(x, y, i == lit ? light : colour, i == lit ? 1.0 : EvoArt.level(0.5, 4, x, y));
				}

				// the glyph itself, drawn over the face in its chosen tone
				double[] g = d < R - 10 ? motif(id, dx, dy, m, step) : null;
				if (g != null) {
					// Full alpha is drawn as it is. Lower alphas go through EvoArt.level like the
					// rest of the face.
					double a = g[1] >= 1.0 ? 1.0 : EvoArt.level(g[1], 4, x, y);
					t.over(x, y, tones[(int) g[0]], a);
				}
			}
		}
		return t;
	}
}
