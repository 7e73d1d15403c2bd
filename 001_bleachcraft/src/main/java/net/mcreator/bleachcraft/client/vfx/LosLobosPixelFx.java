package net.mcreator.bleachcraft.client.vfx;

import java.util.Arrays;

/**
 * Flat camera-facing pictures for the Los Lobos effects.
 *
 * <p>Each layer has one reused buffer of quads. A quad takes {@link #STRIDE} doubles: the
 * x y z of its four corners, the u range of its frame, and the r g b a tint.
 */
public final class LosLobosPixelFx {

	// --- the layers ---
	public static final int SMOKE = 0;
	public static final int RING = 1;
	public static final int RING_THIN = 2;
	public static final int PUFF_SOFT = 3;
	public static final int GLINT = 4;
	public static final int FIREFLY = 5;
	public static final int SPARK = 6;

	public static final String[] NAMES = { "smoke", "ring", "ringThin", "puffSoft", "glint", "firefly", "spark" };
	/** Strip frames per layer. */
	public static final int[] FRAMES = { 8, 6, 6, 8, 1, 1, 1 };
	/** Quad ceilings per layer; quads over the cap are dropped silently. */
	static final int[] CAPS = { 2000, 600, 600, 4000, 6000, 6000, 6000 };
	public static final float[] GLOW = { 0.3f, 0.8f, 0.7f, 0.65f, 1.0f, 1.0f, 1.0f };

	/** True for the glint, firefly and spark layers. */
	public static boolean soft(int layer) {
		// Relies on the soft layers being numbered last.
		return layer >= GLINT;
	}

	public static final int STRIDE = 18;

	final double[][] data = new double[NAMES.length][];
	final int[] count = new int[NAMES.length];
	// camera frame for this frame, fixed by the caller
	double[] right = { 1, 0, 0 }, up = { 0, 1, 0 }, eye = { 0, 0, 0 };

	public LosLobosPixelFx() {
		for (int i = 0; i < data.length; i++)
			data[i] = new double[LosLobosPixelFx.STRIDE * 64]; // grows on demand
	}

	public void begin(double[] eye, double[] right, double[] up) {
		this.eye = eye.clone();
		this.right = norm(right);
		this.up = norm(up);
		Arrays.fill(count, 0);
	}

	public int count(int layer) {
		return count[layer];
	}

	public double[] layer(int layer) {
		return data[layer];
	}

	// --- primitives ---------------------------------------------------
	/**
	 * Four corners of an axis quad in the order TL TR BR BL.
	 * s mirrors the width axis when flip is set.
	 */
	void quad(int layer, double[] c, double[] ax, double[] ay, double frame, double[] tint, boolean flip) {
		// The finiteness check sums the values, so any NaN or infinity among them drops the quad.
		if (count[layer] >= CAPS[layer] || !Double.isFinite(c[0] + c[1] + c[2] + ax[0] + ay[1])) return;
		int i = count[layer]++;
		// Doubling keeps the amortised cost of appends constant; the cap bounds the growth.
		if ((i + 1) * STRIDE > data[layer].length)
			data[layer] = Arrays.copyOf(data[layer], data[layer].length * 2);
		double[] d = data[layer];
		int o = i * STRIDE;
		double s = flip ? -1 : 1;
		int[][] corners = { { -1, +1 }, { +1, +1 }, { +1, -1 }, { -1, -1 } }; // TL TR BR BL: signs on width, height
		for (int k = 0; k < 4; k++) {
			int a = corners[k][0];
			int b = corners[k][1];
			// Each corner is c plus or minus the half axes; ax and ay are half extents, not full
			// sizes.
			d[o + k * 3] = c[0] + ax[0] * a * s + ay[0] * b;
			d[o + k * 3 + 1] = c[1] + ax[1] * a * s + ay[1] * b;
			d[o + k * 3 + 2] = c[2] + ax[2] * a * s + ay[2] * b;
		}
		// u range of the frame's cell in the strip
		int frames = FRAMES[layer];
		// The frame is floored and clamped, so 7.9 on an 8-frame strip gives cell 7, u from 0.875
		// to 1.
		double f = Math.max(0, Math.min(frames - 1, Math.floor(frame)));
		d[o + 12] = f / frames;
		d[o + 13] = (f + 1) / frames;
		d[o + 14] = tint[0];
		d[o + 15] = tint[1];
		d[o + 16] = tint[2];
		d[o + 17] = tint[3];
	}

