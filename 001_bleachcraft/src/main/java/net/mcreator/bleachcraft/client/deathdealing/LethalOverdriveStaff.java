/*
 * Draws a staff model for players whose Lethal Overdrive is active or reverting. active() asks for
 * a one-time bake, and the next custom-geometry event records the model's rest geometry per bone.
 * After that, each submit() poses those vertex clusters from a sampled GeckoLib clip and sends
 * them as a galaxy-material node. phase() picks form, looping idle or revert from the ability's
 * start and end ticks. Per-player Holder state keeps revert and belt timing, reused vertex buffers
 * and the world-space node centres that lastFrame() returns. Once a bake fails, bakeFailed stays
 * set and active() returns false from then on.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Lethal Overdrive staff: a galaxy staff with its own model, baked geometry and animation
 * clips, rendered through {@link ReiatsuSubmitNode} while {@link LethalOverdrive} is active and
 * during its revert.
 */
public final class LethalOverdriveStaff {

	public static final String MODEL_NAME = "deathdealing_staff_overdrive";

	/**
	 * Key for both the baked model lookup in bake() and the baked animation lookup in sample().
	 */
	static final Identifier MODEL_ID =
			Identifier.fromNamespaceAndPath("bleachcraft", MODEL_NAME);

	/** The staff's own galaxy atlas. */
	static final Identifier ATLAS =
			Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/" + MODEL_NAME + ".png");

	/** The scale the carry clusters shrink to once the staff is lowered. */
	public static final float CARRY_SCALE = 0.35F;

	/** Material glow passed to the galaxy look. */
	private static final float GLOW = 0.75F;

	// Animation clip names for the three phases.
	private static final String FORM = "deathdealing_staff_overdrive_form";
	private static final String IDLE = "deathdealing_staff_overdrive_idle";
	private static final String REVERT = "deathdealing_staff_overdrive_revert";

	/**
	 * Passed to getAnimation as an empty fallback array, so only MODEL_ID's clips are looked up.
	 */
	private static final Identifier[] NO_FALLBACKS = new Identifier[0];

	/**
	 * registered makes register() idempotent; bakeRequested is set by active() and consumed by
	 * onSubmit(); bakeFailed latches on the first failed bake.
	 */
	private static boolean registered, bakeRequested, bakeFailed;
	/**
	 * Null until a bake succeeds; active() and submit() draw nothing while it is null.
	 */
	private static Baked baked;

	/**
	 * Per-entity render state, kept in HOLDERS under the entity id and created on first use.
	 */
	static final class Holder {
		/**
		 * Game-clock seconds at which the revert clip started; NaN means no revert is playing.
		 */
		double revertStart = Double.NaN;
		/**
		 * Lets phase() notice the active-to-inactive change on exactly one call.
		 */
		boolean wasActive;

		// The belt dissolve's own state.
		double beltBack = Double.NaN;
		/**
		 * Same transition flag for beltForm(), kept apart because the belt's revert window uses
		 * the belt length, not revert_len.
		 */
		boolean beltWas;
		/**
		 * Buffers grow in submit() to at least the baked vertex count and are never shrunk; only
		 * the first count entries are current.
		 */
		float[] xyz = new float[0];
		float[] uv = new float[0];
		float[] normal = new float[0];

		/** Rest-pose positions. */
		float[] rest = new float[0];
		/**
		 * Vertices written by the last submit(), which can be fewer than the baked total when
		 * clusters are scaled to zero.
		 */
		int count;
		// The node clusters' render centres, world-space.
		final List<double[]> nodes = new ArrayList<>();

		/**
		 * Parallel to nodes: entry i is the scaled radius of node i.
		 */
		final List<Float> nodeRadii = new ArrayList<>();
		// The staff's render centre, world-space.
		double[] centre = new double[3];

		/**
		 * Game tick of the last world-context submit(), which lastFrame() compares against.
		 */
		long frame = Long.MIN_VALUE;
	}

	/**
	 * Entries are only removed by clear().
	 */
	private static final Map<Integer, Holder> HOLDERS = new HashMap<>();

	private LethalOverdriveStaff() {
	}

	static void register() {
		if (registered) {
			return;
		}
		registered = true;
		// The listener is what performs the deferred bake.
		NeoForge.EVENT_BUS.addListener(LethalOverdriveStaff::onSubmit);
	}

