/*
 * Draws a glowing ball entity as three nested sets of spinning cross-plane quads plus a thin
 * equator ring. extractRenderState turns the entity's interpolated scale, phase and bloom values
 * into a radius, spin angles and alpha on the render state. submit then hands renderBall to
 * ReiatsuSubmissions.submitWorld, which supplies the vertex consumer. renderBall derives three
 * tinted colours and calls renderCrossPlanes and renderEquator, which emit every vertex through
 * one helper with fixed light and an upward normal.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmissions;
import net.mcreator.bleachcraft.entity.GiftBallDeluxeBallEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Gift Ball renderer. Draws the ball as layered, spinning cross-plane quads
 * with an equator ring, sized and faded by the entity's ball scale and
 * coloured by its bloom colour. Light is forced full-bright. */
public final class GiftBallDeluxeBallRenderer extends EntityRenderer<GiftBallDeluxeBallEntity, GiftBallDeluxeBallRenderer.GiftBallDeluxeRenderState> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
		"bleachcraft",
		"textures/entities/gift_ball_texture.png"
	);
	/** Submit order for the ball geometry. */
	private static final int ORDER = 37;
	/** Force the ball to self-illuminate (full sky + block light). */
	private static final int FULL_BRIGHT = 0xF000F0;
	/**
	 * Shrinks the base radius of 6; at ball scale 1 and a neutral shimmer the radius is 0.8 × 6 =
	 * 4.8.
	 */
	private static final float SIZE_REDUCTION = 0.8F;

	public GiftBallDeluxeBallRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0;
	}

	@Override
	public void submit(
		GiftBallDeluxeRenderState renderState,
		PoseStack poseStack,
		SubmitNodeCollector submitNodeCollector,
		CameraRenderState camera
	) {
		// Skip drawing while the ball is invisible, tiny or nearly transparent.
		boolean drawable = !renderState.isInvisible
			&& renderState.radius > 0.02F
			&& renderState.alpha > 4;
		if (drawable) {
			ReiatsuSubmissions.submitWorld(
				submitNodeCollector,
				ORDER,
				poseStack,
				TEXTURE,
				renderState.material,
				renderState.distanceToCameraSq,
				"gift_ball_deluxe",
				renderState.x,
				renderState.y,
				renderState.z,
				(pose, vertexConsumer) -> renderBall(renderState, pose, vertexConsumer)
			);
		}
		// Runs whether or not the ball was drawn, so the base renderer's own submission always
		// happens.
		super.submit(renderState, poseStack, submitNodeCollector, camera);
	}

	@Override
	public GiftBallDeluxeRenderState createRenderState() {
		return new GiftBallDeluxeRenderState();
	}

	@Override
	public void extractRenderState(GiftBallDeluxeBallEntity entity, GiftBallDeluxeRenderState renderState, float partialTicks) {
		super.extractRenderState(entity, renderState, partialTicks);
		float ballScale = entity.getBallScaleInterpolated(partialTicks);
		float animTicks = entity.tickCount + partialTicks;
		/* Radius pulse; its amplitude grows with the ball scale. */
		float swing = 0.15F + ballScale * 0.1F;
		// Shimmer runs from 1 − swing to 1 + swing. At ball scale 1, swing is 0.25, so the radius
		// pulses between 0.75 and 1.25 times its base, once about every 15 ticks (2π / 0.42).
		float shimmer = (Mth.sin(animTicks * 0.42F) + 1.0F) * swing + (1.0F - swing);
		/* Base opacity; lower in phase 1. */
		int alpha = entity.getPhase() == 1 ? 198 : 224;
		renderState.color = entity.getBloomColor();
		renderState.phase = entity.getPhase();
		renderState.ballScale = ballScale;
		renderState.bloomIntensity = entity.getBloomIntensity();
		renderState.radius = SIZE_REDUCTION * 6.0F * Math.max(0.0F, ballScale) * shimmer;
		// The glow reaches 1.42 times the radius plus a tenth of the bloom intensity, with that
		// extra capped at 0.4; an intensity of 1.5 gives 1.57 times the radius.
		renderState.glowRadius = renderState.radius * (1.42F + Math.min(0.4F, renderState.bloomIntensity * 0.1F));
		renderState.spinY = animTicks * 1.05F;
		renderState.spinX = animTicks * 0.26F;
		renderState.spinZ = animTicks * 0.18F;
		// Opacity fades in with scale and is full once ball scale reaches 0.8 (0.8 × 1.25 = 1). At
		// ball scale 0.4 outside phase 1, alpha = round(224 × 0.5) = 112.
		renderState.alpha = Mth.clamp(Math.round(alpha * Mth.clamp(ballScale * 1.25F, 0.0F, 1.0F)), 0, 255);
		renderState.material = ReiatsuSubmissions.resolve(entity, entity.getOwnerUUID(), renderState.color);
	}

	private static void renderBall(GiftBallDeluxeRenderState renderState, PoseStack.Pose pose, VertexConsumer vertexConsumer) {
		// Layers go from faint and heavily lightened (outer glow, 28% alpha) through the shell
		// (74%) to the solid core at the plain colour. Each layer spins at its own rate and
		// direction, so the layers drift against each other.
		int outerGlow = argb(Math.round(renderState.alpha * 0.28F), lighten(renderState.color, 0.58F));
		int shell = argb(Math.round(renderState.alpha * 0.74F), lighten(renderState.color, 0.22F));
		int core = argb(renderState.alpha, renderState.color);
		renderCrossPlanes(vertexConsumer, pose, renderState.glowRadius, renderState.spinY * 0.66F, renderState.spinX, outerGlow);
		renderCrossPlanes(vertexConsumer, pose, renderState.radius, renderState.spinY, renderState.spinX, shell);
		renderCrossPlanes(vertexConsumer, pose, renderState.radius * 0.74F, -renderState.spinY * 0.82F, renderState.spinZ, core);
		renderEquator(vertexConsumer, pose, renderState.radius * 1.03F, renderState.spinY * -0.72F, argb(Math.round(renderState.alpha * 0.42F), lighten(renderState.color, 0.75F)));
	}

	private static void renderCrossPlanes(VertexConsumer vertexConsumer, PoseStack.Pose pose, float radius, float spin, float drift, int color) {
		// Radii at or below 0.001 emit nothing.
		if (radius <= 0.001F) {
			return;
		}
		float cos = Mth.cos(spin);
		float sin = Mth.sin(spin);
		float tiltCos = Mth.cos(drift);
		float tiltSin = Mth.sin(drift);
		// Three axes are rotated about Y by spin, and drift tilts them slightly off level. At
		// drift 0 they are (cos, 0, sin), (−sin, 0, cos) and straight up.
		Vec3 horizontal = new Vec3(cos, tiltSin * 0.18F, sin).normalize();
		Vec3 cross = new Vec3(-sin, tiltSin * 0.12F, cos).normalize();
		Vec3 vertical = new Vec3(sin * tiltSin * 0.35F, tiltCos, -cos * tiltSin * 0.35F).normalize();
		renderPlane(vertexConsumer, pose, horizontal, vertical, radius, color);
		renderPlane(vertexConsumer, pose, cross, vertical, radius, color);
		// The level plane is drawn at 80% size, inside the two upright ones.
		renderPlane(vertexConsumer, pose, horizontal, cross, radius * 0.80F, color);
	}

	private static void renderPlane(VertexConsumer vertexConsumer, PoseStack.Pose pose, Vec3 left, Vec3 up, float radius, int color) {
		// The inputs are normalised again, so callers may pass any length. The corners l−u, l+u,
		// u−l and −(l+u) go around the centre in order and form a square reaching radius along
		// each axis; each corner maps to one texture corner.
		Vec3 l = left.normalize().scale(radius);
		Vec3 u = up.normalize().scale(radius);
		vertex(vertexConsumer, pose, l.subtract(u), 1.0F, 1.0F, color);
		vertex(vertexConsumer, pose, l.add(u), 1.0F, 0.0F, color);
		vertex(vertexConsumer, pose, u.subtract(l), 0.0F, 0.0F, color);
		vertex(vertexConsumer, pose, l.add(u).scale(-1.0), 0.0F, 1.0F, color);
	}

	private static void renderEquator(VertexConsumer vertexConsumer, PoseStack.Pose pose, float radius, float spin, int color) {
		int segments = 48;
		// This is the half-width of the ring band, with a minimum of 0.035. For example, a ring
		// radius of 4.944 gives 0.124.
		float thickness = Math.max(0.035F, radius * 0.025F);
		for (int i = 0; i < segments; i++) {
			// Each of the 48 segments spans 2π/48 (7.5°). Both ends are offset by spin, so the
			// whole ring turns.
			float t0 = spin + i * ((float) Math.PI * 2F) / segments;
			float t1 = spin + (i + 1) * ((float) Math.PI * 2F) / segments;
			Vec3 inner0 = ringPoint(radius - thickness, t0);
			Vec3 outer0 = ringPoint(radius + thickness, t0);
			Vec3 outer1 = ringPoint(radius + thickness, t1);
			Vec3 inner1 = ringPoint(radius - thickness, t1);
			// Each band quad uses u 0–1 and only v 0–0.5, the top half of the texture.
			vertex(vertexConsumer, pose, inner0, 0.0F, 0.5F, color);
			vertex(vertexConsumer, pose, outer0, 0.0F, 0.0F, color);
			vertex(vertexConsumer, pose, outer1, 1.0F, 0.0F, color);
			vertex(vertexConsumer, pose, inner1, 1.0F, 0.5F, color);
		}
	}

	private static Vec3 ringPoint(float radius, float angle) {
		// Height follows sin(2·angle) at 5% of the radius, so the ring rises and dips twice per
		// turn.
		return new Vec3(Mth.cos(angle) * radius, Mth.sin(angle * 2.0F) * radius * 0.05F, Mth.sin(angle) * radius);
	}

	/**
	 * Light is fixed at full bright. The normal is always straight up and is not transformed by
	 * the pose, unlike the position.
	 */
	private static void vertex(VertexConsumer vertexConsumer, PoseStack.Pose pose, Vec3 position, float u, float v, int color) {
		vertexConsumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
			.setColor(color)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(FULL_BRIGHT)
			.setNormal(0.0F, 1.0F, 0.0F);
	}

	private static int argb(int alpha, int rgb) {
		alpha = Mth.clamp(alpha, 0, 255);
		// Only the low 24 bits of rgb are kept, so any alpha already in it is replaced.
		return (alpha << 24) | (rgb & 0x00FFFFFF);
	}

	private static int lighten(int rgb, float amount) {
		amount = Mth.clamp(amount, 0.0F, 1.0F);
		int r = (rgb >> 16) & 255;
		int g = (rgb >> 8) & 255;
		int b = rgb & 255;
		// Each channel moves the given fraction of the way toward 255. For example, a channel of
		// 68 at 0.58 becomes 68 + round(187 × 0.58) = 176.
		r += Math.round((255 - r) * amount);
		g += Math.round((255 - g) * amount);
		b += Math.round((255 - b) * amount);
		return (r << 16) | (g << 8) | b;
	}

	public static final class GiftBallDeluxeRenderState extends EntityRenderState {
		/**
		 * These defaults hold only until extractRenderState, which overwrites every field.
		 */
		private int color = 0x44FF44;
		private int phase = 0;
		private float ballScale;
		private float bloomIntensity = 1.5F;
		private float radius;
		private float glowRadius;
		private float spinY;
		private float spinX;
		private float spinZ;
		/**
		 * This is the 0–255 base alpha after scaling by ball scale; renderBall derives each
		 * layer's alpha from it.
		 */
		private int alpha;
		private ReiatsuMaterialState material;
	}
}
