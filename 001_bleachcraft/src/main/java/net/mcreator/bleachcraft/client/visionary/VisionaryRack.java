/*
 * Loads the visionary_gun_barrage OBJ and MTL files through the client resource manager on first
 * use and caches the result in static state. The MTL pass maps material names to diffuse textures.
 * The OBJ pass turns faces into per-material flat vertex arrays, all written as four-corner quads,
 * and recenters them on the bounding box of the positions. submit() draws the cached groups once
 * per instance, placed relative to the camera. reset() clears both the cache and the failure flag,
 * so the next submit parses again.
 */
package net.mcreator.bleachcraft.client.visionary;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The gun rack: the visionary_gun_barrage OBJ/MTL model, drawn as plain entity-cutout geometry
 * at each placed instance.
 */
final class VisionaryRack {
	private static final Identifier OBJ = Identifier.fromNamespaceAndPath("bleachcraft",
			"models/entity/visionary_gun_barrage.obj");
	private static final Identifier MTL = Identifier.fromNamespaceAndPath("bleachcraft",
			"models/entity/visionary_gun_barrage.mtl");
	/** Texture ids resolve relative to this folder. */
	private static final String TEXTURE_DIR = "models/entity/";

	/** One textured mesh part: non-indexed vertices as [x, y, z, u, v, nx, ny, nz]. */
	private record Group(RenderType type, float[] data) {
	}

	/**
	 * groups stays null until a load succeeds; failed stops repeated attempts after an exception.
	 */
	private static List<Group> groups;
	private static boolean failed;

	private VisionaryRack() {
	}

	static void reset() {
		groups = null;
		failed = false;
	}

	/**
	 * Parses the OBJ/MTL pair once from the resource manager, centered on the model's bounding box;
	 * a failed load is not retried until {@link #reset}.
	 */
	private static List<Group> groups() {
		// Returns null after a failure, which submit treats as nothing to draw.
		if (groups != null || failed)
			return groups;
		try {
			groups = load();
		} catch (Exception exception) {
			failed = true;
			BleachcraftMod.LOGGER.warn("Visionary gun rack failed to load ({})", OBJ, exception);
		}
		return groups;
	}

