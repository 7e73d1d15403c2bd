/*
 * Walks a GeckoLib baked model's bone tree into an immutable template of cubes and quads, caches
 * it per model and selector, and then checks each later submission against that template. lookup
 * clears every cached handle when GeckoLib hands back a different baked-model cache instance,
 * bumps a generation counter, and caps both the handle count and the summed byte estimate per
 * generation. A Handle starts one CaptureBuilder per submission. Its cube calls must arrive in the
 * template's depth-first cube order with one shared color, light and overlay. finish marks the
 * submission eligible only when every bone got a pose and the handle is still current, and each
 * submitted cube is kept for replay either way.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import com.geckolib.cache.BakedModelCache;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/** Derives an immutable cut topology from Gecko's baked models. */
public final class RigidGroupCapture {
	/**
	 * Per cache generation: at most 32 successful handles, 1 MiB estimated per template, and 16
	 * MiB summed over all templates.
	 */
	private static final int MAX_TEMPLATES = 32, MAX_TEMPLATE_BYTES = 1 << 20, MAX_STATIC_BYTES = 16 << 20;
	/** Values are selector/template records keyed by the identity of Gecko's baked model. */
	private static final IdentityHashMap<BakedGeoModel, Map<String, Handle>> HANDLES = new IdentityHashMap<>();
	/**
	 * The baked-model cache instance the cached handles were built from; seeing a different
	 * instance starts a new generation.
	 */
	private static BakedModelCache cache;
	private static long generation;
	private static int staticBytes;
	private static int handleCount;

	private RigidGroupCapture() {}

	/**
	 * A null root makes Builder.visit select every bone, so the body template covers the whole
	 * model.
	 */
	public static synchronized Handle body(BakedGeoModel model) { return lookup(model, "#body", null); }

	/**
	 * Derives a cut of the model rooted at the named bone (matched case-insensitively), including
	 * all of its descendants.
	 */
	public static synchronized Handle selected(BakedGeoModel model, String selectedRoot) {
		// The selector key uses the trimmed, lower-cased name, so " Arm" and "arm" share one
		// cached handle.
		return lookup(model, "#selected/" + normalized(selectedRoot), selectedRoot);
	}

	private static Handle lookup(BakedGeoModel model, String selectorKey, String selectedRoot) {
		BakedModelCache current = GeckoLibResources.getBakedModels();
		if (current == null || model == null || model.isMissingno())
			return null;
		// GeckoLib swapped its cache, so every handle and both budgets are dropped and templates
		// from the previous generation are never returned again.
		if (cache != current) {
			HANDLES.clear();
			staticBytes = handleCount = 0;
			cache = current;
			generation++;
		}
		// Only successful builds are stored, so a selector that failed is rebuilt on each call.
		Map<String, Handle> bySelector = HANDLES.computeIfAbsent(model, ignored -> new HashMap<>());
		Handle existing = bySelector.get(selectorKey);
		if (existing != null)
			return existing;
		// The cap counts stored handles only; once 32 exist, new selectors get null until the next
		// generation.
		if (handleCount >= MAX_TEMPLATES)
			return null;
		Identifier resource = null;
		// The resource id is found by identity scan of the live cache; a model that is no longer
		// in it yields null.
		for (Map.Entry<Identifier, BakedGeoModel> entry : current.cache().entrySet()) {
			if (entry.getValue() == model) {
				resource = entry.getKey();
				break;
			}
		}
		if (resource == null)
			return null;
		try {
			Builder builder = new Builder();
			// Ids are assigned in depth-first preorder across all top-level bones, which is the
			// order CaptureBuilder later expects cubes in.
			for (GeoBone root : model.topLevelBones()) {
				builder.visit(root, selectedRoot, false);
			}
			// The cut must have 1 to 7 bones with cubes and 1 to 42 cubes; Template rejects other
			// bone counts as well.
			if (builder.bones.isEmpty() || builder.bones.size() > 7
					|| builder.cubes.isEmpty() || builder.cubes.size() > 42)
				return null;
			// Estimate is 572 bytes per quad plus 2016 fixed, e.g. 42 cubes with 6 quads each
			// gives 252 × 572 + 2016 = 146160. Overflow throws ArithmeticException, which the
			// catch below turns into null.
			int bytes = Math.addExact(Math.multiplyExact(builder.quads.size(), 572), 2016);
			// Enforce both the per-template and the per-generation budget.
			if (bytes > MAX_TEMPLATE_BYTES || bytes > MAX_STATIC_BYTES - staticBytes)
				return null;
			RigidGroupContracts.Template template = new RigidGroupContracts.Template(
					resource + selectorKey, generation, builder.cubes, builder.quads, builder.bones.size(), bytes);
			Handle handle = new Handle(current, model, resource, template, builder.bones, builder.cubeIds);
			bySelector.put(selectorKey, handle);
			handleCount++;
			staticBytes += bytes;
			return handle;
		} catch (RuntimeException unsupported) {
			return null;
		}
	}

