/*
 * Builds a short-lived ground dust effect each frame as translucent textured quads, using a
 * snapshot of entity state. extractRenderState copies the mode, direction, radius, cone
 * half-angle, lifetime, seed, interpolated age and alpha into a DustRenderState. submit then draws
 * either a small radial kick-up (mode 2) or a layered cone made of foot dust, spreading sheets,
 * rolling bands, side curtains and a far wall. Each layer appends DustQuads to per-texture lists
 * through DustBuilder callbacks. Each non-empty list is then submitted as one custom-geometry
 * batch with its texture's entity-translucent render type. All per-quad variation comes from
 * randomUnit, a deterministic hash of seed, index and salt, so the layout stays the same from
 * frame to frame while age drives the timing curves.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.entity.MenosStompDustVfxEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MenosStompDustVfxRenderer extends EntityRenderer<MenosStompDustVfxEntity, MenosStompDustVfxRenderer.DustRenderState> {

	private static final Identifier SMOKE_0 = texture("textures/particle/hollow_smash_smoke_0.png");
	private static final Identifier SMOKE_1 = texture("textures/particle/hollow_smash_smoke_1.png");
	private static final Identifier SMOKE_2 = texture("textures/particle/hollow_smash_smoke_2.png");
	private static final Identifier SMOKE_3 = texture("textures/particle/hollow_smash_smoke_3.png");
	private static final Identifier DUST_STAMP_1 = texture("textures/particle/menos_stomp_dust_stamp_1.png");
	private static final Identifier DUST_STAMP_2 = texture("textures/particle/menos_stomp_dust_stamp_2.png");
	private static final Identifier DUST_STAMP_3 = texture("textures/particle/menos_stomp_dust_stamp_3.png");

	/**
	 * The order here must match the *_RENDER_* indices below. DustBuffers sizes its lists from
	 * this array, and submit pairs list i with TEXTURES[i].
	 */
	private static final Identifier[] TEXTURES = {SMOKE_0, SMOKE_1, SMOKE_2, SMOKE_3, DUST_STAMP_1, DUST_STAMP_2, DUST_STAMP_3};

	/**
	 * Indices into TEXTURES and DustBuffers.quads: 0 to 3 are smoke textures and 4 to 6 are ground
	 * stamp textures.
	 */
	private static final int SMOKE_RENDER_0 = 0;
	private static final int SMOKE_RENDER_1 = 1;
	private static final int SMOKE_RENDER_2 = 2;
	private static final int SMOKE_RENDER_3 = 3;
	private static final int DUST_STAMP_RENDER_1 = 4;
	private static final int DUST_STAMP_RENDER_2 = 5;
	private static final int DUST_STAMP_RENDER_3 = 6;

	/**
	 * Base tints. Cone sheets blend part of the way from SMOKE toward SAND, and the charcoal tint
	 * is used only for the dark centre sheet.
	 */
	private static final float SAND_R = 0.58F;
	private static final float SAND_G = 0.53F;
	private static final float SAND_B = 0.45F;
	private static final float SMOKE_R = 0.34F;
	private static final float SMOKE_G = 0.32F;
	private static final float SMOKE_B = 0.30F;
	private static final float CHARCOAL_R = 0.12F;
	private static final float CHARCOAL_G = 0.10F;
	private static final float CHARCOAL_B = 0.10F;

	public MenosStompDustVfxRenderer(final EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	private static Identifier texture(final String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	@Override
	protected AABB getBoundingBoxForCulling(final MenosStompDustVfxEntity entity) {
		// Adds 2.0 on every side of the entity's render box. This gives margin for quads, which
		// reach past their centre points by half their length, width or height.
		return entity.getRenderBoundingBox().inflate(2.0D);
	}

	@Override
	public DustRenderState createRenderState() {
		return new DustRenderState();
	}

	@Override
	public void extractRenderState(final MenosStompDustVfxEntity entity, final DustRenderState state, final float partialTicks) {
		// The super call runs first so that inherited fields such as lightCoords, which submit
		// passes to every quad, are filled in.
		super.extractRenderState(entity, state, partialTicks);
		state.mode = entity.getMode();
		state.forward = entity.getForwardVec();
		state.radius = entity.getRadius();
		state.halfAngleDegrees = entity.getHalfAngleDegrees();
		state.lifeTicks = entity.getLifeTicks();
		state.seed = entity.getSeed();
		// Only age and alpha take the partial tick, so the growth curves and fading move smoothly
		// between ticks; the other values change per tick.
		state.age = entity.getRenderAge(partialTicks);
		state.alpha = entity.getRenderAlpha(partialTicks);
	}

	@Override
	public void submit(final DustRenderState state, final PoseStack poseStack, final SubmitNodeCollector submitNodeCollector, final CameraRenderState cameraRenderState) {
		final float alpha = state.alpha;
		// Nearly invisible frames build no geometry, but the super.submit call at the end still
		// runs.
		if (alpha > 0.01F) {
			// Buffers are local to this call, so every frame rebuilds its quads from the state and
			// nothing carries over between frames.
			final DustBuffers buffers = new DustBuffers();
			// mode 2 is the small kick-up at the hit target, anything else the stomp cone
			if (state.mode == 2) {
				renderTargetKickup(state, buffers, state.lightCoords, alpha);
			} else {
				renderConeDust(state, buffers, state.lightCoords, alpha);
			}
			for (int i = 0; i < TEXTURES.length; i++) {
				final List<DustQuad> quads = buffers.quads[i];
				if (!quads.isEmpty()) {
					// Render types are per texture, so each texture gets its own batch. The lambda
					// captures this frame's list, which nothing else holds after submit returns.
					submitNodeCollector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(TEXTURES[i]), (pose, buffer) -> {
						for (final DustQuad quad : quads) {
							quad.emit(pose, buffer);
						}
					});
				}
			}
		}
		super.submit(state, poseStack, submitNodeCollector, cameraRenderState);
	}

	private static void renderConeDust(final DustRenderState entity, final DustBuffers buffer, final int light, final float baseAlpha) {
		final Vec3 forward = entity.forward;
		// Forward rotated a quarter turn in the horizontal plane, ignoring forward.y; for example,
		// forward (0,0,1) gives right (-1,0,0).
		final Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
		final float age = entity.age;
		final float radius = entity.radius;
		final float halfAngle = (float) Math.toRadians(entity.halfAngleDegrees);
		final int seed = entity.seed;

		final DustBuilder smoke0 = buffer.getBuffer(SMOKE_RENDER_0);
		final DustBuilder smoke1 = buffer.getBuffer(SMOKE_RENDER_1);
		final DustBuilder smoke2 = buffer.getBuffer(SMOKE_RENDER_2);
		final DustBuilder smoke3 = buffer.getBuffer(SMOKE_RENDER_3);
		final DustBuilder stamp1 = buffer.getBuffer(DUST_STAMP_RENDER_1);
		final DustBuilder stamp2 = buffer.getBuffer(DUST_STAMP_RENDER_2);
		final DustBuilder stamp3 = buffer.getBuffer(DUST_STAMP_RENDER_3);

		// Layers share builders, and the call order fixes the order of quads within each texture
		// list.
		renderFootCompactionDust(smoke0, stamp1, forward, right, age, radius, baseAlpha, light);
		renderConeDustSheets(smoke0, smoke1, smoke2, forward, right, age, radius, halfAngle, seed, baseAlpha, light);
		renderRollingDustBands(stamp1, stamp2, stamp3, forward, age, radius, halfAngle, seed, baseAlpha, light);
		renderSideEdgeDustCurtains(smoke2, smoke3, forward, age, radius, halfAngle, seed, baseAlpha, light);
		renderFarEdgeDustWall(smoke1, smoke3, forward, age, radius, halfAngle, seed, baseAlpha, light);
	}

	private static void renderFootCompactionDust(final DustBuilder smoke, final DustBuilder stamp, final Vec3 forward, final Vec3 right, final float age, final float radius, final float baseAlpha, final int light) {
		// Stays at 1 until age 5, then eases to 0 by age 13. At age 9, phase gives 0.5, smooth
		// gives 0.5, so gather is 0.5.
		final float gather = 1.0F - smooth(phase(age, 5.0F, 13.0F));
		if (gather <= 0.01F) {
			return;
		}

		final float pulse = smooth(phase(age, 0.0F, 5.0F));
		// With radius 10, min(5.6, 2.8) is 2.8; at full pulse the factor is 1.1, giving 3.08. With
		// radius 20 or more, the 5.6 cap applies.
		final float size = Math.min(5.6F, radius * 0.28F) * (0.65F + pulse * 0.45F);
		drawGroundSheet(stamp, new Vec3(0.0D, 0.025D, 0.0D), forward, right, size, size * 1.15F, SAND_R, SAND_G, SAND_B, baseAlpha * gather * 0.25F, light);

		// Nine small smoke sheets pointing outward in a ring that turns 0.025 radians per tick.
		// Their distance from the centre grows with index, from 0.45 for i=0 to 0.81 for i=8.
		for (int i = 0; i < 9; i++) {
			final float angle = i / 9.0F * (float) (Math.PI * 2.0D) + age * 0.025F;
			final Vec3 dir = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
			final Vec3 side = new Vec3(-dir.z, 0.0D, dir.x);
			final Vec3 center = dir.scale(0.45D + i * 0.045D).add(0.0D, 0.04D, 0.0D);
			drawGroundSheet(smoke, center, dir, side, 0.95F + pulse * 0.55F, 0.55F, SMOKE_R, SMOKE_G, SMOKE_B, baseAlpha * gather * (0.14F + pulse * 0.08F), light);
		}
	}

	private static void renderConeDustSheets(final DustBuilder smoke0, final DustBuilder smoke1, final DustBuilder smoke2, final Vec3 forward, final Vec3 right, final float age, final float radius, final float halfAngle, final int seed, final float baseAlpha, final int light) {
		// Reach is the fraction of the radius the dust front has covered; it grows to 1.08 by age
		// 11.
		final float reach = computeDustReach(age);
		final float fade = 1.0F - smooth(phase(age, 14.0F, 22.0F));
		if (reach <= 0.01F || fade <= 0.01F) {
			return;
		}

		// The sheet count is radius times 3.8, clamped to 34..76. Radius 5 gives 19, raised to 34;
		// radius 10 gives 38; radius 25 gives 95, capped at 76.
		final int sheetCount = Math.max(34, Math.min(76, (int) (radius * 3.8F)));
		for (int i = 0; i < sheetCount; i++) {
			// Radial is fixed per index, so each sheet keeps its spot and just appears once reach
			// gets close to it. Its range is 0.08 to 1.0.
			final float radial = 0.08F + randomUnit(seed, i, 11) * 0.92F;
			if (radial > reach + 0.14F) {
				continue;
			}

			final float angleFrac = -1.0F + randomUnit(seed, i, 23) * 2.0F;
			// The angle scale of 0.86 to 1.06 lets a few sheets land slightly past the cone edge.
			final float angle = angleFrac * halfAngle * (0.86F + randomUnit(seed, i, 37) * 0.20F);
			final Vec3 dir = rotateFlat(forward, angle);
			final Vec3 localRight = new Vec3(-dir.z, 0.0D, dir.x);
			final float dist = radius * radial * (0.92F + randomUnit(seed, i, 41) * 0.16F);
			final Vec3 center = dir.scale(dist).add(0.0D, 0.035D + randomUnit(seed, i, 43) * 0.055D, 0.0D);

			// Sheets near a side edge or the far rim (either value above 0.78) get density 1.18
			// instead of 0.82.
			final float edge = Math.max(Math.abs(angleFrac), radial);
			final float density = edge > 0.78F ? 1.18F : 0.82F;
			// Front is 1 behind the reach line and falls linearly to 0 over the next 0.14 of
			// radial. With reach 0.5 and radial 0.57, it gives 1 - 0.5 = 0.5.
			final float front = 1.0F - Mth.clamp((radial - reach) / 0.14F, 0.0F, 1.0F);
			final float length = Mth.clamp(radius * (0.095F + randomUnit(seed, i, 47) * 0.095F), 1.25F, 4.35F);
			final float width = Mth.clamp(radius * (0.060F + randomUnit(seed, i, 53) * 0.060F), 0.75F, 2.75F);
			// Each channel moves at most 42%, 38% or 30% of the way toward sand, so sheets stay
			// mostly grey.
			final float r = lerp(SMOKE_R, SAND_R, randomUnit(seed, i, 59) * 0.42F);
			final float g = lerp(SMOKE_G, SAND_G, randomUnit(seed, i, 61) * 0.38F);
			final float b = lerp(SMOKE_B, SAND_B, randomUnit(seed, i, 67) * 0.30F);
			final float alpha = baseAlpha * fade * front * density * (0.12F + randomUnit(seed, i, 71) * 0.13F);

			// Spreads sheets round-robin across three smoke textures.
			final DustBuilder builder = (i % 3 == 0) ? smoke0 : (i % 3 == 1 ? smoke1 : smoke2);
			drawGroundSheet(builder, center, dir, localRight, length, width, r, g, b, alpha, light);
		}

		// Dark centre sheet, fading in from age 5 to 10. It sits 36% of the radius forward and is
		// 0.58 by 0.30 of the radius.
		final float centerAlpha = baseAlpha * fade * smooth(phase(age, 5.0F, 10.0F)) * 0.16F;
		if (centerAlpha > 0.01F) {
			drawGroundSheet(smoke1, forward.scale(radius * 0.36F).add(0.0D, 0.032D, 0.0D), forward, right, radius * 0.58F, radius * 0.30F, CHARCOAL_R, CHARCOAL_G, CHARCOAL_B, centerAlpha, light);
		}
	}

	private static void renderRollingDustBands(final DustBuilder stamp1, final DustBuilder stamp2, final DustBuilder stamp3, final Vec3 forward, final float age, final float radius, final float halfAngle, final int seed, final float baseAlpha, final int light) {
		for (int band = 0; band < 4; band++) {
			// Each later band starts and finishes later. Band 0 moves from age 4 to 11.5; band 3
			// moves from 8.35 to 16.45 and starts fading at 15.
			final float bandT = smooth(phase(age, 4.0F + band * 1.45F, 11.5F + band * 1.65F));
			final float fade = 1.0F - smooth(phase(age, 12.0F + band, 22.0F));
			if (bandT <= 0.01F || fade <= 0.01F) {
				continue;
			}

			// The band moves outward from 16% to 94% of the radius as bandT goes from 0 to 1.
			final float distance = radius * (0.16F + 0.78F * bandT);
			final float segmentAlpha = baseAlpha * fade * (0.16F - band * 0.018F);
			// Bands have 13, 15, 17 and 19 segments. Adding band*31 to the index keeps hashes
			// apart between bands, and about 20% of segments are skipped to leave gaps.
			final int segments = 13 + band * 2;
			for (int i = 0; i < segments; i++) {
				if (randomUnit(seed, i + band * 31, 79) < 0.20F) {
					continue;
				}

				// Even spacing from -1 to 1; Math.max keeps the divisor at least 1.
				final float angleFrac = -1.0F + 2.0F * i / Math.max(1.0F, segments - 1.0F);
				final float jitter = (randomUnit(seed, i + band * 31, 83) - 0.5F) * 0.10F;
				final float angle = (angleFrac + jitter) * halfAngle;
				final Vec3 dir = rotateFlat(forward, angle);
				final Vec3 tangent = rotateFlat(dir, (float) (Math.PI / 2.0D));
				final Vec3 center = dir.scale(distance * (0.96F + randomUnit(seed, i + band * 31, 89) * 0.09F)).add(0.0D, 0.045D + band * 0.012D, 0.0D);
				final float arcWidth = Mth.clamp(radius * 0.14F, 1.35F, 3.15F);
				final float bandDepth = Mth.clamp(radius * (0.045F + band * 0.004F), 0.55F, 1.35F);
				final DustBuilder builder = (band % 3 == 0) ? stamp1 : (band % 3 == 1 ? stamp2 : stamp3);
				// Length runs along dir and width along the tangent, so each piece is a shallow
				// strip lying across the direction of travel.
				drawGroundSheet(builder, center, dir, tangent, bandDepth, arcWidth, SAND_R, SAND_G, SAND_B, segmentAlpha, light);
			}
		}
	}

	private static void renderSideEdgeDustCurtains(final DustBuilder smoke2, final DustBuilder smoke3, final Vec3 forward, final float age, final float radius, final float halfAngle, final int seed, final float baseAlpha, final int light) {
		final float rise = smooth(phase(age, 5.0F, 11.0F));
		final float fade = 1.0F - smooth(phase(age, 13.0F, 22.0F));
		if (rise <= 0.01F || fade <= 0.01F) {
			return;
		}

		// Runs once for each cone edge, side -1 and +1, at 96% of the half-angle.
		for (int side = -1; side <= 1; side += 2) {
			final Vec3 edgeDir = rotateFlat(forward, halfAngle * side * 0.96F);
			final Vec3 edgeTangent = rotateFlat(edgeDir, (float) (Math.PI / 2.0D));
			for (int i = 1; i <= 12; i++) {
				final float radial = i / 12.0F;
				// The skip and distance hashes include side*101, but the offset, width and height
				// hashes use i alone. So segment i has the same offset, width and height on both
				// sides.
				if (randomUnit(seed, i + side * 101, 97) < 0.18F) {
					continue;
				}

				final float distance = radius * radial * (0.90F + randomUnit(seed, i + side * 101, 101) * 0.15F);
				// Multiplying the tangent by side pushes each curtain 0.12 to 0.40 outward past
				// its edge, then lifts it 0.24 to 0.42 as rise grows.
				final Vec3 center = edgeDir.scale(distance).add(edgeTangent.scale(side * (0.12D + randomUnit(seed, i, 103) * 0.28D))).add(0.0D, 0.24D + rise * 0.18D, 0.0D);
				final float width = Mth.clamp(radius * (0.070F + randomUnit(seed, i, 107) * 0.045F), 0.9F, 2.6F);
				final float height = 0.48F + rise * (0.62F + randomUnit(seed, i, 109) * 0.78F);
				final DustBuilder builder = (i % 2 == 0) ? smoke2 : smoke3;
				// Alpha grows along the edge, from about 0.13 near the foot to 0.23 at the rim.
				drawDustCurtain(builder, center, edgeTangent, width, height, SMOKE_R, SMOKE_G, SMOKE_B, baseAlpha * fade * (0.12F + radial * 0.11F), light);
			}
		}
	}

	private static void renderFarEdgeDustWall(final DustBuilder smoke1, final DustBuilder smoke3, final Vec3 forward, final float age, final float radius, final float halfAngle, final int seed, final float baseAlpha, final int light) {
		final float wall = smooth(phase(age, 7.0F, 13.0F));
		final float fade = 1.0F - smooth(phase(age, 14.0F, 22.0F));
		if (wall <= 0.01F || fade <= 0.01F) {
			return;
		}

		// Radius times 1.3, clamped to 13..24; for example, radius 10 gives 13 and radius 30 gives
		// 24.
		final int segments = Math.max(13, Math.min(24, (int) (radius * 1.3F)));
		for (int i = 0; i < segments; i++) {
			final float angleFrac = -1.0F + 2.0F * i / Math.max(1.0F, segments - 1.0F);
			if (randomUnit(seed, i, 113) < 0.16F) {
				continue;
			}

			final float angle = angleFrac * halfAngle * (0.92F + randomUnit(seed, i, 127) * 0.10F);
			final Vec3 dir = rotateFlat(forward, angle);
			final Vec3 tangent = rotateFlat(dir, (float) (Math.PI / 2.0D));
			// Stands at 87% to 100% of the radius, forming the rim of the cone.
			final float distance = radius * (0.87F + randomUnit(seed, i, 131) * 0.13F);
			final Vec3 center = dir.scale(distance).add(0.0D, 0.28D + wall * 0.18D, 0.0D);
			final float width = Mth.clamp(radius * (0.095F + randomUnit(seed, i, 137) * 0.090F), 1.1F, 3.8F);
			final float height = 0.52F + wall * (0.52F + randomUnit(seed, i, 139) * 0.95F);
			// The cone corners are denser: the factor is 0.12 at the centre line and 0.23 at
			// either end.
			final float edgeAlpha = baseAlpha * fade * wall * (0.12F + Math.abs(angleFrac) * 0.11F);
			final DustBuilder builder = (i % 2 == 0) ? smoke1 : smoke3;
			drawDustCurtain(builder, center, tangent, width, height, lerp(SMOKE_R, SAND_R, 0.26F), lerp(SMOKE_G, SAND_G, 0.24F), lerp(SMOKE_B, SAND_B, 0.18F), edgeAlpha, light);
		}
	}

	private static void renderTargetKickup(final DustRenderState entity, final DustBuffers buffer, final int light, final float baseAlpha) {
		final Vec3 forward = entity.forward;
		final Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
		final float age = entity.age;
		final float burst = smooth(phase(age, 0.0F, 4.0F));
		// Fades from age 7 to lifeTicks. If lifeTicks is 7 or less, phase treats this as a step
		// and the fade cuts off at once.
		final float fade = 1.0F - smooth(phase(age, 7.0F, entity.lifeTicks));
		final float alpha = baseAlpha * fade;
		if (alpha <= 0.01F) {
			return;
		}

		final DustBuilder smoke0 = buffer.getBuffer(SMOKE_RENDER_0);
		final DustBuilder smoke2 = buffer.getBuffer(SMOKE_RENDER_2);
		final DustBuilder stamp = buffer.getBuffer(DUST_STAMP_RENDER_2);

		drawGroundSheet(stamp, new Vec3(0.0D, 0.025D, 0.0D), forward, right, 1.7F + burst * 1.25F, 1.25F + burst * 1.10F, SAND_R, SAND_G, SAND_B, alpha * 0.22F, light);
		for (int i = 0; i < 8; i++) {
			// Eight curtains spaced 45 degrees apart, each turned by up to 0.38 radians.
			final float angle = i * (float) (Math.PI / 4.0D) + randomUnit(entity.seed, i, 151) * 0.38F;
			final Vec3 dir = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
			final Vec3 tangent = new Vec3(-dir.z, 0.0D, dir.x);
			final Vec3 center = dir.scale(0.42D + burst * (0.28D + randomUnit(entity.seed, i, 157) * 0.32D)).add(0.0D, 0.24D + burst * 0.18D, 0.0D);
			final float height = 0.58F + burst * (0.45F + randomUnit(entity.seed, i, 163) * 0.35F);
			final float width = 0.66F + randomUnit(entity.seed, i, 167) * 0.42F;
			drawDustCurtain(i % 2 == 0 ? smoke0 : smoke2, center, tangent, width, height, SMOKE_R, SMOKE_G, SMOKE_B, alpha * (0.15F + burst * 0.10F), light);
		}
	}

	private static void drawGroundSheet(final DustBuilder builder, final Vec3 center, final Vec3 forward, final Vec3 right, final float length, final float width, final float r, final float g, final float b, final float a, final int light) {
		// Quads this faint are dropped instead of being queued.
		if (a <= 0.003F) {
			return;
		}
		// Zero-length axes fall back to +Z and +X. The corners go -right-forward, +right-forward,
		// +right+forward, -right+forward, which matches the UV order in DustQuad.emit.
		final Vec3 f = normalizeOr(forward, new Vec3(0.0D, 0.0D, 1.0D)).scale(length * 0.5D);
		final Vec3 rr = normalizeOr(right, new Vec3(1.0D, 0.0D, 0.0D)).scale(width * 0.5D);
		final Vec3 p1 = center.subtract(rr).subtract(f);
		final Vec3 p2 = center.add(rr).subtract(f);
		final Vec3 p3 = center.add(rr).add(f);
		final Vec3 p4 = center.subtract(rr).add(f);
		drawQuad(builder, p1, p2, p3, p4, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
	}

	private static void drawDustCurtain(final DustBuilder builder, final Vec3 center, final Vec3 horizontal, final float width, final float height, final float r, final float g, final float b, final float a, final int light) {
		if (a <= 0.003F) {
			return;
		}
		final Vec3 h = normalizeOr(horizontal, new Vec3(1.0D, 0.0D, 0.0D)).scale(width * 0.5D);
		// The curtain spans 35% of its height below the centre and 65% above, so it stands mostly
		// upward from that point.
		final Vec3 base = center.subtract(0.0D, height * 0.35D, 0.0D);
		final Vec3 top = center.add(0.0D, height * 0.65D, 0.0D);
		final Vec3 p1 = base.subtract(h);
		final Vec3 p2 = base.add(h);
		final Vec3 p3 = top.add(h);
		final Vec3 p4 = top.subtract(h);
		drawQuad(builder, p1, p2, p3, p4, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
	}

	private static void drawQuad(final DustBuilder builder, final Vec3 p1, final Vec3 p2, final Vec3 p3, final Vec3 p4, final float r, final float g, final float b, final float a, final int light, final float normalX, final float normalY, final float normalZ) {
		// Clamps each colour and alpha channel to 0..1 before storing the quad.
		builder.add(new DustQuad(p1, p2, p3, p4, Mth.clamp(r, 0.0F, 1.0F), Mth.clamp(g, 0.0F, 1.0F), Mth.clamp(b, 0.0F, 1.0F), Mth.clamp(a, 0.0F, 1.0F), light, normalX, normalY, normalZ));
	}

	private static float computeDustReach(final float age) {
		// For the first 5 ticks reach creeps from 0.10 toward 0.28. After that it eases from 0.22
		// to 1.08 by age 11; at age 8 it is 0.22 + 0.86*0.5 = 0.65.
		if (age < 5.0F) {
			return 0.10F + 0.18F * smooth(phase(age, 0.0F, 5.0F));
		}
		return Mth.clamp(0.22F + 0.86F * smooth(phase(age, 5.0F, 11.0F)), 0.0F, 1.08F);
	}

	private static Vec3 rotateFlat(final Vec3 forward, final float radians) {
		final double cos = Math.cos(radians);
		final double sin = Math.sin(radians);
		// Rotation about the Y axis that drops y and renormalizes. A positive angle turns (0,0,1)
		// toward -X, and a degenerate result returns forward unchanged.
		final Vec3 dir = new Vec3(forward.x * cos - forward.z * sin, 0.0D, forward.x * sin + forward.z * cos);
		return normalizeOr(dir, forward);
	}

	private static Vec3 normalizeOr(final Vec3 value, final Vec3 fallback) {
		// A null or near-zero vector returns the fallback as it is.
		if (value == null || value.lengthSqr() < 1.0E-6D) {
			return fallback;
		}
		return value.normalize();
	}

	private static float phase(final float value, final float start, final float end) {
		// A window with no width acts as a step at end: 0 before it, 1 from it on.
		if (end <= start) {
			return value >= end ? 1.0F : 0.0F;
		}
		return Mth.clamp((value - start) / (end - start), 0.0F, 1.0F);
	}

	private static float smooth(final float value) {
		final float t = Mth.clamp(value, 0.0F, 1.0F);
		// Smoothstep 3t² - 2t³, flat at both ends; 0.25 maps to 0.15625 and 0.5 maps to 0.5.
		return t * t * (3.0F - 2.0F * t);
	}

	private static float lerp(final float from, final float to, final float t) {
		return from + (to - from) * Mth.clamp(t, 0.0F, 1.0F);
	}

	private static float randomUnit(final int seed, final int index, final int salt) {
		// Int multiplications wrap on overflow. The later shifts and multiplies mix the bits, and
		// the low 24 bits divided by 2^24-1 give a value from 0 to 1 inclusive.
		int h = seed ^ (index * 0x45D9F3B) ^ (salt * 0x119DE1F3);
		h ^= h >>> 16;
		h *= 0x7FEB352D;
		h ^= h >>> 15;
		h *= 0x846CA68B;
		h ^= h >>> 16;
		return (h & 0x00FFFFFF) / 16777215.0F;
	}

	/**
	 * One quad list per texture, filled during a single submit call.
	 */
	private static final class DustBuffers {
		private final List<DustQuad>[] quads;

		@SuppressWarnings("unchecked")
		private DustBuffers() {
			quads = new List[TEXTURES.length];
			for (int i = 0; i < quads.length; i++) {
				quads[i] = new ArrayList<>();
			}
		}

		private DustBuilder getBuffer(final int texture) {
			// Returns the list's add method as a builder, so callers can hold onto it and append
			// to that texture's list.
			return quads[texture]::add;
		}
	}

	@FunctionalInterface
	private interface DustBuilder {
		void add(DustQuad quad);
	}

	/**
	 * One queued quad with its four corners, clamped colour, light and normal, ready to write once
	 * the geometry callback runs.
	 */
	private record DustQuad(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, float r, float g, float b, float a, int light, float normalX, float normalY, float normalZ) {
		/**
		 * UVs (0,1), (1,1), (1,0), (0,0) follow the corner order the draw helpers use, so v runs
		 * from 1 down to 0 along the sheet's forward axis or up the curtain.
		 */
		private void emit(final PoseStack.Pose pose, final VertexConsumer buffer) {
			vertex(pose, buffer, p1, 0.0F, 1.0F);
			vertex(pose, buffer, p2, 1.0F, 1.0F);
			vertex(pose, buffer, p3, 1.0F, 0.0F);
			vertex(pose, buffer, p4, 0.0F, 0.0F);
		}

		private void vertex(final PoseStack.Pose pose, final VertexConsumer buffer, final Vec3 point, final float u, final float v) {
			// Writes every attribute the entity-translucent format expects: position, colour, UV,
			// overlay, light and normal, with both position and normal transformed by the pose.
			buffer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normalX, normalY, normalZ);
		}
	}

	/**
	 * These defaults apply until extractRenderState overwrites them; mode 1 selects the cone path
	 * in submit.
	 */
	public static final class DustRenderState extends EntityRenderState {
		private int mode = 1;
		private Vec3 forward = new Vec3(0.0D, 0.0D, 1.0D);
		private float radius = 1.0F;
		private float halfAngleDegrees = 80.0F;
		private int lifeTicks = 22;
		private int seed = 1;
		private float age;
		private float alpha;
	}
}
