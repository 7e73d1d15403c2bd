/*
 * Parses one cutscene JSON from the classpath into records, lists and maps, then answers
 * time-based queries over them: camera pose, float lift, flashes, letterbox, light, shake, kicks,
 * vignette and caption timing. get() loads the data once through load(), and every caller shares
 * that one instance. The private constructor reads the sections in a fixed order; a missing
 * required key ends in an exception, while optional keys fall back to defaults. The sampling
 * methods depend only on t and the loaded fields. cameraAt picks a move with moveAt, interpolates
 * it with hermite and tangent, and lifts it with floatPx.
 */
package net.mcreator.bleachcraft.client.vollstandig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Vollständig cutscene timing data, loaded once from {@link #RESOURCE}.
 *
 * <p>Pure data with no Minecraft dependencies: camera moves, float, shakes, kicks, flashes,
 * bursts, impact frames, light, vignette, caption, VFX arenas, sections and wings, plus the
 * sampling maths over them.
 */
public final class VollstandigCutscene {

	/** Classpath location of the cutscene json. */
	public static final String RESOURCE = "/assets/bleachcraft/cutscenes/vollstandig_cutscene.json";

	// ─── value types ────────────────────────────────────────────────────────────

	/** A camera keyframe: eye and look-at points and a field of view. */
	public record Key(double t, double[] eye, double[] at, double fov) {}

	/** One camera move: an id and its keys, optionally lifted with the float. */
	public record Move(String id, boolean followFloat, List<Key> keys) {
		/**
		 * Assumes keys is non-empty and sorted by t, so the first and last keys bound the move's
		 * time span.
		 */
		double start() { return keys.get(0).t(); }
		double end() { return keys.get(keys.size() - 1).t(); }
	}

	/** A flash envelope: attack, hold and release, with peak opacity and white mix. */
	public record Flash(double t, double attack, double hold, double release, double peak,
			double white) {}

	/** A burst starting at {@code t}, lasting {@code len}. */
	public record Burst(double t, double len, double white) {}

	/** A light key on {@code t}: cold-desaturation and palette progress. */
	public record Light(double t, double cold, double palette) {}

	/** A shake window {@code [from, to)} whose amplitude ramps by {@code build} across it. */
	public record Shake(double from, double to, double amplitude, double build) {}

	/** An impact-frame window starting at {@code t}. */
	public record ImpactFrame(double t, int frames, boolean alternate, double intensity,
			long invertMask) {}

	/** Caption word-reveal settings. */
	public record CaptionWords(double stagger, double in, double scaleFrom, double squash,
			double impact, double flash, double joltPx, double shakeAmplitude, double shakeLen,
			int leadCount, double leadIn, double leadStagger) {}

	/** A shake kick fired on {@code t}, decaying over {@code len}. */
	public record Kick(double t, double amplitude, double len) {}

	/** The caption's burn-away settings, starting at {@code at}. */
	public record CaptionOut(double at, double len, double riseEm, double stretch, double glow,
			int wisps, double burn, double burnStagger, int embers, boolean lastFirst,
			boolean rightToLeft, double edge, double emberMin, double emberMax) {}

	/** One teammate's section: model, start time, clips and clip lengths. */
	public record Section(String model, double at, String form, String idle, String dissolve,
			Map<String, Double> lens, String playerClip, Staff staff) {
		/**
		 * Clip length by name, or the caller's fallback when the section's lens map has no entry
		 * for that clip.
		 */
		public double len(String clip, double fallback) {
			Double v = lens.get(clip);
			return v == null ? fallback : v;
		}
	}

	/** A staff inside a section, with its own model and beats. */
	public record Staff(String model, double formAt, double grab, double hold, String form,
			String catchClip, String held, double heldLen) {
		/** Clip and clip time at section time {@code s}, plus two phase flags; null before {@code formAt}. */
		public Object[] pick(double s) {
			// Example with formAt 1, grab 2, hold 3 and heldLen 0.5: s = 3.7 gives the held clip
			// at (0.7 % 0.5) = 0.2. The third flag is true only in the held phase, and the fourth
			// is true from the catch onward.
			if (s < formAt) return null;
			if (s < grab) return new Object[] { form, s - formAt, false, false };
			if (s < hold) return new Object[] { catchClip, s - grab, false, true };
			return new Object[] { held, (s - hold) % heldLen, true, true };
		}
	}

	/** A three-phase VFX arena: in clip, looping clip until {@code outAt}, out clip. */
	public record Phased(String model, double at, double outAt, String[] clips, double[] lens) {
		/** Clip, clip time and looping flag at {@code t}; null outside the arena. */
		public Object[] pick(double t) {
			// Example with at 10, outAt 14 and lens {1, 2, 1.5}: t = 12 gives the loop clip at (12
			// − 10 − 1) % 2 = 1.0, t = 14.5 gives the out clip at 0.5, and t = 15.5 gives null. A
			// loop length of 0 pins the clip time to 0.
			if (t < at || t >= outAt + lens[2]) return null;
			if (t < at + lens[0]) return new Object[] { clips[0], t - at, false };
			if (t < outAt)
				return new Object[] { clips[1], lens[1] > 0.0 ? (t - at - lens[0]) % lens[1] : 0.0, true };
			return new Object[] { clips[2], t - outAt, false };
		}

		/**
		 * Ends once the out clip has played; vfxEnd uses this to extend the overall running time.
		 */
		public double end() {
			return outAt + lens[2];
		}
	}

	// ─── fields ─────────────────────────────────────────────────────────────────

	public final double length;
	/**
	 * Share is the full bar size; the in pair is the ease-in window and the out pair the ease-out
	 * window that letterboxAt uses.
	 */
	public final double letterboxShare, letterboxIn0, letterboxIn1, letterboxOut0, letterboxOut1;

	public final List<Move> camera = new ArrayList<>();
	/**
	 * Each row holds at least a time and a pixel value; floatPx reads only indices 0 and 1 and
	 * expects rows in ascending time.
	 */
	public final double[][] floatKeys;
	/**
	 * Converts float pixels into the world-unit lift that cameraAt adds to both eye and look-at
	 * height.
	 */
	public final double blocksPerPx;

	/**
	 * These lists keep JSON order; shakeAt returns the first window containing t, so order decides
	 * which of two overlapping shakes wins.
	 */
	public final List<Shake> shakes = new ArrayList<>();
	public final List<Kick> kicks = new ArrayList<>();
	public final List<Flash> flashes = new ArrayList<>();
	public final List<Burst> bursts = new ArrayList<>();
	public final List<ImpactFrame> impactFrames = new ArrayList<>();
	/**
	 * lightAt needs at least one key and expects the keys sorted by t.
	 */
	public final List<Light> light = new ArrayList<>();

	public final double vignetteUntil, vignetteFade, vignetteStrength;
	public final String vignetteTexture;

	public final double captionFrom, captionTo, captionIn, captionOut;
	public final CaptionWords captionWords;
	public final CaptionOut captionOutFx;
	public final String captionDefault;
	public final Map<String, String> captionBySchrift = new LinkedHashMap<>();

	/**
	 * Keyed by the vfx entry's name in JSON order; only entries that pass the constructor's shape
	 * checks land here.
	 */
	public final Map<String, VollstandigCutscene.Phased> phased = new LinkedHashMap<>();
	public final Map<String, VollstandigCutscene.Section> sections = new LinkedHashMap<>();

	public final double wingsAt;
	public final double[] wingsLens; // form, idle, flap, dissolve, flare, flared, settle

	public final double litTint;

	private VollstandigCutscene(JsonObject o) {
		this.length = o.get("length").getAsDouble();

		JsonObject lb = o.getAsJsonObject("letterbox");
		this.letterboxShare = lb.get("share").getAsDouble();
		this.letterboxIn0 = lb.getAsJsonArray("in").get(0).getAsDouble();
		this.letterboxIn1 = lb.getAsJsonArray("in").get(1).getAsDouble();
		this.letterboxOut0 = lb.getAsJsonArray("out").get(0).getAsDouble();
		this.letterboxOut1 = lb.getAsJsonArray("out").get(1).getAsDouble();

		// Moves are stored in JSON order, and moveAt returns the first one whose span holds t.
		for (JsonElement e : o.getAsJsonArray("camera")) {
			JsonObject m = e.getAsJsonObject();
			List<Key> keys = new ArrayList<>();
			for (JsonElement k : m.getAsJsonArray("keys")) {
				JsonObject ko = k.getAsJsonObject();
				keys.add(new Key(ko.get("t").getAsDouble(), vec(ko.getAsJsonArray("eye")),
						vec(ko.getAsJsonArray("at")), ko.get("fov").getAsDouble()));
			}
			// follow_float counts as false when absent; List.copyOf stores the keys as an
			// unmodifiable list.
			camera.add(new Move(m.get("id").getAsString(),
					m.has("follow_float") && m.get("follow_float").getAsBoolean(),
					List.copyOf(keys)));
		}

		JsonObject fl = o.getAsJsonObject("float");
		JsonArray fk = fl.getAsJsonArray("keys");
		this.floatKeys = new double[fk.size()][];
		for (int i = 0; i < fk.size(); i++) floatKeys[i] = vec(fk.get(i).getAsJsonArray());
		this.blocksPerPx = fl.get("blocks_per_px").getAsDouble();

		// array() turns an absent key into an empty list, so kicks, shakes, impact frames, flashes
		// and bursts are optional, while light below is required.
		for (JsonElement e : array(o, "shake_kicks")) {
			JsonObject k = e.getAsJsonObject();
			kicks.add(new Kick(k.get("t").getAsDouble(), k.get("amplitude").getAsDouble(),
					k.get("len").getAsDouble()));
		}
		for (JsonElement e : array(o, "shake")) {
			JsonObject s = e.getAsJsonObject();
			shakes.add(new Shake(s.get("from").getAsDouble(), s.get("to").getAsDouble(),
					s.get("amplitude").getAsDouble(), s.has("build") ? s.get("build").getAsDouble() : 1.0));
		}
		for (JsonElement e : array(o, "impact_frames")) {
			JsonObject f = e.getAsJsonObject();
			// alternate defaults to true and intensity to 1.0; without an invert array the mask is
			// all bits set.
			impactFrames.add(new ImpactFrame(f.get("t").getAsDouble(), f.get("frames").getAsInt(),
					!f.has("alternate") || f.get("alternate").getAsBoolean(),
					f.has("intensity") ? f.get("intensity").getAsDouble() : 1.0, invertMask(f)));
		}
		for (JsonElement e : array(o, "flashes")) {
			JsonObject f = e.getAsJsonObject();
			flashes.add(new Flash(f.get("t").getAsDouble(), f.get("attack").getAsDouble(),
					f.get("hold").getAsDouble(), f.get("release").getAsDouble(),
					f.get("peak").getAsDouble(), f.get("white").getAsDouble()));
		}
		for (JsonElement e : array(o, "bursts")) {
			JsonObject b = e.getAsJsonObject();
			bursts.add(new Burst(b.get("t").getAsDouble(), b.get("len").getAsDouble(),
					b.get("white").getAsDouble()));
		}
		for (JsonElement e : o.getAsJsonArray("light")) {
			JsonObject l = e.getAsJsonObject();
			light.add(new Light(l.get("t").getAsDouble(), l.get("cold").getAsDouble(),
					l.get("palette").getAsDouble()));
		}

		JsonObject vg = o.getAsJsonObject("vignette");
		this.vignetteUntil = vg.get("until").getAsDouble();
		this.vignetteFade = vg.get("fade").getAsDouble();
		// Strength falls back to 0.75 and the texture to the bundled vignette when the JSON leaves
		// them out.
		this.vignetteStrength = vg.has("strength") ? vg.get("strength").getAsDouble() : 0.75;
		this.vignetteTexture = vg.has("texture")
				? vg.get("texture").getAsString()
				: "bleachcraft:textures/gui/cutscene/vollstandig_vignette.png";

		JsonObject cap = o.getAsJsonObject("caption");
		this.captionFrom = cap.get("from").getAsDouble();
		this.captionTo = cap.get("to").getAsDouble();
		this.captionIn = cap.get("fade_in").getAsDouble();
		this.captionOut = cap.get("fade_out").getAsDouble();
		this.captionDefault = cap.get("default").getAsString();
		// An absent words object becomes an empty one, so every num call below takes its fallback.
		// The shake and lead sub-objects are optional the same way, and a lead count of 0 means no
		// lead words.
		JsonObject cw = cap.has("words") ? cap.getAsJsonObject("words") : new JsonObject();
		this.captionWords = new CaptionWords(num(cw, "stagger", 0.16), num(cw, "in", 0.30),
				num(cw, "scale_from", 1.9), num(cw, "squash", 0.9), num(cw, "impact", 0.14),
				num(cw, "flash", 0.75),
				num(cw, "jolt_px", 2.5),
				cw.has("shake") ? num(cw.getAsJsonObject("shake"), "amplitude", 0.0) : 0.0,
				cw.has("shake") ? num(cw.getAsJsonObject("shake"), "len", 0.2) : 0.2,
				cw.has("lead") ? (int) Math.round(num(cw.getAsJsonObject("lead"), "count", 0.0)) : 0,
				cw.has("lead") ? num(cw.getAsJsonObject("lead"), "in", 0.30) : 0.30,
				cw.has("lead") ? num(cw.getAsJsonObject("lead"), "stagger", 0.50) : 0.50);
		// By default the burn-away starts 0.65 before captionTo and lasts 0.65, so it finishes
		// exactly at captionTo; for example, captionTo 8 gives 7.35 to 8.0.
		JsonObject co = cap.has("out") ? cap.getAsJsonObject("out") : new JsonObject();
		// The order and direction flags are true only for those exact strings, and ember_px
		// supplies a [min, max] pair defaulting to 1.0 and 2.5.
		this.captionOutFx = new CaptionOut(num(co, "at", captionTo - 0.65), num(co, "len", 0.65),
				num(co, "rise_em", 0.55), num(co, "stretch", 1.3), num(co, "glow", 2.2),
				(int) Math.round(num(co, "wisps", 18.0)),
				num(co, "burn", 0.42), num(co, "burn_stagger", 0.07),
				(int) Math.round(num(co, "embers", 12.0)),
				co.has("order") && "last_first".equals(co.get("order").getAsString()),
				co.has("direction") && "right_to_left".equals(co.get("direction").getAsString()),
				num(co, "edge", 0.16),
				co.has("ember_px") ? co.getAsJsonArray("ember_px").get(0).getAsDouble() : 1.0,
				co.has("ember_px") ? co.getAsJsonArray("ember_px").get(1).getAsDouble() : 2.5);
		// The schrift object is required; each of its entries maps a name to caption text.
		for (Map.Entry<String, JsonElement> e : cap.getAsJsonObject("schrift").entrySet())
			captionBySchrift.put(e.getKey(), e.getValue().getAsString());

		JsonObject vfx = o.getAsJsonObject("vfx");
		// Entries that are not objects, lack any of the five keys, or do not have exactly three
		// clips and three lengths are skipped without error, so other vfx settings can share this
		// object.
		for (Map.Entry<String, JsonElement> e : vfx.entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			JsonObject v = e.getValue().getAsJsonObject();
			if (!(v.has("model") && v.has("at") && v.has("out_at")
					&& v.has("clips") && v.has("lens"))) continue;
			JsonArray clips = v.getAsJsonArray("clips");
			double[] lens = vec(v.getAsJsonArray("lens"));
			if (clips.size() != 3 || lens.length != 3) continue;
			phased.put(e.getKey(), new Phased(v.get("model").getAsString(),
					v.get("at").getAsDouble(), v.get("out_at").getAsDouble(),
					new String[] { clips.get(0).getAsString(), clips.get(1).getAsString(),
							clips.get(2).getAsString() }, lens));
		}
		// The sections object is optional. Inside each section the clips and lens are required,
		// while player_clip may be null and staff is optional.
		if (o.has("sections")) for (Map.Entry<String, JsonElement> e :
				o.getAsJsonObject("sections").entrySet()) {
			JsonObject s = e.getValue().getAsJsonObject();
			JsonObject clips = s.getAsJsonObject("clips");
			Map<String, Double> lens = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> l : s.getAsJsonObject("lens").entrySet())
				lens.put(l.getKey(), l.getValue().getAsDouble());
			Staff staff = null;
			if (s.has("staff")) {
				JsonObject st = s.getAsJsonObject("staff");
				JsonObject sc = st.getAsJsonObject("clips");
				staff = new Staff(st.get("model").getAsString(), st.get("form_at").getAsDouble(),
						st.get("grab").getAsDouble(), st.get("hold").getAsDouble(),
						sc.get("form").getAsString(), sc.get("catch").getAsString(),
						sc.get("held").getAsString(), st.getAsJsonObject("lens").get("held").getAsDouble());
			}
			sections.put(e.getKey(), new Section(s.get("model").getAsString(),
					s.get("at").getAsDouble(), clips.get("form").getAsString(),
					clips.get("idle").getAsString(), clips.get("dissolve").getAsString(),
					Map.copyOf(lens),
					s.has("player_clip") ? s.get("player_clip").getAsString() : null, staff));
		}

		JsonObject w = o.getAsJsonObject("wings");
		this.wingsAt = w.get("at").getAsDouble();
		JsonObject wl = w.getAsJsonObject("lens");
		// Lengths are stored by position in the order named on the field, not by name.
		this.wingsLens = new double[] { wl.get("form").getAsDouble(), wl.get("idle").getAsDouble(),
				wl.get("flap").getAsDouble(), wl.get("dissolve").getAsDouble(),
				wl.get("flare").getAsDouble(), wl.get("flared").getAsDouble(),
				wl.get("settle").getAsDouble() };
		this.litTint = o.getAsJsonObject("lit").get("tint").getAsDouble();
	}

	// ─── json helpers ──────────────────────────────────────────────────────────

	private static JsonArray array(JsonObject o, String name) {
		// Returns an empty array when the key is absent or holds a non-array value.
		JsonElement e = o.get(name);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	/**
	 * The fallback applies only when the key is absent; a present value that is not numeric
	 * throws.
	 */
	private static double num(JsonObject o, String name, double fallback) {
		return o.has(name) ? o.get(name).getAsDouble() : fallback;
	}

	/**
	 * Copies every element as a double; a non-numeric element throws.
	 */
	private static double[] vec(JsonArray a) {
		double[] v = new double[a.size()];
		for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
		return v;
	}

	// ─── loading ───────────────────────────────────────────────────────────────

	private static volatile VollstandigCutscene INSTANCE;

	/**
	 * Double-checked locking: the volatile field makes a fully built instance visible to other
	 * threads, and the lock keeps two threads from loading at once. If load throws, INSTANCE stays
	 * null, so the next call tries again.
	 */
	public static VollstandigCutscene get() {
		VollstandigCutscene data = INSTANCE;
		if (data == null) {
			synchronized (VollstandigCutscene.class) {
				if (INSTANCE == null) INSTANCE = load();
				data = INSTANCE;
			}
		}
		return data;
	}

	static VollstandigCutscene load() {
		// The path is absolute on the classpath; a null stream means the resource is absent.
		// Try-with-resources closes the stream either way.
		try (InputStream in = VollstandigCutscene.class.getResourceAsStream(RESOURCE)) {
			if (in == null) throw new IllegalStateException("missing " + RESOURCE);
			// The top-level JSON value must be an object, or getAsJsonObject throws.
			return new VollstandigCutscene(JsonParser.parseReader(
					new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
		} catch (IOException exception) {
			throw new IllegalStateException("cannot read " + RESOURCE, exception);
		}
	}

	// ─── sampling ──────────────────────────────────────────────────────────────

	public static double smoothstep(double u) {
		// Input is clamped to [0, 1] first; for example, u = 0.25 gives 0.0625 × 2.5 = 0.15625.
		double x = Math.clamp(u, 0.0, 1.0);
		return x * x * (3 - 2 * x);
	}

	/**
	 * Times before the first move, in a gap between moves, or at or after the last end all fall to
	 * the last move; cameraAt then clamps t to that move's span.
	 */
	public Move moveAt(double t) {
		for (Move m : camera)
			if (t >= m.start() && t < m.end()) return m;
		return camera.get(camera.size() - 1);
	}

	/** Camera sample at {@code t}: eye x/y/z, at x/y/z, fov — float lift already applied. */
	public double[] cameraAt(double t) {
		Move m = moveAt(t);
		// Clamping keeps interpolation inside the move, so past its end the camera holds the last
		// key.
		double tt = Math.clamp(t, m.start(), m.end());
		double[] eye = hermite(m.keys(), tt, 0), at = hermite(m.keys(), tt, 1),
				fov = hermite(m.keys(), tt, 2);
		// The float is sampled at the unclamped t, so the lift keeps changing even while the move
		// holds its end pose.
		double lift = m.followFloat() ? floatPx(t) * blocksPerPx : 0.0;
		// The field of view comes back from hermite as a one-element array and is unpacked here.
		return new double[] { eye[0], eye[1] + lift, eye[2], at[0], at[1] + lift, at[2], fov[0] };
	}

	/**
	 * 0 selects eye, 1 selects look-at, and any other value wraps fov in a one-element array so
	 * all three share the interpolation code.
	 */
	private static double[] value(Key k, int what) {
		return what == 0 ? k.eye() : what == 1 ? k.at() : new double[] { k.fov() };
	}

	/** Cubic Hermite over the keys with Catmull-Rom tangents. */
	static double[] hermite(List<Key> keys, double t, int what) {
		// The scan stops at n − 2, so b is at most the last key. With a single key, a and b
		// coincide and the result is that key's value at every t.
		int n = keys.size();
		int i = 0;
		while (i < n - 2 && t >= keys.get(i + 1).t()) i++;
		Key a = keys.get(i), b = keys.get(Math.min(n - 1, i + 1));
		// The 1e-9 floor avoids dividing by zero when two keys share a time.
		double h = Math.max(1e-9, b.t() - a.t());
		double u = Math.clamp((t - a.t()) / h, 0.0, 1.0);
		double[] ma = tangent(keys, i, what), mb = tangent(keys, Math.min(n - 1, i + 1), what);
		double[] pa = value(a, what), pb = value(b, what);
		// These are the Hermite basis weights: u = 0 yields pa and u = 1 yields pb. At u = 0.5 the
		// weights are 0.5, 0.125, 0.5 and −0.125. The tangents are per second, so they are scaled
		// by h to match the normalised u.
		double h00 = 2 * u * u * u - 3 * u * u + 1, h10 = u * u * u - 2 * u * u + u,
				h01 = -2 * u * u * u + 3 * u * u, h11 = u * u * u - u * u;
		double[] out = new double[pa.length];
		for (int k = 0; k < out.length; k++)
			out[k] = h00 * pa[k] + h10 * h * ma[k] + h01 * pb[k] + h11 * h * mb[k];
		return out;
	}

	/**
	 * Central difference across the neighbouring keys, one-sided at the ends where the key itself
	 * stands in for the missing neighbour. For values 0, 2 and 6 at times 0, 1 and 2, the tangent
	 * at the middle key is (6 − 0) / 2 = 3.
	 */
	private static double[] tangent(List<Key> keys, int j, int what) {
		int n = keys.size();
		Key p = keys.get(Math.max(0, j - 1)), q = keys.get(Math.min(n - 1, j + 1));
		double[] vp = value(p, what), vq = value(q, what);
		double[] out = new double[vp.length];
		double dt = Math.max(1e-9, q.t() - p.t());
		for (int k = 0; k < out.length; k++) out[k] = (vq[k] - vp[k]) / dt;
		return out;
	}

	/** Catmull-Rom through the float keys, clamped to the first/last value. */
	public double floatPx(double t) {
		double[][] k = floatKeys;
		int n = k.length;
		if (t <= k[0][0]) return k[0][1];
		if (t >= k[n - 1][0]) return k[n - 1][1];
		int i = 0;
		while (t >= k[i + 1][0]) i++;
		double p0 = k[Math.max(0, i - 1)][1], p1 = k[i][1], p2 = k[i + 1][1],
				p3 = k[Math.min(n - 1, i + 2)][1];
		// The scan leaves k[i][0] ≤ t < k[i+1][0], so this span is never zero. For example, u = 0
		// returns p1 and u = 1 returns p2.
		double u = (t - k[i][0]) / (k[i + 1][0] - k[i][0]);
		return 0.5 * (2 * p1 + (-p0 + p2) * u
				+ (2 * p0 - 5 * p1 + 4 * p2 - p3) * u * u
				+ (-p0 + 3 * p1 - 3 * p2 + p3) * u * u * u);
	}

	/** The strongest active flash at {@code t}: {@code { opacity, whiteMix }} (0 if none). */
	public double[] flashAt(double t) {
		// Flashes are not summed: the largest opacity wins and brings its own white mix, and on a
		// tie the earlier flash is kept. Example with attack 0.1, hold 0.2, release 0.3 and peak
		// 0.8: age 0.05 gives 0.4, age 0.2 gives 0.8, and age 0.45 gives 0.4. A zero attack skips
		// straight to the hold without dividing.
		double a = 0, white = 0;
		for (Flash f : flashes) {
			double age = t - f.t(), k = 0;
			if (age >= 0.0 && age < f.attack()) k = smoothstep(age / f.attack());
			else if (age >= f.attack() && age < f.attack() + f.hold()) k = 1;
			else if (age >= f.attack() + f.hold() && age < f.attack() + f.hold() + f.release())
				k = 1 - smoothstep((age - f.attack() - f.hold()) / f.release());
			double v = k * f.peak();
			if (v > a) { a = v; white = f.white(); }
		}
		return new double[] { a, white };
	}

	public double letterboxAt(double t) {
		// The ease-in is checked first. smoothstep's clamp keeps the result at 0 before
		// letterboxIn0; for example, share 0.12 with in = [0, 1] gives 0.06 at t = 0.5.
		if (t < letterboxIn1)
			return letterboxShare * smoothstep((t - letterboxIn0) / (letterboxIn1 - letterboxIn0));
		if (t >= letterboxOut0)
			return letterboxShare
					* (1 - smoothstep((t - letterboxOut0) / (letterboxOut1 - letterboxOut0)));
		return letterboxShare;
	}

	/** { cold, palette } progress at {@code t} — smoothstep-eased between the keys. */
	public double[] lightAt(double t) {
		// Before the first key the first values hold, and after the last key the last values hold.
		// Example with cold going from 0 to 1 over keys at 2 and 4: t = 3 gives smoothstep(0.5) =
		// 0.5.
		if (t <= light.get(0).t()) return new double[] { light.get(0).cold(), light.get(0).palette() };
		for (int i = 0; i < light.size() - 1; i++) {
			Light a = light.get(i), b = light.get(i + 1);
			if (t < b.t()) {
				double u = smoothstep((t - a.t()) / (b.t() - a.t()));
				return new double[] { a.cold() + (b.cold() - a.cold()) * u,
						a.palette() + (b.palette() - a.palette()) * u };
			}
		}
		Light l = light.get(light.size() - 1);
		return new double[] { l.cold(), l.palette() };
	}

	/**
	 * Returns −1L, meaning every bit is set, when there is no invert array. Otherwise only the
	 * listed indices from 0 to 63 are set, so [0, 2] gives 5 and an empty array gives 0.
	 */
	private static long invertMask(JsonObject f) {
		if (!(f.has("invert") && f.get("invert").isJsonArray())) return -1L;
		long mask = 0;
		for (JsonElement e : f.getAsJsonArray("invert")) {
			int i = e.getAsInt();
			if (i >= 0 && i < 64) mask |= 1L << i;
		}
		return mask;
	}

	/** Reveal duration of word {@code i}; lead words use their own. */
	public double wordIn(int i) {
		// The first leadCount words use leadIn; every later word uses in.
		return i < captionWords.leadCount() ? captionWords.leadIn() : captionWords.in();
	}

	/** When word {@code i} starts appearing, counted from {@code captionFrom}. */
	public double wordStart(int i) {
		// Sums the stagger of each earlier word, using the lead stagger for lead words. With
		// leadCount 2, leadStagger 0.5 and stagger 0.16, word 3 starts at captionFrom + 1.16.
		double t = captionFrom;
		for (int j = 0; j < i; j++)
			t += j < captionWords.leadCount() ? captionWords.leadStagger() : captionWords.stagger();
		return t;
	}

	/** Summed shake-kick amplitude at {@code t} (kicks plus optional per-word kicks). */
	public double kickAt(double t, int words) {
		double a = 0;
		// Kicks add together rather than taking a maximum. Each per-word kick fires when that word
		// finishes revealing, at wordStart + wordIn.
		for (Kick k : kicks) a += kick(t, k.t(), k.amplitude(), k.len());
		CaptionWords w = captionWords;
		if (w.shakeAmplitude() > 0.0)
			for (int i = 0; i < words; i++)
				a += kick(t, wordStart(i) + wordIn(i), w.shakeAmplitude(), w.shakeLen());
		return a;
	}

	private static double kick(double t, double at, double amp, double len) {
		double age = t - at;
		// Active on [at, at + len) with quadratic decay; for example, amplitude 1 and len 0.4 at
		// age 0.1 give 0.75² = 0.5625.
		if (age < 0.0 || age >= len) return 0.0;
		return amp * Math.pow(1.0 - age / len, 2);
	}

	/** Shake amplitude at {@code t}, ramped by {@code build}; 0 outside any window. */
	public double shakeAt(double t) {
		// The ramp is linear, from amplitude at from to amplitude × build at to; for example,
		// amplitude 2 and build 3 give 4 halfway through.
		for (Shake s : shakes)
			if (t >= s.from() && t < s.to()) {
				double u = s.to() > s.from() ? (t - s.from()) / (s.to() - s.from()) : 0.0;
				return s.amplitude() * (1 + (s.build() - 1) * u);
			}
		return 0.0;
	}

	/** Tunnel vignette opacity: full until {@code until}, eased to 0 over {@code fade}. */
	public double vignetteAt(double t) {
		// Before vignetteUntil the argument is negative, so smoothstep's clamp keeps the opacity
		// at 1. With until 5 and fade 2, t = 6 gives 0.5.
		return 1.0 - smoothstep((t - vignetteUntil) / vignetteFade);
	}

	/** Caption opacity: 0 outside {@code (from, to)}, ramped in and out. */
	public double captionAlpha(double t) {
		// Linear ramps in and out, taking whichever is smaller; with from 2, to 8, in 1 and out
		// 0.5, both t = 2.5 and t = 7.75 give 0.5.
		if (t <= captionFrom || t >= captionTo) return 0.0;
		return Math.min(1.0, Math.min((t - captionFrom) / captionIn, (captionTo - t) / captionOut));
	}

	/** The caption text for a schrift name, or the default one. */
	public String caption(String schrift) {
		// Both a null name and a name with no schrift entry yield captionDefault.
		return schrift == null ? captionDefault : captionBySchrift.getOrDefault(schrift, captionDefault);
	}

	/** A teammate's section; a null or unknown name falls back to the "default" section. */
	public Section section(String schrift) {
		// Returns null when neither the name nor a "default" entry exists.
		Section s = schrift == null ? null : sections.get(schrift);
		return s != null ? s : sections.get("default");
	}

	/** Latest end of the cutscene or any phased VFX. */
	public double vfxEnd() {
		// Never less than length, so callers can treat it as the point where both the cutscene and
		// its arenas have finished.
		double end = length;
		for (VollstandigCutscene.Phased p : phased.values()) end = Math.max(end, p.end());
		return end;
	}
}
