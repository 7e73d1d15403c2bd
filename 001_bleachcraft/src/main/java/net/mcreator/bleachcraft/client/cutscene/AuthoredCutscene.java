package net.mcreator.bleachcraft.client.cutscene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A choreographed, continuous-camera cutscene, loaded from
 * assets/bleachcraft/cutscenes/<id>.json.
 *
 * Pure data: camera moves (Hermite spline keys), caption timings, vignette / wash
 * envelopes, scripted flare paths, dimming focus and impact marks, all sampled
 * against the file's own clock ("length"). Nothing here touches Minecraft.
 */
public final class AuthoredCutscene {
	/**
	 * Keyed by id and filled on first request; a failed load throws out of computeIfAbsent and
	 * stores nothing, so a later get retries.
	 */
	private static final Map<String, AuthoredCutscene> CACHE = new ConcurrentHashMap<>();

	/** One spline key: camera pose at time t (seconds from cutscene start). */
	public record Key(double t, double[] eye, double[] at, double fov) {
	}

	/** A named continuous camera move: keys sampled across [keys[0].t, keys[last].t]. */
	public record Move(String id, List<Key> keys) {
	}

	/** A caption over [from, to]; it fades in and out over "fade". */
	public record Caption(String text, double from, double to, double fade) {
	}

	/** A scripted flare moving from p0 to p1 over [from, to]. */
	public record Flare(String id, double from, double to,
			double[] p0, double[] p1, double peak, double attack, double release, double len) {
	}

	/** Sampled camera for one frame. */
	public record Camera(String move, double[] eye, double[] at, double fov) {
	}

	/** The caption on screen at time t, with its current fade alpha in [0,1]. */
	public record CaptionAt(String text, double alpha) {
	}

	/** A flare in flight at time t. */
	public record FlareAt(String id, double[] point, double strength, double len) {
	}

	public final String id;
	public final double length;
	public final int ticks;
	public final List<Move> moves;
	public final List<Caption> captions;
	public final double captionY;
	/** [[t, value], ...] vignette envelope. */
	public final double[][] vignette;
	public final int washColour;
	/** Whether the wash takes the caller's reiatsu colour, lifted toward white by washWhite. */
	public final boolean washReiatsu;
	public final double washWhite;
	/** [[t, value], ...] full-screen wash envelope. */
	public final double[][] wash;
	public final List<Flare> flares;
	/** Distance from the chest within which there is no fog shift. */
	public final double darkFocus;
	public final double[] chest;
	public final double handBack;
	public final boolean handBackSwing;
	public final double stunRadius;
	/** Passthrough for the optional "caption_style" section. */
	public final JsonObject captionStyle;
	/** Optional "palette" hook: the scene's reiatsu colour (RRGGBB), -1 if unset. */
	public final int palette;

	/** The raw json, for optional sections. */
	final JsonObject json;

	/**
	 * Every section is required except wash.reiatsu, wash.white, hand_back_swing, caption_style
	 * and palette; a missing required key fails here with a null or Gson exception.
	 */
	AuthoredCutscene(JsonObject o) {
		this.json = o;
		this.id = o.get("id").getAsString();
		this.length = o.get("length").getAsDouble();
		this.ticks = o.get("ticks").getAsInt();

		List<Move> mv = new ArrayList<>();
		for (JsonElement me : o.getAsJsonArray("camera")) {
			JsonObject m = me.getAsJsonObject();
			List<Key> keys = new ArrayList<>();
			for (JsonElement ke : m.getAsJsonArray("keys")) {
				JsonObject k = ke.getAsJsonObject();
				keys.add(new Key(k.get("t").getAsDouble(),
						vec(k.getAsJsonArray("eye")), vec(k.getAsJsonArray("at")),
						k.get("fov").getAsDouble()));
			}
			// Each move needs at least two keys in ascending t: moveAt, cameraAt and hermite read
			// keys[0] and keys[1] unconditionally.
			mv.add(new Move(m.get("id").getAsString(), List.copyOf(keys)));
		}
		this.moves = List.copyOf(mv);

		List<Caption> cs = new ArrayList<>();
		for (JsonElement ce : o.getAsJsonArray("captions")) {
			JsonObject c = ce.getAsJsonObject();
			cs.add(new Caption(c.get("text").getAsString(), c.get("from").getAsDouble(),
					c.get("to").getAsDouble(), c.get("fade").getAsDouble()));
		}
		this.captions = List.copyOf(cs);
		this.captionY = o.get("caption_y").getAsDouble();

		this.vignette = pairs(o.getAsJsonArray("vignette"));

		JsonObject w = o.getAsJsonObject("wash");
		JsonArray col = w.getAsJsonArray("colour");
		// Each channel is expected in 0..255; larger values spill into the neighbouring channel,
		// e.g. [255,128,0] packs to 0xFF8000.
		this.washColour = (col.get(0).getAsInt() << 16) | (col.get(1).getAsInt() << 8)
				| col.get(2).getAsInt();
		this.washReiatsu = w.has("reiatsu") && w.get("reiatsu").getAsBoolean();
		this.washWhite = w.has("white") ? w.get("white").getAsDouble() : 0.0;
		this.wash = pairs(w.getAsJsonArray("keys"));

		List<Flare> fl = new ArrayList<>();
		for (JsonElement fe : o.getAsJsonArray("flares")) {
			JsonObject f = fe.getAsJsonObject();
			fl.add(new Flare(f.get("id").getAsString(), f.get("from").getAsDouble(),
					f.get("to").getAsDouble(), vec(f.getAsJsonArray("p0")),
					vec(f.getAsJsonArray("p1")), f.get("peak").getAsDouble(),
					f.get("attack").getAsDouble(), f.get("release").getAsDouble(),
					f.get("len").getAsDouble()));
		}
		this.flares = List.copyOf(fl);

		this.darkFocus = o.get("dark_focus").getAsDouble();
		this.chest = vec(o.getAsJsonArray("chest"));
		this.handBack = o.get("hand_back").getAsDouble();
		this.handBackSwing = o.has("hand_back_swing") && o.get("hand_back_swing").getAsBoolean();
		this.stunRadius = o.get("stun_radius").getAsDouble();
		this.captionStyle = o.has("caption_style") ? o.getAsJsonObject("caption_style") : null;
		// Accepts "#RRGGBB" or "RRGGBB"; "#3366FF" parses to 0x3366FF. A malformed string throws
		// NumberFormatException while loading.
		this.palette = o.has("palette") ? Integer.parseInt(
				o.get("palette").getAsString().replace("#", ""), 16) : -1;
	}