	private static String normalized(String name) { return name == null ? "" : name.trim().toLowerCase(Locale.ROOT); }

	/** Copies the exact Gecko pose supplied to one original cube submission for its safe fallback. */
	public record ReplayCube(GeoCube cube, PoseStack.Pose pose, int color, int light, int overlay) {
		/**
		 * The pose is copied on entry and on every read, so later changes to the caller's
		 * PoseStack cannot alter the replay.
		 */
		public ReplayCube { pose = pose.copy(); }

		public PoseStack.Pose pose() { return pose.copy(); }
	}

	/** Result of capturing one original GeckoLib submission. */
	public record Captured(RigidGroupContracts.Actor actor, RigidGroupContracts.IrisIds irisIds,
			List<ReplayCube> replay, boolean residentEligible) {
		public Captured { replay = List.copyOf(replay); }
	}

	/**
	 * Ties a template to the exact cache and model instances it was derived from.
	 */
	public static final class Handle {
		private final BakedModelCache bakedCache;
		private final BakedGeoModel model;
		private final Identifier resource;
		private final RigidGroupContracts.Template template;
		private final IdentityHashMap<GeoBone, Integer> bones;
		private final IdentityHashMap<GeoCube, Integer> cubeIds;

		private Handle(BakedModelCache bakedCache, BakedGeoModel model, Identifier resource,
				RigidGroupContracts.Template template, IdentityHashMap<GeoBone, Integer> bones,
				IdentityHashMap<GeoCube, Integer> cubeIds) {
			this.bakedCache = bakedCache;
			this.model = model;
			this.resource = resource;
			this.template = template;
			this.bones = new IdentityHashMap<>(bones);
			this.cubeIds = new IdentityHashMap<>(cubeIds);
		}

		public RigidGroupContracts.Template template() { return template; }

		/** Checks against the live baked-model cache on every call. */
		public boolean current() {
			// True only while GeckoLib still returns the same cache and that cache still maps the
			// resource to the same model instance.
			return GeckoLibResources.getBakedModels() == bakedCache && bakedCache.cache().get(resource) == model;
		}

		public CaptureBuilder begin(RigidGroupContracts.IrisIds ids) {
			return new CaptureBuilder(this, ids);
		}
	}

	public static final class CaptureBuilder {
		private final Handle handle;
		private final RigidGroupContracts.IrisIds ids;
		private final List<ReplayCube> replay = new ArrayList<>();
		private final RigidGroupContracts.BonePose[] palette;
		/**
		 * The cube id the next call must carry; it advances only when both the cube and its bone
		 * are known to the template.
		 */
		private int expectedCube;
		private int color, light, overlay;
		private boolean uniform = true;

		private CaptureBuilder(Handle handle, RigidGroupContracts.IrisIds ids) {
			this.handle = handle;
			this.ids = ids;
			palette = new RigidGroupContracts.BonePose[handle.template.boneCount()];
		}

