package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One authored triangle mesh of cloth for the body, riding an anchor bone.
 * The file keeps its vertex positions in sixteenths of a block:
 *
 * <pre>
 * "format": "bleachcraft_garment_mesh", "version": 1,
 * "anchor": "bipedBody", "texture": "...png",
 * "vertices": [[x, y, z, u, v], ...],
 * "triangles": [[0, 1, 2], ...]
 * </pre>
 *
 * Parsed once and cached; a missing or corrupt file yields no mesh instead of
 * breaking the render.
 */
final class GarmentMesh {
	static final String FORMAT = "bleachcraft_garment_mesh";
	private static final String ROOT = "/assets/bleachcraft/garment_meshes/";
	/**
	 * Failed loads are cached as empty, so a bad file is read and logged only once until
	 * clearCache.
	 */
	private static final Map<String, Optional<GarmentMesh>> CACHE = new HashMap<>();

	final String anchor;
	final String texture;
	final float[] rest;
	final float[] uv;
	final int[] triangles;
	final float[] restNormals;

	private GarmentMesh(String anchor, String texture, float[] rest, float[] uv, int[] triangles) {
		this.anchor = anchor;
		this.texture = texture;
		this.rest = rest;
		this.uv = uv;
		this.triangles = triangles;
		this.restNormals = normals(rest, triangles);
	}

	int vertexCount() {
		return rest.length / 3;
	}

	int triangleCount() {
		return triangles.length / 3;
	}

	/** A plain file name only, so a garment can never point outside the mesh folder. */
	static boolean validName(String name) {
		// The extra ".." check rejects names the pattern would let through, such as
		// "a..mesh.json".
		return name != null && name.matches("[a-z0-9_.-]+\\.mesh\\.json") && !name.contains("..");
	}

	/**
	 * Reads one mesh, rejecting non-finite positions and bad indices up front
	 * so rendering never range-checks.
	 */
	static GarmentMesh parse(JsonObject json) {
		if (!json.has("format") || !FORMAT.equals(json.get("format").getAsString())) {
			throw new IllegalArgumentException("not a " + FORMAT);
		}
		// A missing version is accepted and read as version 1.
		if (json.has("version") && json.get("version").getAsInt() != 1) {
			throw new IllegalArgumentException("unsupported garment mesh version " + json.get("version"));
		}
		String anchor = json.has("anchor") ? json.get("anchor").getAsString() : "bipedBody";
		String texture = json.has("texture") ? json.get("texture").getAsString() : null;
		JsonArray vertices = json.getAsJsonArray("vertices");
		JsonArray faces = json.getAsJsonArray("triangles");
		if (vertices == null || faces == null || vertices.isEmpty() || faces.isEmpty()) {
			throw new IllegalArgumentException("a garment mesh needs vertices and triangles");
		}
		int n = vertices.size();
		float[] rest = new float[n * 3];
		float[] uv = new float[n * 2];
		for (int i = 0; i < n; i++) {
			JsonArray v = vertices.get(i).getAsJsonArray();
			if (v.size() < 5) {
				throw new IllegalArgumentException("vertex " + i + " needs x, y, z, u, v");
			}
			for (int k = 0; k < 3; k++) {
				float value = v.get(k).getAsFloat();
				if (!Float.isFinite(value)) {
					throw new IllegalArgumentException("vertex " + i + " is not finite");
				}
				// Sixteenths of a block become blocks; for example 8 becomes 0.5.
				rest[i * 3 + k] = value / 16.0F;
			}
			// UVs are stored as they are and not checked for finiteness.
			uv[i * 2] = v.get(3).getAsFloat();
			uv[i * 2 + 1] = v.get(4).getAsFloat();
		}
		int[] triangles = new int[faces.size() * 3];
		for (int t = 0; t < faces.size(); t++) {
			JsonArray f = faces.get(t).getAsJsonArray();
			if (f.size() != 3) {
				throw new IllegalArgumentException("triangle " + t + " needs three indices");
			}
			for (int k = 0; k < 3; k++) {
				int index = f.get(k).getAsInt();
				if (index < 0 || index >= n) {
					throw new IllegalArgumentException("triangle " + t + " names no vertex " + index);
				}
				triangles[t * 3 + k] = index;
			}
		}
		return new GarmentMesh(anchor, texture, rest, uv, triangles);
	}

	/** The mesh behind a resource, or empty when it is absent or unreadable. */
	static synchronized Optional<GarmentMesh> load(String name) {
		// Synchronized, because the HashMap is not thread-safe and read runs inside
		// computeIfAbsent.
		return CACHE.computeIfAbsent(name, GarmentMesh::read);
	}