	private static List<Group> load() throws Exception {
		ResourceManager resources = Minecraft.getInstance().getResourceManager();
		Map<String, Identifier> textures = new HashMap<>();
		// A map_Kd line counts only after some newmtl line, and a later map_Kd for the same
		// material overwrites the earlier one.
		try (BufferedReader reader = resources.openAsReader(MTL)) {
			String material = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("newmtl "))
					material = line.substring("newmtl ".length()).trim();
				else if (material != null && line.startsWith("map_Kd "))
					textures.put(material, Identifier.fromNamespaceAndPath("bleachcraft",
							TEXTURE_DIR + line.substring("map_Kd ".length()).trim()));
			}
		}

		List<float[]> v = new ArrayList<>();
		List<float[]> vt = new ArrayList<>();
		List<float[]> vn = new ArrayList<>();
		// Ordered by each material's first usemtl, which also becomes the draw order.
		Map<String, FloatList> byMaterial = new LinkedHashMap<>();
		// Faces before any usemtl fall under "none" and are dropped later unless the MTL defines a
		// material with that name.
		String material = "none";
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		// -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
		// most negative.
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		try (BufferedReader reader = resources.openAsReader(OBJ)) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines shorter than two characters are skipped, which also keeps charAt(1) in
				// range.
				if (line.length() < 2)
					continue;
				char first = line.charAt(0);
				char second = line.charAt(1);
				if (first == 'v') {
					String[] p = line.trim().split("\\s+");
					// Only "v ", "vt" and "vn" lines are read; other v-lines are ignored.
					if (second == ' ') {
						float[] q = { Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]) };
						v.add(q);
						minX = Math.min(minX, q[0]);
						minY = Math.min(minY, q[1]);
						minZ = Math.min(minZ, q[2]);
						maxX = Math.max(maxX, q[0]);
						maxY = Math.max(maxY, q[1]);
						maxZ = Math.max(maxZ, q[2]);
					} else if (second == 't')
						vt.add(new float[] { Float.parseFloat(p[1]), Float.parseFloat(p[2]) });
					else if (second == 'n')
						vn.add(new float[] { Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]) });
				} else if (first == 'f' && second == ' ') {
					String[] p = line.trim().split("\\s+");
					// n is the number of corner tokens after "f"; faces with fewer than 3 corners
					// are skipped.
					int n = p.length - 1;
					if (n < 3)
						continue;
					float[][] corners = new float[n][];
					for (int i = 0; i < n; i++)
						corners[i] = vertex(p[i + 1], v, vt, vn);
					FloatList out = byMaterial.computeIfAbsent(material, k -> new FloatList());
					// Quads are stored as they are. Other polygons are fanned from corner 0, so a
					// pentagon becomes (0,1,2), (0,2,3), (0,3,4), which is 12 stored vertices.
					if (n == 4) {
						for (float[] c : corners)
							out.add(c);
					} else
						// Fan triangles, each emitted as a quad with a repeated last corner.
						for (int i = 1; i + 1 < n; i++) {
							out.add(corners[0]);
							out.add(corners[i]);
							out.add(corners[i + 1]);
							out.add(corners[i + 1]);
						}
				} else if (line.startsWith("usemtl "))
					material = line.substring("usemtl ".length()).trim();
			}
		}

		// The center comes from every parsed position, including any vertex that no face uses.
		float cx = (minX + maxX) / 2.0F;
		float cy = (minY + maxY) / 2.0F;
		float cz = (minZ + maxZ) / 2.0F;
		List<Group> out = new ArrayList<>();
		for (Map.Entry<String, FloatList> e : byMaterial.entrySet()) {
			Identifier texture = textures.get(e.getKey());
			// Materials with no texture in the MTL are not drawn.
			if (texture == null)
				continue;
			float[] data = e.getValue().toArray();
			// Stride is 8 floats per vertex, and only x, y and z are shifted.
			for (int i = 0; i < data.length; i += 8) {
				data[i] -= cx;
				data[i + 1] -= cy;
				data[i + 2] -= cz;
			}
			out.add(new Group(RenderTypes.entityCutout(texture), data));
		}
		return List.copyOf(out);
	}

	/** "p/t/n" corner token -> [x,y,z (raw until centering), u, v, nx, ny, nz]. */
	private static float[] vertex(String token, List<float[]> v, List<float[]> vt, List<float[]> vn) {
		// Accepts "p", "p/t", "p//n" and "p/t/n"; a missing UV becomes (0,0), which stores v as 1,
		// and a missing normal points up.
		String[] idx = token.split("/");
		float[] p = v.get(index(idx[0], v.size()));
		float[] t = idx.length > 1 && !idx[1].isEmpty() ? vt.get(index(idx[1], vt.size())) : new float[] { 0, 0 };
		float[] n = idx.length > 2 && !idx[2].isEmpty() ? vn.get(index(idx[2], vn.size()))
				: new float[] { 0, 1, 0 };
		// V flips: OBJ runs bottom-up, the GL sampler top-down.
		return new float[] { p[0], p[1], p[2], t[0], 1.0F - t[1], n[0], n[1], n[2] };
	}

	/** OBJ indices are 1-based; negative ones count back from the end. */
	private static int index(String s, int size) {
		int i = Integer.parseInt(s);
		// For example, "3" maps to 2, and "-1" with a size of 10 maps to 9.
		return i < 0 ? size + i : i - 1;
	}

	/** One placed rack: world position, rotation, uniform scale and packed light. */
	record Instance(Vec3 at, Quaternionf rotation, float scale, int light) {
	}

	static void submit(SubmitNodeCollector collector, PoseStack stack, Vec3 camera, List<Instance> instances) {
		List<Group> mesh = groups();
		// Nothing is drawn if loading failed or there are no instances.
		if (mesh == null || instances.isEmpty())
			return;
		for (Instance weapon : instances) {
			stack.pushPose();
			// The translation is camera-relative, because the pose stack is assumed to be
			// camera-space.
			stack.translate(weapon.at().x - camera.x, weapon.at().y - camera.y, weapon.at().z - camera.z);
			stack.mulPose(weapon.rotation());
			stack.scale(weapon.scale(), weapon.scale(), weapon.scale());
			int light = weapon.light();
			for (Group group : mesh) {
				float[] d = group.data();
				collector.submitCustomGeometry(stack, group.type(), (pose, buffer) -> {
					Matrix4f m = pose.pose();
					Matrix3f nm = pose.normal();
					Vector3f p = new Vector3f();
					Vector3f n = new Vector3f();
					// The two vectors are allocated once per callback and reused for every vertex.
					for (int i = 0; i < d.length; i += 8) {
						m.transformPosition(d[i], d[i + 1], d[i + 2], p);
						nm.transform(d[i + 5], d[i + 6], d[i + 7], n);
						// Normals are renormalized after the normal matrix, because instance scale
						// changes their length; near-zero normals are left unchanged.
						float len = n.length();
						if (len > 1.0E-6F)
							n.div(len);
						// A color of -1 sets every ARGB bit, which means opaque white, so the
						// texture shows untinted.
						buffer.addVertex(p.x, p.y, p.z, -1, d[i + 3], d[i + 4], OverlayTexture.NO_OVERLAY,
								light, n.x, n.y, n.z);
					}
				});
			}
			// Each pushPose has a matching popPose, so every instance starts from the caller's
			// pose.
			stack.popPose();
		}
	}

	/** Growable float buffer for the parser. */
	private static final class FloatList {
		private float[] a = new float[4096];
		private int n;

		void add(float[] values) {
			if (n + values.length > a.length)
				a = Arrays.copyOf(a, Math.max(a.length * 2, n + values.length));
			System.arraycopy(values, 0, a, n, values.length);
			n += values.length;
		}

		float[] toArray() {
			return Arrays.copyOf(a, n);
		}
	}
}
