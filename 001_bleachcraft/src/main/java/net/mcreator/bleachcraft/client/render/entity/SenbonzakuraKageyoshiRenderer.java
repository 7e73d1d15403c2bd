/*
 * Draws the Kageyoshi entity as a wall of glowing blades built from flat translucent quads rather
 * than a model. Each frame extractRenderState copies yaw, animation tick, dissolve progress and
 * visibility from the entity and turns dissolve into an alpha. submit then rotates by that yaw and
 * queues custom geometry, whose callback runs renderSwordWall. That method works out each blade's
 * rise and collapse and emits it through renderBlade, quad and vertex. Nothing is drawn while the
 * entity is invisible, the swords are hidden, or alpha is 3 or below.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.entity.SenbonzakuraKageyoshiEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4fc;

public final class SenbonzakuraKageyoshiRenderer
		extends EntityRenderer<SenbonzakuraKageyoshiEntity, SenbonzakuraKageyoshiRenderer.KageyoshiRenderState> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/entities/kageyoshi.png");
	private static final int ORDER = 39;
	/**
	 * Each entry is an x, z pair: fourteen blades in two walls of seven at x = -2.95 and x = 2.95,
	 * sharing the same z series, so i % 7 is a blade's position along its wall.
	 */
	private static final float[][] BLADE_ROWS = {{-2.95F, 2.30F}, {-2.95F, 0.70F}, {-2.95F, -1.10F}, {-2.95F, -2.85F},
			{-2.95F, -4.65F}, {-2.95F, -6.45F}, {-2.95F, -8.35F}, {2.95F, 2.30F}, {2.95F, 0.70F}, {2.95F, -1.10F},
			{2.95F, -2.85F}, {2.95F, -4.65F}, {2.95F, -6.45F}, {2.95F, -8.35F}};

	public SenbonzakuraKageyoshiRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	@Override
	public void submit(KageyoshiRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
			CameraRenderState camera) {
		if (!state.isInvisible && state.visible && state.alpha > 3) {
			poseStack.pushPose();
			// Turning by 180 minus the entity yaw lines the local blade layout up with the
			// direction the entity faces.
			poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.yRot));
			submitNodeCollector.order(ORDER).submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(TEXTURE),
					(pose, buffer) -> renderSwordWall(state, pose.pose(), buffer));
			poseStack.popPose();
		}
		super.submit(state, poseStack, submitNodeCollector, camera);
	}

	@Override
	public KageyoshiRenderState createRenderState() {
		return new KageyoshiRenderState();
	}

	@Override
	public void extractRenderState(SenbonzakuraKageyoshiEntity entity, KageyoshiRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
		state.yRot = entity.getYRot();
		state.animTick = entity.getAnimTick() + partialTicks;
		state.activateProgress = entity.getActivateProgress(partialTicks);
		state.dissolveProgress = entity.getDissolveProgress(partialTicks);
		state.visible = entity.areSwordsVisible(partialTicks);
		// Squaring the dissolve keeps the fade slow at first: dissolve 0.5 gives fade 0.75 and
		// alpha round(191.25) = 191.
		float fade = 1.0F - state.dissolveProgress * state.dissolveProgress;
		state.alpha = Mth.clamp(Math.round(fade * 255.0F), 0, 255);
	}

	private static void renderSwordWall(KageyoshiRenderState state, Matrix4fc pose, VertexConsumer buffer) {
		for (int i = 0; i < BLADE_ROWS.length; i++) {
			// Blades along each wall rise one after another
			float rowDelay = (i % 7) * 7.0F;
			// Each step along a wall delays the rise by 7 ticks, and a rise lasts 42 ticks; for i
			// = 9, i % 7 = 2 gives delay 14, so at tick 35 the input is 0.5 and smooth returns
			// 0.75.
			float rise = smooth((state.animTick - rowDelay) / 42.0F);
			if (rise <= 0.01F) {
				continue;
			}
			float x = BLADE_ROWS[i][0];
			float z = BLADE_ROWS[i][1];
			// Indices 0 to 5, 7, 8 and 13 grow upward from just below the floor; 6 and 9 to 12
			// hang down from y = 4.0.
			boolean pointsUp = i < 6 || i == 7 || i == 8 || i == 13;
			// Heights cycle 4.4, 4.75, 5.1 with i % 3.
			float height = 4.4F + (i % 3) * 0.35F;
			float baseY = pointsUp ? -0.25F : 4.00F;
			float tipY = pointsUp ? baseY + height * rise : baseY - height * rise;
			float dissolve = state.dissolveProgress;
			if (dissolve > 0.0F) {
				// As dissolve goes from 0 to 1 the tip slides back onto the base, so the blade
				// retracts while it fades.
				tipY = Mth.lerp(dissolve, tipY, baseY);
			}
			// Blades shorter than 0.08 are skipped so no near-flat quads are emitted.
			if (Math.abs(tipY - baseY) < 0.08F) {
				continue;
			}
			// Half-width narrows from 0.17 at no dissolve to 0.13 at full dissolve.
			float width = 0.13F + 0.04F * (1.0F - dissolve);
			int color = argb(state.alpha, 0xff, 0xf6, 0xfc);
			renderBlade(pose, buffer, x, z, baseY, tipY, width, color);
		}
	}

	private static void renderBlade(Matrix4fc pose, VertexConsumer buffer, float x, float z, float baseY, float tipY,
			float halfWidth, int color) {
		// Ordering by y lets the same quad layout serve blades that point either way; the narrow
		// inset edge always sits at the higher y.
		float lower = Math.min(baseY, tipY);
		float upper = Math.max(baseY, tipY);
		float tipInset = halfWidth * 0.15F;
		// Two quads cross at the blade's centre, one in the x-y plane and one in the z-y plane, so
		// the blade has width seen from either horizontal axis.
		quad(buffer, pose, x - halfWidth, lower, z, x + halfWidth, lower, z, x + tipInset, upper, z, x - tipInset, upper,
				z, color);
		quad(buffer, pose, x, lower, z + halfWidth, x, lower, z - halfWidth, x, upper, z - tipInset, x, upper,
				z + tipInset, color);
	}

	private static void quad(VertexConsumer buffer, Matrix4fc pose, float x0, float y0, float z0, float x1, float y1,
			float z1, float x2, float y2, float z2, float x3, float y3, float z3, int color) {
		// UV corners span the whole texture, with v = 1 at the wide lower edge.
		vertex(buffer, pose, x0, y0, z0, color, 0.0F, 1.0F);
		vertex(buffer, pose, x1, y1, z1, color, 1.0F, 1.0F);
		vertex(buffer, pose, x2, y2, z2, color, 1.0F, 0.0F);
		vertex(buffer, pose, x3, y3, z3, color, 0.0F, 0.0F);
	}

	private static void vertex(VertexConsumer buffer, Matrix4fc pose, float x, float y, float z, int color, float u,
			float v) {
		// 0x00f000f0 is the packed full-brightness light value, so blades ignore world lighting.
		buffer.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(0x00f000f0).setNormal(0.0F, 1.0F, 0.0F);
	}

	/**
	 * Ease-out curve 1 - (1 - t)^2 with input clamped to 0..1: 0.5 gives 0.75, and 1 or more gives
	 * 1.
	 */
	private static float smooth(float value) {
		float clamped = Mth.clamp(value, 0.0F, 1.0F);
		return 1.0F - (1.0F - clamped) * (1.0F - clamped);
	}

	private static int argb(int alpha, int red, int green, int blue) {
		// Each channel is clamped to 0..255 before packing, so an out-of-range alpha cannot spill
		// into the other channels.
		return Mth.clamp(alpha, 0, 255) << 24 | Mth.clamp(red, 0, 255) << 16 | Mth.clamp(green, 0, 255) << 8
				| Mth.clamp(blue, 0, 255);
	}

	public static final class KageyoshiRenderState extends EntityRenderState {
		private float yRot;
		private float animTick;
		private float activateProgress;
		private float dissolveProgress;
		private int alpha;
		private boolean visible;
	}
}
