package net.mcreator.bleachcraft.ability.shinso;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * The compiled move facts, baked by tools/animation/shinso/lab/bake.mjs into
 * /assets/bleachcraft/shinso_moves.json and loaded once on first use.
 *
 * Absence is silence: optional facts read back as neutral values, and a
 * missing or unreadable resource only logs a warning and serves no clips.
 */
public final class ShinsoMoves {
	private ShinsoMoves() {}

	public static final String RESOURCE = "/assets/bleachcraft/shinso_moves.json";

	/**
	 * These three phases sum to HIT_STOP; see windowShotK.
	 */
	public static final double SHOT_OUT = 0.05;
	public static final double SHOT_HOLD = 0.10;
	public static final double SHOT_BACK = 0.05;
	public static final double HIT_STOP = 0.20;
	public static final double TUBE = 0.25;
	public static final double SHOT_PAST = 0.9;

	public enum Form { SHIKAI, BANKAI }

	/** The dispatch key table. {@link #byOrdinal(int)} resolves by declaration
	 * order, so entries are only ever appended. */
	public enum Move {
		IKOROSE("ikorose", "shinso_ikorose", Form.SHIKAI, 'c'),
		SWEEP("sweep", "shinso_z_sweep", Form.SHIKAI, 'z'),
		DRAG("drag", "shinso_z_drag", Form.SHIKAI, 'z'),
		UROZUKI("urozuki", "shinso_x_backstab", Form.SHIKAI, 'x'),
		SERPENT("serpent", "shinso_g_serpent", Form.SHIKAI, 'g'),
		SHOVE("shove", "shinso_r_shove", Form.SHIKAI, 'r'),
		BANKAI_IKOROSE("bankai_ikorose", "shinso_b_ikorose", Form.BANKAI, 'c'),
		BUTO("buto", "shinso_b_buto", Form.BANKAI, 'z'),
		RENJIN("renjin", "shinso_b_renjin", Form.BANKAI, 'z'),
		SLEEVE("sleeve", "shinso_b_sleeve", Form.BANKAI, 'x'),
		THIRTEEN_KM("thirteen_km", "shinso_b_13km", Form.BANKAI, 'g'),
		KOROSE("korose", "shinso_b_korose", Form.BANKAI, 'r'),
		// Release transitions are in the table too, but have no key.
		BANKAI_RELEASE("bankai_release", "shinso_b_release", Form.BANKAI, ' '),
		SHIKAI_RELEASE("shikai_release", "katana_shikai_release", Form.SHIKAI, ' ');

		public final String id;
		public final String clip;
		public final Form form;
		public final char key;

		Move(String id, String clip, Form form, char key) {
			this.id = id;
			this.clip = clip;
			this.form = form;
			this.key = key;
		}

		public static Move byOrdinal(int ordinal) {
			var all = Move.values();
			// Out-of-range ordinals give null rather than throwing.
			return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
		}

		/** The move a key binds to in a form; DRAG and RENJIN share their key
		 * with SWEEP and BUTO and never resolve here. */
		public static Move forKey(Form form, char key) {
			// The first matching move in declaration order wins. A blank key resolves to the
			// release move of that form.
			for (Move move : Move.values())
				if (move.form == form && move.key == key && move != DRAG && move != RENJIN)
					return move;
			return null;
		}

		public boolean bankai() {
			return this.form == Form.BANKAI;
		}
	}

	public static final List<String> M1_SHIKAI = List.of(
			"shinso_m1_1", "shinso_m1_2", "shinso_m1_3", "shinso_m1_4", "shinso_m1_5");
	public static final List<String> M1_BANKAI = List.of(
			"shinso_b_m1_1", "shinso_b_m1_2", "shinso_b_m1_3", "shinso_b_m1_4", "shinso_b_m1_5");
	public static final String IDLE = "shinso_idle";
	public static final String WALK = "shinso_walk";
	public static final String RUN = "shinso_run";

