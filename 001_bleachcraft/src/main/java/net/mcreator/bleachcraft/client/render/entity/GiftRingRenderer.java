package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingShake;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.vfx.ExplodeImpactFrameClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraBloodClient;
import net.mcreator.bleachcraft.entity.GiftRingEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Client visuals of the gift ring, driven by the entity's phase:
//   0 — the ring grows out of a bracelet over the caster's right hand;
//   1 — flying, dissolving into a powder trail as it nears the target;
//   2–3 — a lock-ring around the target's eyes;
//   3–4 — the hit flash, blood, impact frame and camera shake.
public final class GiftRingRenderer extends EntityRenderer<GiftRingEntity, GiftRingRenderer.GiftRingRenderState> {
	// Baked clip of the ring layers.
	private static final String HOLD = "deathdealing_gift_ring_hold";

	private static final float[] EXPAND = DeathdealingDraw.nums("GIFT_RING", "expand", 0.25F, 0.55F);
	private static final float[] SPIN = DeathdealingDraw.nums("GIFT_RING", "spin", 2.2F, 11.0F);
	private static final float RING_R = DeathdealingDraw.num("GIFT_RING", "ring_r", 2.6F);
	private static final float BRACELET_R = DeathdealingDraw.num("GIFT_RING", "bracelet_r", 0.17F);
	private static final float FLIGHT_R = DeathdealingDraw.num("GIFT_RING", "flight_r", 1.1F);
	private static final float LIFT = DeathdealingDraw.num("GIFT_RING", "lift", 0.75F);
	private static final float KNOT_R = DeathdealingDraw.num("GIFT_RING", "knot_r", 0.34F);
	private static final float BURST_LEN = DeathdealingDraw.num("GIFT_RING", "burst_len", 0.5F);
	// Vertical offsets (in ring radii) of the wrap thread layers.
	private static final float[] THREAD_LAYERS = DeathdealingDraw.nums("GIFT_RING", "threads.layers", -0.06F, 0.0F, 0.06F);
	private static final float SHIMMER = DeathdealingDraw.num("GIFT_RING_LOOK", "shimmer", 0.6F);

	// Powder sparkles shed by the ring while it dissolves in flight.
	private static final int SPARKLES = (int) DeathdealingDraw.num("GIFT_RING", "sparkles.count", 120);
	private static final float SPARKLE_LIFE = DeathdealingDraw.num("GIFT_RING", "sparkles.life", 0.55F);
	private static final float SPARKLE_SPEED = DeathdealingDraw.num("GIFT_RING", "sparkles.speed", 0.9F);
	private static final float[] SPARKLE_SIZE = DeathdealingDraw.nums("GIFT_RING", "sparkles.size", 0.035F, 0.09F);

	// The lock-ring around the target's eyes.
	private static final float EYE_R = DeathdealingDraw.num("GIFT_RING", "eye_ring.r", 0.10F);
	private static final float EYE_TUBE = DeathdealingDraw.num("GIFT_RING", "eye_ring.tube", 0.012F);
	private static final float EYE_BEAD = DeathdealingDraw.num("GIFT_RING", "eye_ring.bead", 0.035F);
	private static final float EYE_APPEAR = DeathdealingDraw.num("GIFT_RING", "eye_ring.appear", 0.04F); // sec

	private static final int BLOOD_SPURTS = (int) DeathdealingDraw.num("GIFT_RING", "blood.spurts", 3);      // per cue
	private static final int BLOOD_STACKS = (int) DeathdealingDraw.num("GIFT_RING", "blood.stacks", 30);
	// Distance to the target at which the dissolve starts, and the span over which it completes.
	private static final float DISSOLVE_FROM = 3.9F;
	private static final float DISSOLVE_SPAN = 2.4F;

	private static final int GLINTS = 18;             // trail billboards per entity

	// Unit-radius tori; the batch scale sets the world radius.
	private static final DeathdealingDraw.Mesh EYE_RING = DeathdealingDraw.torus(1F, EYE_TUBE / EYE_R, 8, 48);
	// Fat glow tube around the eye-ring.
	private static final DeathdealingDraw.Mesh EYE_GLOW = DeathdealingDraw.torus(1F, 0.35F, 8, 48);

	// Number of lanes the thread radii are quantized to.
	private static final int WRAP_RAIL = 120;
	// Wrap thread meshes, built lazily once.
	private static DeathdealingDraw.Mesh[] threads;