	private static Optional<GarmentMesh> read(String name) {
		if (!validName(name)) {
			return Optional.empty();
		}
		try (var stream = GarmentMesh.class.getResourceAsStream(ROOT + name)) {
			if (stream == null) {
				BleachcraftMod.LOGGER.warn("Missing garment mesh {}", name);
				return Optional.empty();
			}
			try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				return Optional.of(parse(JsonParser.parseReader(reader).getAsJsonObject()));
			}
		} catch (IOException | RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Ignoring garment mesh {}: {}", name, exception.toString());
			return Optional.empty();
		}
	}

	static synchronized void clearCache() {
		CACHE.clear();
	}

	/** Positions and normals bent to one sampled pose; everything else is fixed. */
	record Posed(float[] positions, float[] normals) {
	}

	/** The mesh in its rest pose. */
	Posed atRest() {
		// The rest arrays are shared, not copied; callers must not write into a Posed.
		return new Posed(rest, restNormals);
	}

	/**
	 * Moves every vertex with the deformer and recomputes shading from the
	 * bent sheet. Rigid points stay where they are, and a vertex that deforms
	 * to a non-finite position falls back to its rest position.
	 */
	Posed pose(HairPhysics.Deformer skin) {
		if (skin == null) {
			return atRest();
		}
		float[] out = new float[rest.length];
		Vector3f point = new Vector3f();
		Quaternionf turn = new Quaternionf();
		for (int i = 0; i < rest.length; i += 3) {
			point.set(rest[i], rest[i + 1], rest[i + 2]);
			// Rigid points keep the rest position, which is already in point.
			Vector3f moved = skin.rigidAt(point) ? point : skin.deform(point, turn);
			if (!moved.isFinite()) {
				// The reset writes into point, which is safe because the next iteration sets it
				// again first.
				moved = point.set(rest[i], rest[i + 1], rest[i + 2]);
			}
			out[i] = moved.x;
			out[i + 1] = moved.y;
			out[i + 2] = moved.z;
		}
		return new Posed(out, normals(out, triangles));
	}

	/** Smooth shading: the area-weighted face normals summed at every vertex. */
	static float[] normals(float[] positions, int[] triangles) {
		float[] n = new float[positions.length];
		for (int t = 0; t < triangles.length; t += 3) {
			int a = triangles[t] * 3;
			int b = triangles[t + 1] * 3;
			int c = triangles[t + 2] * 3;
			float ux = positions[b] - positions[a], uy = positions[b + 1] - positions[a + 1],
					uz = positions[b + 2] - positions[a + 2];
			float vx = positions[c] - positions[a], vy = positions[c + 1] - positions[a + 1],
					vz = positions[c + 2] - positions[a + 2];
			// The cross product is not normalized, so its length is twice the triangle's area;
			// bigger faces count more at shared vertices.
			float nx = uy * vz - uz * vy;
			float ny = uz * vx - ux * vz;
			float nz = ux * vy - uy * vx;
			for (int k : new int[]{a, b, c}) {
				n[k] += nx;
				n[k + 1] += ny;
				n[k + 2] += nz;
			}
		}
		for (int i = 0; i < n.length; i += 3) {
			float length = (float) Math.sqrt(n[i] * n[i] + n[i + 1] * n[i + 1] + n[i + 2] * n[i + 2]);
			// A vertex with no area around it, or with opposing faces that cancel, gets straight
			// up instead of a zero or NaN normal.
			if (length < 1.0e-12F) {
				n[i] = 0.0F;
				n[i + 1] = 1.0F;
				n[i + 2] = 0.0F;
			} else {
				n[i] /= length;
				n[i + 1] /= length;
				n[i + 2] /= length;
			}
		}
		return n;
	}

	/** Writes each triangle as a quad whose last vertex is repeated. */
	void emit(VertexConsumer consumer, PoseStack.Pose pose, Posed posed, int light, int overlay, int color) {
		float[] p = posed.positions();
		float[] n = posed.normals();
		for (int t = 0; t < triangles.length; t += 3) {
			vertex(consumer, pose, p, n, triangles[t], light, overlay, color);
			vertex(consumer, pose, p, n, triangles[t + 1], light, overlay, color);
			vertex(consumer, pose, p, n, triangles[t + 2], light, overlay, color);
			vertex(consumer, pose, p, n, triangles[t + 2], light, overlay, color);
		}
	}

	private void vertex(VertexConsumer consumer, PoseStack.Pose pose, float[] p, float[] n, int index, int light,
			int overlay, int color) {
		int k = index * 3;
		consumer.addVertex(pose, p[k], p[k + 1], p[k + 2]).setColor(color).setUv(uv[index * 2], uv[index * 2 + 1])
				.setOverlay(overlay).setLight(light).setNormal(pose, n[k], n[k + 1], n[k + 2]);
	}
}
