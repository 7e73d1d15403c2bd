/*
 * Caches explosion animation clips as per-step vertex position arrays, so they can be redrawn
 * later without posing the model again. The first `get` for a clip returns null and queues it.
 * `bakePending` later drains that queue: for each sample step it runs a renderer subclass whose
 * render tasks write vertices into a Recorder instead of drawing them. `write` then blends two
 * stored steps, applies scale, rotation and offset, and streams the vertices to any consumer. Both
 * maps are static and unlocked, so every call shares them.
 */
package net.mcreator.bleachcraft.client.explode;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bakes explosion Gecko clips into small local-space "flipbooks".
 *
 * <p>Each clip is rendered once per sample step into a vertex recorder, at {@value #HZ} samples
 * per second; drawing then blends between the two nearest samples.
 *
 * <p>Pending clips are baked within a time budget per call, at least one clip each time.
 */
final class ExplodeBakedClips {

	/** Flipbook sampling rate, in samples per second. */
	static final int HZ = 40;

	/** Baked clip: shared UVs and, per sample step, the xyz positions of every vertex. */
	record Baked(GintoModel model, int vertices, float[] uv, float[][] steps, double length) {
	}

	/**
	 * Keyed by model name plus clip name. Nothing here removes entries, and `clear` empties only
	 * the queue. A failed bake is stored too, as an empty clip, so it is not queued again.
	 */
	private static final Map<String, Baked> BAKED = new LinkedHashMap<>();
	/**
	 * Insertion order lets bakePending work oldest request first. putIfAbsent keeps the length
	 * from the first request for a key.
	 */
	private static final Map<String, Request> PENDING = new LinkedHashMap<>();

	/** Time budget per call for baking pending clips. */
	private static final long BAKE_BUDGET_NANOS = 6_000_000;

	private ExplodeBakedClips() {
	}

	private record Request(GintoModel model, String clip, double length) {
	}

	private static String key(GintoModel model, String clip) {
		// Two models with the same name share baked and pending entries.
		return model.name() + "#" + clip;
	}

	/** The baked clip, or null (and queued for baking) while it has not been baked yet. */
	static Baked get(GintoModel model, String clip, double length) {
		String key = key(model, clip);

		Baked baked = BAKED.get(key);

		// Repeated lookups each frame before baking add no duplicate request.
		if (baked == null)
			PENDING.putIfAbsent(key, new Request(model, clip, length));

		return baked;
	}

	static boolean hasPending() {
		return !PENDING.isEmpty();
	}

	/** Bakes queued clips, bounded by a time budget (one clip minimum). */
	static void bakePending(SubmitNodeCollector collector, CameraRenderState camera) {
		// Without a camera nothing is baked, and the queue stays intact for a later call.
		if (PENDING.isEmpty() || camera == null)
			return;

		long started = System.nanoTime();
		boolean baking = false;

		Iterator<Request> iterator = PENDING.values().iterator();

		while (iterator.hasNext()) {
			Request request = iterator.next();

			// The budget is checked only after one clip has been baked. So one clip is always
			// baked per call, even if it alone takes longer than the 6 ms budget, and the loop
			// stops after it.
			if (baking && System.nanoTime() - started > BAKE_BUDGET_NANOS)
				break;

			baking = true;
			// The request is removed before baking, so a clip that throws is not retried.
			iterator.remove();

			try {
				Baked baked = bake(request, collector, camera);

				if (baked != null)
					BAKED.put(key(request.model(), request.clip()), baked);
			} catch (RuntimeException | LinkageError failure) {
				BleachcraftMod.LOGGER.warn("Explode VFX: could not bake {} {}: {}", request.model().name(), request.clip(), failure.toString());
				// The placeholder has zero vertices and one empty step. write returns 0 for it,
				// and get stops re-queuing the key.
				BAKED.put(key(request.model(), request.clip()), new Baked(request.model(), 0, new float[0], new float[1][0], request.length()));
			}
		}

		ExplodeVfxStats.bakedClips = BAKED.size();
	}

	static void clear() {
		PENDING.clear();
	}

	private static Baked bake(Request request, SubmitNodeCollector collector, CameraRenderState camera) {
		BakeRenderer renderer = new BakeRenderer(request.model());
		GintoVfxObject object = new GintoVfxObject();

		// One sample per 1/40 s, including both ends. For example, a length of 1.0 gives
		// ceil(40)+1 = 41 steps, for times 0 to 1.0. A length of 0.26 gives ceil(10.4)+1 = 12
		// steps, and the last step's time 0.275 is clamped to 0.26 below.
		int steps = (int) Math.ceil(request.length() * HZ) + 1;
		float[][] positions = new float[steps][];

		float[] uv = null;
		int vertices = -1;

		var look = new GeckoMaterialLayers.Look(0xFFFFFF, 0xFFFFFF, 0, 0, null);

		for (int step = 0; step < steps; step++) {
			double time = Math.min(request.length(), (double) step / HZ);

			var frame = new GintoVfxRenderer.Frame(request.clip(), time, false, null,
			  0, false,
			  camera.pos, null, null, null, look, null, 1f, 15728880, 0, null, null);

			Recorder recorder = new Recorder();

			// submitRenderTasks records only while this field is set. Clearing it after the pass
			// keeps later passes from writing into a finished step.
			renderer.recorder = recorder;

			GeoRenderState state = renderer.fillRenderState(object, frame, renderer.createRenderState(object, frame), 0);

			renderer.performRenderPass(state, new PoseStack(), collector, camera);

			renderer.recorder = null;

			// The first step fixes the vertex count and the shared UVs. write blends vertex i of
			// one step with vertex i of the next, so every step must match. A mismatch throws, and
			// bakePending turns that into a placeholder.
			if (vertices < 0) {
				vertices = recorder.count;
				uv = Arrays.copyOf(recorder.uv, vertices * 2);
			} else if (recorder.count != vertices) {
				throw new IllegalStateException("clip steps differ in vertex count (" + vertices + " vs " + recorder.count + ")");
			}

			// Copies only the used part of the recorder's buffer.
			positions[step] = Arrays.copyOf(recorder.xyz, vertices * 3);
		}

		// If no step ran, vertices is still -1 and uv is null; they fall back to zero and an empty
		// array.
		return new Baked(request.model(), Math.max(0, vertices), uv == null ? new float[0] : uv, positions, request.length());
	}

	/**
	 * Writes one baked clip at the given time, blending the two nearest samples, then scaling,
	 * rotating and offsetting by {@code rel}. Returns the number of vertices written.
	 */
	static int write(VertexConsumer out, Baked baked, double seconds, boolean loop, Vec3 rel, Quaternionf orient, Vector3f scale, int argb, int mode) {
	    // Fade 0 goes into the second half of the uv2 word.
	    return write(out, baked, seconds, loop, rel, orient, scale, argb, mode, 0);
	}

	static int write(VertexConsumer out, Baked baked, double seconds, boolean loop, Vec3 rel, Quaternionf orient, Vector3f scale, int argb, int mode, int fade) {
		// Placeholders and empty clips write nothing.
		if (baked.vertices() == 0)
			return 0;

		int steps = baked.steps().length;
		// When looping, time wraps into [0, length). For example, length 0.5 and seconds 1.3 give
		// 1.3 - floor(2.6)*0.5 = 0.3. Otherwise the time is only clamped, so the clip holds its
		// last pose.
		double time = loop && baked.length() > 0 ? seconds - Math.floor(seconds / baked.length()) * baked.length() : seconds;

		time = Math.clamp(time, 0, baked.length());

		// Time 0.3125 gives f = 12.5, so steps 12 and 13 are blended with t = 0.5. At the end both
		// indices clamp to the last step, so a t above 1 has no effect.
		double f = time * HZ;
		int i0 = Math.min(steps - 1, (int) Math.floor(f));
		int i1 = Math.min(steps - 1, i0 + 1);
		float t = (float) (f - i0);

		float[] a = baked.steps()[i0];
		float[] b = baked.steps()[i1];

		// Identity rotation, used when orient is null.
		float m00 = 1, m01 = 0, m02 = 0, m10 = 0, m11 = 1, m12 = 0, m20 = 0, m21 = 0, m22 = 1;

		if (orient != null) {
			float qx = orient.x, qy = orient.y, qz = orient.z, qw = orient.w;

			// Rotation matrix from the quaternion's components; this form holds for unit
			// quaternions.
			m00 = 1 - 2 * (qy * qy + qz * qz);
			m01 = 2 * (qx * qy - qz * qw);
			m02 = 2 * (qx * qz + qy * qw);
			m10 = 2 * (qx * qy + qz * qw);
			m11 = 1 - 2 * (qx * qx + qz * qz);
			m12 = 2 * (qy * qz - qx * qw);
			m20 = 2 * (qx * qz - qy * qw);
			m21 = 2 * (qy * qz + qx * qw);
			m22 = 1 - 2 * (qx * qx + qy * qy);
		}

		float sx = scale == null ? 1 : scale.x;
		float sy = scale == null ? 1 : scale.y;
		float sz = scale == null ? 1 : scale.z;

		float tx = (float) rel.x, ty = (float) rel.y, tz = (float) rel.z;

		float[] uv = baked.uv();

		for (int v = 0; v < baked.vertices(); v++) {
			int o = v * 3;
			// Each axis is scaled in clip space before the rotation, then rel is added as a
			// translation.
			float px = (a[o] + (b[o] - a[o]) * t) * sx;
			float py = (a[o + 1] + (b[o + 1] - a[o + 1]) * t) * sy;
			float pz = (a[o + 2] + (b[o + 2] - a[o + 2]) * t) * sz;

			out.addVertex(tx + m00 * px + m01 * py + m02 * pz, ty + m10 * px + m11 * py + m12 * pz, tz + m20 * px + m21 * py + m22 * pz)
			  .setUv(uv[v * 2], uv[v * 2 + 1])
			  .setColor(argb)
			  .setUv2(mode, fade);
		}

		return baked.vertices();
	}

	/**
	 * Pinned to the LIT material layer. Its overrides hide other layers' bones and send the posed
	 * mesh into the current recorder instead of the collector.
	 */
	private static final class BakeRenderer extends GintoVfxRenderer {
		Recorder recorder;

		BakeRenderer(GintoModel model) {
			super(model, GeckoMaterialLayers.Mode.LIT);
		}

		@Override
		public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
			for (GeoBone bone : pass.model().boneLookup().get().values()) {
				BoneSnapshot snapshot = snapshots.get(bone);

				// Children stay renderable, so a bone of this layer under a hidden parent is still
				// recorded.
				if (snapshot == null)
					continue;

				// Only bones of this renderer's material layer are recorded.
				snapshot.skipRender(gintoModel().modeOf(bone) != layer())
				  .skipChildrenRender(false);
			}
		}

		@Override
		public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector, RenderType type) {
			Recorder out = recorder;

			// Outside a bake step, render passes produce nothing.
			if (out == null)
				return;

			// Records the posed mesh into the recorder instead of submitting it.
			pass.renderPosed(() -> pass.model().render(pass, out, 15728880, OverlayTexture.NO_OVERLAY, -1));
		}
	}

	/**
	 * Keeps only positions and UVs. It starts with room for 256 vertices, and both arrays double
	 * together to keep their 3:2 size ratio.
	 */
	private static final class Recorder implements VertexConsumer {
		float[] xyz = new float[768];
		float[] uv = new float[512];
		int count;

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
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

		@Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
		@Override public VertexConsumer setColor(int color) { return this; }
		/**
		 * Assigns the UV of the most recently added vertex, so it must follow addVertex.
		 */
		@Override public VertexConsumer setUv(float u, float v) { uv[(count - 1) * 2] = u; uv[(count - 1) * 2 + 1] = v; return this; }
		@Override public VertexConsumer setUv1(int u, int v) { return this; }
		@Override public VertexConsumer setUv2(int u, int v) { return this; }
		@Override public VertexConsumer setNormal(float nx, float ny, float nz) { return this; }
		@Override public VertexConsumer setLineWidth(float width) { return this; }
	}

}
