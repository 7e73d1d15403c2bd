package net.mcreator.bleachcraft.client.underbelly;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pure math for the Morphine grid effect: the expanding wave front, fades,
 * hole placement, shader slot packing and palettes.
 */
public final class MorphineGridMath {
	/**
	 * Front radius reached at the end of the wave; front() never exceeds the radius passed to it.
	 */
	public static final double RADIUS = 32.0;
	public static final double WAVE_SECONDS = 0.6;

	public static final double CELL = 2.0;
	public static final double TARGET_CELL = 0.1875;
	public static final double DIM = 0.58;
	public static final double TINT = 0.7;
	public static final double LINES = 1.0;
	public static final double TARGET_LINES = 1.0;
	public static final double RIM = 1.0;

	public static final double FRONT = 1.0;
	public static final double OVERLAY = 1.0;
	public static final double SCAN = 0.12;
	public static final double GRAIN = 0.03;
	public static final double HOLE_RADIUS = 0.065;
	/** Shader slot capacity — see {@link #packSlots}. */
	public static final int MAX_SLOTS = 8;
	public static final int MAX_HOLES = 24;
	public static final int HOLES_PER_TARGET = 5;

	/** Palette modes for {@link #palette}. */
	public static final int AMBER = 0, GREEN = 2;
	static final int[] AMBER_PALETTE = {0x74450a, 0xbd7a14, 0xeba62a, 0xffd45a, 0xfff3bc};
	static final int[] GREEN_PALETTE = {0x05301a, 0x12803c, 0x3dff7a, 0xa8ffc4, 0xeafff0};
	/** Reference colour the reiatsu tint's hue and saturation are measured against. */
	static final int UB_BASE = 0xffbf33;

	/** Slot kinds produced by {@link #packSlots}. */
	public static final int SLOT_IGNORE = -1;
	public static final int SLOT_HOLES = 0;
	public static final int SLOT_GRID = 1;

	private MorphineGridMath() {}

	/** Front radius at wave time {@code waveT}: cubic ease-out up to
	 * {@code radius} over {@code waveDur}. Negative = no wave. */
	public static double front(double waveT, double waveDur, double radius) {
		if (waveT < 0.0) return -1.0;
		// The 1e-3 floor avoids dividing by zero for a zero duration, and the clamp holds the
		// front at full radius once the wave ends. Example: waveT 0.3 of 0.6 gives k 0.5, so 32 *
		// (1 - 0.125) = 28.
		double k = clamp01(waveT / Math.max(1e-3, waveDur));
		return radius * (1.0 - Math.pow(1.0 - k, 3.0));
	}

	/** Width of the fade band behind the front; grows with the front. */
	public static double fadeWidth(double front) {
		// The band is never narrower than 2.5; at a full front of 32 it is 11.2.
		return Math.max(2.5, front * 0.35);
	}

	/** The front's strength: full for most of the wave, easing to zero over
	 * its last quarter. */
	public static double frontStrength(double waveT, double waveDur) {
		if (waveT < 0.0) return 0.0;
		double k = clamp01(waveT / Math.max(1e-3, waveDur));
		// The strength is exactly 1 up to k 0.75 and exactly 0 from k 1 on.
		return 1.0 - smooth(0.75, 1.0, k);
	}

	/**
	 * Alpha from an age: fade in over {@code inTicks}, then fade out over
	 * {@code outTicks} once the age reaches {@code offAge}.
	 * {@code offAge < 0} means no fade-out yet.
	 */
	public static double fade(double age, double offAge, double inTicks, double outTicks) {
		if (age < 0.0) return 0.0;
		double in = clamp01(age / Math.max(1e-3, inTicks));
		// Before offAge, or with no offAge, only the fade-in applies.
		if (offAge < 0.0 || age < offAge) return in;
		double out = clamp01((age - offAge) / Math.max(1e-3, outTicks));
		return in * (1.0 - out);
	}

	/** A hole's alpha: 1 with 20 or more ticks left, falling to 0 over the last 20. */
	public static double holeFade(double ticksLeft) {
		return clamp01(ticksLeft / 20.0);
	}

