/*
 * Supplies the shared geometry for the Hollow Arts moves: the Move enum that ties each move to its
 * skill id and capture clip, conversions between model-local and world coordinates at a body yaw,
 * and fist poses sampled from a JSON table. The table is read from the classpath on first use and
 * cached in a volatile map. fist() interpolates its rows by clip time for
 * HollowArtsBeats.fistWorld, which then passes the result through toWorld. Small noise and easing
 * helpers round it out.
 */
package net.mcreator.bleachcraft.ability.arrancar.hollow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class HollowArtsMath {

	private HollowArtsMath() {
	}

	public static final String FISTS = "/assets/bleachcraft/hollow_arts_fists.json";
	/**
	 * Rows of a clip are spaced STEP apart in t, so one unit of t spans 8 rows.
	 */
	public static final double STEP = 0.125;

	/** a move casts one Hollow Arts skill over one capture clip slice. */
	public enum Move {
		CERO   ("cero",            "hollow_cero",     "cero",       0),
		BALA   ("bala",            "hollow_bala",     "bala",       0),
		SONIDO ("sonido_burst",    "hollow_sonido",   "sonido",     0),
		GRAN_REY("gran_rey_cero",  "hollow_gran_rey", "gran_rey",   0),
		OSCURAS("cero_oscuras",    "hollow_oscuras",  "oscuras",    0),
		ESCALON_1("cero_escalonado", "hollow_escalon_1", "escalonado", 0),
		ESCALON_2("cero_escalonado", "hollow_escalon_2", "escalonado", 15),
		ESCALON_3("cero_escalonado", "hollow_escalon_3", "escalonado", 32),
		HIERRO("hierro_endurecer", "hollow_hierro",   "hierro",    0);

		public final String skill;
		public final String clip;
		public final String labMove;
		/** tick offset additionally inside labMove (escalonado beat 2 = move tick 15). */
		public final int labOffset;

		Move(String skill, String clip, String labMove, int labOffset) {
			this.skill = skill;
			this.clip = clip;
			this.labMove = labMove;
			this.labOffset = labOffset;
		}

		/**
		 * An out-of-range ordinal falls back to CERO instead of throwing.
		 */
		public static Move of(int ordinal) {
			Move[] v = values();
			return ordinal >= 0 && ordinal < v.length ? v[ordinal] : CERO;
		}
	}

	/** Model-local (+x = right, -z = front) -> world around anchor, body faces yaw (0=+z, 90=-x). */
	public static Vec3 toWorld(double sx, double y, double hz, Vec3 anchor, float yaw) {
		// Forward is (-sin, cos) and right is (-cos, -sin); at yaw 0, sx = 1 and hz = -2 give
		// anchor + (-1, y, 2).
		double y0 = Math.toRadians(yaw);
		double fx = -Math.sin(y0), fz = Math.cos(y0);
		double rx = -Math.cos(y0), rz = -Math.sin(y0);
		double fwd = -hz;
		return new Vec3(anchor.x + rx * sx + fx * fwd, anchor.y + y, anchor.z + rz * sx + fz * fwd);
	}

	/** same as toWorld(sx,y,hz,...) */
	public static Vec3 toWorld(double[] p, Vec3 anchor, float yaw) {
		return toWorld(p[0], p[1], p[2], anchor, yaw);
	}

	public static Vec3 dirToWorld(double sx, double y, double hz, float yaw) {
		return toWorld(sx, y, hz, Vec3.ZERO, yaw);
	}

	/** exact inverse of toWorld: world to {sx,y,hz} relative to anchor at yaw. */
	public static double[] toFrame(Vec3 w, Vec3 anchor, float yaw) {
		double y0 = Math.toRadians(yaw);
		double fx = -Math.sin(y0), fz = Math.cos(y0);
		double rx = -Math.cos(y0), rz = -Math.sin(y0);
		double dx = w.x - anchor.x, dz = w.z - anchor.z;
		// Forward and right are orthonormal, so dot products with them undo the rotation; hz is
		// negated back because model front is -z.
		return new double[] {dx * rx + dz * rz, w.y - anchor.y, -(dx * fx + dz * fz)};
	}

	/** world direction into model space: forward = -z. */
	public static double[] dirToFrame(Vec3 dir, float yaw) {
		return toFrame(dir, Vec3.ZERO, yaw);
	}

	/**
	 * The axis is unit length when fist() builds the record, so ahead(d) lies d blocks from pos.
	 */
	public record Fist(double[] pos, double[] axis) {
		public double[] ahead(double dist) {
			return new double[] {pos[0] + axis[0] * dist, pos[1] + axis[1] * dist, pos[2] + axis[2] * dist};
		}
	}

	/**
	 * The volatile field lets fist() read a fully built map without taking the lock.
	 */
	private static volatile Map<String, float[][]> fists;

	/**
	 * The check is repeated under the lock so that concurrent first callers parse the file only
	 * once.
	 */
	private static synchronized Map<String, float[][]> loadFists() {
		if (fists != null)
			return fists;
		Map<String, float[][]> out = new HashMap<>();
		try (InputStream in = HollowArtsMath.class.getResourceAsStream(FISTS)) {
			if (in == null)
				throw new IllegalStateException("missing " + FISTS);
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("clips").entrySet()) {
				JsonArray rows = e.getValue().getAsJsonObject().getAsJsonArray("rows");
				float[][] r = new float[rows.size()][];
				for (int i = 0; i < r.length; i++) {
					JsonArray cells = rows.get(i).getAsJsonArray();
					float[] row = new float[cells.size()];
					for (int c = 0; c < row.length; c++)
						row[c] = cells.get(c).getAsFloat();
					r[i] = row;
				}
				out.put(e.getKey(), r);
			}
		} catch (Exception e) {
			// A missing resource or malformed JSON ends here; fists stays null, so the next call
			// tries again.
			throw new IllegalStateException("Hollow Arts fist table unreadable: " + FISTS, e);
		}
		fists = out;
		return out;
	}

	/** one fist at tick t of clip, interpolated between rows: model-local pos [sx,y,hz] + unit axis; a rest pose if the clip is missing. */
	public static Fist fist(String clip, double t, boolean right) {
		Map<String, float[][]> all = fists != null ? fists : loadFists();
		float[][] rows = all.get(clip);
		// Each row holds the right fist in columns 0–5 and the left in 6–11, as position then
		// axis.
		int col = right ? 0 : 6;
		if (rows == null || rows.length == 0)
			return new Fist(new double[] {right ? 0.37 : -0.37, 0.75, 0}, new double[] {0, -1, 0});
		// With 10 rows, t = 0.3 gives fi = 2.4, i = 2 and f = 0.4; a t past the end clamps to i =
		// 8 and f = 1, which gives the last row; a single row gives i = -1 and f = 0, so rows[0]
		// is used.
		double fi = Math.max(0, Math.min(rows.length - 1, t / STEP));
		int i = Math.min(rows.length - 2, (int) Math.floor(fi));
		double f = rows.length < 2 ? 0 : fi - i;
		float[] a = rows[Math.max(0, i)];
		float[] b = rows[Math.min(rows.length - 1, i + 1)];
		double[] pos = new double[3], axis = new double[3];
		for (int k = 0; k < 3; k++) {
			pos[k] = a[col + k] + (b[col + k] - a[col + k]) * f;
			axis[k] = a[col + 3 + k] + (b[col + 3 + k] - a[col + 3 + k]) * f;
		}
		// Linear blending shortens the axis, so it is renormalized; a near-zero axis is left as it
		// is to avoid dividing by zero.
		double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
		if (len > 1e-9)
			for (int k = 0; k < 3; k++) axis[k] /= len;
		return new Fist(pos, axis);
	}

	/** shared shape math clamp01. */
	public static double clamp01(double x) {
		return Math.max(0, Math.min(1, x));
	}

	/** shared shape math smooth: hermite smoothstep. */
	public static double smooth(double e0, double e1, double x) {
		double tt = clamp01((x - e0) / (e1 - e0));
		return tt * tt * (3 - 2 * tt);
	}

	/** deterministic 0-1 hash. */
	public static double hash(double n) {
		// Keeping only the fractional part puts the result in [0, 1), and the same n always gives
		// the same value.
		double h = Math.sin(n * 127.1 + 311.7) * 43758.5453;
		return h - Math.floor(h);
	}

	/** shared shape math vnoise: smoothed 1D noise over hash. */
	public static double vnoise(double x) {
		// At an integer x the result equals hash(x); between integers it blends the two neighbours
		// with a smoothstep weight.
		double i = Math.floor(x), f = x - i, u = f * f * (3 - 2 * f);
		return hash(i) * (1 - u) + hash(i + 1) * u;
	}
}
