/*
 * Gives the Tiburon moves one shared geometry, so the server's hit, carry and shove logic and the
 * client effects agree. Vector and frame helpers forward to PanteraReishi and PanteraMotion. A
 * static initializer reads per-move hand and blade rows from a bundled JSON resource into PATHS
 * once, when the class is first used. MovePaths interpolates those rows at any tick, and
 * laGotaFrom and tridentFlight read them. The Ola Azul dash, the Trident wall and shove, and the
 * Tsunami wave are closed-form functions of the tick, so callers may ask for any tick in any
 * order.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.clamp;
import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.easeOut;
import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.smooth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;

import net.minecraft.world.phys.Vec3;

/**
 * Shared move math for the Tiburon moves, used alike by the server (hits, carries, shoves) and
 * the client effects, so both see the same water. Everything lives in the caster's body frame, in
 * pixels (16 per block): +x right, +y up, -z forward; times are clip ticks.
 * <ul>
 *   <li>the hand and blade paths baked per move ({@link #PATHS}, from {@link #RESOURCE});</li>
 *   <li>La Gota's launch point, Ola Azul's dash, Trident's flying crescent and the water wall that
 *       follows a cut, and the Tsunami's lobed wave with its curling lip.</li>
 * </ul>
 */
public final class TiburonMoveMath {

	private TiburonMoveMath() {
	}

	/**
	 * Pixels per block. Body-frame pixel values divided by this give blocks.
	 */
	public static final double PX = 16.0;
	/**
	 * Read through the class loader in the static block below. If nothing is found at this path,
	 * PATHS is left empty.
	 */
	public static final String RESOURCE = "/assets/bleachcraft/tiburon_vfx_paths.json";
	/** The right hand's rest point when a move has no hand path. */
	static final double[] HAND = {6.72, 21.92, -20.0};

	// ── vectors (Pantera's reishi math; the same body frame) ─────────────

	public static double[] add(double[] a, double[] b) {
		// These forward to PanteraReishi, so both move sets share one convention: three-element
		// arrays, with every call returning a new array.
		return PanteraReishi.add(a, b);
	}

	public static double[] sub(double[] a, double[] b) {
		return PanteraReishi.sub(a, b);
	}

	public static double[] mul(double[] a, double s) {
		return PanteraReishi.mul(a, s);
	}

	public static double dot(double[] a, double[] b) {
		return PanteraReishi.dot(a, b);
	}

	public static double[] cross(double[] a, double[] b) {
		return PanteraReishi.cross(a, b);
	}

	public static double len(double[] a) {
		return PanteraReishi.len(a);
	}

	/** Unit length; a zero vector stays zero. */
	public static double[] norm(double[] a) {
		return PanteraReishi.norm(a);
	}

	/** A unit vector square to {@code d}, in the plane it makes with {@code hint}. */
	public static double[] across(double[] d, double[] hint) {
		return PanteraReishi.across(d, hint);
	}

	/** A repeatable number in [0, 1) for one seed, index and salt. */
	public static double rand(int seed, int i, int salt) {
		// The three inputs are mixed with multiplies that wrap in 32-bit int arithmetic, then
		// xor-shift rounds spread the bits, so the same triple always gives the same value.
		int h = (seed * 0x27D4EB2D) ^ (i * 0x165667B1) ^ (salt * 0x9E3779B1);
		h = (h ^ (h >>> 15)) * 0x85EBCA6B;
		h = (h ^ (h >>> 13)) * 0xC2B2AE35;
		h ^= h >>> 16;
		// The mask reads h as unsigned. Dividing by 2^32 then keeps the result in [0, 1) even when
		// h is negative.
		return (h & 0xFFFFFFFFL) / 4294967296.0;
	}

	// ── frame ────────────────────────────────────────────────────────────

	/** A body-frame point (pixels) as a world position (blocks). */
	public static Vec3 toWorld(double[] p, Vec3 origin, float yawDeg) {
		return PanteraMotion.toWorld(p, origin, yawDeg);
	}

	/** Where a world position sits in the body frame; the inverse of {@link #toWorld}. */
	public static double[] toFrame(Vec3 w, Vec3 origin, float yawDeg) {
		return PanteraMotion.toFrame(w, origin, yawDeg);
	}

	// ── baked paths ──────────────────────────────────────────────────────

