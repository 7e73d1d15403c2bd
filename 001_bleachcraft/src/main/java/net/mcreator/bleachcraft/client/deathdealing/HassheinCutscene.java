/*
 * Reads a cutscene's camera path, flash and hover timings, and caption word settings once from the
 * HASSHEIN_CUTSCENE layout entry, and answers time-based queries from them. get() builds one
 * shared instance whose final fields feed cameraAt, flashAlpha, hoverBlocks and landingFlash, each
 * of which takes a time t. Word timing is shared through wordCount, wordStart and wordIn. The JSON
 * helpers at the end substitute defaults for any missing or mistyped value, so a partial layout
 * still builds.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;

/**
 * Hasshein reveal — camera timeline + caption slam, data-driven from the
 * HASSHEIN_CUTSCENE layout entry. Every number is read from the layout, with
 * the values here only as fallbacks.
 */
public final class HassheinCutscene {

	/**
	 * One camera segment: eye and target move from eye0/at0 to eye1/at1 over t0..t1 with eased
	 * progress, while fov stays fixed for the whole shot.
	 */
	public record Shot(String id, double t0, double t1,
			double[] eye0, double[] eye1, double[] at0, double[] at1, double fov) {}

	/**
	 * Copied from a shot flagged "blend": its start time, start eye and target, and fov, plus an
	 * "arc" vector that defaults to 0,0,0.
	 */
	public record Blend(double t0, double t1, double[] eye0, double[] at0,
			double[] arc, double fov0) {}

	public final double length;
	public final List<Shot> shots = new ArrayList<>();
	/**
	 * Stays null when no shot carries a true "blend" flag.
	 */
	public Blend blendShot; // last shot flagged "blend"
	public final double[] cuts;
	public final double flash, gather0, gather1, rise0, rise1;
	public final double descend0, descend1, hoverPx;
	public final double outfit0, outfit1;

	public final String captionText;
	public final double captionFrom, captionTo, sizeEm;
	public final double wordStagger, wordIn, scaleFrom, squash, impact, wordFlash, joltPx;
	public final double bounce, screenFlash; // both default off
	public final double shakeAmplitude, shakeLen;
	public final int leadCount;
	public final double leadIn, leadStagger, outAt, outLen, outEdge;
	public final double emberMin, emberMax, riseEm, burn, burnStagger;
	public final int embers;
	public final boolean lastFirst;