	/** A plain camera-facing quad. */
	public void billboard(int layer, double[] c, double w, double h, double frame, double[] tint, double spin, boolean flip) {
		double cs = Math.cos(spin);
		double sn = Math.sin(spin);
		double[] R = right, U = up;
		// the sprite turns in the camera plane
		double[] ax = { (R[0] * cs + U[0] * sn) * (w / 2), (R[1] * cs + U[1] * sn) * (w / 2), (R[2] * cs + U[2] * sn) * (w / 2) };
		double[] ay = { (U[0] * cs - R[0] * sn) * (h / 2), (U[1] * cs - R[1] * sn) * (h / 2), (U[2] * cs - R[2] * sn) * (h / 2) };
		quad(layer, c, ax, ay, frame, tint, flip);
	}

	public void billboard(int layer, double[] c, double w, double frame, double[] tint, boolean flip) {
		billboard(layer, c, w, w, frame, tint, 0, flip);
	}

	/** The transparent glitter: one cell of the soft sheet. */
	public void soft(int layer, double[] c, double w, double[] tint, double spin) {
		billboard(layer, c, w, w, 0, tint, spin, false);
	}

	public void soft(int layer, double[] c, double w, double[] tint) {
		soft(layer, c, w, tint, 0);
	}

	/** A streak of light along a direction, turned to face the camera as far as it can. */
	public void streak(double[] c, double[] dir, double len, double w, double[] tint) {
		double l2 = dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2];
		if (l2 < 1e-8) return;
		double[] D = norm(dir);
		double[] towardCam = norm(new double[] { eye[0] - c[0], eye[1] - c[1], eye[2] - c[2] });
		double[] side = cross(D, towardCam);
		double s2 = side[0] * side[0] + side[1] * side[1] + side[2] * side[2];
		// When the direction points at the eye, the cross product vanishes and no side axis
		// exists.
		if (s2 < 1e-8) return; // looking straight down its length
		side = scale(norm(side), w / 2);
		double[] ax = scale(D, len / 2);
		// The quad centre sits half a length behind c, so c is the head end of the streak.
		quad(SPARK, new double[] { c[0] - D[0] * len / 2, c[1] - D[1] * len / 2, c[2] - D[2] * len / 2 }, ax, side, 0, tint, false);
	}

	/** A cell lying on a plane with normal n, such as a ring on the floor. */
	public void flat(int layer, double[] c, double[] n, double w, double frame, double[] tint, double spin) {
		double[] N = norm(n);
		// The helper axis is switched near vertical normals so the cross product never collapses.
		double[] a = Math.abs(N[1]) < 0.9 ? new double[] { 0, 1, 0 } : new double[] { 1, 0, 0 };
		double[] ax = norm(cross(N, a));
		double[] ay = norm(cross(N, ax));
		double cs = Math.cos(spin);
		double sn = Math.sin(spin);
		double[] bx = { (ax[0] * cs + ay[0] * sn) * (w / 2), (ax[1] * cs + ay[1] * sn) * (w / 2), (ax[2] * cs + ay[2] * sn) * (w / 2) };
		double[] by = { (ay[0] * cs - ax[0] * sn) * (w / 2), (ay[1] * cs - ax[1] * sn) * (w / 2), (ay[2] * cs - ax[2] * sn) * (w / 2) };
		quad(layer, c, bx, by, frame, tint, false);
	}

	// --- color --------------------------------------------------------
	/** sRGB to linear for one channel in [0, 1]. */
	public static double srgbToLinear(double c) {
		// The constants are 1/12.92 and 1/1.055 with 0.055/1.055, the standard sRGB decoding
		// curve.
		return c < 0.04045 ? c * 0.0773993808 : Math.pow(c * 0.9478672986 + 0.0521327014, 2.4);
	}

	public static double[] tint(int rgb, double a) {
		// The conversion is applied twice per channel, so the tint is darker than a single sRGB
		// decode.
		return new double[] { srgbToLinear(srgbToLinear(((rgb >> 16) & 0xff) / 255.0)), srgbToLinear(srgbToLinear(((rgb >> 8) & 0xff) / 255.0)),
				srgbToLinear(srgbToLinear((rgb & 0xff) / 255.0)), a };
	}

	// --- the seeded generator -----------------------------------------
	/** A small seeded generator, so the same seed plays out the same way every frame. */
	public static final class Rng {
		private int s;

		public Rng(double seed) {
			// floor to a long first, then keep the low 32 bits
			long m = (long) Math.floor(seed * 9973);
			int x = (int) m ^ 0x5bd1e995;
			// A zero state is replaced with 1.
			s = x == 0 ? 1 : x;
		}

		public double next() {
			// Overflow wraps modulo 2^32, which is the intended linear congruential step.
			s = s * 1664525 + 1013904223;
			// Read as unsigned, so results lie in [0, 1).
			return ((s & 0xffffffffL) / 4294967296.0);
		}
	}

	/** Frame of the smoke strip for this age, or -1 outside its life. */
	public static double smokeFrame(double age, double life) {
		if (age < 0 || age >= life) return -1;
		// frames 0-3 puff, 4-5 hang, 6-7 part
		double grow = Math.min(0.6, life * 0.30);
		double brk = life * 0.22;
		if (age < grow) return (age / grow) * 4;
		// The 1.99 factor keeps this phase below frame 6; the 0.01 floor guards a zero-length
		// hang.
		if (age < life - brk) return 4 + ((age - grow) / Math.max(0.01, life - brk - grow)) * 1.99;
		return 6 + ((age - (life - brk)) / brk) * 2;
	}

	// --- shapes -------------------------------------------------------
	/** Settings for one explosion. */
	public record Blast(double seed, double[] tint, double[] sparkTint, double[] flashTint, double groundY) {}

	/**
	 * A detonation: flash, dust puffs, embers and a shockwave ring.
	 *
	 * @param age seconds since the blast
	 * @param size blocks
	 */
	public void explosion(double[] at, double age, double size, Blast o) {
		if (age < 0 || age > 3.2) return;
		// A fresh generator each call draws the same numbers every frame for one seed, so
		// particles stay put.
		Rng R = new Rng(o.seed());
		double[] tn = o.tint();
		double frame = 0.1; // seconds per dust frame

		// THE FLASH.
		if (age < 0.25) {
			double[] ft = o.flashTint() != null ? o.flashTint() : tn;
			soft(FIREFLY, at, size * 2.6 * (0.6 + age * 2.0), new double[] { ft[0], ft[1], ft[2], 1.5 * (1 - age / 0.25) });
		}

		// THE SHOCKWAVE.
		if (age < 0.45) {
			double gy = o.groundY();
			// At 0.075 seconds per frame the six ring frames play in 0.45 seconds, when the ring
			// stops.
			double f = age / 0.075;
			if (at[1] - gy < size * 1.5) {
				// close to the ground: lay it flat on the ground
				flat(RING, new double[] { at[0], gy + 0.06, at[2] }, new double[] { 0, 1, 0 }, size * 4.0, f, tn, 0);
			} else {
				billboard(RING, at, size * 3.3, f, tn, false);
			}
		}

		// THE DUST.
		long n = Math.max(3, Math.min(16, Math.round(3 + size * 1.6)));
		for (int k = 0; k < n; k++) {
			// Every random draw is taken before any skip, so later particles keep their numbers as
			// age changes.
			double d = R.next() * 0.12;
			double a = R.next() * Math.PI * 2;
			double u = R.next() * 2 - 1;
			// The cube root spreads puffs evenly through the sphere's volume instead of crowding
			// the centre.
			double r = (size * 0.5) * Math.cbrt(R.next());
			double s = Math.sqrt(1 - u * u);
			double w = size * (0.5 + 0.4 * R.next()) * 2.0;
			boolean flip = R.next() < 0.5;
			double f = (age - d) / frame;
			if (f < 0 || f >= 8) continue;
			double[] c = {
					at[0] + Math.cos(a) * s * r,
					at[1] + Math.abs(u) * r * 0.8 + (age - d) * size * 0.25,
					at[2] + Math.sin(a) * s * r };
			// keep the puff above the ground
			c[1] = Math.max(c[1], o.groundY() + w * 0.3);
			billboard(PUFF_SOFT, c, w, f, tn, flip);
		}

		// THE EMBERS. Thrown out with drag, pulled down by gravity, fading over their life.
		long ns = Math.round(6 + size * 3);
		double[] st = o.sparkTint() != null ? o.sparkTint() : tn;
		for (int k = 0; k < ns; k++) {
			double d = R.next() * 0.10;
			double life = 0.4 + R.next() * 0.5;
			double a = R.next() * Math.PI * 2;
			double el = (R.next() * 0.9 - 0.15) * Math.PI / 2; // mostly up, some out
			double sp = size * (2.0 + 2.5 * R.next());
			double t = age - d;
			if (t < 0 || t > life) continue;
			double drag = (1 - Math.exp(-3 * t)) / 3; // out, then slowing
			double[] dir = { Math.cos(a) * Math.cos(el), Math.sin(el), Math.sin(a) * Math.cos(el) };
			// Drag integrates exp(-3t) velocity; the drop of 4 t squared matches the velocity term
			// of 8 t below.
			double[] c = { at[0] + dir[0] * sp * drag, at[1] + dir[1] * sp * drag - 4 * t * t, at[2] + dir[2] * sp * drag };
			// current velocity, so the streak points along the motion
			double[] vel = scale(dir, sp * Math.exp(-3 * t));
			vel[1] -= 8 * t;
			double fade = 1 - t / life;
			double sc = Math.min(2.0, Math.sqrt(size / 1.6)); // small cast, small embers
			// Every third ember is drawn as a glow dot, the rest as streaks.
			if ((k % 3) == 2) {
				soft(FIREFLY, c, 0.35 * sc, new double[] { st[0], st[1], st[2], 1.3 * fade });
			} else {
				streak(c, vel, (0.35 + 0.08 * len(vel)) * sc, 0.12 * sc,
						new double[] { st[0], st[1], st[2], 1.3 * fade });
			}
		}
	}

	// --- the sheets ---------------------------------------------------

	/**
	 * A 64x64 soft sprite: kind 0 is a glint, 1 a glow blob, anything else a streak.
	 * Alpha is packed in the top byte and brightness in the byte below it.
	 */
	public static int[] softTexture(int kind) {
		int N = 64;
		int[] out = new int[N * N];
		for (int y = 0; y < N; y++) {
			for (int x = 0; x < N; x++) {
				double u = (x + 0.5) / N * 2 - 1;
				double v = (y + 0.5) / N * 2 - 1;
				double r = Math.hypot(u, v);
				double a, w;
				if (kind == 0) {
					// GLINT: a soft core and four rays
					double core = Math.exp(-r * r * 60);
					double rays = Math.exp(-Math.abs(u) * 28) * Math.exp(-v * v * 3) + Math.exp(-Math.abs(v) * 28) * Math.exp(-u * u * 3);
					a = Math.min(1, core + rays * 0.9 + Math.exp(-r * r * 9) * 0.25);
					w = Math.min(1, core * 1.5 + rays * 0.4);
				} else if (kind == 1) {
					// a bright centre inside a wider faint halo
					a = Math.min(1, Math.exp(-r * r * 18) + Math.exp(-r * r * 4) * 0.35);
					w = Math.exp(-r * r * 40);
				} else {
					// a STREAK along u in [-1,1]: bright at the head, thinning toward the tail,
					// cut off sharply just before the head's edge
					double head = (u + 1) / 2; // 0 at tail, 1 at head
					double across = Math.exp(-v * v * 90);
					// Past u = 0.92 alpha falls by 12 per unit, reaching zero near u = 1.
					a = across * Math.pow(head, 1.6) * (u < 0.92 ? 1 : Math.max(0, 1 - (u - 0.92) * 12));
					w = across * Math.pow(head, 6);
				}
				// fade out before the square edge; streaks fade along each axis separately
				double win = kind == 2
						? Math.min(1, (1 - Math.abs(v)) * 4) * Math.min(1, (1 - Math.abs(u)) * 8)
						: Math.max(0, Math.min(1, (0.98 - r) / 0.25));
				a *= win;
				w *= win;
				int R = (int) Math.round(255 * w);
				int A = (int) Math.round(255 * a);
				// Only alpha and the red byte carry data; the other channels stay zero.
				out[y * N + x] = (A << 24) | (R << 16);
			}
		}
		return out;
	}

	// tiny vector helpers ------------------------------------------------
	static double len(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	static double[] norm(double[] a) {
		double l = len(a);
		if (l == 0) l = 1;
		return new double[] { a[0] / l, a[1] / l, a[2] / l };
	}

	static double[] scale(double[] a, double k) {
		return new double[] { a[0] * k, a[1] * k, a[2] * k };
	}

	static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}
}