	/**
	 * One move's baked paths, rows {@code step} ticks apart: each hand's point, and the blade as tip
	 * then base. A missing path is null.
	 */
	public record MovePaths(double step, double[][] right, double[][] left, double[][] bladeRows) {
		/** The hand at tick {@code t}; the other hand's path, then the rest point, stand in for a missing one. */
		public double[] hand(double t, boolean left) {
			// Picks the requested hand's rows and falls back to the other hand's, so a clip with
			// only a right path still answers for the left.
			double[][] rows = left ? (this.left != null ? this.left : right) : (right != null ? right : this.left);
			// t / step turns ticks into a fractional row index. With step 0.125, tick 1.3 is row
			// 10.4, which gives 60% of row 10 and 40% of row 11. The rest point is cloned so
			// callers may change the result.
			return rows == null ? HAND.clone() : sample(rows, t / step, 0);
		}

		/** The blade at tick {@code t}: {tip, base}. Without a blade path, 28 pixels straight ahead of the right hand. */
		public double[][] blade(double t) {
			if (bladeRows == null) {
				double[] base = hand(t, false);
				// The base is the hand point and the tip sits 28 pixels along -z, which is forward
				// in this frame.
				return new double[][] {add(base, new double[] {0, 0, -28}), base};
			}
			// Each blade row holds the tip in columns 0 to 2 and the base in columns 3 to 5.
			return new double[][] {sample(bladeRows, t / step, 0), sample(bladeRows, t / step, 3)};
		}

		private static double[] sample(double[][] rows, double u, int from) {
			// Clamping holds the first row before the clip starts and the last row after it ends.
			// On 40 rows, u = 99 gives i = j = 39 and weight 0. Rows built by rows() are never
			// empty.
			int i = (int) clamp(Math.floor(u), 0, rows.length - 1);
			int j = Math.min(rows.length - 1, i + 1);
			double w = i == j ? 0 : clamp(u - i, 0, 1);
			double[] a = rows[i], b = rows[j];
			// Linear interpolation of the three columns starting at from.
			return new double[] {a[from] + (b[from] - a[from]) * w, a[from + 1] + (b[from + 1] - a[from + 1]) * w,
					a[from + 2] + (b[from + 2] - a[from + 2]) * w};
		}
	}

	/** Paths by move: lagota, olaazul, trident, tsunami, cascada, m1. Empty when the resource is absent. */
	public static final Map<String, MovePaths> PATHS = new LinkedHashMap<>();