	/**
	 * The selected clip and its seconds, or null outside the whole arc.
	 * {@code [clip, seconds, fieldSeconds]}: form plays first, then idle loops; the revert's
	 * field seconds are {@link Double#MAX_VALUE}.
	 */
	static Object[] phase(Player player, float partial) {
		if (player == null || player.level() == null) {
			return null;
		}
		// Game ticks to seconds at 20 per second, with the partial tick added; game time 200 with
		// partial 0.5 gives 10.025.
		double now = (player.level().getGameTime() + partial) / 20.0;
		Holder h = HOLDERS.computeIfAbsent(player.getId(), k -> new Holder());
		// Lengths in seconds come from the layout, defaulting to 1.2, 2.4 and 0.8.
		float formLen = DeathdealingLayout.num("LETHAL_OVERDRIVE", "form_len", 1.2F);
		float idleLen = DeathdealingLayout.num("LETHAL_OVERDRIVE", "idle_len", 2.4F);
		float revertLen = DeathdealingLayout.num("LETHAL_OVERDRIVE", "revert_len", 0.8F);
		if (LethalOverdrive.isActive(player)) {
			long start = LethalOverdrive.startTime(player);
			h.wasActive = true;
			h.revertStart = Double.NaN;
			// Elapsed seconds since activation, clamped at 0; an unknown (negative) start tick
			// counts as already past form, so idle begins at 0.
			double t = start >= 0 ? Math.max(0.0, now - start / 20.0) : formLen;
			// With the defaults and t = 5.0, idle plays at (5.0 - 1.2) % 2.4 = 1.4 s, and 5.0 is
			// passed on as the field seconds.
			return t < formLen
					? new Object[]{FORM, t, t}
					: new Object[]{IDLE, (t - formLen) % idleLen, t};
		}
		if (h.wasActive) {
			long end = LethalOverdrive.endTime(player);
			// Uses the end tick if it is in the past and still inside the revert window, otherwise
			// starts the revert now; end tick 400 (20 s) with now 20.3 gives revertStart 20.0, so
			// the clip plays at 0.3 s.
			h.revertStart = end >= 0 && end / 20.0 <= now && now - end / 20.0 < revertLen
					? end / 20.0 : now;
			h.wasActive = false;
		}
		if (!Double.isNaN(h.revertStart)) {
			double r = now - h.revertStart;
			if (r >= 0.0 && r < revertLen) {
				// MAX_VALUE field seconds drives submit()'s carry past the lowering ramp, so
				// clusters stay at CARRY_SCALE throughout the revert.
				return new Object[]{REVERT, r, Double.MAX_VALUE};
			}
			// Past the window (or before it), the revert is cleared so later calls return null.
			h.revertStart = Double.NaN;
		}
		return null;
	}

