/*
 * Draws the gift ball projectile entity in two steps. First, extractRenderState copies the
 * entity's colour, charge, scale and motion into a GiftBallRenderState and derives the pulse,
 * radii, spin, alpha and clock values from them. Then submit uses only that state. When the
 * reiatsu shader is active it sends a camera-facing body and trail through GiftBallVisuals.
 * Otherwise it draws the fallback orb as crossed textured quads through ReiatsuSubmissions. An
 * invisible entity skips both paths, and the base class submit runs last in every case.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.client.deathdealing.GiftBallVisuals;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmissions;
import net.mcreator.bleachcraft.entity.GiftBallEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class GiftBallRenderer extends EntityRenderer<GiftBallEntity, GiftBallRenderer.GiftBallRenderState> {
	private static final Identifier TEXTURE =
			Identifier.fromNamespaceAndPath("bleachcraft", "textures/entities/gift_ball_texture.png");
	/**
	 * Both drawing paths pass this same value to the collector as their submission order.
	 */
	private static final int ORDER = 45;
	/**
	 * Packed light value given to every fallback vertex, so the orb does not darken with world
	 * light.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;

	public GiftBallRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0F;
	}

	@Override
	public void submit(GiftBallRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
		if (!state.isInvisible && ReiatsuShaderClient.isActive()) {
			// shader path: camera-facing body with a trail
			Vector3f viewRight = camera.orientation.transform(new Vector3f(1F, 0F, 0F));
			Vector3f viewUp = camera.orientation.transform(new Vector3f(0F, 1F, 0F));
			double centreY = state.y + state.centreY;
			float[] trail = GiftBallVisuals.trail(state.id, state.x, centreY, state.z, state.seconds, viewRight, viewUp);
			// The body is placed relative to the camera, while the trail is built from the
			// absolute centre above.
			float cx = (float) (state.x - camera.pos.x);
			float cy = (float) (centreY - camera.pos.y);
			float cz = (float) (state.z - camera.pos.z);
			GiftBallVisuals.submit(submitNodeCollector.order(ORDER), cx, cy, cz, state.ballRadius, 0F,
					state.capRadius, state.reiatsu, trail, state.time, viewRight, viewUp, state.distanceToCameraSq);
		} else if (!state.isInvisible && state.alpha > 4) {
			// no shader: the classic crossed-plane fallback
			ReiatsuSubmissions.submitWorld(submitNodeCollector, ORDER, poseStack, TEXTURE, state.material, state.distanceToCameraSq, "gift_ball", state.x, state.y, state.z,
					(pose, buffer) -> renderOrb(state, pose, buffer));
		}

		super.submit(state, poseStack, submitNodeCollector, camera);
	}

	@Override
	public GiftBallRenderState createRenderState() {
		return new GiftBallRenderState();
	}

	@Override
	public void extractRenderState(GiftBallEntity entity, GiftBallRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
		state.color = entity.getBloomColor();
		state.chargeLevel = entity.getChargeLevel();
		state.visualScale = entity.getVisualScale();
		state.bloomIntensity = entity.getBloomIntensity();
		state.velocity = entity.getDeltaMovement();

		// The age includes partialTicks, so the pulse and spin move smoothly between ticks.
		float age = entity.tickCount + partialTicks;
		// The pulse swings between 0.90 (sin = -1) and 1.10 (sin = 1), with a period of about 25
		// ticks (2π / 0.25).
		float pulse = 0.90F + ((Mth.sin(age * 0.25F) + 1F) * 0.10F);
		// At visualScale 1, the core radius ranges from 0.432 to 0.528.
		state.radius = 0.48F * state.visualScale * pulse;
		// The glow grows with charge: at chargeLevel 2 it is radius × 2.01.
		state.glowRadius = state.radius * (1.85F + state.chargeLevel * 0.08F);
		state.spin = age * 0.16F;
		// With the pulse range above, alpha runs from round(194.4) = 194 to round(237.6) = 238.
		state.alpha = Mth.clamp(Math.round(216F * pulse), 0, 255);
		// material resolved from the owner and the ball's colour
		state.material = ReiatsuSubmissions.resolve(entity, entity.getOwnerUuid(), state.color);
		state.id = entity.getId();
		// seconds grows without bound, but time wraps every 24000 ticks (1200 s), which keeps the
		// float shader clock small and precise.
		state.seconds = (entity.level().getGameTime() + partialTicks) / 20.0;
		state.time = (float) ((entity.level().getGameTime() % 24000L + partialTicks) / 20.0);
		state.ballRadius = GiftBallVisuals.radius(state.visualScale, age / 20F);
		state.capRadius = GiftBallVisuals.capRadius(state.visualScale);
		state.reiatsu = GiftBallVisuals.reiatsu(entity);
		// A zero offset puts both the trail and the body at the entity's own y.
		state.centreY = 0F;
	}

	private static void renderOrb(GiftBallRenderState state, PoseStack.Pose pose, VertexConsumer buffer) {
		// The outer glow uses about a third of the core alpha (216 → 73), with the colour moved
		// 45% toward white.
		int glow = argb(Math.round(state.alpha * 0.34F), lighten(state.color, 0.45F));
		int core = argb(state.alpha, state.color);

		renderCrossPlanes(buffer, pose, state.glowRadius, state.spin, glow);
		// The core sits inside the glow and turns the other way, at 0.7 of its speed.
		renderCrossPlanes(buffer, pose, state.radius, -state.spin * 0.7F, core);
	}

	/**
	 * Rotates the horizontal axes by spin around y. It then draws two upright quads and one flat
	 * quad at 0.78 of the radius, so the shape reads as a solid orb from most angles.
	 */
	private static void renderCrossPlanes(VertexConsumer buffer, PoseStack.Pose pose, float radius, float spin, int color) {
		float cosine = Mth.cos(spin);
		float sine = Mth.sin(spin);
		Vec3 right = new Vec3(cosine, 0D, sine);
		Vec3 forward = new Vec3(-sine, 0D, cosine);
		Vec3 up = new Vec3(0D, 1D, 0D);

		renderPlane(buffer, pose, right, up, radius, color);
		renderPlane(buffer, pose, forward, up, radius, color);
		renderPlane(buffer, pose, right, forward, radius * 0.78F, color);
	}

	/**
	 * Builds a quad centred on the origin with corners a-b, a+b, b-a and -(a+b). The normalising
	 * and scaling make each side 2 × radius long, whatever length the axes had.
	 */
	private static void renderPlane(VertexConsumer buffer, PoseStack.Pose pose, Vec3 axisA, Vec3 axisB, float radius, int color) {
		Vec3 a = axisA.normalize().scale(radius);
		Vec3 b = axisB.normalize().scale(radius);

		vertex(buffer, pose, a.subtract(b), 1F, 1F, color);
		vertex(buffer, pose, a.add(b), 1F, 0F, color);
		vertex(buffer, pose, b.subtract(a), 0F, 0F, color);
		vertex(buffer, pose, a.add(b).scale(-1D), 0F, 1F, color);
	}

	/**
	 * Every vertex gets the same up normal and no overlay, so the colour and alpha alone decide
	 * how it looks.
	 */
	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 point, float u, float v, int color) {
		buffer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
				.setColor(color)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(FULL_BRIGHT)
				.setNormal(0F, 1F, 0F);
	}

	/**
	 * Alpha is clamped to one byte, and any alpha bits already in rgb are masked off before the
	 * new alpha is packed.
	 */
	private static int argb(int alpha, int rgb) {
		alpha = Mth.clamp(alpha, 0, 255);
		return (alpha << 24) | (rgb & 0x00FFFFFF);
	}

	/**
	 * Moves each channel the given fraction of the way to 255. For example, green 0x44 (68) at
	 * 0.45 becomes 68 + round(84.15) = 152.
	 */
	private static int lighten(int rgb, float amount) {
		amount = Mth.clamp(amount, 0F, 1F);
		int r = rgb >> 16 & 0xFF;
		int g = rgb >> 8 & 0xFF;
		int b = rgb & 0xFF;
		r += Math.round((255 - r) * amount);
		g += Math.round((255 - g) * amount);
		b += Math.round((255 - b) * amount);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Filled by extractRenderState before each submit. The colour and scale defaults apply only
	 * until the first extraction.
	 */
	public static final class GiftBallRenderState extends EntityRenderState {
		private int color = 0x44FF44;
		private int chargeLevel;
		private float visualScale = 1F;
		private float bloomIntensity = 1F;
		private Vec3 velocity = Vec3.ZERO;
		private float radius;
		private float glowRadius;
		private float spin;
		private int alpha;
		private int id;
		private double seconds;
		// the resolved reiatsu material this frame
		private ReiatsuMaterialState material;
		private float time;
		private float ballRadius;
		private float capRadius;
		private float centreY;
		private float[] reiatsu;
	}
}
