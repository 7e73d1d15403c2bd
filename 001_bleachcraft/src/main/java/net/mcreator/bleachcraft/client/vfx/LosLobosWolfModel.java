/*
 * Loads one shared wolf model from two classpath JSON resources: a bone hierarchy whose cubes
 * become pre-built textured quads, and named animation clips of rotation, position and scale
 * keyframes. All geometry and keyframes are mirrored on x when read, which is why x and y
 * rotations are negated everywhere. pose() samples the chosen clip, optionally blended with an
 * earlier one, and builds each bone's world matrix by multiplying its parent's matrix into its own
 * local one in list order. It then transforms every visible bone's quads and passes them to a
 * Sink.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The wolf model: parts are read from a geo.json file and limb motion from an
 * animation document, sampled per frame and emitted as flat textured quads.
 */
public final class LosLobosWolfModel {
	/**
	 * Rotations in the files and keyframes are in degrees; this converts them to radians for
	 * Math.cos/Math.sin.
	 */
	private static final double DEG = Math.PI / 180.0;
	static final String GEO = "/assets/bleachcraft/geo/loslobos_wolf.geo.json";
	static final String ANIM = "/assets/bleachcraft/animations/loslobos_wolf_moves.animation.json";

	/**
	 * Called once per drawn face, bone by bone in list order; the uv array passed in is the
	 * model's stored array, so a sink that edits it changes the cached model.
	 */
	public interface Sink {
		// one quad: world-space corners, their uvs, and the unit normal
		void face(double[][] p, double[][] uv, double[] n);
	}

	// mirror every x from the file's creation space
	private static double[] mirror(double[] v) {
		// A missing vector reads as the origin; for example {2,3,4} becomes {-2,3,4}.
		return v == null ? new double[3] : new double[] { -v[0], v[1], v[2] };
	}

	record Face(double[][] p, double[][] uv, double[] n) {
	}

	/**
	 * parent indexes into bones, or is -1 for a root; pivot is in model space, basePos is the
	 * pivot relative to the parent's pivot, and face corners are relative to the bone's own pivot.
	 */
	record Bone(String name, int parent, double[] pivot, double[] basePos, double[] baseRot, List<Face> faces) {
	}

	/**
	 * mode is the lerp mode string; sample() acts on "step" and "catmullrom" and treats any other
	 * mode as linear.
	 */
	record Key(double t, double[] v, String mode) {
	}

	/**
	 * Each bone name maps to three channel lists in the order rotation, position, scale; a list is
	 * null when the clip leaves that channel out.
	 */
	record Clip(double length, boolean loop, Map<String, List<Key>[]> bones) {
	}

	final List<Bone> bones = new ArrayList<>();
	final Map<String, Clip> clips = new HashMap<>();
	public final int textureWidth;
	public final int textureHeight;

	private static LosLobosWolfModel instance;

	/**
	 * Synchronized so only one thread builds the model; if loading throws, instance stays null and
	 * the next call tries again.
	 */
	public static synchronized LosLobosWolfModel get() {
		if (instance == null)
			instance = new LosLobosWolfModel();
		return instance;
	}