	public static AuthoredCutscene get(String id) {
		// Absolute classpath path, so the resource is resolved from the jar root rather than this
		// package.
		return CACHE.computeIfAbsent(id, AuthoredCutscene::load);
	}

	/** Registers a cutscene built at run time under {@code id}, replacing any held before. */
	public static void register(String id, JsonObject json) {
		CACHE.put(id, new AuthoredCutscene(json));
	}

	private static AuthoredCutscene load(String id) {
		String path = "/assets/bleachcraft/cutscenes/" + id + ".json";
		try (InputStream in = AuthoredCutscene.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalStateException("missing " + path);
			}
			return new AuthoredCutscene(JsonParser.parseReader(
					new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
		} catch (IOException error) {
			throw new IllegalStateException("cannot read " + path, error);
		}
	}

	private static double[] vec(JsonArray a) {
		double[] out = new double[a.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = a.get(i).getAsDouble();
		}
		return out;
	}

	private static double[][] pairs(JsonArray a) {
		double[][] out = new double[a.size()][];
		for (int i = 0; i < out.length; i++) {
			out[i] = vec(a.get(i).getAsJsonArray());
		}
		return out;
	}

	/**
	 * Clamps first, so inputs outside [0,1] give 0 or 1; this lets callers pass unclamped ratios
	 * such as elapsed/fade.
	 */
	public static double smoothstep(double t) {
		double x = clamp01(t);
		return x * x * (3 - 2 * x);
	}

	static double clamp01(double v) {
		return Math.max(0, Math.min(1, v));
	}

	/** The move currently playing at time t (the last move holds after the end). */
	public Move moveAt(double t) {
		for (Move m : moves) {
			if (t >= m.keys.get(0).t && t < m.keys.get(m.keys.size() - 1).t) {
				return m;
			}
		}
		return moves.get(moves.size() - 1);
	}

	/** The camera pose at time t: Hermite across keys with Catmull-Rom tangents. */
	public Camera cameraAt(double t) {
		Move m = moveAt(t);
		List<Key> k = m.keys;
		// Clamping to the move's own span stops a held last move from extrapolating the spline
		// past its end keys.
		double tt = Math.max(k.get(0).t, Math.min(k.get(k.size() - 1).t, t));
		return new Camera(m.id, hermite(k, tt, 0), hermite(k, tt, 1),
				hermite(k, tt, 2)[0]);
	}

	private static double[] channel(Key key, int which) {
		return which == 0 ? key.eye : (which == 1 ? key.at : new double[]{key.fov});
	}

	/**
	 * Catmull-Rom tangent at key j for one channel — C1 across key boundaries,
	 * so the move flows without a kink at each key.
	 */
	private static double[] tangent(List<Key> keys, int j, int which) {
		int n = keys.size();
		// At the ends the neighbour index clamps to the key itself, giving a one-sided difference;
		// two keys sharing a t make the divisor zero and the tangent infinite or NaN.
		Key p = keys.get(Math.max(0, j - 1));
		Key q = keys.get(Math.min(n - 1, j + 1));
		double[] a = channel(p, which);
		double[] b = channel(q, which);
		double[] out = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (b[i] - a[i]) / (q.t - p.t);
		}
		return out;
	}