	/**
	 * The belt formula: 1 solid → 0 dissolved while the overdrive is active, back to solid after
	 * it ends. The {@code belt.*} fields are this staff's own.
	 */
	public static float beltForm(UUID wearer) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || wearer == null) {
			return 1.0F;
		}
		Player p = DeathdealingLook.player(mc.level, wearer);
		if (p == null) {
			return 1.0F;
		}
		Holder h = HOLDERS.computeIfAbsent(p.getId(), k -> new Holder());
		double now = (mc.level.getGameTime() + DeathdealingRender.partial()) / 20.0;
		// out holds the dissolve window [begin, end] in seconds after activation, default 0.15 to
		// 0.75; len is floored at 0.05 so the divisions below stay finite.
		float[] out = DeathdealingLayout.nums("LETHAL_OVERDRIVE", "belt.out", 0.15F, 0.75F);
		float len = Math.max(0.05F, out[1] - out[0]);
		if (LethalOverdrive.isActive(p)) {
			h.beltWas = true;
			h.beltBack = Double.NaN;
			long start = LethalOverdrive.startTime(p);
			// An unknown start tick is treated as the window end, giving a fully dissolved belt.
			double t = start >= 0 ? now - start / 20.0 : out[1];
			// With the defaults, len is 0.6; at t = 0.45 the ramp is 0.3 / 0.6 = 0.5, smooth gives
			// 0.5, and the belt is 0.5 solid.
			return t < out[0] ? 1.0F : t < out[1]
					? 1.0F - smooth((float) ((t - out[0]) / len)) : 0.0F;
		}
		if (h.beltWas) {
			long end = LethalOverdrive.endTime(p);
			// Same end-tick rule as phase(), but the belt reforms over len rather than revert_len.
			h.beltBack = end >= 0 && end / 20.0 <= now && now - end / 20.0 < len
					? end / 20.0 : now;
			h.beltWas = false;
		}
		if (!Double.isNaN(h.beltBack)) {
			double r = now - h.beltBack;
			if (r < len) {
				// Reforms from 0 back to 1 over len; a negative r is clamped to 0.
				return smooth((float) Math.max(0.0, r / len));
			}
			h.beltBack = Double.NaN;
		}
		return 1.0F;
	}

	/**
	 * True only when the shader is on, no bake has failed, the player is inside the arc and the
	 * model is baked; the first true-arc call sets bakeRequested and returns false until the bake
	 * lands.
	 */
	public static boolean active(Player player, float partial) {
		if (!ReiatsuShaderClient.isActive() || bakeFailed) {
			return false;
		}
		Object[] p = phase(player, partial);
		if (p == null) {
			return false;
		}
		if (baked == null) {
			bakeRequested = true;
			return false;
		}
		return true;
	}

	/**
	 * @return true if this owner is driven by the staff path (either rendering through it or not
	 *         at all right now) — false only means "not this staff this frame"
	 */
	public static boolean submit(OrderedSubmitNodeCollector tasks, PoseStack poseStack, Player holder,
			DeathdealingStaffGalaxy.Owner owner, ReiatsuRenderContext context) {
		// Reads baked once, so the whole frame uses one snapshot.
		Baked b = baked;
		Object[] p = holder == null ? null : phase(holder, owner.partial());
		if (b == null || p == null) {
			return false;
		}
		Holder h = HOLDERS.computeIfAbsent(holder.getId(), key -> new Holder());
		// Bone name to {translateX, Y, Z, scaleX}; a bone with no track keeps its rest pose.
		Map<String, float[]> pose = sample((String) p[0], (Double) p[1], b.model());
		double t = (Double) p[2];
		float lower = DeathdealingLayout.num("LETHAL_OVERDRIVE", "lower", 5.6F);
		// Full size until 0.7 s before lower, then a smooth shrink to CARRY_SCALE over 0.7 s; with
		// lower 5.6 and t = 5.25, the ramp is 0.5 and the scale is 1 - 0.65 × 0.5 = 0.675.
		float carry = t < lower - 0.7 ? 1.0F
				: t < lower ? 1.0F - (1.0F - CARRY_SCALE)
						* DeathdealingRender.clamp(smooth((float) ((t - (lower - 0.7)) / 0.7)))
				: CARRY_SCALE;
		// Copies, so transforming never touches the caller's pose stack.
		Matrix4f m = new Matrix4f(poseStack.last().pose());
		Matrix3f nm = new Matrix3f(poseStack.last().normal());
		// All four buffers grow together, so checking xyz alone covers them.
		if (h.xyz.length < b.vertices() * 3) {
			h.xyz = new float[b.vertices() * 3];
			h.normal = new float[b.vertices() * 3];
			h.rest = new float[b.vertices() * 3];
			h.uv = new float[b.vertices() * 2];
		}
		int v = 0;
		h.nodes.clear();
		h.nodeRadii.clear();
		Vector3f q = new Vector3f(), n = new Vector3f();
		// Vertices land relative to the camera; adding the camera position turns node and centre
		// points into world coordinates.
		Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
		boolean world = context == ReiatsuRenderContext.WORLD;
		for (Bone bone : b.bones()) {
			float[] tr = pose.get(bone.name());
			// Only the X scale is read, and it scales all three axes.
			float s = tr == null ? 1.0F : tr[3];
			float tx = tr == null ? 0.0F : tr[0], ty = tr == null ? 0.0F : tr[1], tz = tr == null ? 0.0F : tr[2];
			if (Math.abs(s) < 1e-4F) {
				continue; // scale 0: that cluster is not shown
			}
			// Carry only affects bones that have a cluster root, that is the top and bottom
			// groups.
			float k = bone.clusterRoot() == null ? 1.0F : carry;
			float[] cr = bone.clusterRoot();
			float[] pv = bone.pivot();
			for (int i = 0; i < bone.count(); i++) {
				float rx = bone.xyz()[i * 3], ry = bone.xyz()[i * 3 + 1], rz = bone.xyz()[i * 3 + 2];
				// Translation is in pixels (divided by 16), X is negated, and the point is scaled
				// about the bone pivot; pivot x 0.5, rx 0.7, s 0.5 and tx 8 give -0.5 + 0.5 + 0.1
				// = 0.1.
				float px = -tx / 16.0F + pv[0] + s * (rx - pv[0]);
				float py = ty / 16.0F + pv[1] + s * (ry - pv[1]);
				float pz = tz / 16.0F + pv[2] + s * (rz - pv[2]);
				if (cr != null) {
					// The carry scale then pulls the point toward the cluster root pivot.
					px = cr[0] + k * (px - cr[0]);
					py = cr[1] + k * (py - cr[1]);
					pz = cr[2] + k * (pz - cr[2]);
				}
				m.transformPosition(px, py, pz, q);
				nm.transform(bone.normal()[i * 3], bone.normal()[i * 3 + 1], bone.normal()[i * 3 + 2], n);
				h.xyz[v * 3] = q.x;
				h.xyz[v * 3 + 1] = q.y;
				h.xyz[v * 3 + 2] = q.z;
				h.normal[v * 3] = n.x;
				h.normal[v * 3 + 1] = n.y;
				h.normal[v * 3 + 2] = n.z;
				// the undeformed position
				h.rest[v * 3] = rx;
				h.rest[v * 3 + 1] = ry;
				h.rest[v * 3 + 2] = rz;
				h.uv[v * 2] = bone.uv()[i * 2];
				h.uv[v * 2 + 1] = bone.uv()[i * 2 + 1];
				v++;
			}
			// node bones record their world-space centre and scaled radius
			if (bone.node() && world) {
				// The pivot gets the same translation and carry as its vertices, but not the
				// scale, since scaling about the pivot leaves it in place.
				float cx = -tx / 16.0F + pv[0], cy = ty / 16.0F + pv[1], cz = tz / 16.0F + pv[2];
				if (cr != null) {
					cx = cr[0] + k * (cx - cr[0]);
					cy = cr[1] + k * (cy - cr[1]);
					cz = cr[2] + k * (cz - cr[2]);
				}
				m.transformPosition(cx, cy, cz, q);
				h.nodes.add(new double[]{q.x + cam.x, q.y + cam.y, q.z + cam.z});
				h.nodeRadii.add(bone.radius() * s * k);
			}
		}
		// the staff's render centre
		if (world) {
			// A fixed point on the model's axis, taken through the pose matrix.
			m.transformPosition(0.0F, 0.3125F, 0.0F, q);
			h.centre = new double[]{q.x + cam.x, q.y + cam.y, q.z + cam.z};
			// Only world-context frames are stamped, so lastFrame() ignores other contexts.
			h.frame = holder.level().getGameTime();
		}
		h.count = v;
		// Too little geometry means nothing is drawn, but true still tells the caller the staff
		// owns this frame.
		if (v < 4) {
			return true;
		}
		int count = v;
		// The replay lambda captures these arrays and count rather than reading the Holder later.
		float[] xyz = h.xyz, nor = h.normal, rest = h.rest, uv = h.uv;
		float time = DeathdealingRender.clock(holder.level(), owner.partial());
		// Scene depth is written only in the world context.
		DeathdealingMaterial material = DeathdealingLook.galaxy(
						(unused, out) -> DeathdealingRender.replayRest(out, xyz, uv, nor, rest,
								1.0F, 0, count, -1), ATLAS, 0, time, 1.0F, 1.0F, 0f, 0f, 0f, 0f,
						new float[]{0f, 0f, 0f}, GLOW, false,
						owner.reiatsu(), new float[]{1.0F, 1.0F, 1.0F}, 0.0F)
				.writesSceneDepth(world).bridgeDepthPrepass(true).build();
		float[] glow = DeathdealingLook.tinted("HASSHEIN_LOOK", "outline_glow", owner.reiatsu());
		// The key includes the context, so world and other passes get separate nodes.
		tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
				new ReiatsuSubmitNode(DeathdealingRender.identity(), ATLAS, DeathdealingRender.state(glow), context,
						material, owner.distanceSq(), "deathdealing_staff_overdrive|" + context,
						ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(),
						owner.lightAnchor() == null ? ReiatsuLightAnchor.none() : owner.lightAnchor()));
		// The outline is only added in the world context and while the outline collector accepts
		// parts.
		if (world && HassheinPartOutline.accepting()) {
			HassheinPartOutline.submit(owner.ownerId(), "staff", ATLAS, xyz, uv, 0, count, glow, owner.distanceSq());
		}
		return true;
	}

	/** The holder's render centres if recorded within the last two ticks and any nodes exist. */
	static Holder lastFrame(int holderId, long gameTime) {
		// Null unless a world frame was recorded within two ticks of gameTime and it produced at
		// least one node.
		Holder h = HOLDERS.get(holderId);
		return h != null && gameTime - h.frame <= 2 && !h.nodes.isEmpty() ? h : null;
	}

	private static float smooth(float x) {
		// Clamped smoothstep; 0.25 gives 0.0625 × 2.5 = 0.15625.
		x = Math.max(0f, Math.min(1f, x));
		return x * x * (3f - 2f * x);
	}

	// Samples each animated bone's translation and scale from this model's baked clip.
	private static Map<String, float[]> sample(String clip, double seconds, BakedGeoModel model) {
		Animation animation = GeckoLibResources.getBakedAnimations()
				.getAnimation(MODEL_ID, NO_FALLBACKS, clip);
		// A missing or zero-length clip gives an empty map, so every bone draws at rest.
		if (animation == null || animation.length() <= 0.0) {
			return Map.of();
		}
		// Keeps the sample time inside [0, length).
		double t = Math.max(0.0, Math.min(seconds, animation.length() - 0.0001));
		Map<String, BoneSnapshot> snapshots = new HashMap<>();
		// Snapshots exist only for tracks whose bone is in the model, and only those bones appear
		// in the result.
		for (BoneAnimation track : animation.boneAnimations()) {
			model.getBone(track.boneName()).ifPresent(bone ->
					snapshots.put(track.boneName(), BoneSnapshot.create(bone)));
		}
		// A render state with an empty data map, enough for the processor call below.
		GeoRenderState context = new GeoRenderState() {
			@Override
			public Map<DataTicket<?>, Object> getDataMap() {
				return Map.of();
			}
		};
		AnimationPoint point = AnimationPoint.createFor(
				animation, null, animation.loopType(), t);
		// The processor writes the sampled transforms into the snapshots found through this
		// lookup.
		AnimationProcessor.createBoneSnapshots(new ControllerState(point, null, -1.0, 0,
				false, null, context, new Reference2DoubleOpenHashMap<>()),
				name -> Optional.ofNullable(snapshots.get(name)));
		Map<String, float[]> out = new HashMap<>();
		snapshots.forEach((name, s) -> out.put(name, new float[]{
				s.getTranslateX(), s.getTranslateY(), s.getTranslateZ(), s.getScaleX()}));
		return out;
	}

	private static void onSubmit(SubmitCustomGeometryEvent event) {
		// Does nothing unless a bake is pending, none exists and none has failed.
		if (!bakeRequested || baked != null || bakeFailed) {
			return;
		}
		// Cleared before trying, so a failure is not retried every event.
		bakeRequested = false;
		try {
			baked = bake(event);
		} catch (RuntimeException | LinkageError failure) {
			bakeFailed = true;
			BleachcraftMod.LOGGER.warn("Lethal Overdrive staff: could not bake {}: {}", MODEL_NAME, failure.toString());
		}
	}

	private static Baked bake(SubmitCustomGeometryEvent event) {
		// The bake renders the model once through HassheinGalaxyRenderer, whose job records rest
		// geometry per layer; the record is then sliced into per-bone clusters.
		BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(MODEL_ID);
		if (model == null || model.isMissingno()) {
			throw new IllegalStateException("missing model " + MODEL_ID);
		}
		GintoModel gm = GintoModel.of(MODEL_NAME, null, GeckoMaterialLayers.Mode.REIATSU,
				Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));
		HassheinGalaxyRenderer renderer = new HassheinGalaxyRenderer(gm);
		HassheinGalaxyRenderer.Job job = new HassheinGalaxyRenderer.Job();
		job.reset();
		// Identity layer mapping with nothing hidden, so every layer is recorded.
		job.layerOf = layer -> layer;
		job.hide = layer -> false;
		job.adjust = null;
		GintoVfxObject object = new GintoVfxObject();
		GintoVfxRenderer.Frame frame = new GintoVfxRenderer.Frame(null, 0.0, false, null, 0.0, false, null,
				null, null, null, new GeckoMaterialLayers.Look(0xFFFFFF, 0xFFFFFF, 0.0F, 0.0F, null), null, 1.0F,
				0xF000F0, 0.0, null, null);
		// The job is attached only for this pass; the finally block detaches it even if rendering
		// throws.
		renderer.job = job;
		try {
			GeoRenderState state = renderer.fillRenderState(object, frame, renderer.createRenderState(object, frame), 0.0F);
			renderer.performRenderPass(state, new PoseStack(), event.getSubmitNodeCollector(),
					event.getLevelRenderState().cameraRenderState);
		} finally {
			renderer.job = null;
		}
		if (!job.hasRest) {
			throw new IllegalStateException("no rest geometry");
		}
		HassheinPartOutline.Recorder r = job.rest;
		List<Bone> bones = new ArrayList<>();
		int total = 0;
		// Each layer covers vertices [start, end) of the recorder; empty layers and layers with no
		// matching model bone are dropped.
		for (int l = 0; l < job.layerCount(); l++) {
			String name = job.layers.get(l);
			int start = job.layerStart[l], end = job.layerEnd[l], count = end - start;
			if (count <= 0) {
				continue;
			}
			GeoBone gb = model.getBone(name).orElse(null);
			if (gb == null) {
				continue;
			}
			// Pixels to blocks, matching the recorded vertex units used in the radius below.
			float[] pivot = {gb.pivotX() / 16f, gb.pivotY() / 16f, gb.pivotZ() / 16f};
			float[] root = null;
			// Top and bottom clusters carry their group bone's pivot as root; other bones get
			// null, so carry leaves them alone.
			if (name.startsWith("gw_od_top")) {
				root = model.getBone("gw_od_top")
						.map(x -> new float[]{x.pivotX() / 16f, x.pivotY() / 16f, x.pivotZ() / 16f}).orElse(null);
			} else if (name.startsWith("gw_od_bottom")) {
				root = model.getBone("gw_od_bottom")
						.map(x -> new float[]{x.pivotX() / 16f, x.pivotY() / 16f, x.pivotZ() / 16f}).orElse(null);
			}
			float[] xyz = java.util.Arrays.copyOfRange(r.xyz, start * 3, end * 3);
			float[] nor = java.util.Arrays.copyOfRange(r.normal, start * 3, end * 3);
			float[] uv = java.util.Arrays.copyOfRange(r.uv, start * 2, end * 2);
			// the cluster's radius: its farthest vertex from the pivot
			float rad = 0f;
			for (int i = 0; i < count; i++) {
				rad = Math.max(rad, (float) Math.sqrt(sq(xyz[i * 3] - pivot[0])
						+ sq(xyz[i * 3 + 1] - pivot[1]) + sq(xyz[i * 3 + 2] - pivot[2])));
			}
			// A node needs a numbered top/bottom node name and a radius above 0.07 blocks.
			boolean node = name.matches("gw_od_(top|bottom)_node_\\d+") && rad > 0.07F;
			bones.add(new Bone(name, xyz, nor, uv, count, pivot, root, node, rad));
			total += count;
		}
		// total is the summed kept vertex count, the most submit() can write.
		return new Baked(List.copyOf(bones), total, model);
	}

	private static float sq(float v) {
		return v * v;
	}

	/**
	 * Only per-player state is dropped; the baked model and the bake flags remain.
	 */
	static void clear() {
		HOLDERS.clear();
	}

	/**
	 * Vertex, normal and uv arrays are in model space; clusterRoot is null for bones outside the
	 * top and bottom groups.
	 */
	private record Bone(String name, float[] xyz, float[] normal, float[] uv, int count,
						float[] pivot, float[] clusterRoot, boolean node, float radius) {
	}

	private record Baked(List<Bone> bones, int vertices, BakedGeoModel model) {
	}
}