	private LosLobosWolfModel() {
		// Only the first geometry entry in the file is used.
		JsonObject geo = read(GEO).getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
		JsonObject desc = geo.has("description") ? geo.getAsJsonObject("description") : new JsonObject();
		textureWidth = desc.has("texture_width") ? desc.get("texture_width").getAsInt() : 64;
		textureHeight = desc.has("texture_height") ? desc.get("texture_height").getAsInt() : 64;

		Map<String, Integer> index = new HashMap<>();
		for (JsonElement e : geo.getAsJsonArray("bones")) { // file is parent-before-child
			JsonObject b = e.getAsJsonObject();
			String name = b.get("name").getAsString();
			double[] pivot = mirror(vec(b, "pivot"));
			// Parents are resolved only against bones already read, so a parent listed after its
			// child, or an unknown parent name, leaves the bone as a root.
			int parent = b.has("parent") ? index.getOrDefault(b.get("parent").getAsString(), -1) : -1;
			double[] pp = parent < 0 ? new double[3] : bones.get(parent).pivot;
			// For example, pivot (-2,10,0) under a parent pivoted at (0,8,0) gives basePos
			// (-2,2,0).
			double[] basePos = new double[] { pivot[0] - pp[0], pivot[1] - pp[1], pivot[2] - pp[2] };
			double[] r = vec(b, "rotation");
			double[] baseRot = r == null ? new double[3] : new double[] { -r[0], -r[1], r[2] };
			// The name is indexed only after its parent is resolved, so a bone can't be its own
			// parent; a repeated name points later children at the newest bone.
			index.put(name, bones.size());
			bones.add(new Bone(name, parent, pivot, basePos, baseRot, faces(b, pivot)));
		}

		JsonObject anims = read(ANIM).getAsJsonObject("animations");
		for (var e : anims.entrySet()) {
			JsonObject c = e.getValue().getAsJsonObject();
			// Any non-empty string other than "hold_on_last_frame" counts as looping.
			boolean loop = c.has("loop") && (c.get("loop").getAsJsonPrimitive().isBoolean()
					? c.get("loop").getAsBoolean() : !c.get("loop").getAsString().isEmpty()
							&& !"hold_on_last_frame".equals(c.get("loop").getAsString()));
			Map<String, List<Key>[]> channels = new HashMap<>();
			if (c.has("bones"))
				for (var be : c.getAsJsonObject("bones").entrySet()) {
					JsonObject ch = be.getValue().getAsJsonObject();
					@SuppressWarnings("unchecked")
					List<Key>[] k = new List[] { channel(ch.get("rotation")), channel(ch.get("position")), channel(ch.get("scale")) };
					channels.put(be.getKey(), k);
				}
			// A clip without animation_length gets length 0, and pose() then clamps any
			// non-negative time to 0, which holds the first keys.
			clips.put(e.getKey(), new Clip(c.has("animation_length") ? c.get("animation_length").getAsDouble() : 0.0, loop, channels));
		}
	}

	/**
	 * A missing or unreadable resource becomes an IllegalStateException; malformed JSON fails
	 * inside Gson's parser.
	 */
	private static JsonObject read(String path) {
		try (InputStream in = LosLobosWolfModel.class.getResourceAsStream(path)) {
			if (in == null)
				throw new IllegalStateException("Missing " + path);
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException x) {
			throw new IllegalStateException("Cannot read " + path, x);
		}
	}

	/**
	 * Gives null when the key is absent or not an array; only the first three entries are read.
	 */
	private static double[] vec(JsonObject o, String key) {
		if (!o.has(key) || !o.get(key).isJsonArray())
			return null;
		JsonArray a = o.getAsJsonArray(key);
		return new double[] { a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble() };
	}