	private static final Map<Integer, Fx> FX = new HashMap<>();

	public GiftRingRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0F;
	}

	@Override
	public boolean shouldRender(GiftRingEntity entity, Frustum frustum, double camX, double camY, double camZ) {
		if (!entity.shouldRender(camX, camY, camZ))
			return false;
		// The ring reaches well beyond the entity position, so test an inflated box.
		return frustum.isVisible(new AABB(entity.position(), entity.position()).inflate(4.0));
	}

	@Override
	public GiftRingRenderState createRenderState() {
		return new GiftRingRenderState();
	}

	@Override
	public void extractRenderState(GiftRingEntity entity, GiftRingRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);

				ClientLevel level = Minecraft.getInstance().level;
				state.valid = level != null;

				if (level == null)
					return;

				// Drop effect state of entities that are gone.
				if (FX.size() > 32)
					FX.keySet().removeIf(id -> level.getEntity(id) == null);
				// Fx is keyed by entity id and survives between frames, because the trail,
				// sparkles and the highest dissolve accumulate over time.
				Fx fx = FX.computeIfAbsent(entity.getId(), id -> new Fx());
				state.fx = fx;
				state.time = DeathdealingDraw.time(partialTicks);

				int phase = entity.getPhase();
				state.phase = phase;
				// Seconds since the current phase started, interpolated.
				float tau = Math.max(0F, (entity.tickCount + partialTicks - entity.clientPhaseStart()) / 20F);
				state.tau = tau;

				UUID ownerId = entity.getOwnerUuid();
				Entity owner = ownerId == null ? null : level.getEntity(ownerId);
				Entity target = entity.getTargetId() >= 0 ? level.getEntity(entity.getTargetId()) : null;
				state.reiatsu = owner == null ? DeathdealingLook.reiatsu(entity) : DeathdealingLook.reiatsu(owner);

				Vec3 pos = entity.getPosition(partialTicks);

				state.ring = false;
				state.eye = false;
				state.burst = false;
				// Values of 0 or below draw no knots; the count is capped at 1 here, although the
				// knot loop spaces up to three knots 120° apart.
				state.knots = Math.min(1, entity.getChargeLevel());
				double now = level.getGameTime() + partialTicks;

							if (phase == 0) {
					// Around the hand: a bracelet at the wrist that rises and grows into the ring.
					Vec3 arm = owner != null ? owner.getPosition(partialTicks) : pos.subtract(0, 2.5, 0);
					float yaw = owner instanceof LivingEntity living ? Mth.rotLerp(partialTicks, living.yBodyRotO, living.yBodyRot) : entity.getYRot();
					double rad = Math.toRadians(yaw);
					Vec3 hand = new Vec3(-Math.cos(rad), 0, -Math.sin(rad)).scale(0.33);
					Vec3 knuckle = arm.add(hand).add(0, 1.95, 0);
					Vec3 tip = arm.add(hand).add(0, 2.05 + GiftRingRenderer.LIFT, 0);
					// u runs from 0 to 1 between EXPAND[0] and EXPAND[1] seconds. With the
					// defaults, tau = 0.4 gives u = 0.5. The two values must differ, or this
					// divides by zero.
					float u = Math.clamp((tau - GiftRingRenderer.EXPAND[0]) / (GiftRingRenderer.EXPAND[1] - GiftRingRenderer.EXPAND[0]), 0F, 1F);
					float e = DeathdealingDraw.ease(u);
					Vec3 center = knuckle.add(tip.subtract(knuckle).scale(e));
					state.ring = true;
					state.cx = center.x;
					state.cy = center.y;
					state.cz = center.z;
					// The radius uses an ease-out cubic: at u = 0.5 it is 0.17 + 2.43 * 0.875 ≈
					// 2.3.
					state.radius = GiftRingRenderer.BRACELET_R + (GiftRingRenderer.RING_R - GiftRingRenderer.BRACELET_R) * (1F - (1F - u) * (1F - u) * (1F - u));
					state.spin = tau * GiftRingRenderer.SPIN[0];
					state.dissolve = 0F; // held — doesn't dissolve
					// The last held centre is kept so that phase 1 can start from it instead of
					// snapping to the entity's position.
					fx.held = center;
				} else if (phase == 1) {
					// Flying; for a short moment blend out of the held position.
					Vec3 center = pos;
					if (fx.held != null && tau < 0.15F) {
						// For the first 0.15 s of flight, the ring glides from the held spot to
						// the real position.
						center = fx.held.add(pos.subtract(fx.held).scale(DeathdealingDraw.ease(tau / 0.15F)));
					}
					state.ring = true;
					state.cx = center.x;
					state.cy = center.y;
					state.cz = center.z;
					state.radius = GiftRingRenderer.RING_R + (GiftRingRenderer.FLIGHT_R - GiftRingRenderer.RING_R) * DeathdealingDraw.ease(Math.min(1F, tau / 0.25F));
					state.spin = state.time * GiftRingRenderer.SPIN[1];

					// Dissolve by distance to the target; without a target, dissolve over time.
					float dissolve = 0F;
					if (target != null) {
						double d = center.distanceTo(target.getBoundingBox().getCenter());
						// The ring starts dissolving at 3.9 blocks from the target and is fully
						// gone at 1.5 blocks. At 2.7 blocks, dissolve is 0.5.
						float grow = (float) Math.clamp((DISSOLVE_FROM - d) / DISSOLVE_SPAN, 0D, 1D);
						dissolve = grow;
						// Resetting the timestamp lets the time-based dissolve start over if the
						// target is lost again.
						fx.lostAt = Double.NaN;
					} else {
						if (Double.isNaN(fx.lostAt)) fx.lostAt = now;
						// gameTime is in ticks, so a lost target fades the ring over 7 ticks.
						dissolve = (float) Math.clamp((now - fx.lostAt) / 7D, 0D, 1D);
					}
					// Never goes back below the highest value reached.
					state.dissolve = Math.max(fx.dissolve, dissolve);

					fx.trail(now, center);
					fx.sparkle(now, center, state.radius, state.dissolve);
				} else {
					// After flight, the stored dissolve is pinned at 1, so the ring cannot
					// reappear.
					fx.dissolve = 1F;
				}

				// The lock-ring sits on the target's eyes; its bead faces the caster.
				Vec3 eye = target != null ? target.getEyePosition(partialTicks) : pos;
				Vec3 fromCaster = owner != null
						? owner.getPosition(partialTicks).subtract(eye)
						: new Vec3(0, 0, 1);
				// The direction is flattened to the horizontal plane. A caster directly above or
				// below falls back to +Z rather than normalising a zero vector.
				fromCaster = new Vec3(fromCaster.x, 0, fromCaster.z);
				fromCaster = fromCaster.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : fromCaster.normalize();
				state.ex = eye.x; state.ey = eye.y; state.ez = eye.z;
				state.bx = fromCaster.x; state.bz = fromCaster.z;

				if (phase == 2 || phase == 3) {
					state.eye = target != null;
					// Overshoot on appear, then a slight pulse.
					float k = Math.min(1F, tau / GiftRingRenderer.EYE_APPEAR);
					// The ring eases up to 1.2× its size within 0.04 s, then snaps to a pulse of
					// ±6% around its normal size.
					state.eyeScale = GiftRingRenderer.EYE_R * (k < 1F ? DeathdealingDraw.ease(k) * 1.2F : 1 + 0.06F * Mth.sin(tau * 60F));
				}

				if ((phase == 3 || phase == 4) && tau < GiftRingRenderer.BURST_LEN) {
					state.burst = true;
					state.burstK = tau / GiftRingRenderer.BURST_LEN;
				}

				if (phase == 3 || phase == 4) {
					// Called every frame during phases 3 and 4; cue itself makes sure effects fire
					// only once per phase.
					cue(entity, phase, level, target, fromCaster, eye, state.reiatsu);
				}

				// The trail stays lit while flying and fades out afterwards.
				state.glintFade = phase == 1 ? 1F : Math.max(0F, 1F - (float) (now - fx.lastTrail) / 20F / 0.2F);
				state.now = now;
	}

	// Fires once per phase entry: blood (not again when going from 3 to 4), impact frame and shake.
	private static void cue(GiftRingEntity entity, int phase, ClientLevel level, Entity target, Vec3 fromCaster, Vec3 eye, float[] reiatsu) {
		// The cued phase is stored on the entity, so effects are not replayed on later frames.
		if (entity.clientCuedPhase == phase) return;
		// This must be read before the field is overwritten. Entering phase 4 from phase 3 skips
		// blood; entering 4 directly still spurts.
		boolean blood = entity.clientCuedPhase != 3;
		entity.clientCuedPhase = phase;
		if (blood && target != null)
			for (int i = 0; i < BLOOD_SPURTS; i++) {
				SenbonzakuraBloodClient.spurt(level, target, fromCaster, BLOOD_STACKS);
			}
		// The alpha is masked off; only the RGB of the tint is passed on.
		int tint = DeathdealingDraw.argb(reiatsu, 1F) & 0xFFFFFF;
		ExplodeImpactFrameClient.trigger(eye, 32F, 1, false, 1.2F, 1F, 0L, tint, 0.3F);
		DeathdealingShake.add(eye, 24F,
				DeathdealingDraw.num("GIFT_RING", "shake.len", 0.35F), DeathdealingDraw.num("GIFT_RING", "shake.amp", 0.09F),
				DeathdealingDraw.num("GIFT_RING", "shake.freq", 28F));
	}

	@Override
	public void submit(GiftRingRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		super.submit(state, poseStack, collector, camera);

		if (!state.valid || state.isInvisible || state.fx == null) return;

		// Pending clips are baked before any ring layer is sampled, so get() can find them.
		if (DeathdealingBakedClips.hasPending()) DeathdealingBakedClips.bakePending(collector, camera);

		// All colours derive from the caster's reiatsu.
		Vec3 cam = camera.pos;
		float[] reiatsu = state.reiatsu;
		float[] hotRgb = DeathdealingLook.tinted("GIFT_RING_LOOK", "hot", reiatsu);
		float[] coreRgb = DeathdealingLook.tinted("GIFT_RING_LOOK", "core", reiatsu);
		int fx = DeathdealingDraw.argb(reiatsu, 1F); // fallback colour

				if (state.ring && state.dissolve < 1F) {
					double bx = state.cx - cam.x, by = state.cy - cam.y, bz = state.cz - cam.z;
					double nearestSq = bx * bx + by * by + bz * bz;
					// Two baked layers: the lit ring and its glow.
					for (int layer = 0; layer < 2; layer++) {
						DeathdealingBakedClips.Baked sample = DeathdealingBakedClips.get(
								layer == 0 ? DeathdealingBakedClips.RING_LIT : DeathdealingBakedClips.RING_GLOW,
								GiftRingRenderer.HOLD, 1.0);
						DeathdealingDraw.Mesh baked = sample == null ? null : sample.sample(state.tau, true);
						// A layer whose clip is not baked yet is skipped for this frame.
						if (baked == null) continue;
						DeathdealingDraw.Batch layerBatch = new DeathdealingDraw.Batch(baked, 1);
						layerBatch.put(bx, by, bz, state.radius, state.radius, state.radius, state.spin, 1F, -1);
						submitRing(collector, layerBatch, state, bx, by, bz, state.radius, layer == 1 ? 1F : 0F, 0F, hotRgb, coreRgb, reiatsu, nearestSq, "gift_ring_" + layer, fx);
					}
					// The wrap threads, one mesh per layer.
					DeathdealingDraw.Mesh[] layers = GiftRingRenderer.threads();
					for (int i = 0; i < layers.length; i++) {
						// Layers beyond the offsets table reuse its last entry.
						double layerY = by + GiftRingRenderer.THREAD_LAYERS[Math.min(i, GiftRingRenderer.THREAD_LAYERS.length - 1)] * state.radius;
						DeathdealingDraw.Batch rb = new DeathdealingDraw.Batch(layers[i], 1);
						rb.put(bx, layerY, bz, state.radius, state.radius, state.radius, 0F, 1F, -1);
						DeathdealingMaterial.Builder threadMat = GiftRingRenderer.ring(rb, state, bx, layerY, bz, state.radius, hotRgb, coreRgb, reiatsu)
								.set(9, 0, 0, GiftRingRenderer.SHIMMER, DeathdealingDraw.num("GIFT_RING", "threads.speed", 4.5F))
								.set(10, i + 1, 0, 3F, state.dissolve);
						DeathdealingDraw.submit(collector, threadMat, rb, nearestSq, "gift_ring_threads_" + i, scaleArgb(fx, 0.35F));
					}
					// Charge knots on the ring.
					if (state.knots > 0) {
						DeathdealingDraw.Batch knotBatch = new DeathdealingDraw.Batch(DeathdealingDraw.SPHERE, 3);
						for (int c = 0; c < state.knots; c++) {
							// 2.0944 ≈ 2π/3, so the knots sit 120° apart and turn with the ring's
							// spin.
							double knotAngle = state.spin + c * 2.0944;
							knotBatch.put(bx + Math.cos(knotAngle) * state.radius, by,
									bz - Math.sin(knotAngle) * state.radius, GiftRingRenderer.KNOT_R, GiftRingRenderer.KNOT_R, GiftRingRenderer.KNOT_R, 0F, 1F, -1);
						}
						GiftRingRenderer.submitRing(collector, knotBatch, state, bx, by, bz, state.radius,
								0F, 0F, hotRgb, coreRgb, reiatsu, nearestSq, "gift_ring_knot", fx);
					}
				}

				if (state.eye) {
					// The lock-ring: wire, glow and a bead on the caster's side.
			double wx = state.ex - cam.x, wy = state.ey - cam.y, wz = state.ez - cam.z;
			double nearestSq = wx * wx + wy * wy + wz * wz;
			float eyeR = state.eyeScale;

			DeathdealingDraw.Batch eyeWire = new DeathdealingDraw.Batch(GiftRingRenderer.EYE_RING, 1);
					eyeWire.put(wx, wy, wz, eyeR, eyeR, eyeR, 0f, 1f, -1);
					submitRing(collector, eyeWire, state, wx, wy, wz, eyeR, 0F, 0F, hotRgb, coreRgb, reiatsu, nearestSq, "gift_ring_eye", fx);
					DeathdealingDraw.Batch eyeGlow = new DeathdealingDraw.Batch(GiftRingRenderer.EYE_GLOW, 1);
					eyeGlow.put(wx, wy, wz, eyeR, eyeR, eyeR, 0f, 1f, -1);
					int fxDim = scaleArgb(fx, 0.5f);
					DeathdealingDraw.Batch eyeBead = new DeathdealingDraw.Batch(DeathdealingDraw.SPHERE, 1);
					eyeBead.put(wx + state.bx * eyeR, wy, wz + state.bz * eyeR, GiftRingRenderer.EYE_BEAD, GiftRingRenderer.EYE_BEAD, GiftRingRenderer.EYE_BEAD, 0f, 1f, -1);
			submitRing(collector, eyeGlow, state, wx, wy, wz, eyeR, 1F, 0F, hotRgb, coreRgb, reiatsu, nearestSq, "gift_ring_eye_glow", fxDim);
					submitRing(collector, eyeBead, state, wx, wy, wz, eyeR, 0F, 0F, hotRgb, coreRgb, reiatsu, nearestSq, "gift_ring_bead", fx);
				}

					DeathdealingDraw.Batch pixelCross = new DeathdealingDraw.Batch(DeathdealingDraw.CROSSED, 200);
			DeathdealingDraw.Batch pixelFlat = new DeathdealingDraw.Batch(DeathdealingDraw.FLAT, 4);
			state.fx.drawSparkles(pixelCross, state.now, cam);
						if (state.burst) {
					// The hit flash at the eyes: a flat expanding disc, a core sprite and ten beads spraying out.
			float k = state.burstK;
							double ex = state.ex - cam.x, ey = state.ey - cam.y, ez = state.ez - cam.z;
			float r = 0.25f + 1.25f * (1f - (1f - k) * (1f - k) * (1f - k));
			pixelFlat.put(ex, ey, ez, r, 1f, r, 0f, 1f - k * k, k < 0.6f ? 1 : 2);
			// The sprite frames go from 4 to 7, advancing every 0.18 of the burst.
			int frame = 4 + Math.min(3, (int) Math.floor(k / 0.18f));
			float coreSize = 0.45f + 0.55f * DeathdealingDraw.ease(Math.min(1f, k * 2f));
			if (k < 0.72f) {
				pixelCross.put(ex, ey, ez, coreSize, coreSize, coreSize, 0.4f, 1f, frame);
			}
					// Fixed angles, so the beads don't jitter between frames.
					for (int burstBead = 0; burstBead < 10; burstBead++) {
						// 0.628 ≈ 2π/10, so the ten beads are spaced evenly around a full circle.
						double angle = burstBead * 0.628 + 0.3;
						double dist = 1.8 * k * (1 - 0.4 * k);
						pixelCross.put(ex + Math.cos(angle) * dist, ey + 0.25 * Math.sin(burstBead * 1.7) * k, ez + Math.sin(angle) * dist,
								0.16f, 0.16f, 0.16f, (float) angle, (1 - k), 3);
					}
						}
			// Sort distance: the nearer of the ring and the eyes.
			double nearestSq = Math.min(GiftRingRenderer.sq(state.cx - cam.x, state.cy - cam.y, state.cz - cam.z),
					GiftRingRenderer.sq(state.ex - cam.x, state.ey - cam.y, state.ez - cam.z));
									GiftRingRenderer.submitPixels(collector, pixelCross, state, reiatsu, nearestSq, "gift_ring_pixel_cross", fx);
			GiftRingRenderer.submitPixels(collector, pixelFlat, state, reiatsu, nearestSq, "gift_ring_pixel_flat", fx);
			if (state.glintFade > 0.01f) {
						float[][] cameraVectors = GiftRingRenderer.axes(camera);
						// The trail of glowing billboards behind the flying ring.
						DeathdealingDraw.Batch glintBatch = new DeathdealingDraw.Batch(DeathdealingDraw.BILLBOARD, GiftRingRenderer.GLINTS);
			state.fx.drawTrail(glintBatch, state.now, cam, state.glintFade, cameraVectors);
			DeathdealingMaterial.Builder trail = DeathdealingDraw.poison(glintBatch, 6,
										state.time, 1.0f, 0.0f, 0.0, 0.0, 0.0, 1.0f)
											.rgb(3, reiatsu, 1f)
									.set(9, 0.3f, 0.25f, 1.2f, 0.8f);
							DeathdealingDraw.submit(collector, trail, glintBatch, nearestSq, "gift_ring_glints", fx);
			}
	}

	private static double sq(double a, double b, double c) { return a * a + b * b + c * c; }

	// Scales an ARGB's alpha by k, keeping the RGB.
	private static int scaleArgb(int argb, float k) {
		// >>> keeps the alpha unsigned. The result is clamped to 0–255 because k may be greater
		// than 1.
		int a = Math.clamp(Math.round((argb >>> 24) * k), 0, 255);
		return (a << 24) | (argb & 0xFFFFFF);
	}

	static float[][] axes(CameraRenderState camera) {
		Vector3f x = camera.orientation.transform(new Vector3f(1, 0, 0));
		Vector3f y = camera.orientation.transform(new Vector3f(0, 1, 0));
		Vector3f z = camera.orientation.transform(new Vector3f(0, 0, 1));
		return new float[][] { { x.x, x.y, x.z }, { y.x, y.y, y.z }, { z.x, z.y, z.z } };
	}

	// The shared ring material, coloured from the caster's reiatsu.
	private static DeathdealingMaterial.Builder ring(DeathdealingDraw.Batch batch, GiftRingRenderState s,
													 double cx, double cy, double cz, float radius, float[] hot, float[] core, float[] reiatsu) {
		return DeathdealingDraw.poison(batch, 4,
										s.time, 1f, s.spin, cx, cy, cz, radius)
						.rgb(3, reiatsu, 1f)
						.rgb(6, hot, 1f)
								.rgb(5, DeathdealingLook.tinted("GIFT_RING_LOOK", "band", reiatsu), 1f)
						.rgb(8, core, 1f);
	}

	// Submits one ring layer under the shared ring material; only non-glow layers write scene depth.
	private static void submitRing(SubmitNodeCollector collector, DeathdealingDraw.Batch batch, GiftRingRenderState s,
								   double cx, double cy, double cz, float radius, float glint, float pieces,
								   float[] hot, float[] core, float[] reiatsu, double nearestSq, String stream, int fx) {
		DeathdealingMaterial.Builder material = GiftRingRenderer.ring(batch, s, cx, cy, cz, radius, hot, core, reiatsu)
						.set(9, 0f, 0f, GiftRingRenderer.SHIMMER, 0f)
						.set(10, 0, pieces, glint, s.dissolve)
						.writesSceneDepth(glint == 0F);
		DeathdealingDraw.submit(collector, material, batch, nearestSq, stream, fx);
	}

	// Submits the pixel particles; skips empty batches.
	private static void submitPixels(SubmitNodeCollector collector, DeathdealingDraw.Batch batch, GiftRingRenderState s,
									 float[] reiatsu, double nearestSq, String stream, int fx) {
		if (batch.isEmpty()) return;
		DeathdealingMaterial.Builder material = DeathdealingDraw.poison(batch, 5,
												s.time, 1.0f, 0.0f, 0.0, 0.0, 0.0, 1.0f)
										.rgb(3, reiatsu, 1f)
												.set(9, 1.9f, 1f, 0f, 0f);
		DeathdealingDraw.submit(collector, material, batch, nearestSq, stream, fx);
	}

	// Builds the thread meshes once: per layer, strands alternate sides of the ring radius,
	// each on its own lane so no two coincide.
	private static DeathdealingDraw.Mesh[] threads() {
		if (threads != null) return GiftRingRenderer.threads;
		int strands = (int) DeathdealingDraw.num("GIFT_RING", "threads.per_layer", 7);
		float tube = DeathdealingDraw.num("GIFT_RING", "threads.tube", 0.004F);
		DeathdealingDraw.Mesh[] out = new DeathdealingDraw.Mesh[GiftRingRenderer.THREAD_LAYERS.length];
		for (int layer = 0; layer < out.length; layer++) {
			Set<Integer> taken = new HashSet<>();
			float[][] strand = new float[strands][];
			// Strands alternate sides, so each side holds about half. With 7 strands, sideCap is
			// 4.
			int sideCap = (int) Math.ceil(strands / 2.0);
			for (int s = 0; s < strands; s++) {
				int side = s % 2 == 1 ? 1 : -1;
				double rank = Math.floor(s / 2.0) / sideCap;
				double jitter = DeathdealingDraw.hash(layer * 31 + s, 141);
				double edge = 0.08 + 0.92 * (rank + 0.5 * jitter / sideCap);
				double bias = 1 + side * Math.pow(edge, 1.4) * 0.5 * (side > 0 ? 0.8 : 1);
				int lane = (int) Math.round(bias * GiftRingRenderer.WRAP_RAIL);
				while (taken.contains(lane)) lane += side; // step outward on collision
				taken.add(lane);
				// The lane is turned back into a radius relative to the ring. For example, lane
				// 130 gives 130/120 ≈ 1.083 ring radii.
				strand[s] = new float[] { lane / (float) GiftRingRenderer.WRAP_RAIL, tube,
						(DeathdealingDraw.hash(layer * 31 + s, 142) - 0.5F) * 0.03F };
			}
			out[layer] = DeathdealingDraw.tori(strand, 5, 64);
		}
		GiftRingRenderer.threads = out;
		// Published only after every layer is built, so a renderer that reads the static array
		// sees either null or a complete set of meshes.
		return GiftRingRenderer.threads;
	}

	public static final class GiftRingRenderState extends EntityRenderState {
		private boolean valid;
		private Fx fx;
		private int phase;
		private float tau;
		private float time;
		private double now;
		private float[] reiatsu;

		private boolean ring;
		private double cx;
		private double cy;
		private double cz;
		private float radius;
		private float spin;
		private float dissolve;
		private int knots;

		private boolean eye;
		private double ex;
		private double ey;
		private double ez;
		private double bx;
		private double bz;
		private float eyeScale;

		private boolean burst;
		private float burstK;

		private float glintFade;
	}

	// Per-entity state kept on the client between frames.
	private static final class Fx {
		// Ring position at the end of the hand phase; phase 1 blends out of it.
		Vec3 held;
		// Highest dissolve reached so far.
		float dissolve;
		// Time the target was lost, NaN while it is present.
		double lostAt = Double.NaN;

		// Ring buffer of recent flight points, at least 0.25 ticks apart.
		double lastTrail = -1e9;
		final double[] trailT = new double[32];
		final Vec3[] trailP = new Vec3[32];
		int trailN;

		// Live sparkles: (t0, x, y, z, vx, vy, vz, size, angle, seed).
		final List<double[]> sparkles = new ArrayList<>();
		int sparkleSeed;

		void trail(double now, Vec3 point) {
			// Samples closer than 0.25 ticks to the previous one are dropped, so a high frame rate
			// does not flush the 32-slot buffer; 32 samples then span at least 8 ticks.
			if (trailN > 0 && now - trailT[(trailN - 1) % 32] < 0.25) return;
			trailT[trailN % 32] = now;
			trailP[trailN % 32] = point;
			trailN++;
			lastTrail = now;
		}

		// The newest trail sample at least `back` seconds old, or null if there is none.
		Vec3 at(double now, double back) {
			// The argument is in seconds and trail times are in ticks: back 0.014 s is 0.28 ticks
			// earlier.
			double t = now - back * 20D;
			Vec3 best = null;
			// Only the last 32 writes are still in the buffer; older slots have been overwritten,
			// so the scan starts at trailN - 32 and visits oldest to newest.
			for (int i = Math.max(0, trailN - 32); i < trailN; i++) {
				// Later matches overwrite earlier ones, so the newest sample not newer than the
				// cutoff wins.
				if (trailT[i % 32] <= t) best = trailP[i % 32];
			}
			return best;
		}

		// Flight velocity from the last two trail samples; zero if there are fewer than two.
		Vec3 velocity() {
			if (trailN < 2) return Vec3.ZERO;
			int a = (trailN - 2) % 32, b = (trailN - 1) % 32;
			// The difference is in ticks; dividing by 20 turns it into seconds, so the velocity is
			// in blocks per second.
			double dt = (trailT[b] - trailT[a]) / 20D;
			// Guards against dividing by a zero gap between two samples taken at the same time.
			if (dt <= 1.0E-4) return Vec3.ZERO;
			return trailP[b].subtract(trailP[a]).scale(1D / dt);
		}

		// Sheds sparkles from the ring edge in proportion to the dissolve gained since last time.
		void sparkle(double now, Vec3 c, float radius, float dissolve) {
			// This also keeps the highest dissolve in Fx, which is what makes the displayed
			// dissolve never go back down.
			if (dissolve <= this.dissolve) return;
			// Capped at 40 per frame, so a sudden jump in dissolve does not spawn a burst. With
			// 120 sparkles, a gain of 0.1 gives 12.
			int count = Math.min(40, Math.round((dissolve - this.dissolve) * GiftRingRenderer.SPARKLES));
			this.dissolve = dissolve;
			Vec3 v = velocity();
			// The live list is also capped at SPARKLES; sparkles over the cap are dropped rather
			// than queued.
			for (int k = 0; k < count && sparkles.size() < GiftRingRenderer.SPARKLES; k++) {
				// The running seed gives each sparkle its own fixed hash values, so its path stays
				// the same from frame to frame.
				int i = sparkleSeed++;
				double angle = DeathdealingDraw.hash(i, 32) * Math.PI * 2;
				double speed = GiftRingRenderer.SPARKLE_SPEED * (0.4 + DeathdealingDraw.hash(i, 33));
								double ta = Math.cos(angle), tb = -Math.sin(angle);
				// Squared hash: most sparkles small, a few large.
								double pow = DeathdealingDraw.hash(i, 35);
				double size = GiftRingRenderer.SPARKLE_SIZE[0] + (GiftRingRenderer.SPARKLE_SIZE[1] - GiftRingRenderer.SPARKLE_SIZE[0]) * pow * pow;
								sparkles.add(new double[] {now, c.x + ta * radius, c.y, c.z + tb * radius,
								v.x * 0.45 + ta * speed, 0.35 * (DeathdealingDraw.hash(i, 34) - 0.3), v.z * 0.45 + tb * speed,
								size, angle, i});
			}
		}

		void drawSparkles(DeathdealingDraw.Batch batch, double now, Vec3 camera) {
			// Expired sparkles are removed before drawing. Age is in ticks / 20 = seconds.
			sparkles.removeIf(p -> (now - p[0]) / 20D > GiftRingRenderer.SPARKLE_LIFE);
			for (double[] p : sparkles) {
				double t = (now - p[0]) / 20D;
						// The total distance of a velocity that decays as e^(-3t) is about 1/3 of
						// it, reached asymptotically. At t = 0.55 s the drift is about 0.27.
						double drift = (1 - Math.exp(-t * 3)) / 3; // integral of a decaying velocity
				// The alpha fades linearly over the lifetime. The per-sparkle phase p[9] keeps the
				// twinkles from pulsing in sync.
				float a = (float) ((1 - t / GiftRingRenderer.SPARKLE_LIFE) * (0.6 + 0.4 * Math.sin(t * 40 + p[9])));
										float size = (float) p[7];
				batch.put(p[1] + p[4] * drift - camera.x, p[2] + p[5] * drift - camera.y, p[3] + p[6] * drift - camera.z,
							size, size, size, (float) p[8], a, 3);
			}
		}

		void drawTrail(DeathdealingDraw.Batch batch, double now, Vec3 camera, float fade, float[][] axes) {
			for (int k = 0; k < GiftRingRenderer.GLINTS; k++) {
				Vec3 at = at(now, k * 0.014);
				// Samples get older as k grows, so once one is missing, every later one is missing
				// too.
				if (at == null) break;
				float a = 1 - k / (float) GiftRingRenderer.GLINTS;
						batch.billboard(at.x - camera.x, at.y - camera.y, at.z - camera.z,
							0.1f * a * 2.2f, a * fade, axes[0], axes[1], axes[2]);
			}
		}
	}
}