	static {
		// A missing resource leaves PATHS empty, so every lookup returns null and callers fall
		// back to their defaults. Malformed JSON throws instead, and that makes the class fail to
		// initialize.
		try (InputStream in = TiburonMoveMath.class.getResourceAsStream(RESOURCE)) {
			if (in != null) {
				JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				// A top-level step covers every clip that gives none of its own. Without either,
				// rows are 0.125 ticks apart.
				double step = root.has("step") ? root.get("step").getAsDouble() : 0.125;
				// Each key of the clips object becomes a move name. LinkedHashMap keeps the file's
				// order.
				for (var e : root.getAsJsonObject("clips").entrySet()) {
					JsonObject m = e.getValue().getAsJsonObject();
					PATHS.put(e.getKey(), new MovePaths(m.has("step") ? m.get("step").getAsDouble() : step,
							rows(m, "right"), rows(m, "left"), rows(m, "blade")));
				}
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot read " + RESOURCE, ex);
		}
	}

	private static double[][] rows(JsonObject m, String key) {
		// An absent, non-array or empty entry reads as null, which MovePaths treats as a missing
		// path.
		if (!m.has(key) || !m.get(key).isJsonArray() || m.getAsJsonArray(key).isEmpty())
			return null;
		JsonArray a = m.getAsJsonArray(key);
		double[][] out = new double[a.size()][];
		for (int i = 0; i < out.length; i++) {
			JsonArray row = a.get(i).getAsJsonArray();
			// Rows keep the length the file gives. sample reads three values from offset 0 or 3,
			// so hand rows need at least three values and blade rows six.
			out[i] = new double[row.size()];
			int k = 0;
			for (JsonElement x : row)
				out[i][k++] = x.getAsDouble();
		}
		return out;
	}

	// ── La Gota ──────────────────────────────────────────────────────────

	public static final class LaGota {
		/** The ball's centre from the right hand. */
		public static final double[] FRONT = {0.0, 4.0, -10.0};
		public static final double RELEASE = 22;

		private LaGota() {
		}
	}

	/** Where the ball leaves: the right hand at release plus {@link LaGota#FRONT}, or the rest point without a hand path. */
	public static double[] laGotaFrom() {
		MovePaths paths = PATHS.get("lagota");
		// When neither hand path exists, FRONT is skipped and the ball starts at the rest point
		// itself.
		return paths != null && (paths.right() != null || paths.left() != null)
				? add(paths.hand(LaGota.RELEASE, false), LaGota.FRONT)
				: HAND.clone();
	}

	// ── Ola Azul ─────────────────────────────────────────────────────────

	public static final class OlaAzul {
		/** The cut lands this far past the dash end. */
		public static final double CUT = 25.6;
		public static final double MAX = 192;
		public static final double LAUNCH = 4, ARRIVE = 8;

		private OlaAzul() {
		}

		/** The dash length for a target in the frame: far enough that the cut lands on it, at most {@link #MAX}. */
		public static double distance(double[] target) {
			// Forward is -z, so -target[2] is the distance ahead. A target 100 pixels ahead gives
			// a 74.4-pixel dash, so the cut lands at 100. A target behind the caster or within CUT
			// gives 0, and no target gives 160 pixels (10 blocks).
			return target == null ? 160 : clamp(-target[2] - CUT, 0, MAX);
		}

		/** How far ahead the caster is at tick {@code t}: still to 4, then an eased run over 4 ticks. */
		public static double dash(double t, double dist) {
			// u runs from 0 to 1 between LAUNCH and ARRIVE. At t = 6, u = 0.5 and 1 - 0.5^2.2 ≈
			// 0.78, so 78% of dist is covered.
			double u = clamp((t - LAUNCH) / (ARRIVE - LAUNCH), 0, 1);
			return dist * (1 - Math.pow(1 - u, 2.2));
		}
	}

	// ── Trident ──────────────────────────────────────────────────────────

	public static final class Trident {
		/**
		 * tridentFlight samples the blade from SWING0 to SWING1 every STEP ticks.
		 */
		public static final double RELEASE = 11.0, SWING0 = 7.5, SWING1 = 11.25, STEP = 0.125;
		/** The crescent's flight: pixels a tick, reach, and its flight time. */
		public static final double SPEED = 32, RANGE = 224, FLIGHT = 7;
		/**
		 * The crescent's centreline is the midpoint of these two fractions along the blade, from
		 * base toward tip.
		 */
		public static final double INNER = 0.45, OUTER = 1.32;
		/** The wall: pixels a tick while it flies, and when it lands. */
		public static final double WALL_SPEED = 34, FLY = 5;
		/** The wall's tallest height, in pixels. */
		public static final double HEIGHT = 59.2;
		/** A struck body is shoved this far (4 blocks) over this many ticks. */
		public static final double SHOVE = 64, SHOVE_TICKS = 10;

		private Trident() {
		}

		/**
		 * The water wall at wall time {@code u}, in its own frame (it runs along -z from 0): flight time,
		 * width, front, height, break (0 to 1) and churn at its foot.
		 */
		public record Wall(double fly, double w, double z, double h, double k, double f) {
			/** The crest's z at {@code x}: the flanks run ahead of the middle. */
			public double zAt(double x) {
				// a runs from -1 to 1 across the width, so at the flanks the crest sits 18 pixels
				// further along -z than in the middle.
				double a = 2 * x / w;
				return z - 18 * a * a;
			}

			/** The height at {@code x}: half at the flanks. */
			public double hAt(double x) {
				double a = clamp(2 * x / w, -1, 1);
				// The 3.5 power keeps the middle near full height and drops only near the edges.
				// At a = 0.5 the height is about 96% of h.
				return h * (1 - 0.5 * Math.pow(Math.abs(a), 3.5));
			}
		}

		/** The wall at {@code u} ticks after it starts, or null before. */
		public static Wall wall(double u) {
			if (u < 0)
				return null;
			// The break k rises from half a tick before landing to six ticks after it.
			double k = smooth(FLY - 0.5, FLY + 6, u);
			// At u = 0 the height starts at easeOut(0.4) ≈ 78% and reaches full at u = 1.5.
			// Between FLY and FLY + 4 it sinks to 15%.
			double h = HEIGHT * easeOut((u + 1) / 2.5) * (1 - 0.85 * smooth(FLY, FLY + 4, u));
			// Width grows from 72 to 104 over the flight. The front moves at WALL_SPEED until FLY
			// and then stays at 170 pixels. Churn fades in over 1.5 ticks and fades out as the
			// wall breaks.
			return new Wall(FLY, 72 + 32 * smooth(0, FLY, u), -WALL_SPEED * Math.min(u, FLY), h, k,
					smooth(0, 1.5, u) * (1 - k));
		}

		/** A wall-frame point in the cast frame: the wall faces back toward the caster. */
		public static double[] toCast(double[] origin, double[] p) {
			// A half turn about y around origin: wall z = -10 lands at origin z + 10, back toward
			// the caster. y is only offset.
			return new double[] {origin[0] - p[0], origin[1] + p[1], origin[2] - p[2]};
		}

		/** A cast-frame point in the wall frame; the inverse of {@link #toCast}. */
		public static double[] toWall(double[] origin, double[] p) {
			return new double[] {origin[0] - p[0], p[1] - origin[1], origin[2] - p[2]};
		}

		/**
		 * Where a body standing at {@code start} (wall frame) lands once the wall has struck and shoved
		 * it, with the tick it lands: {x, y, z, tick}; null until it has landed.
		 */
		public static double[] push(double u, double[] start) {
			// A body at wall z = -68 is hit at 68 / 34 = 2 ticks and lands at tick 12. A body at
			// positive z counts as hit at 0. A body beyond 170 pixels, where the wall stops, is
			// never pushed.
			double hit = Math.max(0, -start[2]) / WALL_SPEED;
			double landed = hit + SHOVE_TICKS;
			if (hit > FLY || u < landed)
				return null;
			// The shove runs along -z, the wall's travel direction in its own frame. x and y are
			// kept.
			return new double[] {start[0], start[1], start[2] - SHOVE, landed};
		}
	}

	/**
	 * The flying crescent at tick {@code s} (from {@link Trident#RELEASE}): the centreline of the arc
	 * the blade swept, grown by up to 1.45 and carried ahead, then scaled by {@code scale} about the
	 * blade's base at release. Null without a trident path or a swing in front.
	 */
	public static List<double[]> tridentFlight(double s, double scale) {
		MovePaths paths = PATHS.get("trident");
		if (paths == null)
			return null;
		List<double[][]> samples = new ArrayList<>();
		// The 1e-6 slack keeps SWING1 itself despite rounding. Only blade samples whose tip is
		// more than 4 pixels in front are kept.
		for (double t = Trident.SWING0; t <= Trident.SWING1 + 1e-6; t += Trident.STEP) {
			double[][] b = paths.blade(t);
			if (b[0][2] < -4)
				samples.add(b);
		}
		// Fewer than two kept samples cannot form an arc.
		if (samples.size() < 2)
			return null;
		// The growth below is about this mean of the kept blade bases.
		double[] centre = {0, 0, 0};
		for (double[][] b : samples)
			centre = add(centre, b[1]);
		centre = mul(centre, 1.0 / samples.size());
		// Before release u is 0, so the crescent sits on the swept arc, unmoved and ungrown. At s
		// = 14.5, u = 3.5, travel = 112 and grow = 1.225. Travel caps at RANGE from u = 7.
		double u = Math.max(0, s - Trident.RELEASE);
		double travel = Math.min(u * Trident.SPEED, Trident.RANGE);
		double grow = 1 + 0.45 * clamp(u / Trident.FLIGHT, 0, 1);
		double[] anchor = paths.blade(Trident.RELEASE)[1];
		List<double[]> out = new ArrayList<>(samples.size());
		for (double[][] b : samples) {
			double[] d = sub(b[0], b[1]);
			// The mean of the INNER and OUTER points is the base plus 0.885 of the blade vector.
			double[] mid = mul(add(add(b[1], mul(d, Trident.INNER)), add(b[1], mul(d, Trident.OUTER))), 0.5);
			mid = add(add(centre, mul(sub(mid, centre), grow)), new double[] {0, 0, -travel});
			// scale 1 leaves the crescent as it is. Scale 0 collapses every point onto the blade
			// base at release.
			out.add(add(anchor, mul(sub(mid, anchor), scale)));
		}
		return out;
	}

	// ── Tsunami ──────────────────────────────────────────────────────────

	public static final class Tsunami {
		/** The tallest column, in pixels. */
		public static final double HEIGHT = 150;
		/** The lobes the front is built of: centre x, half width, size, how far it trails, crash delay (ticks after 38). */
		public static final double[][] LOBES = {
				{0, 56, 1.0, 0, 0},
				{-78, 40, 0.78, 10, 0.5},
				{78, 40, 0.72, 14, 2.0}};
		/** The centre's crash tick; each lobe adds its delay. */
		public static final double CRASH = 38;
		/** Ticks from a lobe's crash to its full collapse. */
		public static final double COLLAPSE = 9;

		private Tsunami() {
		}

		/**
		 * One column of the wave: height, curl of the lip (0 to 1, 1 down on the ground), the front's z,
		 * break (0 to 1), how formed the lip is, the roll at the toe, and how far the back has slumped.
		 */
		public record Wave(double h, double c, double z, double k, double L, double roll, double back) {
		}

		/** The lip from the crest to its tip, {@code n + 1} points of (y, z) on its outer and inner side. */
		public record Lip(double[][] out, double[][] inner) {
		}

		/** The middle of the front: it rises in place behind the caster, rushes 16 blocks ahead by 47, then runs out. */
		public static double front(double t) {
			// Starts 132 pixels behind the caster (+z) and sinks to 122 by t = 32. From 32 to 47
			// it eases out to -256, and it ends at -456 by 86. Each piece starts where the
			// previous one ended.
			if (t < 32)
				return 132 - 10 * smooth(0, 32, t);
			if (t < 47)
				return 122 - 378 * easeOut((t - 32) / 15);
			return -256 - 200 * smooth(47, 86, t);
		}

		/** The column at {@code x} at tick {@code t}. */
		public static Wave at(double x, double t) {
			// Each lobe adds a Gaussian bump of its size around its centre. env sums the bumps,
			// and trail becomes their weighted mean, so a column between lobes trails by a blend.
			double env = 0, trail = 0;
			for (double[] l : LOBES) {
				double q = (x - l[0]) / l[1];
				double w = l[2] * Math.exp(-q * q);
				env += w;
				trail += w * l[3];
			}
			// Far from every lobe the weights vanish, and this guard avoids dividing by zero.
			trail = env > 1e-9 ? trail / env : 0;
			// env is capped at 1 and faded to zero between |x| = 100 and 124, which bounds the
			// wave's width.
			env = Math.min(1, env) * (1 - smooth(100, 124, Math.abs(x)));
			// Each column crashes with the lobe it belongs to.
			double crash = CRASH + LOBES[lobeNear(x)][4];
			// k goes from 0 to 1 over COLLAPSE ticks from the lobe's crash. At x = 70 the nearest
			// lobe is the one at 78, with crash tick 40, so k is full at 49.
			double k = smooth(crash, crash + COLLAPSE, t);
			// Height rises from tick 4 to 32, loses up to 60% as the column collapses, and nearly
			// vanishes between 82 and 86.
			double h = HEIGHT * env * smooth(4, 32, t) * (1 - 0.6 * k) * (1 - 0.92 * smooth(82, 86, t));
			// Curl builds over the 10 ticks before the crash. Thin columns sit up to 30 pixels
			// further back. Roll peaks six ticks after the crash and is gone by 86, and back
			// reuses k.
			return new Wave(h, smooth(crash - 10, crash, t), front(t) + trail + 30 * (1 - env), k,
					smooth(26, crash, t), smooth(crash, crash + 6, t) * (1 - smooth(70, 86, t)), k);
		}

		/** The lip of a column in {@code n} steps: off the crest, forward, and down as it curls. */
		public static Lip lip(Wave s, int n) {
			// Reach grows with how formed the lip is and shrinks by up to 40% as it breaks. With h
			// = 100, L = 1 and k = 0 it is 70 pixels.
			double reach = s.h() * (0.15 + 0.55 * s.L()) * (1 - 0.4 * s.k());
			double[][] out = new double[n + 1][], inner = new double[n + 1][];
			for (int j = 0; j <= n; j++) {
				// With n = 0 the lip is a single crest point, with no division by zero.
				double f = n == 0 ? 0 : j / (double) n;
				// y drops by c·f² toward the tip, so with c = 1 the tip reaches the ground. The
				// f(1 - f) term bows the middle up by at most 2.5% of h.
				double y = s.h() * (1 - s.c() * f * f) + 0.1 * s.h() * f * (1 - f);
				double z = s.z() - reach * f;
				// Thickness tapers from 0.14h + 3 at the crest to 1 at the tip.
				double thick = (0.14 * s.h() + 2) * (1 - f) + 1;
				out[j] = new double[] {y, z};
				// The inner side sits below the outer one, never below ground, and a quarter of
				// the thickness further back.
				inner[j] = new double[] {Math.max(0, y - thick), z + 0.25 * thick};
			}
			return new Lip(out, inner);
		}

		/** The lobe whose centre is nearest {@code x}. */
		public static int lobeNear(double x) {
			// Ties keep the earlier lobe. x = 39 is equally far from 0 and 78 and stays with lobe
			// 0, while x = 40 picks lobe 2.
			int best = 0;
			for (int i = 1; i < LOBES.length; i++)
				if (Math.abs(x - LOBES[i][0]) < Math.abs(x - LOBES[best][0]))
					best = i;
			return best;
		}
	}
}