	/** A pop that starts at 1 and decays quadratically to 0 by age 8. */
	public static double pop(double age) {
		if (age < 0.0 || age >= 8.0) return 0.0;
		double k = 1.0 - age / 8.0;
		return k * k;
	}

	/** Wraps {@code v} into one period of {@code cell * 256} so the shader gets small values at any distance. */
	public static double cameraFold(double v, double cell) {
		double period = Math.max(1e-3, cell) * 256.0;
		// Floor-based modulo keeps the result in [0, period) for negative v too. With cell 2 the
		// period is 512, so -1 folds to 511.
		return v - Math.floor(v / period) * period;
	}

	/**
	 * Hole position in model-local space: one of five anchors, in an order
	 * shuffled by the seed, plus small per-index jitter.
	 */
	public static double[] holeLocal(long seed, int index) {
		double[][] anchors = {
				{-0.18, 0.72, 0.0}, {0.2, 0.62, 0.0}, {-0.05, 0.5, 0.0}, {0.28, 0.8, 0.0}, {-0.26, 0.42, 0.0}
		};
		int[] order = {0, 1, 2, 3, 4};
		long s = mix(seed);
		// Seeded Fisher-Yates shuffle, so the same seed always gives the same anchor order.
		for (int i = order.length - 1; i > 0; i--) {
			s = mix(s + i);
			int j = Math.floorMod(s, i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		// floorMod lets any index, negative included, pick an anchor. Index 5 shares index 0's
		// anchor but gets different jitter.
		double[] a = anchors[order[Math.floorMod(index, anchors.length)]];
		long h = mix(seed * 31L + index * -7046029254386353131L);
		double jx = unit(h) - 0.5, jy = unit(mix(h + 1)) - 0.5, jz = unit(mix(h + 2)) - 0.5;
		// The jitter spans at most ±0.04 in x, ±0.035 in y and ±0.1 in z around the anchor.
		return new double[] {a[0] + jx * 0.08, a[1] + jy * 0.07, a[2] + jz * 0.2};
	}

	/** One source competing for a shader slot: entity id, distance and which effects it has. */
	public record Candidate(int entityId, double distance, boolean grid, boolean holes) {}

	/** A packed shader slot; {@code kind} is {@link #SLOT_GRID}, {@link #SLOT_HOLES} or {@link #SLOT_IGNORE}. */
	public record Slot(int entityId, int kind, boolean holes) {}

	/**
	 * Packs candidates into at most {@link #MAX_SLOTS} slots. Candidates are
	 * merged by entity (nearest distance, either effect), those with no effect
	 * are dropped, and the rest are ordered hole sources first, then nearest
	 * first. A non-negative {@code ignoreId} takes the first slot.
	 */
	public static List<Slot> packSlots(int ignoreId, List<Candidate> candidates) {
		List<Candidate> merged = new ArrayList<>();
		for (Candidate c : candidates) {
			// A candidate whose id equals ignoreId is dropped even when ignoreId is negative, so
			// the ignore entry never appears twice.
			if (c == null || c.entityId() == ignoreId) continue;
			int at = -1;
			// merged never holds two entries for one id, so at most one index matches.
			for (int i = 0; i < merged.size(); i++) if (merged.get(i).entityId() == c.entityId()) at = i;
			if (at < 0) {
				merged.add(c);
			} else {
				Candidate o = merged.get(at);
				merged.set(at, new Candidate(o.entityId(),
						Math.min(o.distance(), c.distance()),
						o.grid() || c.grid(), o.holes() || c.holes()));
			}
		}
		merged.removeIf(c -> !c.grid() && !c.holes());
		// List.sort is stable, so ties keep their input order.
		merged.sort(Comparator.<Candidate>comparingInt(c -> c.holes() ? 0 : 1)
				.thenComparingDouble(Candidate::distance));
		List<Slot> out = new ArrayList<>();
		// The ignore slot counts toward MAX_SLOTS, leaving at most 7 slots for the others.
		if (ignoreId >= 0) out.add(new Slot(ignoreId, -1, false));
		for (Candidate c : merged) {
			if (out.size() >= MAX_SLOTS) break;
			// A slot with grid is SLOT_GRID even when it also has holes. The holes flag is carried
			// separately so the shader still cuts holes for it.
			out.add(new Slot(c.entityId(), c.grid() ? 1 : 0, c.holes()));
		}
		return out;
	}

	/**
	 * The five palette entries as linear RGB floats (gamma 2.2) for the shader
	 * uniform. A {@code reiatsuRgb} of 0xRRGGBB (>= 0) tints the AMBER palette
	 * toward it; GREEN ignores it.
	 */
	public static float[] palette(int mode, int reiatsuRgb) {
		boolean green = mode == GREEN;
		int[] src = green ? GREEN_PALETTE : AMBER_PALETTE;
		// Five entries of three channels each, laid out r,g,b per entry.
		float[] out = new float[15];
		for (int i = 0; i < 5; i++) {
			double[] c = (green || reiatsuRgb < 0) ? rgb(src[i])
					: tinted(src[i], reiatsuRgb & 0xffffff);
			for (int k = 0; k < 3; k++) out[i * 3 + k] = (float) Math.pow(clamp01(c[k]), 2.2);
		}
		return out;
	}

	/** Shifts an entry's hue by the reiatsu colour's hue offset from
	 * {@link #UB_BASE} and scales its saturation by their saturation ratio
	 * (capped at 1.4), keeping the entry's lightness. */
	static double[] tinted(int entryHex, int reiatsuHex) {
		double[] ubHsl = hsl(UB_BASE), rsHsl = hsl(reiatsuHex), e = hsl(entryHex);
		// The second modulo brings a negative hue difference back into [0, 1).
		double h = ((e[0] + rsHsl[0] - ubHsl[0]) % 1.0 + 1.0) % 1.0;
		// The 1e-3 floor guards a grey base colour. A reiatsu colour more saturated than the base
		// raises saturation by at most 40%, and never past 1.
		double s = Math.min(1.0, e[1] * Math.min(1.4, rsHsl[1] / Math.max(1e-3, ubHsl[1])));
		double l = e[2];
		double c = (1.0 - Math.abs(2 * l - 1)) * s;
		double x = c * (1 - Math.abs(h * 6 % 2 - 1));
		double m = l - c / 2;
		double[][] seg = {{c, x, 0}, {x, c, 0}, {0, c, x}, {0, x, c}, {x, 0, c}, {c, 0, x}};
		// h is in [0, 1), so floor(h * 6) is 0..5; the % 6 keeps the index in range regardless.
		double[] p = seg[(int) Math.floor(h * 6) % 6];
		return new double[] {clamp01(p[0] + m), clamp01(p[1] + m), clamp01(p[2] + m)};
	}

	/** RGB hex → {h, s, l} in 0..1. */
	static double[] hsl(int hex) {
		double[] c = rgb(hex);
		double mx = Math.max(c[0], Math.max(c[1], c[2])), mn = Math.min(c[0], Math.min(c[1], c[2]));
		double l = (mx + mn) / 2, d = mx - mn;
		// A grey colour has no hue, so it reports hue 0 and saturation 0.
		if (d < 1e-6) return new double[] {0, 0, l};
		double h = mx == c[0] ? ((c[1] - c[2]) / d + 6) % 6
				: mx == c[1] ? (c[2] - c[0]) / d + 2 : (c[0] - c[1]) / d + 4;
		return new double[] {h / 6, d / (1 - Math.abs(2 * l - 1)), l};
	}

	/** 0xRRGGBB → {r, g, b} in 0..1. */
	static double[] rgb(int hex) {
		return new double[] {((hex >> 16) & 0xff) / 255.0, ((hex >> 8) & 0xff) / 255.0, (hex & 0xff) / 255.0};
	}

	static double clamp01(double x) { return Math.max(0.0, Math.min(1.0, x)); }

	static double smooth(double a, double b, double x) {
		double t = clamp01((x - a) / (b - a));
		return t * t * (3.0 - 2.0 * t);
	}

	private static long mix(long z) {
		z = (z ^ (z >>> 30)) * -4658895280553007687L;
		z = (z ^ (z >>> 27)) * -7723592293110705685L;
		return z ^ (z >>> 31);
	}

	private static double unit(long h) {
		// The top 53 bits are scaled by 2^-53, giving a value in [0, 1).
		return (h >>> 11) * (1.0 / 9007199254740992.0);
	}
}