		/** Failure intentionally does not throw, allowing original submission/replay to continue. */
		public void cube(GeoBone bone, GeoCube cube, PoseStack.Pose pose, int color, int light, int overlay) {
			// Each cube is recorded before any check, so the replay always holds the full
			// submission even when it cannot go resident.
			replay.add(new ReplayCube(cube, pose, color, light, overlay));
			Integer cubeId = handle.cubeIds.get(cube), boneId = handle.bones.get(bone);
			// Cubes must come as template ids 0, 1, 2…; e.g. a template with ids 0, 1, 2 submitted
			// as 0 then 2 fails on the second call, since 2 ≠ 1.
			if (cubeId == null || boneId == null || cubeId != expectedCube++) {
				uniform = false;
				return;
			}
			// The first cube fixes color, light and overlay; any later difference makes the
			// submission non-uniform.
			if (replay.size() == 1) {
				this.color = color;
				this.light = light;
				this.overlay = overlay;
			} else if (this.color != color || this.light != light || this.overlay != overlay) {
				uniform = false;
			}
			// The first cube of each bone supplies that bone's palette entry; later cubes of the
			// same bone are not compared.
			if (palette[boneId] != null)
				return;
			// The pose class only gains this interface through a mixin, hence the cast to Object.
			if ((Object) pose instanceof RigidPoseAccess access) {
				float[] position = new float[16];
				// JOML writes the matrix column-major into the array, matching BonePose.
				pose.pose().get(position);
				Matrix3f normal = pose.normal();
				// Each column of the 3×3 normal matrix is padded with a zero, and the last column
				// is (0, 0, 0, 1).
				float[] normal4 = {normal.m00(), normal.m01(), normal.m02(), 0.0F,
						normal.m10(), normal.m11(), normal.m12(), 0.0F,
						normal.m20(), normal.m21(), normal.m22(), 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
				palette[boneId] = new RigidGroupContracts.BonePose(position, normal4,
						access.bleachcraft$trustedNormals());
			} else
				uniform = false;
		}

		public Captured finish() {
			// Eligible needs order and lighting uniform, every template cube seen, a pose for
			// every bone, and a handle still current; otherwise the actor is null.
			boolean eligible = uniform && expectedCube == handle.template.cubes().size()
					&& Arrays.stream(palette).allMatch(java.util.Objects::nonNull) && handle.current();
			RigidGroupContracts.Actor actor = eligible
					? new RigidGroupContracts.Actor(Arrays.asList(palette), color, light, overlay, ids) : null;
			return new Captured(actor, ids, replay, eligible);
		}
	}

	private static final class Builder {
		final IdentityHashMap<GeoBone, Integer> bones = new IdentityHashMap<>();
		final IdentityHashMap<GeoCube, Integer> cubeIds = new IdentityHashMap<>();
		final List<RigidGroupContracts.Cube> cubes = new ArrayList<>();
		final List<RigidGroupContracts.Quad> quads = new ArrayList<>();

		void visit(GeoBone bone, String selectedRoot, boolean selectedAncestor) {
			// A bone is selected with no root, under a selected ancestor, or by a name match, so
			// each matching bone brings its whole subtree.
			boolean selected = selectedRoot == null || selectedAncestor
					|| normalized(selectedRoot).equals(normalized(bone.name()));
			// Bones without cubes get no id, but their children are still visited below.
			if (selected && bone instanceof CuboidGeoBone cuboid && cuboid.cubes.length != 0) {
				int boneId = bones.size();
				bones.put(bone, boneId);
				for (GeoCube cube : cuboid.cubes) {
					int cubeId = cubes.size();
					cubeIds.put(cube, cubeId);
					boolean rotated = cube.rotation().z != 0 || cube.rotation().y != 0 || cube.rotation().x != 0;
					Quaternionf q = new Quaternionf();
					if (rotated) {
						double x = cube.rotation().x, y = cube.rotation().y, z = cube.rotation().z;
						// A single-axis rotation uses that axis alone; a mixed one uses
						// rotationZYX with angles z, y, x.
						if (x == 0 && y == 0)
							q.rotationZ((float) z);
						else if (x == 0 && z == 0)
							q.rotationY((float) y);
						else if (y == 0 && z == 0)
							q.rotationX((float) x);
						else
							q.rotationZYX((float) z, (float) y, (float) x);
					}
					// Pivot is scaled by 1/16; the flat flags record zero-size axes.
					cubes.add(new RigidGroupContracts.Cube(boneId, (float) (cube.pivot().x / 16.0D),
							(float) (cube.pivot().y / 16.0D), (float) (cube.pivot().z / 16.0D),
							q.x, q.y, q.z, q.w, rotated, cube.size().x == 0, cube.size().y == 0,
							cube.size().z == 0));
					for (GeoQuad quad : cube.quads()) {
						// Null quads are skipped, so a cube can contribute fewer than six.
						if (quad == null)
							continue;
						List<RigidGroupContracts.Vertex> vertices = new ArrayList<>(4);
						for (GeoVertex vertex : quad.vertices())
							vertices.add(new RigidGroupContracts.Vertex(vertex.posX(), vertex.posY(), vertex.posZ(),
									vertex.texU(), vertex.texV()));
						// Throws before Quad's own check; lookup catches it and returns null.
						if (vertices.size() != 4)
							throw new IllegalStateException("Unsupported Gecko quad");
						quads.add(new RigidGroupContracts.Quad(cubeId, boneId, vertices,
								quad.normalX(), quad.normalY(), quad.normalZ()));
					}
				}
			}
			// Children always get visited, and a selected parent passes selection down.
			for (GeoBone child : bone.children())
				visit(child, selectedRoot, selected);
		}
	}
}