	// per face: name, outward normal, and four corners as {x,y,z} picks of the box's min (0) / max (1)
	private static final Object[][] FACES = {
			{ "north", new double[] { 0, 0, -1 }, new int[][] { { 0, 1, 0 }, { 1, 1, 0 }, { 1, 0, 0 }, { 0, 0, 0 } } },
			{ "south", new double[] { 0, 0, 1 }, new int[][] { { 1, 1, 1 }, { 0, 1, 1 }, { 0, 0, 1 }, { 1, 0, 1 } } },
			{ "west", new double[] { -1, 0, 0 }, new int[][] { { 0, 1, 1 }, { 0, 1, 0 }, { 0, 0, 0 }, { 0, 0, 1 } } },
			{ "east", new double[] { 1, 0, 0 }, new int[][] { { 1, 1, 0 }, { 1, 1, 1 }, { 1, 0, 1 }, { 1, 0, 0 } } },
			{ "up", new double[] { 0, 1, 0 }, new int[][] { { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 }, { 0, 1, 0 } } },
			{ "down", new double[] { 0, -1, 0 }, new int[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 0, 1 }, { 0, 0, 1 } } },
	};

	/**
	 * Each quarter turn shifts the pairs one corner along: corner i gets the turn-0 pair of corner
	 * (i + turns) mod 4, in the corner order that FACES uses.
	 */
	private static double[] cornerUvs(double[] r) { // [u0,v0,u1,v1,rot] -> 8
		double u0 = r[0], v0 = r[1], u1 = r[2], v1 = r[3];
		return switch ((int) r[4]) {
			case 1 -> new double[] { u0, v0, u0, v1, u1, v1, u1, v0 };
			case 2 -> new double[] { u0, v1, u1, v1, u1, v0, u0, v0 };
			case 3 -> new double[] { u1, v1, u1, v0, u0, v0, u0, v1 };
			default -> new double[] { u1, v0, u0, v0, u0, v1, u1, v1 };
		};
	}

	/**
	 * Maps face names to rects from rect(), scaled to the 0..1 texture range; a face missing from
	 * the table is not drawn.
	 */
	private Map<String, double[]> cubeUvs(JsonObject cube, double[] size) {
		Map<String, double[]> table = new HashMap<>();
		double tw = textureWidth, th = textureHeight;
		if (cube.has("uv") && cube.get("uv").isJsonObject()) // per-face form
			for (var e : cube.getAsJsonObject("uv").entrySet()) {
				if (!e.getValue().isJsonObject())
					continue;
				JsonObject face = e.getValue().getAsJsonObject();
				if (!face.has("uv"))
					continue;
				// uv_rotation in quarter turns, wrapped to 0..3
				int turns = (((int) ((face.has("uv_rotation") ? face.get("uv_rotation").getAsDouble() : 0) / 90)) % 4 + 4) % 4;
				JsonArray uv = face.getAsJsonArray("uv");
				JsonArray us = face.has("uv_size") ? face.getAsJsonArray("uv_size") : null;
				// Without uv_size the rect has zero width and height, so all four corners sample
				// the same texel.
				double w = us == null ? 0 : us.get(0).getAsDouble();
				double h = us == null ? 0 : us.get(1).getAsDouble();
				table.put(e.getKey(), rect(uv.get(0).getAsDouble(), uv.get(1).getAsDouble(), w, h, false, turns, tw, th));
			}
		else { // box-unwrap form
			// A missing or per-face-less uv starts the unwrap at texel (0,0).
			double u = 0, v = 0;
			if (cube.has("uv") && cube.get("uv").isJsonArray()) {
				u = cube.getAsJsonArray("uv").get(0).getAsDouble();
				v = cube.getAsJsonArray("uv").get(1).getAsDouble();
			}
			double sx = size[0], sy = size[1], sz = size[2];
			boolean m = cube.has("mirror") && cube.get("mirror").getAsBoolean();
			// For example, uv (0,0) and size (4,6,2) put west at (0,2) 2x6, north at (2,2) 4x6,
			// east at (6,2) 2x6 and south at (8,2) 4x6.
			double[] west = rect(u, v + sz, sz, sy, m, 0, tw, th);
			double[] east = rect(u + sz + sx, v + sz, sz, sy, m, 0, tw, th);
			// A mirrored cube swaps the west and east rects, and rect() also reverses u inside
			// each rect.
			table.put("west", m ? east : west);
			table.put("east", m ? west : east);
			table.put("north", rect(u + sz, v + sz, sx, sy, m, 0, tw, th));
			table.put("south", rect(u + sz + sx + sz, v + sz, sx, sy, m, 0, tw, th));
			// In that same example, up sits at (2,0) and down at (6,0), both 4x2.
			table.put("up", rect(u + sz, v, sx, sz, m, 0, tw, th));
			table.put("down", rect(u + sz + sx, v, sx, sz, m, 0, tw, th));
		}
		return table;
	}

	/**
	 * Returns [u0,v0,u1,v1,turns]; flip swaps the u ends, so u=8, w=4 on a 64-wide texture gives
	 * u0=0.1875, u1=0.125 instead of 0.125, 0.1875.
	 */
	private static double[] rect(double u, double v, double w, double h, boolean flip, int rotation, double tw, double th) {
		return new double[] { (flip ? u + w : u) / tw, v / th, (flip ? u : u + w) / tw, (v + h) / th, rotation };
	}

	private static double[] rotateAbout(double[] p, double[] pivot, double[] r) { // rotates about X, then Y, then Z
		// With no rotation the same array is returned, not a copy.
		if (r == null)
			return p;
		double x = p[0] - pivot[0], y = p[1] - pivot[1], z = p[2] - pivot[2];
		double c = Math.cos(r[0] * DEG), s = Math.sin(r[0] * DEG); // X
		double y1 = y * c - z * s, z1 = y * s + z * c; y = y1; z = z1;
		c = Math.cos(r[1] * DEG); s = Math.sin(r[1] * DEG); // Y
		double x1 = x * c + z * s; z1 = -x * s + z * c; x = x1; z = z1;
		c = Math.cos(r[2] * DEG); s = Math.sin(r[2] * DEG); // Z
		x1 = x * c - y * s; y1 = x * s + y * c; x = x1; y = y1;
		return new double[] { x + pivot[0], y + pivot[1], z + pivot[2] };
	}

	/**
	 * Corners are stored relative to the bone pivot so that the bone's matrix from pose() can
	 * place them.
	 */
	private List<Face> faces(JsonObject bone, double[] pivot) {
		List<Face> out = new ArrayList<>();
		if (!bone.has("cubes"))
			return out;
		for (JsonElement ce : bone.getAsJsonArray("cubes")) {
			JsonObject cube = ce.getAsJsonObject();
			double[] size = vec(cube, "size");
			double[] o = vec(cube, "origin");
			if (size == null)
				size = new double[3];
			if (o == null)
				o = new double[3];
			double g = cube.has("inflate") ? cube.get("inflate").getAsDouble() : 0.0;
			// x is mirrored, so origin -2 and size 4 span [-2,2], while origin 1 and size 3 span
			// [-4,-1]; inflate grows every side by g.
			double[][] box = {
					{ -(o[0] + size[0]) - g, -o[0] + g },
					{ o[1] - g, o[1] + size[1] + g },
					{ o[2] - g, o[2] + size[2] + g } };
			// cube pivots are mirrored like every other point; with x mirrored,
			// the x and y rotation directions flip
			double[] cp = vec(cube, "pivot");
			// A cube without its own pivot turns about the bone's pivot.
			double[] cubePivot = cp == null ? pivot : mirror(cp);
			double[] cr = vec(cube, "rotation");
			double[] rot = cr == null ? null : new double[] { -cr[0], -cr[1], cr[2] };

			Map<String, double[]> uvs = cubeUvs(cube, size);
			for (Object[] face : FACES) {
				double[] r = uvs.get((String) face[0]);
				if (r == null)
					continue; // per-face uv omitted -> face is not drawn
				double[] tc = cornerUvs(r);
				int[][] corners = (int[][]) face[2];
				double[][] p = new double[4][], uv = new double[4][];
				for (int i = 0; i < 4; i++) {
					double[] q = rotateAbout(new double[] {
							box[0][corners[i][0]], box[1][corners[i][1]], box[2][corners[i][2]] }, cubePivot, rot);
					p[i] = new double[] { q[0] - pivot[0], q[1] - pivot[1], q[2] - pivot[2] };
					uv[i] = new double[] { tc[2 * i], tc[2 * i + 1] };
				}
				// The normal turns about the origin by the cube rotation only; a rotation keeps
				// its length of 1.
				out.add(new Face(p, uv, rotateAbout((double[]) face[1], new double[3], rot)));
			}
		}
		return out;
	}

	/**
	 * A missing or null channel gives null, which channels() turns into the rest value.
	 */
	private static List<Key> channel(JsonElement ch) {
		if (ch == null || ch.isJsonNull())
			return null;
		List<Key> keys = new ArrayList<>();
		if (ch.isJsonArray()) { // a bare vector is a constant pose
			keys.add(new Key(0, nums(ch.getAsJsonArray()), "linear"));
			return keys;
		}
		JsonObject o = ch.getAsJsonObject();
		if (o.has("vector") || o.has("post")) { // one-keyframe shorthand
			keys.add(key(0, o));
			return keys;
		}
		// Each time key goes through Double.parseDouble, so a key that isn't a number throws
		// NumberFormatException.
		for (var e : o.entrySet()) // time-keyed map
			keys.add(e.getValue().isJsonArray() ? new Key(Double.parseDouble(e.getKey()), nums(e.getValue().getAsJsonArray()), "linear")
					: key(Double.parseDouble(e.getKey()), e.getValue().getAsJsonObject()));
		// Sorted because sample() scans forward and needs ascending times whatever order the JSON
		// object had.
		keys.sort((a, b) -> Double.compare(a.t, b.t));
		return keys;
	}

	private static Key key(double t, JsonObject k) {
		// A key's post value wins over vector, which wins over pre; pre and post may hold the
		// array directly or in an object's vector.
		JsonElement inner = k.has("post") ? k.get("post") : k.has("vector") ? k.get("vector") : k.get("pre");
		JsonArray a = inner.isJsonArray() ? inner.getAsJsonArray() : inner.getAsJsonObject().getAsJsonArray("vector");
		return new Key(t, nums(a), k.has("lerp_mode") ? k.get("lerp_mode").getAsString() : "linear");
	}

	private static double[] nums(JsonArray a) {
		return new double[] { num(a.get(0)), num(a.get(1)), num(a.get(2)) };
	}

	private static double num(JsonElement e) {
		try {
			return e.getAsDouble();
		} catch (RuntimeException x) {
			return 0; // non-numeric values (e.g. molang) read as 0
		}
	}

	// Catmull-Rom segment
	private static double catmull(double prev, double start, double end, double next, double t) {
		// It passes through start at t=0 and end at t=1; prev and next only shape the curve
		// between them.
		double t2 = t * t, t3 = t2 * t;
		return 0.5 * ((2 * start) + (-prev + end) * t + (2 * prev - 5 * start + 4 * end - next) * t2
				+ (-prev + 3 * start - 3 * end + next) * t3);
	}

	// keyframe value at time t (null when the channel has no keys)
	static double[] sample(List<Key> keys, double t) {
		if (keys == null || keys.isEmpty())
			return null;
		// Times outside the keys clamp to the end key, and that key's own stored array is
		// returned, so callers must not change it.
		if (t <= keys.getFirst().t)
			return keys.getFirst().v;
		Key last = keys.getLast();
		if (t >= last.t)
			return last.v;
		int i = 0;
		// It stops at the first i whose next key is at or after t; the scan always ends because t
		// is below the last key's time.
		while (keys.get(i + 1).t < t)
			i++;
		Key a = keys.get(i), b = keys.get(i + 1);
		// For example, keys at 0 and 0.5 with t=0.2 give s=0.4, so linear values 0 and 10 give 4.
		double s = (t - a.t) / (b.t - a.t);
		// A step key holds its value until the next key.
		if ("step".equals(a.mode))
			return a.v;
		if ("catmullrom".equals(a.mode) || "catmullrom".equals(b.mode)) {
			// At either end of the list the missing neighbour is replaced by the segment's own
			// endpoint.
			double[] prev = (i > 0 ? keys.get(i - 1) : a).v;
			double[] next = (i + 2 < keys.size() ? keys.get(i + 2) : b).v;
			return new double[] { catmull(prev[0], a.v[0], b.v[0], next[0], s), catmull(prev[1], a.v[1], b.v[1], next[1], s),
					catmull(prev[2], a.v[2], b.v[2], next[2], s) };
		}
		return new double[] { a.v[0] + (b.v[0] - a.v[0]) * s, a.v[1] + (b.v[1] - a.v[1]) * s, a.v[2] + (b.v[2] - a.v[2]) * s };
	}

	public void pose(double[] pos, double yaw, double scale, String clipName, double time, double inflate, Sink sink) {
		// Blending is off: there is no from clip and mix is 1.
		pose(pos, yaw, scale, clipName, time, null, 0.0, 1.0, inflate, sink);
	}

	/**
	 * Emit the posed wolf. Channels blend linearly from {@code fromClip} to
	 * {@code clipName}; {@code mix} weights the current clip.
	 */
	public void pose(double[] pos, double yaw, double scale, String clipName, double time, String fromClip, double fromTime,
			double mix, double inflate, Sink sink) {
		// An unknown clip name falls back to "idle"; if that is missing too, every bone takes its
		// rest pose.
		Clip clip = clips.getOrDefault(clipName, clips.get("idle"));
		// Looping wraps and non-looping clamps: with length 2, time 5.5 gives 1.5 or 2. A negative
		// time stays negative and sample() clamps it to the first key.
		double t = clip == null ? 0 : clip.loop && clip.length > 0 ? time % clip.length : Math.min(time, clip.length);
		// With mix at 1 or more the old clip would carry no weight, so it is not sampled.
		Clip from = fromClip == null || mix >= 1.0 ? null : clips.getOrDefault(fromClip, clips.get("idle"));
		double ft = from == null ? 0 : from.loop && from.length > 0 ? fromTime % from.length : Math.min(fromTime, from.length);
		double[][] world = new double[bones.size()][];
		boolean[] shown = new boolean[bones.size()];
		// Scale 1 and inflate 1 give 1/16 world unit per model unit.
		double k = scale / 16.0 * inflate;
		// Vertices are scaled first, then turned by yaw in radians, then moved to pos.
		double[] root = mul(translate(pos[0], pos[1], pos[2]), mul(rotY(yaw), scaleM(k, k, k)));
		for (int i = 0; i < bones.size(); i++) {
			Bone b = bones.get(i);
			// channels() always returns fresh arrays, so the in-place blend below never touches
			// stored keyframes.
			double[][] cur = channels(clip, b.name, t), old = null;
			if (from != null) {
				old = channels(from, b.name, ft);
				for (int w = 0; w < 3; w++)
					for (int j = 0; j < 3; j++)
						cur[w][j] = old[w][j] + (cur[w][j] - old[w][j]) * mix;
			}
			double[] rot = cur[0], off = cur[1], sc = cur[2];
			// The product is near zero when any axis scale is near zero.
			boolean flat = Math.abs(sc[0] * sc[1] * sc[2]) < 1e-9;
			// a zero-scaled bone is not scaled but hidden, together with its whole subtree
			double[] local = mul(
					translate(b.basePos[0] + off[0], b.basePos[1] + off[1], b.basePos[2] + off[2]),
					mul(rotZYX((b.baseRot[0] + rot[0]) * DEG, (b.baseRot[1] + rot[1]) * DEG, (b.baseRot[2] + rot[2]) * DEG),
							flat ? scaleM(1, 1, 1) : scaleM(sc[0], sc[1], sc[2])));
			// This relies on parents being listed before their children, so world[parent] is
			// already filled.
			world[i] = mul(b.parent < 0 ? root : world[b.parent], local);
			shown[i] = !flat && (b.parent < 0 || shown[b.parent]);
		}
		// Faces are emitted only after every matrix is built.
		for (int i = 0; i < bones.size(); i++) {
			if (!shown[i])
				continue;
			double[] m = world[i];
			for (Face f : bones.get(i).faces) {
				double[][] p = new double[4][];
				for (int c = 0; c < 4; c++)
					p[c] = apply(m, f.p[c], 1.0);
				// With w=0 the translation is ignored; scaling can change the length, hence the
				// renormalisation, and a zero-length normal is passed on unchanged.
				double[] n = apply(m, f.n, 0.0);
				double l = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
				if (l > 0)
					n = new double[] { n[0] / l, n[1] / l, n[2] / l };
				sink.face(p, f.uv, n);
			}
		}
	}

	/**
	 * Rotation x and y and position x are negated to match the mirrored geometry; absent channels
	 * give zero rotation, zero offset and unit scale, and scale is cloned so the blend can't alter
	 * the key.
	 */
	private static double[][] channels(Clip clip, String bone, double t) {
		List<Key>[] ch = clip == null ? null : clip.bones.get(bone);
		double[] r = ch == null ? null : sample(ch[0], t);
		double[] p = ch == null ? null : sample(ch[1], t);
		double[] s = ch == null ? null : sample(ch[2], t);
		return new double[][] {
				r == null ? new double[3] : new double[] { -r[0], -r[1], r[2] },
				p == null ? new double[3] : new double[] { -p[0], p[1], p[2] },
				s == null ? new double[] { 1, 1, 1 } : s.clone() };
	}

	// column-major 4x4
	private static double[] translate(double x, double y, double z) {
		// Translation sits in elements 12 to 14, the fourth column.
		return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1 };
	}

	private static double[] scaleM(double x, double y, double z) {
		return new double[] { x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1 };
	}

	private static double[] rotY(double a) {
		double c = Math.cos(a), s = Math.sin(a);
		return new double[] { c, 0, -s, 0, 0, 1, 0, 0, s, 0, c, 0, 0, 0, 0, 1 };
	}

	/**
	 * Returns Rz*Ry*Rx, so a vector is turned about X first, then Y, then Z, the same order
	 * rotateAbout uses.
	 */
	private static double[] rotZYX(double x, double y, double z) {
		double[] rx = { 1, 0, 0, 0, 0, Math.cos(x), Math.sin(x), 0, 0, -Math.sin(x), Math.cos(x), 0, 0, 0, 0, 1 };
		double[] ry = rotY(y);
		double[] rz = { Math.cos(z), Math.sin(z), 0, 0, -Math.sin(z), Math.cos(z), 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		return mul(rz, mul(ry, rx));
	}

	/**
	 * Element (row r, column c) is at c*4+r; in the product, b is applied to a vector before a.
	 */
	private static double[] mul(double[] a, double[] b) {
		double[] out = new double[16];
		for (int c = 0; c < 4; c++)
			for (int r = 0; r < 4; r++) {
				double s = 0;
				for (int k = 0; k < 4; k++)
					s += a[k * 4 + r] * b[c * 4 + k];
				out[c * 4 + r] = s;
			}
		return out;
	}

	/**
	 * w=1 transforms a point and w=0 a direction; the fourth row is dropped.
	 */
	private static double[] apply(double[] m, double[] v, double w) {
		return new double[] {
				m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * w,
				m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * w,
				m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * w };
	}
}