	/**
	 * Top-level values fall back to defaults, but each shot entry has none: it needs an id, a
	 * two-value t, and eye and at arrays of two vectors each, or construction throws.
	 */
	private HassheinCutscene() {
		JsonObject d = DeathdealingLayout.get("HASSHEIN_CUTSCENE");
		length = num(d, "length", 22.4);
		JsonElement sv = d.get("shots");
		if (sv != null && sv.isJsonArray()) for (JsonElement e : sv.getAsJsonArray()) {
			JsonObject s = e.getAsJsonObject();
			JsonArray t = s.getAsJsonArray("t"), eye = s.getAsJsonArray("eye"),
					at = s.getAsJsonArray("at");
			JsonElement fv = s.get("fov");
			double fov = fv != null && fv.isJsonArray()
					? fv.getAsJsonArray().get(0).getAsDouble() // array form: first value
					: num(s, "fov", 52);
			Shot shot = new Shot(s.get("id").getAsString(), t.get(0).getAsDouble(),
					t.get(1).getAsDouble(), vec(eye.get(0).getAsJsonArray()),
					vec(eye.get(1).getAsJsonArray()), vec(at.get(0).getAsJsonArray()),
					vec(at.get(1).getAsJsonArray()), fov);
			shots.add(shot);
			if (s.has("blend") && s.get("blend").getAsBoolean())
				blendShot = new Blend(shot.t0(), shot.t1(), shot.eye0(), shot.at0(),
						arr(s, "arc", 0, 0, 0), fov);
		}
		// Without any shot data, one shot spans the whole length, so shotAt always has a first and
		// a last shot to return.
		if (shots.isEmpty()) shots.add(new Shot("reveal", 0, length,
				new double[] { 0.15, 1.25, -3.9 }, new double[] { 0.12, 1.35, -3.4 },
				new double[] { 0, 1.65, -0.4 }, new double[] { 0, 1.75, -0.4 }, 55));
		cuts = d.has("cuts") ? vec(d.getAsJsonArray("cuts")) : new double[0];
		flash = num(d, "flash", 1.6);
		double[] g = arr(d, "gather", 0.4, 1.6);
		gather0 = g[0];
		gather1 = g[1];
		double[] rs = arr(d, "rise", 0.3, 1.5);
		double[] ds = arr(d, "descend", 3.6, 5.0);
		rise0 = rs[0]; rise1 = rs[1];
		descend0 = ds[0]; descend1 = ds[1];
		hoverPx = num(d, "hover_px", 40.0);
		JsonObject fm = obj(d, "form");
		double[] of = arr(fm, "outfit", 1.6, 3.2);
		outfit0 = of[0]; outfit1 = of[1];
		JsonObject cap = obj(d, "caption");
		JsonObject words = obj(cap, "words");
		JsonObject lead = obj(words, "lead");
		JsonObject shake = obj(words, "shake");
		JsonObject out = obj(cap, "out");
		captionText = cap.has("text") ? cap.get("text").getAsString() : "Gift Ball Deluxe";
		captionFrom = num(cap, "from", 6.8);
		captionTo = num(cap, "to", 10.55);
		sizeEm = num(cap, "size_em", 0.045);
		bounce = num(words, "bounce", 0.0);
		screenFlash = num(words, "screen_flash", 0.0);
		wordStagger = num(words, "stagger", 0.65);
		wordIn = num(words, "in", 0.5);
		scaleFrom = num(words, "scale_from", 2.6);
		squash = num(words, "squash", 0.76);
		impact = num(words, "impact", 0.2);
		wordFlash = num(words, "flash", 1.0);
		joltPx = num(words, "jolt_px", 6.0);
		shakeAmplitude = num(shake, "amplitude", 0.045);
		shakeLen = num(shake, "len", 0.22);
		// Rounded, so a layout value such as 2.4 gives two lead words.
		leadCount = (int) Math.round(num(lead, "count", 2));
		leadIn = num(lead, "in", 0.35);
		leadStagger = num(lead, "stagger", 0.5);
		outAt = num(out, "at", 9.0);
		outLen = num(out, "len", 1.5);
		outEdge = num(out, "edge", 0.16);
		double[] ep = arr(out, "ember_px", 3.0, 6.0);
		emberMin = ep[0]; emberMax = ep[1];
		riseEm = num(out, "rise_em", 0.35);
		burn = num(out, "burn", 0.6);
		burnStagger = num(out, "burn_stagger", 0.45);
		embers = (int) Math.round(num(out, "embers", 48));
		// Absent "order" means last-first; any other string turns it off.
		lastFirst = !out.has("order") || "last_first".equals(out.get("order").getAsString());
	}

	/**
	 * volatile lets the double-checked lock in get() publish a fully built instance, so no thread
	 * sees half-set fields.
	 */
	private static volatile HassheinCutscene instance;

	/**
	 * The layout is read only on the first call; later edits to it are not picked up.
	 */
	public static HassheinCutscene get() {
		HassheinCutscene i = instance;
		if (i == null) {
			synchronized (HassheinCutscene.class) {
				if (instance == null) instance = new HassheinCutscene();
				i = instance;
			}
		}
		return i;
	}

	/** Cubic ease-in-out (smoothstep), input clamped to 0..1. */
	public static double ease(double u) {
		double k = Math.clamp(u, 0.0, 1.0);
		return k * k * (3 - 2 * k);
	}

	/** Shot covering t; before the first or after the last shot, that end shot. */
	public Shot shotAt(double t) {
		// Intervals are half-open, so at a shared boundary t the later shot wins. The before-first
		// test assumes shots are listed in time order.
		for (Shot s : shots) if (t >= s.t0() && t < s.t1()) return s;
		return t < shots.get(0).t0() ? shots.get(0) : shots.get(shots.size() - 1);
	}

