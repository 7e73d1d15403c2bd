/*
 * Turns a garment model and its texture's alpha into a flat table of every opaque texel's place on
 * the body. Geo models are walked bone by bone, cube by cube and face by face. Each face's texel
 * grid comes from per-face or box uv, and each texel centre is placed on its face, turned through
 * the cube's and its bones' rest rotations, and passed to a Builder. Meshes instead rasterise each
 * triangle in texture space and interpolate its position from the corners. The Builder drops
 * transparent texels, then packs the rest into parallel arrays with per-part vertical extents.
 */
package net.mcreator.bleachcraft.client.garment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntBinaryOperator;

/**
 * Where every painted texel of a garment's texture sits on the body: for each
 * texel of a geo model's cube faces (or of a triangle mesh) that the texture
 * leaves visible, its texture column and row, its model-space point, the bone
 * and body part it belongs to and, for hanging strands, how far along its
 * strand it lies.
 *
 * <p>Model space is in pixels with x toward the wearer's right, y up and z
 * toward the back, the frame {@link GarmentTear} cuts in. Parts are numbered as
 * {@link GarmentTear#BODY_BOX}: torso, right arm, left arm, right leg, left leg,
 * head.
 */
final class GarmentTexels {
	private GarmentTexels() {}

	/**
	 * The texels of one garment at one texture size. Per texel t: {@code uv[2t..2t+1]},
	 * {@code xyz[3t..3t+2]}, {@code bone[t]} (into {@code bones}), {@code part[t]} and
	 * {@code strand[2t..2t+1]} (distance from the strand's root, strand length; zero off a
	 * strand). {@code extent[part]} is the lowest and highest y of that part's texels.
	 */
	record Table(int w, int h, String[] bones, int[] bone, int[] uv, float[] xyz, int[] part,
			float[] strand, float[][] extent) {
		/**
		 * Each texel adds exactly one bone entry, so this is the texel count.
		 */
		int count() {
			return bone.length;
		}
	}

	/** Collects texels while a model is walked. */
	private static final class Builder {
		final int w, h;
		/**
		 * Returns the texture's alpha at (u, v); zero marks an empty texel.
		 */
		final IntBinaryOperator alpha;
		final List<String> bones = new ArrayList<>();
		final List<float[]> texels = new ArrayList<>(); // u, v, x, y, z, bone, part, tip, len

		Builder(int w, int h, IntBinaryOperator alpha) {
			this.w = w;
			this.h = h;
			this.alpha = alpha;
		}

		void add(int u, int v, double[] p, int bone, int part, double tip, double len) {
			// Texels outside the image or left transparent carry no cloth.
			if (u < 0 || v < 0 || u >= w || v >= h || alpha.applyAsInt(u, v) == 0) return;
			// x is negated here, so the table's x runs toward the wearer's right; y and z are kept
			// as in the file.
			texels.add(new float[] {u, v, (float) -p[0], (float) p[1], (float) p[2], bone, part, (float) tip, (float) len});
		}

		Table build() {
			int n = texels.size();
			int[] bone = new int[n], uv = new int[n * 2], part = new int[n];
			float[] xyz = new float[n * 3], strand = new float[n * 2];
			float[][] extent = new float[6][];
			for (int t = 0; t < n; t++) {
				float[] e = texels.get(t);
				uv[t * 2] = (int) e[0];
				uv[t * 2 + 1] = (int) e[1];
				xyz[t * 3] = e[2];
				xyz[t * 3 + 1] = e[3];
				xyz[t * 3 + 2] = e[4];
				bone[t] = (int) e[5];
				part[t] = (int) e[6];
				strand[t * 2] = e[7];
				strand[t * 2 + 1] = e[8];
				// The lowest and highest y of each part are updated as texels arrive, with a new
				// pair array each time.
				float[] x = extent[part[t]];
				extent[part[t]] = x == null ? new float[] {e[3], e[3]}
						: new float[] {Math.min(x[0], e[3]), Math.max(x[1], e[3])};
			}
			// A part with no texels gets {0, 0}, so callers never see a null extent.
			for (int p = 0; p < 6; p++) if (extent[p] == null) extent[p] = new float[2];
			return new Table(w, h, bones.toArray(String[]::new), bone, uv, xyz, part, strand, extent);
		}
	}

