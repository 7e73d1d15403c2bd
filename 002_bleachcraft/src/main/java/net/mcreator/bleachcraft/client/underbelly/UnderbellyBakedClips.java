package net.mcreator.bleachcraft.client.underbelly;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Bakes Underbelly model clips into per-step vertex position arrays. Each clip
 * is posed through the real renderer at {@link #HZ} steps per second, with a
 * recording vertex consumer standing in for the buffer, and a cube table maps
 * the recorded vertices back to their bones.
 */
final class UnderbellyBakedClips {

	private UnderbellyBakedClips() {
	}

	/** Bake sample rate, in steps per second. */
	static final int HZ = 40;

	/** A contiguous run of baked vertices belonging to one cube, with its bone route and bone name. */
	record Cube(int first, int count, int route, String bone) {}

	/** A baked clip: per-step vertex positions, the vertices' UVs, and each
	 * vertex's 0..1 position within its cube's bounds. */
	record Baked(String model, int vertices, float[] uv, float[] box, float[][] steps, double length, Cube[] cubes) {
		/**
		 * A failed bake is stored with zero vertices, so it reports empty.
		 */
		boolean empty() {
			return vertices == 0;
		}

		/** Fill the two steps around a time and the blend between them:
		 * wrapped when {@code loop}, otherwise clamped. */
		void stepAt(double seconds, boolean loop, int[] pair, float[] blend) {
			int n = steps.length;
			double t = seconds;
			// Floor-based wrap keeps negative times inside [0, length) as well.
			if (loop && length > 0.0) t -= Math.floor(t / length) * length;
			// f is the time in steps. For a length of 1.0 and t 0.51, f is 20.4, giving steps 20
			// and 21 with blend 0.4.
			double f = Math.clamp(t, 0.0, length) * HZ;
			pair[0] = Math.min(n - 1, (int) Math.floor(f));
			// At the last step both entries of the pair are the same step.
			pair[1] = Math.min(n - 1, pair[0] + 1);
			blend[0] = (float) (f - pair[0]);
		}
	}

	/**
	 * Cube runs and per-vertex box fractions, built by walking the model's
	 * bones in the same order they render.
	 */
	private static final class Table {
		final List<Cube> list = new ArrayList<>();
		float[] box = new float[256 * 3];
		int vertices;
		Cube[] cubes;

		/** Add every cube of a bone, then of its children. */
		void add(GeoBone bone) {
			// Only cuboid bones carry cubes, but children of every bone are still walked.
			if (bone instanceof CuboidGeoBone dyn && dyn.cubes != null) {
				int route = UnderbellyModels.routeOf(bone);
				for (GeoCube cube : dyn.cubes) addCube(cube, route, bone.name());
			}
			GeoBone[] children = bone.children();
			if (children != null) for (GeoBone child : children) add(child);
		}

		private void addCube(GeoCube cube, int route, String bone) {
			float mnX = Float.MAX_VALUE, mnY = Float.MAX_VALUE, mnZ = Float.MAX_VALUE;
			float mxX = -Float.MAX_VALUE, mxY = -Float.MAX_VALUE, mxZ = -Float.MAX_VALUE;
			int count = 0;
			// First pass finds the cube's bounds. The second pass must visit vertices in the same
			// order, null quads skipped, so the fractions line up with the render.
			for (GeoQuad quad : cube.quads()) {
				if (quad == null) continue;
				for (GeoVertex v : quad.vertices()) {
					mnX = Math.min(mnX, v.posX()); mnY = Math.min(mnY, v.posY()); mnZ = Math.min(mnZ, v.posZ());
					mxX = Math.max(mxX, v.posX()); mxY = Math.max(mxY, v.posY()); mxZ = Math.max(mxZ, v.posZ());
					count++;
				}
			}
			if (count == 0) return;
			int first = vertices;
			// Grows by doubling, or straight to the needed size when doubling is not enough.
			if ((vertices + count) * 3 > box.length) box = Arrays.copyOf(box, Math.max(box.length * 2, (vertices + count) * 3));
			float dxI = mxX - mnX, dyI = mxY - mnY, dzI = mxZ - mnZ;
			for (GeoQuad quad : cube.quads()) {
				if (quad == null) continue;
				for (GeoVertex v : quad.vertices()) {
					int o = vertices++ * 3;
					// A flat axis has no extent, so its vertices sit at the middle, 0.5.
					box[o] = dxI > 1e-6f ? (v.posX() - mnX) / dxI : 0.5f;
					box[o + 1] = dyI > 1e-6f ? (v.posY() - mnY) / dyI : 0.5f;
					box[o + 2] = dzI > 1e-6f ? (v.posZ() - mnZ) / dzI : 0.5f;
				}
			}
			// The run records vertices in render order; Cube.first indexes the baked vertex
			// arrays.
			list.add(new Cube(first, count, route, bone));
		}

		void finish() {
			// Trims the growth slack so box holds exactly vertices * 3 floats.
			box = Arrays.copyOf(box, vertices * 3);
			cubes = list.toArray(new Cube[0]);
		}
	}

	/** Time budget for one {@link #bakePending} call; requests past it stay pending. */
	private static final long BAKE_BUDGET_NANOS = 6_000_000L;
	private static final Map<String, Baked> BAKED = new LinkedHashMap<>();
	private static final Map<String, Request> PENDING = new LinkedHashMap<>();

	/** One pending bake request. */
	private record Request(String model, String clip, double length) {}

	private static String key(String model, String clip) {
		return model + "#" + clip;
	}

	/** The bake, or {@code null} when not baked yet; unbaked clips are queued once. */
	static Baked get(String model, String clip) {
		String key = key(model, clip);
		Baked baked = BAKED.get(key);
		// putIfAbsent queues a clip only once. The 0.05 s floor ensures at least 3 steps:
		// ceil(0.05 * 40) + 1.
		if (baked == null) PENDING.putIfAbsent(key, new Request(
				model, clip, Math.max(0.05, UnderbellyModels.length(model, clip))));
		return baked;
	}

	/** Queue every known clip of every model. */
	static void prefetch() {
		for (Map.Entry<String, Map<String, Double>> model : UnderbellyModels.CLIPS.entrySet()) {
			for (String clip : model.getValue().keySet()) get(model.getKey(), clip);
		}
	}

	/** True when something awaits baking. */
	static boolean hasPending() {
		return !PENDING.isEmpty();
	}

	/** Drop all pending requests; finished bakes are kept. */
	static void clear() {
		PENDING.clear();
	}

	/**
	 * Bake pending requests until the time budget is spent; the rest stay
	 * pending for a later call.
	 */
	static void bakePending(SubmitNodeCollector collector, CameraRenderState camera) {
		// With no camera nothing is baked, and the queue is kept.
		if (PENDING.isEmpty() || camera == null) return;
		// The loop iterates a copy so deferred entries can be put back into PENDING while it runs.
		Map<String, Request> all = new LinkedHashMap<>(PENDING);
		PENDING.clear();
		long start = System.nanoTime();
		boolean first = false;
		for (Map.Entry<String, Request> entry : all.entrySet()) {
			Request request = entry.getValue();
			// The first entry always bakes, so a single slow entry can never
			// stall the queue by exceeding the budget on its own.
			if (first && System.nanoTime() - start > BAKE_BUDGET_NANOS) {
				PENDING.putIfAbsent(entry.getKey(), request);
				continue;
			}
			first = true;
			try {
				BAKED.put(entry.getKey(), bake(request, collector, camera));
			} catch (RuntimeException | LinkageError r) {
				// Cache a failed clip as empty so it is not retried every frame.
				BleachcraftMod.LOGGER.warn("Underbelly VFX: could not bake {} {}: {}",
						request.model(), request.clip(), r.toString());
				// One step of zero floats keeps steps.length at 1, so stepAt on the empty bake
				// yields step 0 without indexing out of range.
				BAKED.put(entry.getKey(), new Baked(request.model(), 0, new float[0], new float[0],
						new float[1][0], request.length(), new Cube[0]));
			}
		}
	}

	/** Record one clip: pose it at every step and store the vertex positions.
	 * Every step must record the same vertex count, and the cube table must
	 * match it; otherwise the bake fails. */
	private static Baked bake(Request request, SubmitNodeCollector collector, CameraRenderState camera) {
		GintoModel model = UnderbellyModels.bakeModel(request.model());
		BakeRenderer renderer = new BakeRenderer(model);
		GintoVfxObject object = new GintoVfxObject();
		// Length 1.0 gives 41 steps, the last at exactly 1.0. Length 1.01 gives 42, with the last
		// time clamped to 1.01.
		int stepCount = (int) Math.ceil(request.length() * HZ) + 1;
		float[][] steps = new float[stepCount][];
		float[] uv = null;
		int verts = -1;
		for (int i = 0; i < stepCount; i++) {
			double seconds = Math.min(request.length(), (double) i / HZ);
			// The cube table is built only on the first pose. UVs below are likewise taken only
			// from the first step.
			Recorder recorder = pose(renderer, object, request.clip(), seconds, collector, camera, verts < 0);
			if (verts < 0) {
				verts = recorder.count;
				uv = Arrays.copyOf(recorder.uv, verts * 2);
			} else if (recorder.count != verts) {
				throw new IllegalStateException("clip steps differ in vertex count (" + verts + " vs " + recorder.count + ")");
			}
			steps[i] = Arrays.copyOf(recorder.xyz, verts * 3);
		}
		Table table = renderer.table;
		// Table and recording must agree vertex for vertex. Otherwise the bake fails and
		// bakePending caches it as empty.
		if (table == null || table.vertices != verts) throw new IllegalStateException(
				"the cube table (" + (table == null ? "none" : table.vertices) + " vertices) does not match the bake (" + verts + ")");
		return new Baked(request.model(), Math.max(0, verts), uv == null ? new float[0] : uv,
				table.box, steps, request.length(), table.cubes);
	}

	/** Pose the clip at one time and return the recorded vertices. */
	private static Recorder pose(BakeRenderer renderer, GintoVfxObject object, String clip, double seconds,
			SubmitNodeCollector collector, CameraRenderState camera, boolean buildTable) {
		GeckoMaterialLayers.Look look = new GeckoMaterialLayers.Look(0xFFFFFF, 0xFFFFFF, 0F, 0F, null);
		GintoVfxRenderer.Frame frame = new GintoVfxRenderer.Frame(clip, seconds, false, null, 0D, false, camera.pos,
				null, null, null, look, null, 1F, 0x00F000F0, 0D, null, null);
		Recorder recorder = new Recorder();
		// The recorder is set only for this pass and cleared after. submitRenderTasks does nothing
		// without one.
		renderer.recorder = recorder;
		renderer.buildTable = buildTable;
		GeoRenderState renderState = renderer.fillRenderState(object, frame,
				renderer.createRenderState(object, frame), 0F);
		renderer.performRenderPass(renderState, new PoseStack(), collector, camera);
		renderer.recorder = null;
		return recorder;
	}

	/** Renderer that sends the model into a {@link Recorder} instead of drawing
	 * it, and builds the cube table when asked. */
	private static final class BakeRenderer extends GintoVfxRenderer {
		Recorder recorder;
		boolean buildTable;
		Table table;
		BakeRenderer(GintoModel model) {
			super(model, GeckoMaterialLayers.Mode.LIT);
		}

		/** Force every bone, and its children, to render during the bake. */
		@Override
		public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> renderPassInfo, BoneSnapshots snapshots) {
			for (GeoBone bone : (Collection<GeoBone>) ((Map) renderPassInfo.model().boneLookup().get()).values()) {
				BoneSnapshot snapshot = snapshots.get(bone);
				if (snapshot == null) continue;
				snapshot.skipRender(false).skipChildrenRender(false);
			}
		}

		@Override
		public void submitRenderTasks(RenderPassInfo<GeoRenderState> renderPassInfo,
				OrderedSubmitNodeCollector collector, RenderType renderType) {
			Recorder recorder = this.recorder;
			if (recorder == null) return;
			// Walking the top-level bones in render order makes the cube runs line up with the
			// vertices recorded below.
			if (buildTable) {
				Table built = new Table();
				BakedGeoModel model = renderPassInfo.model();
				for (GeoBone bone : model.topLevelBones()) built.add(bone);
				built.finish();
				table = built;
			}
			renderPassInfo.renderPosed(() -> renderPassInfo.model().render(renderPassInfo, recorder,
					0x00F000F0, OverlayTexture.NO_OVERLAY, -1));
		}
	}

	/** Records vertex positions and their UVs; everything else is ignored. */
	private static final class Recorder implements VertexConsumer {
		float[] xyz = new float[256 * 3];
		float[] uv = new float[256 * 2];
		int count;

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			// Both arrays double together, so uv always has room for every recorded vertex.
			if (count * 3 + 3 > xyz.length) {
				xyz = Arrays.copyOf(xyz, xyz.length * 2);
				uv = Arrays.copyOf(uv, uv.length * 2);
			}
			xyz[count * 3] = x;
			xyz[count * 3 + 1] = y;
			xyz[count * 3 + 2] = z;
			count++;
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			return this;
		}

		@Override
		public VertexConsumer setColor(int argb) {
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			// A UV belongs to the vertex added last. A UV sent before any vertex is dropped.
			if (count > 0) {
				uv[(count - 1) * 2] = u;
				uv[(count - 1) * 2 + 1] = v;
			}
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float width) {
			return this;
		}
	}
}
