/*
 * Bakes hollow-arts body animation clips into per-step vertex arrays on the CPU, so they can be
 * replayed later by interpolation. The first get for a clip misses and queues a Request. On the
 * next custom-geometry submit event, each queued request is played on a throwaway geckolib
 * renderer at HZ steps per second. A Recorder captures positions, normals, UVs and two foot tips
 * instead of drawing. The result is cached in BAKED, and Baked.sample and feetAt blend the two
 * steps around a time.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.PlayerRootTranslation;
import net.mcreator.bleachcraft.client.render.player.ZanpakutoCurveCompatibility;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

final class HollowArtsBodyClips {
	/**
	 * This is the bake rate in steps per second, so one step is 25 ms; sample and feetAt multiply
	 * seconds by the same value.
	 */
	static final int HZ = 40;
	/**
	 * Nothing removes entries here, so a key that has been baked is never baked again.
	 */
	private static final Map<String, Baked> BAKED = new LinkedHashMap<>();
	/**
	 * These are keys waiting for the next submit event; putIfAbsent keeps one request per key, so
	 * the length from the first call wins.
	 */
	private static final Map<String, Request> PENDING = new LinkedHashMap<>();
	private static boolean registered;

	/** Recorded body vertices per step: pos/nor are [steps][verts*3], uv [verts*2]. */
	record Baked(int vertices, float[] uv, float[][] pos, float[][] nor, float[][] feet, double length) {
		/** Interpolated foot tips: {rx,ry,rz, lx,ly,lz}. */
		float[] feetAt(double seconds) {
			int n = feet.length;
			// An empty bake has no foot data, so a fixed default pair of tips is returned.
			if (n == 0) return new float[]{0.15f, 0f, 0.2f, -0.13f, 0f, -0.2f};
			// For example, with a 1 s clip, 0.51 s gives f = 20.4, so steps 20 and 21 blend with t
			// = 0.4; at 1 s both indices clamp to the last step, 40, and t is 0.
			double f = Math.clamp(seconds, 0, length) * HZ;
			int i0 = Math.min(n - 1, (int) Math.floor(f));
			int i1 = Math.min(n - 1, i0 + 1);
			float t = (float) (f - i0);
			float[] out = new float[6];
			for (int i = 0; i < 6; i++) out[i] = feet[i0][i] + (feet[i1][i] - feet[i0][i]) * t;
			return out;
		}

		/** Linear blend of the two baked steps around @p seconds; null for an empty bake. */
		Pose sample(double seconds) {
			// An empty bake has no vertices, so callers get null rather than a zero-length pose.
			if (vertices == 0) return null;
			int n = pos.length;
			double f = Math.clamp(seconds, 0, length) * HZ;
			int i0 = Math.min(n - 1, (int) Math.floor(f));
			int i1 = Math.min(n - 1, i0 + 1);
			float t = (float) (f - i0);
			float[] p = new float[vertices * 3], q = new float[vertices * 3];
			float[] a = pos[i0], b = pos[i1], na = nor[i0], nb = nor[i1];
			for (int i = 0; i < p.length; i++) {
				p[i] = a[i] + (b[i] - a[i]) * t;
				q[i] = na[i] + (nb[i] - na[i]) * t;
			}
			return new Pose(vertices, p, q, uv);
		}
	}

	record Pose(int vertices, float[] pos, float[] nor, float[] uv) {
	}

	private record Request(String clip, boolean female, boolean head, double length) {
	}

	private HollowArtsBodyClips() {
	}

	static synchronized void register() {
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(HollowArtsBodyClips::submit);
	}

	/** Baked body for @p clip; if not cached yet it is queued and null is returned until it is baked. */
	static Baked get(String clip, boolean female, boolean head, double lengthSeconds) {
		// Each lookup makes sure the bake listener is hooked before anything is queued.
		register();
		// The clip name, gender flag and head flag together pick the bake; the requested length is
		// not part of the key.
		String key = clip + "#" + female + "#" + head;
		Baked baked = BAKED.get(key);
		if (baked == null) PENDING.putIfAbsent(key, new Request(clip, female, head, lengthSeconds));
		return baked;
	}

	static Identifier texture(boolean female) {
		return HumanoidPlayerAssetCatalog.bodyTexture(female, false);
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		// With no queued work or no loaded level there is nothing to do; the camera is needed for
		// the render pass and for the frame's position.
		if (PENDING.isEmpty() || Minecraft.getInstance().level == null) return;
		CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
		if (camera == null) return;
		// The queue is copied and cleared before baking, so each queued key gets exactly one
		// attempt in this event, whether it succeeds or fails.
		Map<String, Request> requests = new LinkedHashMap<>(PENDING);
		PENDING.clear();
		for (Map.Entry<String, Request> e : requests.entrySet()) {
			Request r = e.getValue();
			try {
				BAKED.put(e.getKey(), bake(r, event.getSubmitNodeCollector(), camera));
			} catch (RuntimeException | LinkageError failure) {
				// Cache an empty bake so the clip is not retried.
				BleachcraftMod.LOGGER.warn("Hollow Arts: could not bake the body clip {}: {}", r.clip(),
						failure.toString());
				// This empty bake has zero vertices and no feet, so sample returns null for it and
				// feetAt returns the default tips.
				BAKED.put(e.getKey(), new Baked(0, new float[0], new float[1][0], new float[1][0], new float[0][],
						r.length()));
			}
		}
	}

	/** True when @p bone sits under the named ancestor bone (or is it). */
	private static boolean under(GeoBone bone, String name) {
		for (GeoBone b = bone; b != null; b = b.parent()) {
			if (b.name().equals(name)) return true;
		}
		return false;
	}

	/** Plays @p request on a throwaway model, recording the vertices instead of drawing, HZ steps per second. */
	private static Baked bake(Request request, SubmitNodeCollector collector, CameraRenderState camera) {
		BakeRenderer renderer = new BakeRenderer(request);
		GintoVfxObject object = new GintoVfxObject();
		// There is one step per 1/HZ s plus the end point: a 0.5 s clip gives ceil(20) + 1 = 21
		// steps, the last at exactly 0.5 s, while 0.51 s gives 22 steps and the last step's 0.525
		// s is clamped to 0.51.
		int steps = (int) Math.ceil(request.length() * HZ) + 1;
		float[][] positions = new float[steps][], normals = new float[steps][], feet = new float[steps][];
		float[] uv = null;
		int vertices = -1;
		GeckoMaterialLayers.Look look = new GeckoMaterialLayers.Look(0xFFFFFF, 0xFFFFFF, 0f, 0f, null);
		for (int s = 0; s < steps; s++) {
			double seconds = Math.min(request.length(), s / (double) HZ);
			GintoVfxRenderer.Frame frame = new GintoVfxRenderer.Frame(request.clip(), seconds, false, null, 0d,
					false, camera.pos, null, null, null, look, null, 1f, 0xF000F0, 0d, null, null);
			Recorder recorder = new Recorder();
			renderer.recorder = recorder;
			GeoRenderState state = renderer.fillRenderState(object, frame, renderer.createRenderState(object, frame),
					0f);
			renderer.performRenderPass(state, new PoseStack(), collector, camera);
			renderer.recorder = null;
			// The first step fixes the vertex count and the UVs, which are stored once and shared
			// by every step.
			if (vertices < 0) {
				vertices = recorder.count;
				uv = Arrays.copyOf(recorder.uv, vertices * 2);
			} else if (recorder.count != vertices) {
				throw new IllegalStateException(
						"clip steps differ in vertex count (" + vertices + " vs " + recorder.count + ")");
			}
			positions[s] = Arrays.copyOf(recorder.xyz, vertices * 3);
			normals[s] = Arrays.copyOf(recorder.nor, vertices * 3);
			// The feet array starts at the default tips, so a leg bone missing from the model
			// leaves its default in place.
			feet[s] = recorder.feet.clone();
		}
		return new Baked(Math.max(0, vertices), uv == null ? new float[0] : uv, positions, normals, feet,
				request.length());
	}

	/** Runs the geckolib render pass but records the vertices on the CPU instead of drawing them. */
	private static final class BakeRenderer extends GeoObjectRenderer<GintoVfxObject, GintoVfxRenderer.Frame, GeoRenderState> {
		private final Request request;
		/**
		 * Bake sets this around each render pass; while it is null, submitRenderTasks records
		 * nothing.
		 */
		Recorder recorder;

		BakeRenderer(Request request) {
			super(new Model(request));
			this.request = request;
		}

		@Override public void addRenderData(GintoVfxObject object, GintoVfxRenderer.Frame frame, GeoRenderState state, float partial) {
			state.addGeckolibData(GintoVfxRenderer.FRAME, frame);
			// The clip time goes in as game ticks at 20 per second, so 0.5 s becomes tick 10.
			state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20d);
			state.addGeckolibData(DataTickets.PACKED_LIGHT, 0xF000F0);
		}

		@Override public RenderType getRenderType(GeoRenderState state, Identifier texture) {
			return RenderTypes.entityCutout(texture);
		}

		@Override public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		}

		@Override public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
			for (GeoBone bone : pass.model().boneLookup().get().values()) {
				BoneSnapshot snapshot = snapshots.get(bone);
				if (snapshot == null) continue;
				// Hide the head bones unless the request includes the head.
				boolean skip = !request.head() && under(bone, "bipedHead");
				// Children are never skipped wholesale; under checks each bone's whole ancestry,
				// so every bone below bipedHead is hidden on its own.
				snapshot.skipRender(skip).skipChildrenRender(false);
			}
		}

		@Override public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector,
		                                        RenderType type) {
			Recorder out = recorder;
			if (out == null) return;
			// Record the model's vertices, then each leg bone's foot tip through the same transform.
			pass.renderPosed(() -> {
				// The leg transforms start from this copy, taken before the model render, rather
				// than from whatever pose the render leaves on the stack.
				PoseStack base = new PoseStack(); // copy of the pass pose
				base.last().set(pass.poseStack().last());
				pass.model().render(pass, out, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
				String[] legs = {"bipedRightLeg", "bipedLeftLeg"};
				for (int k = 0; k < 2; k++) {
					int side = k;
					pass.model().getBone(legs[k]).ifPresent(bone -> {
						PoseStack m = new PoseStack();
						m.last().set(base.last());
						RenderUtil.transformToBone(m, bone);
						// The foot tip is the point 0.75 blocks below the leg bone's origin in its
						// posed frame; the right leg fills indices 0 to 2 and the left fills 3 to
						// 5.
						Vector3f p = m.last().pose().transformPosition(0f, -0.75f, 0f, new Vector3f());
						out.feet[side * 3] = p.x;
						out.feet[side * 3 + 1] = p.y;
						out.feet[side * 3 + 2] = p.z;
					});
				}
			});
		}
	}

	private static final class Model extends GeoModel<GintoVfxObject> {
		private final Request request;

		Model(Request request) {
			this.request = request;
		}

		@Override public Identifier getModelResource(GeoRenderState state) {
			return HumanoidPlayerAssetCatalog.bodyRuntimeModel(request.female());
		}

		@Override public Identifier getTextureResource(GeoRenderState state) {
			return texture(request.female());
		}

		@Override public Identifier getAnimationResource(GintoVfxObject object) {
			return HumanoidPlayerAssetCatalog.HOLLOW_ARTS_ANIMATION;
		}

		@Override public Animation getBakedAnimation(GintoVfxObject animatable, String name) {
			return PlayerRootTranslation.withNeutralFallback(ZanpakutoCurveCompatibility.correctCatmull(
					GeckoLibResources.getBakedAnimations()
							.getAnimation(HumanoidPlayerAssetCatalog.HOLLOW_ARTS_ANIMATION, new Identifier[0], name)));
		}
	}

	private static final class Recorder implements VertexConsumer {
		float[] xyz = new float[256 * 3];
		float[] nor = new float[256 * 3];
		float[] uv = new float[256 * 2];
		/** Foot-tip positions captured during the pass: {rx,ry,rz, lx,ly,lz}. */
		final float[] feet = {0.15f, 0f, 0.2f, -0.13f, 0f, -0.2f};
		int count;

		@Override public VertexConsumer addVertex(float x, float y, float z) {
			// All three arrays double together, so any vertex index valid for xyz stays valid for
			// nor and uv.
			if (count * 3 + 3 > xyz.length) {
				xyz = Arrays.copyOf(xyz, xyz.length * 2);
				nor = Arrays.copyOf(nor, nor.length * 2);
				uv = Arrays.copyOf(uv, uv.length * 2);
			}
			xyz[count * 3] = x;
			xyz[count * 3 + 1] = y;
			xyz[count * 3 + 2] = z;
			count++;
			return this;
		}

		@Override public VertexConsumer setColor(int r, int g, int b, int a) {
			return this;
		}

		@Override public VertexConsumer setColor(int colour) {
			return this;
		}

		@Override public VertexConsumer setUv(float u, float v) {
			// UV and normal calls apply to the vertex added most recently; a call that arrives
			// before any vertex is ignored.
			if (count > 0) {
				uv[(count - 1) * 2] = u;
				uv[(count - 1) * 2 + 1] = v;
			}
			return this;
		}

		@Override public VertexConsumer setUv1(int u, int v) {
			return this;
		}

		@Override public VertexConsumer setUv2(int u, int v) {
			return this;
		}

		@Override public VertexConsumer setNormal(float x, float y, float z) {
			if (count > 0) {
				nor[(count - 1) * 3] = x;
				nor[(count - 1) * 3 + 1] = y;
				nor[(count - 1) * 3 + 2] = z;
			}
			return this;
		}

		@Override public VertexConsumer setLineWidth(float width) {
			return this;
		}
	}
}