	/** One authored displacement span: 0 → blocks over [from,to] of the clip. */
	public record Travel(double from, double to, double blocks, boolean linear) {}

	/** One blink span: moves from → to linearly over dur seconds starting at t. */
	public record Blink(double t, double dur, double from, double to) {}

	/** A searched-aim spec. */
	public record Aim(double cone, double range, double through) {}

	/** One strike streak: starts at t, reaches len along (yaw, pitch), and runs
	 * through its out, hold and back phases. */
	public record Shot(double t, double len, double yaw, double pitch,
			double out, double hold, double back) {
		public double end() { return this.t + this.out + this.hold + this.back; }
	}

	/** A timed camera key with eye and look positions. */
	public record CameraKey(double t, double[] eye, double[] look) {}

	/**
	 * One compiled clip's facts. All times are seconds into the clip.
	 *
	 * @param hit           the single strike moment, or NaN when absent.
	 * @param hits          every strike moment; falls back to {@code hit}.
	 * @param chain         the chain cadence (seconds), or NaN when absent.
	 * @param gait          the gait id, or null when absent.
	 * @param ext           [t, extension] keys.
	 * @param yaw           [t, yaw] keys.
	 * @param slide         rows of three values.
	 * @param aim           the searched-aim spec, or null.
	 * @param shots         the strike streaks (empty = none).
	 * @param korose        [t, burst]; null = absent.
	 * @param ground        [from, to]; null = absent.
	 * @param camera        timed camera keys (empty = none).
	 * @param raw           the whole facts object.
	 */
	public record Clip(String name, double length, boolean loop, String form, String key,
			double hit, double[] hits, double chain, boolean stab, boolean grow,
			boolean noPierce, boolean hairline, boolean upper, String gait,
			double[][] strikes, double[][] cuts, double[][] ext, List<Travel> travel,
			List<Blink> blink, double[][] yaw, double[][] slide, Aim aim, List<Shot> shots,
			int sliver, double[] korose, double[][] flash, double[] ground,
			List<CameraKey> camera, boolean cutsWorld, double target, JsonObject raw) {
		public int ticks() { return tick(this.length); }
		/**
		 * This is an exact, case-sensitive match; the parse default "shikai" and any other value
		 * count as not bankai.
		 */
		public boolean bankai() { return "bankai".equals(this.form); }

		/** Every strike moment as ticks into the clip. */
		public int[] hitTicks() {
			int[] out = new int[this.hits.length];
			for (int i = 0; i < this.hits.length; i++) out[i] = tick(this.hits[i]);
			return out;
		}

		/** The highest extension from the ext keys and shot lengths (0 when none). */
		public double peakExt() {
			// The peak starts at 0, so negative extensions or lengths never yield a result below
			// 0.
			double peak = 0.0;
			for (double[] k : this.ext) peak = Math.max(peak, k[1]);
			for (Shot s : this.shots) peak = Math.max(peak, s.len());
			return peak;
		}
	}

	/**
	 * Loaded lazily without a lock. Two threads racing here may both parse the file, but each
	 * publishes an equivalent unmodifiable map, so either result is usable.
	 */
	private static volatile Map<String, Clip> CLIPS;

	public static int tick(double seconds) {
		// Minecraft runs 20 ticks per second. For example, 0.25 s is 5 ticks and 0.33 s rounds 6.6
		// up to 7.
		return (int) Math.round(seconds * 20.0);
	}

	public static Clip clip(String clip) {
		return clips().get(clip);
	}

	public static Clip clip(Move move) {
		return move == null ? null : clip(move.clip);
	}

