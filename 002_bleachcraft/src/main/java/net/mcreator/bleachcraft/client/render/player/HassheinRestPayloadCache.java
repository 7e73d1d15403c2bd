/*
 * Builds and caches a detached rest-pose snapshot of the two bleachcraft Hasshein outfit models,
 * and rechecks it against the live model on every use. prepare picks one of two slots by resource
 * path, drops all plans when the GeckoLib baked-model cache instance changes, and returns either a
 * still-valid cached Plan or a fresh one from buildDetached. buildDetached walks the named anchor
 * bones with snapshot, which records identities, raw float bits and cloned arrays under shared
 * size limits. bake then renders each non-anchor descendant's cubes once into per-node vertex
 * positions. validate and matches compare the live bones, cubes, quads and vertices against those
 * records, so a replaced or edited piece makes the plan unusable.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.BakedModelCache;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.deathdealing.HassheinPartOutline;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class HassheinRestPayloadCache {
	/**
	 * Plan.anchors and Plan.anchor(index) use these positions. Under an anchor, children whose
	 * names start with biped are left out of that anchor's subtree.
	 */
	private static final String[] ANCHORS =
			{"biped", "bipedBody", "bipedHead", "bipedRightArm", "bipedLeftArm", "bipedRightLeg", "bipedLeftLeg"};
	/**
	 * These caps count across one whole build through Limits, and exceeding any of them rejects
	 * the build. MAX_QUAD_SLOTS counts quad array slots, null ones included. Depth starts at 0 for
	 * anchors.
	 */
	private static final int MAX_NODES = 4096;
	private static final int MAX_CUBES = 8192;
	private static final int MAX_VERTICES = 262144;
	private static final int MAX_LINKS = MAX_CUBES;
	private static final int MAX_QUAD_SLOTS = 65536;
	private static final int MAX_DEPTH = 128;
	/**
	 * This is read once from a JVM system property at class load; when it is true, prepare returns
	 * null for every call.
	 */
	private static final boolean DISABLED = Boolean.getBoolean("bleachcraft.hassheinRestPayloads.disable");
	/**
	 * Slot 0 holds the plan for the deathdealing_hasshein_outfit path and slot 1 the plan for its
	 * _female variant.
	 */
	private static final Plan[] PLANS = new Plan[2];
	/**
	 * This is the cache instance the stored plans belong to. It is compared by identity, so any
	 * new cache instance discards both plans.
	 */
	private static BakedModelCache generation;

	private HassheinRestPayloadCache() {
	}

	public static boolean disabled() {
		return DISABLED;
	}

	/**
	 * After this, the next prepare call rebuilds from scratch.
	 */
	public static void clear() {
		Arrays.fill(PLANS, null);
		generation = null;
	}

	/**
	 * A plan is returned only when model is exactly the instance the current cache holds for
	 * resourceId. The only and kinds arguments narrow which bones have their cube data rechecked.
	 */
	static Plan prepare(Identifier resourceId, BakedGeoModel model, HassheinOutfitLayer.Kind only,
			Map<GeoBone, HassheinOutfitLayer.Kind> kinds) {
		if (DISABLED || resourceId == null || !resourceId.getNamespace().equals("bleachcraft"))
			return null;
		int slot = switch (resourceId.getPath()) {
			case "deathdealing_hasshein_outfit" -> 0;
			case "deathdealing_hasshein_outfit_female" -> 1;
			default -> -1;
		};
		if (slot < 0)
			return null;
		BakedModelCache current = GeckoLibResources.getBakedModels();
		if (generation != current) {
			clear();
			generation = current;
		}
		if (current.getModel(resourceId) != model)
			return null;
		// A cached plan that fails validation is dropped and this call returns null. The rebuild
		// happens on the next call, once the slot is empty.
		Plan cached = PLANS[slot];
		if (cached != null && cached.model == model) {
			if (validate(cached, only, kinds))
				return cached;
			PLANS[slot] = null;
			return null;
		}
		// Emptying the slot first means a failed build leaves no plan for an older model behind.
		PLANS[slot] = null;
		Plan built = buildDetached(model);
		if (built == null || !validate(built, only, kinds))
			return null;
		PLANS[slot] = built;
		return built;
	}

	/**
	 * Only plain BakedGeoModel instances are accepted, and subclasses get null. Every reject, and
	 * any other RuntimeException (for example an ArithmeticException from Math.multiplyExact or a
	 * failure while rendering a cube), ends in null rather than a partial plan.
	 */
	static Plan buildDetached(BakedGeoModel model) {
		if (model == null || model.getClass() != BakedGeoModel.class)
			return null;
		try {
			Limits limits = new Limits();
			Node[] anchors = new Node[ANCHORS.length];
			// This holds the bones on the current recursion path only, because snapshot removes
			// each one on exit. It therefore catches cycles but lets one bone appear in separate
			// branches.
			IdentityHashMap<GeoBone, Boolean> active = new IdentityHashMap<>();
			for (int i = 0; i < anchors.length; i++) {
				GeoBone bone = model.getBone(ANCHORS[i]).orElse(null);
				if (bone != null)
					anchors[i] = snapshot(bone, true, active, limits, 0);
			}
			// Push and pop stay balanced, so each anchor's children are baked from an identity
			// pose. Their positions are in the anchor's own space, without the anchor's transform.
			PoseStack stack = new PoseStack();
			HassheinPartOutline.Recorder recorder = new HassheinPartOutline.Recorder();
			for (Node anchor : anchors)
				if (anchor != null)
					for (Node child : anchor.children)
						if (child != null)
							bake(child, stack, recorder);
			return new Plan(model, anchors);
		} catch (RuntimeException unsupportedOrFailedBuild) {
			return null;
		}
	}

	/**
	 * Each anchor name must still resolve to the same bone, or still to none, and each recorded
	 * subtree must still match.
	 */
	static boolean validate(Plan plan, HassheinOutfitLayer.Kind only, Map<GeoBone, HassheinOutfitLayer.Kind> kinds) {
		if (plan == null)
			return false;
		for (int i = 0; i < plan.anchors.length; i++) {
			Node node = plan.anchors[i];
			if (plan.model.getBone(ANCHORS[i]).orElse(null) != (node == null ? null : node.bone))
				return false;
			if (node != null && !matches(node, only, kinds))
				return false;
		}
		return true;
	}

	/**
	 * Anchors record their transform and children but no cubes, while other nodes also capture
	 * every cube. The checks short-circuit in order, so nodes is counted before the cycle test
	 * runs.
	 */
	private static Node snapshot(GeoBone source, boolean anchor, IdentityHashMap<GeoBone, Boolean> active, Limits limits,
			int depth) {
		if (source == null || source.getClass() != CuboidGeoBone.class || !snapshotType(source) || depth > MAX_DEPTH
				|| ++limits.nodes > MAX_NODES || active.put(source, Boolean.TRUE) != null)
			reject();
		try {
			int[] transform = transformBits(source);
			GeoBone[] childArray = source.children();
			// Comparing against the remaining budget, rather than adding first, keeps the int sum
			// from overflowing.
			if (childArray == null || childArray.length > MAX_LINKS - limits.links)
				reject();
			limits.links += childArray.length;
			// childArray keeps the live array's identity while childEntries is a copy, so matches
			// can detect both a swapped array and an element changed in place.
			GeoBone[] childEntries = childArray.clone();
			Node[] children = new Node[childEntries.length];
			for (int i = 0; i < children.length; i++) {
				GeoBone child = childEntries[i];
				// Every child is type-checked, even one skipped just below.
				if (child == null || child.getClass() != CuboidGeoBone.class || !snapshotType(child))
					reject();
				// Skipped children keep a null slot, and both bake and matches pass over nulls.
				if (!anchor || !child.name().startsWith("biped"))
					children[i] = snapshot(child, false, active, limits, depth + 1);
			}
			CuboidGeoBone bone = (CuboidGeoBone) source;
			GeoCube[] cubeArray = bone.cubes;
			if (cubeArray == null)
				reject();
			// The cube budget is enforced only for non-anchor nodes, because anchors store no
			// CubeInputs.
			if (!anchor && cubeArray.length > MAX_CUBES - limits.cubes)
				reject();
			CubeInput[] cubes = new CubeInput[anchor ? 0 : cubeArray.length];
			limits.cubes += cubes.length;
			for (int i = 0; i < cubes.length; i++)
				cubes[i] = new CubeInput(cubeArray[i], limits);
			return new Node(bone, anchor, transform, childArray, childEntries, children, cubeArray, cubes);
		} finally {
			active.remove(source);
		}
	}

	/**
	 * This applies the bone's pivot and base rotation on top of its ancestors' transforms, renders
	 * its cubes into the shared recorder, and recurses with the transform still pushed, so
	 * children accumulate it.
	 */
	private static void bake(Node node, PoseStack stack, HassheinPartOutline.Recorder recorder) {
		stack.pushPose();
		try {
			node.bone.translateToPivotPoint(stack);
			stack.mulPose(
					new Quaternionf().rotationZYX(node.bone.baseRotZ(), node.bone.baseRotY(), node.bone.baseRotX()));
			node.bone.translateAwayFromPivotPoint(stack);
			// The count is reset for each node so that xyz holds only this node's vertices.
			recorder.count = 0;
			for (CubeInput cube : node.cubes) {
				stack.pushPose();
				cube.cube.render(stack, recorder, 15728880, OverlayTexture.NO_OVERLAY, -1);
				stack.popPose();
			}
			// The copy must happen before recursing, because children reset count and overwrite
			// the recorder's buffer.
			node.xyz = Arrays.copyOf(recorder.xyz, Math.multiplyExact(recorder.count, 3));
			for (Node child : node.children)
				if (child != null)
					bake(child, stack, recorder);
		} finally {
			stack.popPose();
		}
	}

	/**
	 * Transform bits and child-array identity and entries are checked for every node. Cube data is
	 * checked only for non-anchor nodes, and only those whose kind in kinds equals only, or all of
	 * them when only is null.
	 */
	private static boolean matches(Node node, HassheinOutfitLayer.Kind only,
			Map<GeoBone, HassheinOutfitLayer.Kind> kinds) {
		if (!snapshotType(node.bone) || !sameTransform(node.bone, node.transform)
				|| node.bone.children() != node.childArray || node.childArray.length != node.childEntries.length)
			return false;
		for (int i = 0; i < node.childEntries.length; i++)
			if (node.childArray[i] != node.childEntries[i] || !snapshotType(node.childEntries[i]))
				return false;
		if (!node.anchor && (only == null || kinds.get(node.bone) == only)) {
			if (node.bone.cubes != node.cubeArray || node.cubeArray.length != node.cubes.length)
				return false;
			for (int i = 0; i < node.cubes.length; i++)
				if (node.cubeArray[i] != node.cubes[i].cube || !node.cubes[i].matches())
					return false;
		}
		for (Node child : node.children)
			if (child != null && !matches(child, only, kinds))
				return false;
		return true;
	}

	/**
	 * A null frame snapshot counts as supported; any subclass of BoneSnapshot does not.
	 */
	private static boolean snapshotType(GeoBone bone) {
		return bone.frameSnapshot == null || bone.frameSnapshot.getClass() == BoneSnapshot.class;
	}

	/**
	 * Raw bits make the later comparison exact, so 0.0f and -0.0f differ, and non-finite values
	 * reject at build time.
	 */
	private static int[] transformBits(GeoBone bone) {
		float[] values = {bone.pivotX(), bone.pivotY(), bone.pivotZ(), bone.baseRotX(), bone.baseRotY(),
				bone.baseRotZ()};
		int[] bits = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			if (!Float.isFinite(values[i]))
				reject();
			bits[i] = Float.floatToRawIntBits(values[i]);
		}
		return bits;
	}

	private static boolean sameTransform(GeoBone bone, int[] bits) {
		return bits[0] == Float.floatToRawIntBits(bone.pivotX()) && bits[1] == Float.floatToRawIntBits(bone.pivotY())
				&& bits[2] == Float.floatToRawIntBits(bone.pivotZ())
				&& bits[3] == Float.floatToRawIntBits(bone.baseRotX())
				&& bits[4] == Float.floatToRawIntBits(bone.baseRotY())
				&& bits[5] == Float.floatToRawIntBits(bone.baseRotZ());
	}

	private static void reject() {
		throw new IllegalArgumentException("Unsupported Hasshein rest geometry");
	}

	/**
	 * anchors follows ANCHORS order, and a null entry means the model had no bone with that name.
	 */
	static final class Plan {
		private final BakedGeoModel model;
		private final Node[] anchors;

		private Plan(BakedGeoModel model, Node[] anchors) {
			this.model = model;
			this.anchors = anchors;
		}

		Node anchor(int index) {
			return anchors[index];
		}
	}

	static final class Node {
		private final CuboidGeoBone bone;
		private final boolean anchor;
		private final int[] transform;
		private final GeoBone[] childArray;
		private final GeoBone[] childEntries;
		private final Node[] children;
		private final GeoCube[] cubeArray;
		private final CubeInput[] cubes;
		/**
		 * This holds flat x, y, z triples of the node's baked vertex positions, filled by bake. It
		 * stays empty for anchors, which are never baked.
		 */
		private float[] xyz = new float[0];

		private Node(CuboidGeoBone bone, boolean anchor, int[] transform, GeoBone[] childArray, GeoBone[] childEntries,
				Node[] children, GeoCube[] cubeArray, CubeInput[] cubes) {
			this.bone = bone;
			this.anchor = anchor;
			this.transform = transform;
			this.childArray = childArray;
			this.childEntries = childEntries;
			this.children = children;
			this.cubeArray = cubeArray;
			this.cubes = cubes;
		}

		GeoBone bone() {
			return bone;
		}

		int childCount() {
			return children.length;
		}

		Node child(int index) {
			return children[index];
		}

		/**
		 * The node's positions are appended after out.count, doubling capacity until they fit. uv
		 * (2 floats per vertex) and normal (3 per vertex) grow in step, though only xyz is
		 * written. Example: with count 10, 4 own vertices and an xyz length of 32, end is 14,
		 * needed is 42, capacity becomes 64, and uv becomes 64/3*2 = 42.
		 */
		void appendOwnXyz(HassheinPartOutline.Recorder out) {
			int added = xyz.length / 3;
			int end = Math.addExact(out.count, added);
			int needed = Math.multiplyExact(end, 3);
			if (needed > out.xyz.length) {
				int capacity = out.xyz.length;
				while (capacity < needed)
					capacity = Math.multiplyExact(capacity, 2);
				out.xyz = Arrays.copyOf(out.xyz, capacity);
				out.uv = Arrays.copyOf(out.uv, Math.multiplyExact(capacity / 3, 2));
				out.normal = Arrays.copyOf(out.normal, capacity);
			}
			System.arraycopy(xyz, 0, out.xyz, Math.multiplyExact(out.count, 3), xyz.length);
			out.count = end;
		}
	}

	/**
	 * A cube's pivot, rotation and size are held both by reference and as raw double bits. Its
	 * quad array and each quad's vertex array are held by identity and as copies. Null quads are
	 * allowed and skipped.
	 */
	private static final class CubeInput {
		private final GeoCube cube;
		private final Vec3 pivot;
		private final Vec3 rotation;
		private final Vec3 size;
		private final long[] vectorBits;
		private final GeoQuad[] quadArray;
		private final GeoQuad[] quadEntries;
		private final GeoVertex[][] vertexArrays;
		private final GeoVertex[][] vertexEntries;

		private CubeInput(GeoCube cube, Limits limits) {
			if (cube == null)
				reject();
			this.cube = cube;
			pivot = cube.pivot();
			rotation = cube.rotation();
			size = cube.size();
			vectorBits = new long[9];
			captureVector(pivot, vectorBits, 0);
			captureVector(rotation, vectorBits, 3);
			captureVector(size, vectorBits, 6);
			quadArray = cube.quads();
			if (quadArray == null || quadArray.length > MAX_QUAD_SLOTS - limits.quads)
				reject();
			limits.quads += quadArray.length;
			quadEntries = quadArray.clone();
			vertexArrays = new GeoVertex[quadEntries.length][];
			vertexEntries = new GeoVertex[quadEntries.length][];
			for (int i = 0; i < quadEntries.length; i++) {
				GeoQuad quad = quadEntries[i];
				if (quad == null)
					continue;
				if (!Float.isFinite(quad.normalX()) || !Float.isFinite(quad.normalY())
						|| !Float.isFinite(quad.normalZ()))
					reject();
				GeoVertex[] vertices = quad.vertices();
				if (vertices == null || vertices.length > MAX_VERTICES - limits.vertices)
					reject();
				limits.vertices += vertices.length;
				vertexArrays[i] = vertices;
				vertexEntries[i] = vertices.clone();
				for (GeoVertex vertex : vertices)
					if (vertex == null || !Float.isFinite(vertex.posX()) || !Float.isFinite(vertex.posY())
							|| !Float.isFinite(vertex.posZ()) || !Float.isFinite(vertex.texU())
							|| !Float.isFinite(vertex.texV()))
						reject();
			}
		}

		/**
		 * Vectors must be the same instances and still hold the same bits, which catches both
		 * replacement and in-place mutation. Vertex coordinates and quad normals are checked only
		 * at build time; here only identities are compared.
		 */
		private boolean matches() {
			if (cube.pivot() != pivot || cube.rotation() != rotation || cube.size() != size
					|| !sameVector(pivot, vectorBits, 0) || !sameVector(rotation, vectorBits, 3)
					|| !sameVector(size, vectorBits, 6) || cube.quads() != quadArray)
				return false;
			for (int i = 0; i < quadEntries.length; i++) {
				GeoQuad quad = quadArray[i];
				if (quad != quadEntries[i])
					return false;
				if (quad == null)
					continue;
				GeoVertex[] vertices = quad.vertices();
				if (vertices != vertexArrays[i] || vertices.length != vertexEntries[i].length)
					return false;
				for (int v = 0; v < vertices.length; v++)
					if (vertices[v] != vertexEntries[i][v])
						return false;
			}
			return true;
		}

		/**
		 * Only the exact Vec3 class with finite components is accepted.
		 */
		private static void captureVector(Vec3 vector, long[] bits, int offset) {
			if (vector == null || vector.getClass() != Vec3.class || !Double.isFinite(vector.x)
					|| !Double.isFinite(vector.y) || !Double.isFinite(vector.z))
				reject();
			bits[offset] = Double.doubleToRawLongBits(vector.x);
			bits[offset + 1] = Double.doubleToRawLongBits(vector.y);
			bits[offset + 2] = Double.doubleToRawLongBits(vector.z);
		}

		private static boolean sameVector(Vec3 vector, long[] bits, int offset) {
			return vector.getClass() == Vec3.class && bits[offset] == Double.doubleToRawLongBits(vector.x)
					&& bits[offset + 1] == Double.doubleToRawLongBits(vector.y)
					&& bits[offset + 2] == Double.doubleToRawLongBits(vector.z);
		}
	}

	/**
	 * These are running totals for one buildDetached call, checked against the MAX_ constants.
	 */
	private static final class Limits {
		int nodes;
		int cubes;
		int vertices;
		int links;
		int quads;
	}
}