	private static double[] hermite(List<Key> keys, double t, int which) {
		int n = keys.size();
		int i = 0;
		// Stops at n-2 so segment i+1 always exists; times past the last key stay in the final
		// segment and clamp01 holds u at 1.
		while (i < n - 2 && t >= keys.get(i + 1).t) {
			i++;
		}
		Key a = keys.get(i);
		Key b = keys.get(i + 1);
		double h = b.t - a.t;
		// A zero-length segment gives NaN here, since h = 0.
		double u = clamp01((t - a.t) / h);
		double[] ma = tangent(keys, i, which);
		double[] mb = tangent(keys, i + 1, which);
		double[] pa = channel(a, which);
		double[] pb = channel(b, which);
		double u2 = u * u;
		double u3 = u2 * u;
		double h00 = 2 * u3 - 3 * u2 + 1;
		double h10 = u3 - 2 * u2 + u;
		double h01 = -2 * u3 + 3 * u2;
		double h11 = u3 - u2;
		double[] out = new double[pa.length];
		for (int k = 0; k < out.length; k++) {
			// Tangents are per second, so they are scaled by the segment length h to match u's
			// 0..1 parameter.
			out[k] = h00 * pa[k] + h10 * h * ma[k] + h01 * pb[k] + h11 * h * mb[k];
		}
		return out;
	}

	/** A smoothstep-interpolated scalar envelope sample, clamped at both ends. */
	static double keyed(double[][] keys, double t) {
		// Needs at least one [t, value] pair sorted by t; an empty envelope throws
		// ArrayIndexOutOfBounds.
		if (t <= keys[0][0]) {
			return keys[0][1];
		}
		for (int i = 0; i < keys.length - 1; i++) {
			double a = keys[i][0];
			double va = keys[i][1];
			double b = keys[i + 1][0];
			double vb = keys[i + 1][1];
			if (t < b) {
				// Coincident keys make a hard step to the later value instead of dividing by zero.
				return b - a < 1.0e-9 ? vb : va + (vb - va) * smoothstep((t - a) / (b - a));
			}
		}
		return keys[keys.length - 1][1];
	}

	public double vignetteAt(double t) {
		return keyed(vignette, t);
	}

	public double washAt(double t) {
		return keyed(wash, t);
	}

	/**
	 * Lift each RGB channel toward 255 by the fraction white.
	 */
	public static int washColour(int rgb, double white) {
		int out = 0;
		for (int shift = 16; shift >= 0; shift -= 8) {
			int v = (rgb >> shift) & 0xFF;
			// white 0 keeps rgb, 1 gives white; e.g. 0x804000 at 0.5 becomes 0xC0A080. A white
			// outside [0,1] can push a channel past its 8 bits.
			out |= (int) Math.round(v + (255 - v) * white) << shift;
		}
		return out;
	}

	/** The wash colour: the given reiatsu colour whitened, or the scene's fixed colour. */
	public int washColourFor(int rgb) {
		return washReiatsu ? washColour(rgb, washWhite) : washColour;
	}

	/** An optional named section from the raw json, or null. */
	public JsonObject section(String name) {
		return json.has(name) && json.get(name).isJsonObject()
				? json.getAsJsonObject(name) : null;
	}

	/** Which caption window covers t (null between captions). */
	public Caption captionSpan(double t) {
		for (Caption c : captions) {
			if (t >= c.from && t < c.to) {
				return c;
			}
		}
		return null;
	}

	/** The caption visible at time t with its fade alpha, or null. */
	public CaptionAt captionAt(double t) {
		for (Caption c : captions) {
			if (t < c.from || t >= c.to) {
				continue;
			}
			// A fade of 0 makes these ratios infinite (or NaN at exactly t = from), so zero fades
			// are not handled.
			double in = smoothstep((t - c.from) / c.fade);
			double out = smoothstep((c.to - t) / c.fade);
			// The smaller ramp wins, so a caption shorter than two fades never reaches full alpha.
			return new CaptionAt(c.text, Math.min(in, out));
		}
		return null;
	}

	/** Every flare currently in flight. */
	public List<FlareAt> flaresAt(double t) {
		List<FlareAt> out = new ArrayList<>();
		for (Flare f : flares) {
			if (t < f.from || t >= f.to) {
				continue;
			}
			// u is linear in time; only the strength is eased by attack and release.
			double u = (t - f.from) / (f.to - f.from);
			double fade = Math.min(smoothstep((t - f.from) / f.attack),
					smoothstep((f.to - t) / f.release));
			double[] p = new double[3];
			// Only the first three components of p0 and p1 are read, so each needs at least three.
			for (int i = 0; i < 3; i++) {
				p[i] = f.p0[i] + (f.p1[i] - f.p0[i]) * u;
			}
			out.add(new FlareAt(f.id, p, fade * f.peak, f.len));
		}
		return out;
	}

	/** Distance-fog shift (blocks) for a camera position: zero within darkFocus of the chest, growing beyond. */
	public double fogShift(double[] eye) {
		// chest and eye each need at least three components.
		double dx = eye[0] - chest[0];
		double dy = eye[1] - chest[1];
		double dz = eye[2] - chest[2];
		return Math.max(0, Math.sqrt(dx * dx + dy * dy + dz * dz) - darkFocus);
	}
}