	public static Map<String, Clip> clips() {
		var loaded = CLIPS;
		if (loaded != null) return loaded;
		var out = new LinkedHashMap<String, Clip>();
		try (InputStream in = ShinsoMoves.class.getResourceAsStream(RESOURCE)) {
			if (in != null)
				out.putAll(parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
			else
				BleachcraftMod.LOGGER.warn("Shinso move facts missing ({}): run tools/animation/shinso/lab/bake.mjs", RESOURCE);
		} catch (Exception failure) {
			// A broken file only logs a warning and keeps whatever was parsed.
			BleachcraftMod.LOGGER.warn("Shinso move facts unreadable ({})", failure.toString());
		}
		// The map is published even when empty, so a missing or unreadable resource is not retried
		// for the rest of the run.
		CLIPS = Collections.unmodifiableMap(out);
		return CLIPS;
	}

	/** Reads the {@code {"clips":{...}}} shape; a bare map of clips is accepted too. */
	public static Map<String, Clip> parse(Reader reader) {
		var out = new LinkedHashMap<String, Clip>();
		JsonElement root = JsonParser.parseReader(reader);
		if (root == null || !root.isJsonObject()) return out;
		JsonObject obj = root.getAsJsonObject();
		// If "clips" is absent or not an object, the root itself is treated as the clip map.
		JsonObject clips = obj.has("clips") && obj.get("clips").isJsonObject()
				? obj.getAsJsonObject("clips") : obj;
		for (var entry : clips.entrySet()) {
			// Non-object entries, such as a stray version number, are skipped rather than failing
			// the parse.
			if (!entry.getValue().isJsonObject()) continue;
			Clip clip = clipOf(entry.getKey(), entry.getValue().getAsJsonObject());
			if (clip != null) out.put(entry.getKey(), clip);
		}
		return out;
	}

	private static Clip clipOf(String name, JsonObject o) {
		// "length" wins over "animation_length". A clip whose length is absent, NaN, infinite or
		// not positive is dropped from the map entirely.
		double length = num(o, "length", num(o, "animation_length", Double.NaN));
		if (!Double.isFinite(length) || length <= 0.0) return null;
		double hit = num(o, "hit", Double.NaN);
		double[] hits = nums(get(o, "hits"));
		// A single "hit" becomes a one-element hits array, so hitTicks never has to check hit
		// separately.
		if (hits.length == 0 && Double.isFinite(hit)) hits = new double[] {hit};
		var travel = new ArrayList<Travel>();
		for (JsonObject s : objects(get(o, "travel")))
			travel.add(new Travel(num(s, "from", 0.0), num(s, "to", 0.0),
					num(s, "blocks", 0.0), "linear".equals(str(s, "ease", ""))));
		var blink = new ArrayList<Blink>();
		for (JsonObject b : objects(get(o, "blink")))
			blink.add(new Blink(num(b, "t", 0.0), num(b, "dur", 0.03),
					num(b, "from", 0.0), num(b, "to", 0.0)));
		Aim aim = null;
		JsonElement aimJson = get(o, "aim");
		if (aimJson != null && aimJson.isJsonObject()) {
			JsonObject a = aimJson.getAsJsonObject();
			aim = new Aim(num(a, "cone", 0.0), num(a, "range", 0.0), num(a, "through", 0.0));
		}
		var shots = new ArrayList<Shot>();
		for (JsonObject s : objects(get(o, "shots")))
			shots.add(new Shot(num(s, "t", 0.0), num(s, "len", 0.0),
					num(s, "yaw", 0.0), num(s, "pitch", 0.0),
					num(s, "out", 0.014), num(s, "hold", 0.03), num(s, "back", 0.016)));
		var camera = new ArrayList<CameraKey>();
		JsonElement camJson = get(o, "camera");
		if (camJson != null && camJson.isJsonArray()) {
			for (JsonElement k : camJson.getAsJsonArray()) {
				if (k.isJsonArray() && k.getAsJsonArray().size() >= 3) {
					var row = k.getAsJsonArray();
					// Rows with fewer than three entries are skipped. Index 0 is the time, 1 the
					// eye and 2 the look.
					camera.add(new CameraKey(row.get(0).getAsDouble(), nums(row.get(1)), nums(row.get(2))));
				}
			}
		}
		JsonElement sliverJson = get(o, "sliver");
		// Sliver accepts either a boolean (true → 1, false → 0) or a number read as an int;
		// anything else, or absence, is 0.
		int sliver = sliverJson == null || !sliverJson.isJsonPrimitive() ? 0
				: sliverJson.getAsJsonPrimitive().isBoolean()
						? (sliverJson.getAsBoolean() ? 1 : 0) : sliverJson.getAsInt();
		double[] korose = null;
		JsonElement koJson = get(o, "korose");
		if (koJson != null && koJson.isJsonObject())
			korose = new double[] {num(koJson.getAsJsonObject(), "t", 0.0),
					num(koJson.getAsJsonObject(), "burst", 0.0)};
		double[] ground = null;
		JsonElement gJson = get(o, "ground");
		if (gJson != null && gJson.isJsonObject())
			ground = new double[] {num(gJson.getAsJsonObject(), "from", 0.0),
					num(gJson.getAsJsonObject(), "to", 0.0)};
		// Form defaults to "shikai", key and gait to null, and target to 0. The source object is
		// kept as raw for facts this record does not model.
		return new Clip(name, length, bool(o, "loop", false), str(o, "form", "shikai"),
				str(o, "key", null), hit, hits, num(o, "chain", Double.NaN),
				bool(o, "stab", false), bool(o, "grow", false), bool(o, "noPierce", false),
				bool(o, "hairline", false), bool(o, "upper", false), str(o, "gait", null),
				pairs(get(o, "strikes")), pairs(get(o, "cuts")), pairs(get(o, "ext")),
				List.copyOf(travel), List.copyOf(blink), pairs(get(o, "yaw")),
				rows(get(o, "slide"), 3), aim, List.copyOf(shots), sliver, korose,
				pairs(get(o, "flash")), ground, List.copyOf(camera),
				bool(o, "cutsWorld", false), num(o, "target", 0.0), o);
	}

	// Optional facts read back as neutral values when absent; a key also
	// resolves from its underscore-prefixed form.

	private static JsonElement get(JsonObject o, String key) {
		JsonElement e = o.get(key);
		// The plain key wins when both it and its underscore form are present.
		return e != null ? e : o.get("_" + key);
	}

	private static double num(JsonObject o, String key, double otherwise) {
		JsonElement e = get(o, key);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
				? e.getAsDouble() : otherwise;
	}

	private static String str(JsonObject o, String key, String otherwise) {
		JsonElement e = get(o, key);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
				? e.getAsString() : otherwise;
	}

	private static boolean bool(JsonObject o, String key, boolean otherwise) {
		JsonElement e = get(o, key);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
				? e.getAsBoolean() : otherwise;
	}

	private static List<JsonObject> objects(JsonElement e) {
		var out = new ArrayList<JsonObject>();
		if (e != null && e.isJsonArray())
			for (JsonElement x : e.getAsJsonArray())
				if (x.isJsonObject()) out.add(x.getAsJsonObject());
		return out;
	}

	private static double[] nums(JsonElement e) {
		if (e == null || !e.isJsonArray()) return new double[0];
		JsonArray a = e.getAsJsonArray();
		var out = new double[a.size()];
		for (int i = 0; i < a.size(); i++) out[i] = a.get(i).getAsDouble();
		return out;
	}

	private static double[][] pairs(JsonElement e) {
		return rows(e, 2);
	}

	private static double[][] rows(JsonElement e, int width) {
		if (e == null || !e.isJsonArray()) return new double[0][];
		var out = new ArrayList<double[]>();
		for (JsonElement k : e.getAsJsonArray()) {
			double[] row = nums(k);
			// Short rows are dropped and long rows are trimmed. For example, [0.1, 2, 9] at width
			// 2 becomes [0.1, 2].
			if (row.length >= width) out.add(Arrays.copyOf(row, width));
		}
		return out.toArray(new double[0][]);
	}

	/** Schedule curves ease with smoothstep. */
	public static double ease(double u) {
		// Inputs are clamped to [0, 1] first. For example, ease(0.25) = 0.15625 and ease(0.5) =
		// 0.5.
		double v = Math.max(0.0, Math.min(1.0, u));
		return v * v * (3.0 - 2.0 * v);
	}

	/** Sample a keyframed track (sorted [t,v] keys) at t, easing between. */
	public static double keyed(double[][] keys, double t) {
		if (keys == null || keys.length == 0) return 0.0;
		if (t <= keys[0][0]) return keys[0][1];
		// Keys must be sorted by t. Before the first key the track holds its first value, and
		// after the last key it holds its last value. For example, keys [[0,0],[1,2]] at t = 0.5
		// give 0 + 2·ease(0.5) = 1.
		for (int i = 1; i < keys.length; i++)
			if (t <= keys[i][0])
				return keys[i - 1][1] + (keys[i][1] - keys[i - 1][1])
						* ease((t - keys[i - 1][0]) / Math.max(1e-9, keys[i][0] - keys[i - 1][0]));
		return keys[keys.length - 1][1];
	}

	public static double extAt(Clip clip, double t) {
		return clip == null ? 0.0 : keyed(clip.ext(), t);
	}

	public static double yawAt(Clip clip, double t) {
		return clip == null ? 0.0 : keyed(clip.yaw(), t);
	}

	/** The authored travel at clip-time t (blocks; summed over spans). */
	public static double travelAt(Clip clip, double t) {
		if (clip == null) return 0.0;
		double d = 0.0;
		for (Travel s : clip.travel()) {
			// Each span adds nothing before its from and its full blocks after its to, so the sum
			// is the cumulative displacement. For example, 4 blocks over [0.2, 0.6] at t = 0.3
			// gives 1.0 linear or 0.625 eased.
			double u = (t - s.from()) / Math.max(1e-6, s.to() - s.from());
			d += s.blocks() * (s.linear() ? Math.max(0.0, Math.min(1.0, u)) : ease(u));
		}
		return d;
	}

	/** Blink offset at clip-time t, summed over spans. */
	public static double blinkAt(Clip clip, double t) {
		if (clip == null) return 0.0;
		double d = 0.0;
		for (Blink b : clip.blink())
			d += (b.to() - b.from()) * Math.max(0.0, Math.min(1.0, (t - b.t()) / Math.max(1e-6, b.dur())));
		return d;
	}

	/** Strike-streak extension at clip-time t: 0→1 out, hold, 1→0 back; -1 when
	 * outside the streak. */
	public static double shotK(Shot s, double t) {
		double u = t - s.t();
		// With the parse defaults (out 0.014, hold 0.03, back 0.016) a streak lasts 0.06 s. The -1
		// lets callers tell "not active" apart from a genuine 0 extension.
		if (u < 0.0 || u > s.out() + s.hold() + s.back()) return -1.0;
		return u < s.out() ? ease(u / s.out())
				: u < s.out() + s.hold() ? 1.0 : 1.0 - ease((u - s.out() - s.hold()) / s.back());
	}

	/** The window presentation arc: SHOT_OUT ease in, SHOT_HOLD hold, SHOT_BACK
	 * ease out; 0 outside. */
	public static double windowShotK(double u) {
		// HIT_STOP equals SHOT_OUT + SHOT_HOLD + SHOT_BACK (0.05 + 0.10 + 0.05), so the cutoff
		// falls exactly where the back phase ends. Changing one phase means changing HIT_STOP too.
		// For example, u = 0.025 gives ease(0.5) = 0.5, and u = 0.175 gives 1 - ease(0.5) = 0.5.
		if (u < 0.0 || u > HIT_STOP) return 0.0;
		return u < SHOT_OUT ? ease(u / SHOT_OUT)
				: u < SHOT_OUT + SHOT_HOLD ? 1.0 : 1.0 - ease((u - SHOT_OUT - SHOT_HOLD) / SHOT_BACK);
	}
}