	/**
	 * The texels of a geo model's cubes, posed at rest. Bones under the biped parts belong to
	 * that part; any other bone belongs to {@code defaultPart}.
	 */
	static Table fromGeo(JsonObject json, int w, int h, IntBinaryOperator alpha, int defaultPart) {
		Builder out = new Builder(w, h, alpha);
		// Only the first geometry in the file is read; a geometry without a bones array yields an
		// empty table.
		JsonObject geometry = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
		Map<String, JsonObject> byName = new HashMap<>();
		JsonArray bones = geometry.has("bones") ? geometry.getAsJsonArray("bones") : new JsonArray();
		// Every bone is indexed by name before the walk, so a parent is found whatever its
		// position in the file; a repeated name keeps the last bone.
		for (JsonElement e : bones) byName.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject());
		for (JsonElement e : bones) {
			JsonObject bone = e.getAsJsonObject();
			// Bones without cubes get no index, so the table's bone indices count only bones that
			// carry cubes.
			if (!bone.has("cubes")) continue;
			int index = out.bones.size();
			out.bones.add(bone.get("name").getAsString());
			int part = partOf(bone, byName, defaultPart);
			for (JsonElement c : bone.getAsJsonArray("cubes")) cube(out, c.getAsJsonObject(), bone, byName, index, part);
		}
		return out.build();
	}

	/** The texels of a triangle mesh (positions in pixels, uv from 0 to 1) on its anchor bone. */
	static Table fromMesh(JsonObject json, int w, int h, IntBinaryOperator alpha) {
		Builder out = new Builder(w, h, alpha);
		// Without an anchor the mesh sits on bipedBody, and an anchor name that is not recognised
		// falls back to part 0, the torso.
		String anchor = json.has("anchor") ? json.get("anchor").getAsString() : "bipedBody";
		out.bones.add(anchor);
		int part = part(anchor, 0);
		JsonArray vertices = json.getAsJsonArray("vertices");
		for (JsonElement f : json.getAsJsonArray("triangles")) {
			double[][] v = new double[3][];
			for (int k = 0; k < 3; k++) {
				// Each vertex row is x, y, z, u, v, with uv scaled from 0..1 to texels; for
				// example, u = 0.5 on a 64-wide texture becomes column 32.
				JsonArray a = vertices.get(f.getAsJsonArray().get(k).getAsInt()).getAsJsonArray();
				v[k] = new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(),
						a.get(3).getAsDouble() * w, a.get(4).getAsDouble() * h};
			}
			// Every texel whose centre falls inside the triangle in texture space.
			int u0 = (int) Math.floor(Math.min(v[0][3], Math.min(v[1][3], v[2][3])));
			int u1 = (int) Math.ceil(Math.max(v[0][3], Math.max(v[1][3], v[2][3])));
			int v0 = (int) Math.floor(Math.min(v[0][4], Math.min(v[1][4], v[2][4])));
			int v1 = (int) Math.ceil(Math.max(v[0][4], Math.max(v[1][4], v[2][4])));
			// This is twice the triangle's signed area in texture space. Triangles whose area is
			// near zero are skipped because the weights below divide by it.
			double area = (v[1][3] - v[0][3]) * (v[2][4] - v[0][4]) - (v[2][3] - v[0][3]) * (v[1][4] - v[0][4]);
			if (Math.abs(area) < 1e-9) continue;
			for (int y = v0; y < v1; y++)
				for (int x = u0; x < u1; x++) {
					double px = x + 0.5, py = y + 0.5;
					// b1 and b2 are the weights of vertices 1 and 2 and b0 is the rest. Dividing
					// by the signed area lets either winding work, and centres exactly on an edge
					// count as inside.
					double b1 = ((px - v[0][3]) * (v[2][4] - v[0][4]) - (v[2][3] - v[0][3]) * (py - v[0][4])) / area;
					double b2 = ((v[1][3] - v[0][3]) * (py - v[0][4]) - (px - v[0][3]) * (v[1][4] - v[0][4])) / area;
					double b0 = 1 - b1 - b2;
					if (b0 < 0 || b1 < 0 || b2 < 0) continue;
					double[] p = new double[3];
					// The same weights interpolate x, y and z, so the point lies on the triangle
					// in model space.
					for (int k = 0; k < 3; k++) p[k] = v[0][k] * b0 + v[1][k] * b1 + v[2][k] * b2;
					// Mesh texels all use bone index 0, the anchor, and have zero strand values.
					out.add(x, y, p, 0, part, 0, 0);
				}
		}
		return out.build();
	}

	/** The body part of a bone: its own, else its nearest ancestor's, else the default. */
	private static int partOf(JsonObject bone, Map<String, JsonObject> byName, int defaultPart) {
		// Walks up the parent chain by name until a bone's name maps to a part; a parent name
		// missing from the file ends the walk.
		for (JsonObject at = bone; at != null; at = at.has("parent") ? byName.get(at.get("parent").getAsString()) : null) {
			int part = part(at.get("name").getAsString(), -1);
			if (part >= 0) return part;
		}
		return defaultPart;
	}

	private static int part(String name, int otherwise) {
		// Matching ignores case, so "BipedHead" and "head" both give part 5.
		return switch (name.toLowerCase(Locale.ROOT)) {
			case "bipedbody", "body", "torso" -> 0;
			case "bipedrightarm", "rightarm" -> 1;
			case "bipedleftarm", "leftarm" -> 2;
			case "bipedrightleg", "rightleg" -> 3;
			case "bipedleftleg", "leftleg" -> 4;
			case "bipedhead", "head" -> 5;
			default -> otherwise;
		};
	}

	/** Walks the six faces of one cube, each texel placed on its face and posed at rest. */
	private static void cube(Builder out, JsonObject cube, JsonObject bone, Map<String, JsonObject> byName,
			int index, int part) {
		double[] o = vec(cube, "origin"), s = vec(cube, "size");
		double[] a = o, b = {o[0] + s[0], o[1] + s[1], o[2] + s[2]};
		// A cube hangs as a strand along its longest side, rooted at the end nearer the head.
		int axis = s[0] >= s[1] && s[0] >= s[2] ? 0 : s[1] >= s[2] ? 1 : 2;
		double[] head = {0, 28, 0};
		// Example: a vertical cube spanning y from 4 to 16 has its top, 16, nearer to y = 28, so
		// rootLow is false and tip is measured down from 16.
		boolean rootLow = Math.abs(a[axis] - head[axis]) <= Math.abs(b[axis] - head[axis]);
		// Face: texture corner, size in texels, and the model corner and two edges it spans.
		for (String face : new String[] {"north", "south", "east", "west", "up", "down"}) {
			double[] uvs = faceUv(cube, face, s);
			if (uvs == null) continue;
			// The face size in texels comes from the uv size with its sign dropped; a negative
			// size mirrors the face when u and v are worked out below.
			int fw = (int) Math.round(Math.abs(uvs[2])), fh = (int) Math.round(Math.abs(uvs[3]));
			for (int j = 0; j < fh; j++)
				for (int i = 0; i < fw; i++) {
					// Each texel is sampled at its centre, as a 0..1 fraction across the face.
					double fu = (i + 0.5) / fw, fv = (j + 0.5) / fh;
					// Each face maps fu and fv onto two of its own edges. On the side faces v runs
					// down from the top, and on the up and down faces it runs along z.
					double[] p = switch (face) {
						case "north" -> new double[] {b[0] - fu * s[0], b[1] - fv * s[1], a[2]};
						case "south" -> new double[] {a[0] + fu * s[0], b[1] - fv * s[1], b[2]};
						case "east" -> new double[] {a[0], b[1] - fv * s[1], a[2] + fu * s[2]};
						case "west" -> new double[] {b[0], b[1] - fv * s[1], b[2] - fu * s[2]};
						case "up" -> new double[] {b[0] - fu * s[0], b[1], a[2] + fv * s[2]};
						default -> new double[] {b[0] - fu * s[0], a[1], b[2] - fv * s[2]};
					};
					// tip is measured along the cube's unrotated axis before posing, so rotations
					// do not change a texel's distance along its strand.
					double tip = Math.abs(p[axis] - (rootLow ? a[axis] : b[axis]));
					p = pose(p, cube, bone, byName);
					// A negative uv size steps backward from the corner, starting one texel before
					// it: corner 10 with width -3 gives columns 9, 8 and 7.
					int u = (int) Math.floor(uvs[0] + (uvs[2] < 0 ? -i - 1 : i));
					int v = (int) Math.floor(uvs[1] + (uvs[3] < 0 ? -j - 1 : j));
					out.add(u, v, p, index, part, tip, s[axis]);
				}
		}
	}

	/**
	 * A face's texture corner and size {u, v, width, height}: from per-face uv, or from the
	 * box layout around the cube's uv corner; null when the face has no texture.
	 */
	private static double[] faceUv(JsonObject cube, String face, double[] s) {
		JsonElement uv = cube.get("uv");
		// A cube with no uv contributes no texels.
		if (uv == null) return null;
		if (uv.isJsonObject()) {
			JsonObject f = uv.getAsJsonObject().getAsJsonObject(face);
			if (f == null || !f.has("uv")) return null;
			double[] at = nums(f.getAsJsonArray("uv"));
			// A per-face uv without uv_size gives a zero-size face, and therefore no texels.
			double[] size = f.has("uv_size") ? nums(f.getAsJsonArray("uv_size")) : new double[] {0, 0};
			return new double[] {at[0], at[1], size[0], size[1]};
		}
		double[] c = nums(uv.getAsJsonArray());
		// Box uv uses whole-pixel sizes in the usual unfolded layout, with up and down on the top
		// band and east, north, west and south below. Example: corner (0, 0) and size 8 x 12 x 4
		// puts north at (4, 4), 8 wide and 12 tall.
		double x = Math.floor(s[0]), y = Math.floor(s[1]), z = Math.floor(s[2]);
		return switch (face) {
			case "east" -> new double[] {c[0], c[1] + z, z, y};
			case "north" -> new double[] {c[0] + z, c[1] + z, x, y};
			case "west" -> new double[] {c[0] + z + x, c[1] + z, z, y};
			case "south" -> new double[] {c[0] + 2 * z + x, c[1] + z, x, y};
			case "up" -> new double[] {c[0] + z, c[1], x, z};
			default -> new double[] {c[0] + z + x, c[1], x, z};
		};
	}

	/** A point turned by the cube's rotation, then by each bone's rest rotation up the chain. */
	private static double[] pose(double[] p, JsonObject cube, JsonObject bone, Map<String, JsonObject> byName) {
		// A cube rotates about its pivot, or its origin when it has no pivot; a bone without a
		// pivot rotates about (0, 0, 0), since vec() fills in zeros.
		if (cube.has("rotation")) p = rotate(p, vec(cube, cube.has("pivot") ? "pivot" : "origin"), vec(cube, "rotation"));
		// Rotations apply innermost first, the cube's own and then each bone's up to the root, so
		// a child moves with its parents.
		for (JsonObject at = bone; at != null; at = at.has("parent") ? byName.get(at.get("parent").getAsString()) : null)
			if (at.has("rotation")) p = rotate(p, vec(at, "pivot"), vec(at, "rotation"));
		return p;
	}

	/** Rotation in degrees about a pivot, applied Z, then Y, then X. */
	private static double[] rotate(double[] p, double[] pivot, double[] degrees) {
		double x = p[0] - pivot[0], y = p[1] - pivot[1], z = p[2] - pivot[2];
		double rz = Math.toRadians(degrees[2]), ry = Math.toRadians(degrees[1]), rx = Math.toRadians(degrees[0]);
		// Example: 90 degrees about z turns the offset (1, 0, 0) into (0, 1, 0).
		double x1 = x * Math.cos(rz) - y * Math.sin(rz), y1 = x * Math.sin(rz) + y * Math.cos(rz);
		double x2 = x1 * Math.cos(ry) + z * Math.sin(ry), z2 = -x1 * Math.sin(ry) + z * Math.cos(ry);
		double y3 = y1 * Math.cos(rx) - z2 * Math.sin(rx), z3 = y1 * Math.sin(rx) + z2 * Math.cos(rx);
		return new double[] {x2 + pivot[0], y3 + pivot[1], z3 + pivot[2]};
	}

	private static double[] vec(JsonObject o, String key) {
		// A missing key reads as the zero vector.
		return o.has(key) ? nums(o.getAsJsonArray(key)) : new double[3];
	}

	private static double[] nums(JsonArray a) {
		// The length follows the JSON array, so callers that index 0 to 2 need at least three
		// entries.
		double[] out = new double[a.size()];
		for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsDouble();
		return out;
	}
}
