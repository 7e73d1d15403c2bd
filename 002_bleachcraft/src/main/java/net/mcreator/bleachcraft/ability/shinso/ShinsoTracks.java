/*
 * Loads the baked per-clip motion tracks from a JSON classpath resource, caches them in a static
 * map, and samples them into blade poses. all() reads and parses the resource on first use.
 * parse() fills the track map and also sets the shared SHAPE when the file has a shape object,
 * which is why shape() calls all() before reading SHAPE. Track.sample blends the two rows around a
 * fractional time. Sample then turns that pose into a frame, arc and line through ShinsoBlade for
 * a given shape.
 */
package net.mcreator.bleachcraft.ability.shinso;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Reader for the Shinso motion tracks baked by
 * {@code tools/animation/shinso/lab/bake.mjs}.
 *
 * <p>The resource may also carry the blade-shape numbers ({@code y0/y1/tipY/gripY});
 * when absent, {@link ShinsoBlade.Shape#DEFAULT} is used.
 */
public final class ShinsoTracks {
	public static final String RESOURCE = "/assets/bleachcraft/shinso_tracks.json";
	/**
	 * Row spacing in seconds, used when neither the file nor a clip gives its own step.
	 */
	public static final double DEFAULT_STEP = 1 / 60.0;

	/** One clip, columnar. {@code f} rows hold an origin (x,y,z) followed by three axis vectors. */
	public record Track(String clip, double step,
						double[][] f, double[][] root, double[] e,
						double[][] a, double[][] q, double[][] head) {

		public int rows() {
			return f.length;
		}

		/**
		 * Time of the last row, so a single-row clip has length 0; for example, 61 rows at step
		 * 1/60 give 1.0.
		 */
		public double length() {
			return (f.length - 1) * step;
		}

		/**
		 * Maps t to a fractional row u = t/step, clamped at 0 below and at the last row above, and
		 * blends rows i and j = i+1 by w. Example: with step 1/60, t = 0.025 gives u = 1.5, i = 1,
		 * j = 2 and w = 0.5. Past the end, i equals j, so w is 0 and the last row comes back
		 * unblended.
		 */
		public Sample sample(double t) {
			double u = Math.max(0, t / step);
			int i = Math.min(f.length - 1, (int) Math.floor(u));
			int j = Math.min(f.length - 1, i + 1);
			double w = (i == j) ? 0 : Math.min(1, u - i);

			double[] fr = lerp(f[i], f[j], w);
			// Each of the three axis vectors is rescaled to this fixed length, so only the stored
			// directions matter, not their lengths.
			double unit = 0.05859375;
			ShinsoBlade.Frame frame = new ShinsoBlade.Frame(
					new double[]{fr[0], fr[1], fr[2]},
					sized(fr, 3, unit), sized(fr, 6, unit), sized(fr, 9, unit));

			ShinsoBlade.Arc arc = null;
			// The arc channel is optional and may be shorter than f, so j is clamped to its own
			// length. Values 0-2 give the direction and value 3 becomes k; when |k| ≤ 1e-4 no arc
			// is built.
			if (a != null && a.length > i) {
				double[] ar = lerp(a[i], a[Math.min(a.length - 1, j)], w);
				if (Math.abs(ar[3]) > 1e-4) {
					arc = new ShinsoBlade.Arc(ShinsoBlade.norm(new double[]{ar[0], ar[1], ar[2]}), ar[3]);
				}
			}

			double[] turn = null;
			// Quaternion rows are blended with nlerpQuat; a null neighbour row falls back to row
			// i, so the turn holds still.
			if (q != null && q.length > i && q[i] != null) {
				turn = nlerpQuat(q[i], q[Math.min(q.length - 1, j)] == null ? q[i] : q[Math.min(q.length - 1, j)], w);
			}
			// A missing extension channel, or one that ends before row i, reads as 0.
			double ext = (e == null || e.length <= i) ? 0 : e[i] + (e[j < e.length ? j : e.length - 1] - e[i]) * w;
			// A root channel that is missing or ends before row i becomes four zeros rather than
			// null, while a head channel in the same case stays null.
			double[] r = (root != null && root.length > i) ? lerp(root[i], root[Math.min(root.length - 1, j)], w) : new double[4];
			double[] h = (head != null && head.length > i) ? lerp(head[i], head[Math.min(head.length - 1, j)], w) : null;

			return new Sample(frame, ext, arc, turn, r, h);
		}
	}

	/**
	 * One sampled pose. {@code turnItem} is an item-local quaternion applied to
	 * the sampled frame around the grip.
	 */
	public record Sample(ShinsoBlade.Frame frame, double ext,
						 ShinsoBlade.Arc arcItem, double[] turnItem,
						 double[] root, double[] head) {
		/**
		 * Without a turn quaternion the sampled frame is returned as is; otherwise it is rotated
		 * in item space about shape.gripY().
		 */
		public ShinsoBlade.Frame turnedFrame(ShinsoBlade.Shape shape) {
			return turnItem == null ? frame
					: frame.turnedByItemQuat(turnItem, shape.gripY());
		}

		/**
		 * The stored arc direction is item-local and is mapped through the turned frame, so the
		 * arc follows the same turn as the blade.
		 */
		public ShinsoBlade.Arc arc(ShinsoBlade.Shape shape) {
			if (arcItem == null) return null;
			return new ShinsoBlade.Arc(turnedFrame(shape).dirOf(arcItem.n()), arcItem.k());
		}

		public ShinsoBlade.Line line(ShinsoBlade.Shape shape) {
			return ShinsoBlade.line(shape, turnedFrame(shape), ext, arc(shape));
		}
	}

	/**
	 * Track cache filled by all(); null means the resource has not been loaded yet.
	 */
	private static volatile Map<String, Track> TRACKS;
	/**
	 * Written only by parse when the file has a shape object; otherwise it stays null and shape()
	 * falls back to the default.
	 */
	private static volatile ShinsoBlade.Shape SHAPE;

	private ShinsoTracks() {}

	public static Track track(String clip) {
		return all().get(clip);
	}

	/** Convenience: sample a clip directly, or null when that clip has no track. */
	public static Sample sample(String clip, double t) {
		Track tr = track(clip);
		return tr == null ? null : tr.sample(t);
	}

	public static ShinsoBlade.Shape shape() {
		all();
		ShinsoBlade.Shape s = SHAPE;
		return (s != null) ? s : ShinsoBlade.Shape.DEFAULT;
	}

	/**
	 * The cache stores whatever was read, including an empty map after a missing or unreadable
	 * resource, so later calls return it without reading again.
	 */
	public static Map<String, Track> all() {
		Map<String, Track> t = TRACKS;
		if (t != null) return t;
		Map<String, Track> out = Map.of();
		try (InputStream in = ShinsoTracks.class.getResourceAsStream(RESOURCE)) {
			if (in != null) {
				out = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
			} else {
				BleachcraftMod.LOGGER.warn("Shinso tracks missing ({}): run tools/animation/shinso/lab/bake.mjs", RESOURCE);
			}
		} catch (Exception failure) {
			BleachcraftMod.LOGGER.warn("Shinso tracks unreadable ({})", failure.toString());
		}
		TRACKS = out;
		return out;
	}

	/**
	 * A non-object root gives an empty map. Clips may sit under a clips object or at the top
	 * level. Non-object entries and entries without a non-empty f array are skipped, which also
	 * drops shape and step when clips are at the top level. A per-clip step overrides the file
	 * step.
	 */
	public static Map<String, Track> parse(Reader reader) {
		Map<String, Track> out = new HashMap<>();
		JsonElement root = JsonParser.parseReader(reader);
		if (root == null || !root.isJsonObject()) return out;
		JsonObject obj = root.getAsJsonObject();
		double fileStep = num(obj, "step", DEFAULT_STEP);

		if (obj.has("shape") && obj.get("shape").isJsonObject()) {
			JsonObject s = obj.getAsJsonObject("shape");
			ShinsoBlade.Shape d = ShinsoBlade.Shape.DEFAULT;
			SHAPE = new ShinsoBlade.Shape(
					num(s, "y0", d.y0()), num(s, "y1", d.y1()),
					num(s, "tipY", d.tipY()), num(s, "gripY", d.gripY()));
		}

		JsonObject clips = obj.has("clips") && obj.get("clips").isJsonObject()
				? obj.getAsJsonObject("clips") : obj;
		for (var e : clips.entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			JsonObject c = e.getValue().getAsJsonObject();
			double[][] f = rows(c.get("f"));
			if (f == null || f.length == 0) continue;
			double[] ext = flat(c.get("e"));
			out.put(e.getKey(), new Track(e.getKey(), num(c, "step", fileStep),
					f, rows(c.get("root")), ext, rows(c.get("a")),
					rows(c.get("q")), rows(c.get("head"))));
		}
		return out;
	}

	// --- json/vector helpers ------------------------------------------------

	private static double num(JsonObject o, String key, double otherwise) {
		// Absent or non-numeric values fall back, so a JSON string such as "0.1" is ignored.
		JsonElement e = o.get(key);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : otherwise;
	}

	/**
	 * Returns null for a missing channel, which Track.sample treats as absent. Non-numeric
	 * elements inside a row make getAsDouble throw, and all() catches and logs that failure.
	 */
	private static double[][] rows(JsonElement e) {
		if (e == null || !e.isJsonArray()) return null;
		JsonArray a = e.getAsJsonArray();
		double[][] out = new double[a.size()][];
		for (int i = 0; i < a.size(); i++) {
			JsonElement row = a.get(i);
			if (row == null || row.isJsonNull() || !row.isJsonArray()) continue; // non-array rows stay null
			JsonArray r = row.getAsJsonArray();
			out[i] = new double[r.size()];
			for (int k = 0; k < r.size(); k++) out[i][k] = r.get(k).getAsDouble();
		}
		return out;
	}

	/**
	 * Unlike rows, a missing channel gives an empty array, which sample reads as extension 0.
	 */
	private static double[] flat(JsonElement e) {
		if (e == null || !e.isJsonArray()) return new double[0];
		JsonArray a = e.getAsJsonArray();
		double[] out = new double[a.size()];
		for (int i = 0; i < a.size(); i++) out[i] = a.get(i).getAsDouble();
		return out;
	}

	/**
	 * The output takes the shorter row's length. When w ≤ 0 or one side is null, the other side is
	 * copied whole.
	 */
	private static double[] lerp(double[] a, double[] b, double w) {
		if (a == null) return b == null ? null : b.clone();
		if (b == null || w <= 0) return a.clone();
		double[] out = new double[Math.min(a.length, b.length)];
		for (int i = 0; i < out.length; i++) out[i] = a[i] + (b[i] - a[i]) * w;
		return out;
	}

	/**
	 * Takes the values at positions at..at+2 and scales them to length unit; a near-zero vector is
	 * returned unscaled because it has no direction.
	 */
	private static double[] sized(double[] row, int at, double unit) {
		double[] v = {row[at], row[at + 1], row[at + 2]};
		double l = ShinsoBlade.len(v);
		return l > 1e-12 ? ShinsoBlade.mul(v, unit / l) : v;
	}

	/**
	 * b is negated when the dot product is negative, since q and -q are the same rotation and this
	 * takes the shorter way round. The blend is then renormalized; if it collapses to near-zero
	 * length, a copy of a is returned.
	 */
	private static double[] nlerpQuat(double[] a, double[] b, double w) {
		double d = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
		double s = d < 0 ? -1 : 1;
		double[] q = new double[4];
		for (int i = 0; i < 4; i++) q[i] = a[i] + (s * b[i] - a[i]) * w;
		double l = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
		if (l < 1e-12) return a.clone();
		for (int i = 0; i < 4; i++) q[i] /= l;
		return q;
	}
}