	/** Interpolated camera components into out: eye xyz, at xyz, fov. */
	public void cameraAt(double t, double[] out) {
		Shot s = shotAt(t);
		// The 1e-6 floor keeps a zero-length shot from dividing by zero.
		double k = ease((t - s.t0()) / Math.max(1e-6, s.t1() - s.t0()));
		for (int i = 0; i < 3; i++) {
			out[i] = s.eye0()[i] + (s.eye1()[i] - s.eye0()[i]) * k;
			out[3 + i] = s.at0()[i] + (s.at1()[i] - s.at0()[i]) * k;
		}
		out[6] = s.fov();
		// Screen shake — one punch per word slam, decaying sine (amplitude 0 = off).
		int words = wordCount();
		double amp = 0, dt = 0;
		for (int w = 0; w < words; w++) {
			// A word's shake starts when its slam lands (start plus entry time). If two windows
			// overlap, the later word's dt is used.
			double at = wordStart(w) + wordIn(w);
			if (t >= at && t - at < shakeLen) { dt = t - at; amp = shakeAmplitude; }
		}
		if (amp > 0) {
			// Quadratic decay: with amplitude 0.045 and len 0.22, the offset envelope at dt 0.11
			// is 0.045 × 0.25 = 0.01125.
			double e = amp * Math.pow(1 - dt / shakeLen, 2);
			// ~30Hz wiggle applied equally to eye and target.
			double wv = dt * 30 * Math.PI * 2;
			// Different frequency multipliers and phases keep the three axes out of step, and z
			// moves at half strength.
			double sx = e * Math.sin(wv), sy = e * Math.sin(wv * 1.31 + 1.7),
					sz = e * 0.5 * Math.sin(wv * 0.77 + 0.4);
			out[0] += sx; out[1] += sy; out[2] += sz;
			out[3] += sx; out[4] += sy; out[5] += sz;
		}
	}

	/** Brightness spike 0..1 at each word's impact frame (screen_flash). */
	public double landingFlash(double t) {
		if (screenFlash <= 0) return 0;
		double peak = 0;
		for (int w = 0, n = wordCount(); w < n; w++) {
			// impact is the decay window: with impact 0.2, a flash 0.1 s after landing gives k
			// 0.5, so a quarter of screenFlash.
			double k = (t - wordStart(w) - wordIn(w)) / impact;
			if (k >= 0 && k < 1) peak = Math.max(peak, screenFlash * (1 - k) * (1 - k));
		}
		return peak;
	}

	/** Whiteout curve for the opening flash and the cut list, as an HUD fade. */
	public double flashAlpha(double t, int[] rgbOut) {
		double a = 0;
		// rgbOut needs at least one slot. A cut that overlaps the opening flash runs later in the
		// loop, so it replaces both the alpha and the colour.
		if (t >= flash && t < flash + 0.35) { // opening flash, pale violet
			double k = (t - flash) / 0.35;
			a = 0.9 * (1 - k) * (1 - k);
			rgbOut[0] = 0xF4E6FF;
		}
		for (double cp : cuts) if (t >= cp && t < cp + 0.12) {
			double k = (t - cp) / 0.12;
			a = 0.35 * (1 - k) * (1 - k);
			rgbOut[0] = 0xFFFFFF;
		}
		return a;
	}

	/** The rise-and-descend hover height in blocks, seconds clock. */
	public double hoverBlocks(double t) {
		// up eases 0→1 across the rise window and down 0→1 across the descend window, so the
		// product holds at full height between them and falls to zero after descend1.
		double up = ease((t - rise0) / (rise1 - rise0));
		double down = ease((t - descend0) / (descend1 - descend0));
		// With hoverPx 40, the full height is 40 × 0.05859375 = 2.34375 blocks.
		return hoverPx * 0.05859375 * up * (1 - down);
	}

	// --- caption words ---

	public int wordCount() {
		String txt = captionText.trim();
		// trim first so a leading space adds no empty token; runs of spaces count as one gap, so
		// "Gift Ball Deluxe" gives 3.
		return txt.isEmpty() ? 0 : txt.split(" +").length;
	}

	public double wordIn(int i) {
		// The first leadCount words use the lead entry time, and the rest use the shared one.
		return i < leadCount ? leadIn : wordIn;
	}

	public double wordStart(int i) {
		double t = captionFrom;
		// Gaps accumulate per preceding word: with the defaults, words 0 to 3 start at 6.8, 7.3,
		// 7.8 and 8.45 s.
		for (int j = 0; j < i; j++) t += j < leadCount ? leadStagger : wordStagger;
		return t;
	}

	// --- json helpers (missing or non-matching values fall back) ---

	static double num(JsonObject o, String k, double d) {
		// Strings, booleans, nulls and nested values also fall back, not only missing keys.
		JsonElement e = o == null ? null : o.get(k);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
				? e.getAsDouble() : d;
	}

	static JsonObject obj(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		// An empty object rather than null lets chained lookups such as caption.words.lead fall
		// through to defaults.
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	static double[] arr(JsonObject o, String k, double... d) {
		JsonElement e = o == null ? null : o.get(k);
		// The result's length follows the JSON, and callers read [0] and [1], so layout arrays
		// need at least two numbers.
		return e != null && e.isJsonArray() ? vec(e.getAsJsonArray()) : d;
	}

	static double[] vec(JsonArray a) {
		double[] v = new double[a.size()];
		// Elements get no fallback: each must convert to a number.
		for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
		return v;
	}
}
