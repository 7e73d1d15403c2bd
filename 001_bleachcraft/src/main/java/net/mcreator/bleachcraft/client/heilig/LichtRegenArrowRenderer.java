/*
 * Draws batches of glowing arrows as crossed flat quads with a four-sided pointed head, all at
 * full brightness. submit moves the pose to the batch anchor relative to the camera. It then wraps
 * rendering of every streak in one geometry callback and hands that callback to either the plain
 * translucent entity pipeline or, when the Reiatsu shader client is active, a Reiatsu submit node
 * in the depth-tested geometry phase. renderArrow builds a side and up basis from each direction
 * and stacks trail, glow, core and head bands along it.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;

public final class LichtRegenArrowRenderer {
	/**
	 * Arrow length in blocks: 0.63 * 5 / 3 = 1.05; every offset in renderArrow is a fraction of
	 * it.
	 */
	public static final double LENGTH = 0.63 * 5.0 / 3.0;

	private static final Identifier OPAQUE_MASK =
			Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/white_sandstone.png");
	/**
	 * Packed light with both block and sky light at 240 (level 15 shifted by 4), so arrows ignore
	 * world lighting.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	/**
	 * Core alpha, 0.80 * 255 rounds to 204.
	 */
	private static final float ALPHA = 0.80f;

	private LichtRegenArrowRenderer() {}

	/**
	 * Tip is in world coordinates. Direction is scaled as given, so it should be unit length for
	 * the arrow to be LENGTH long.
	 */
	public record Streak(Vec3 tip, Vec3 direction) {}

	/**
	 * Anchor becomes the local origin for all streaks; distanceSq is only used by the shader path.
	 */
	public record Batch(Vec3 anchor, List<Streak> streaks, int color, ReiatsuProfileSnapshot profile,
			double distanceSq) {}

	static void submit(SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera, Batch batch) {
		// Returns before pushPose, so an early exit needs no matching pop.
		if (batch == null || batch.streaks().isEmpty()) return;
		poseStack.pushPose();
		try {
			poseStack.translate(batch.anchor().x - camera.x, batch.anchor().y - camera.y,
					batch.anchor().z - camera.z);
			SubmitNodeCollector.CustomGeometryRenderer geometry = (pose, buffer) -> {
				for (Streak streak : batch.streaks()) {
					// Tips are made relative to the anchor because the pose is already translated
					// there, keeping the float vertex coordinates small.
					renderArrow(pose.pose(), buffer, streak.tip().subtract(batch.anchor()),
							streak.direction(), batch.color());
				}
			};
			if (!ReiatsuShaderClient.isActive()) {
				// Every vertex uses UV (0,0), so only one texel of this texture is sampled.
				collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(OPAQUE_MASK),
						geometry);
				return;
			}
			ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
					ReiatsuShaderDescriptor.spiritProjectile(), batch.profile(), batch.color());
			ReiatsuSubmitNode node = new ReiatsuSubmitNode(poseStack.last(), OPAQUE_MASK, material,
					ReiatsuRenderContext.WORLD, geometry, batch.distanceSq(), "licht_regen_arrow",
					ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(), ReiatsuLightAnchor.none());
			// The early return above still runs the finally block, so both paths pop the pose
			// exactly once.
			collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
		} finally {
			poseStack.popPose();
		}
	}

	static void renderArrow(Matrix4fc pose, VertexConsumer buffer, Vec3 tip, Vec3 direction,
			int color) {
		Vec3 right = rightVector(direction);
		Vec3 up = direction.cross(right);
		// When direction is parallel to the right vector the cross product vanishes, so world up
		// is used instead.
		up = up.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : up.normalize();
		float shaftRadius = 0.035f;
		// 0.035 * 2.60 = 0.091 blocks.
		float glowRadius = shaftRadius * 2.60f;
		// With a unit direction and LENGTH 1.05: centre is 0.525 behind the tip, tail 1.071,
		// headBase 0.294 and trailEnd 1.6275 behind it.
		Vec3 centre = tip.subtract(direction.scale(LENGTH * 0.50));
		Vec3 tail = centre.add(direction.scale(-LENGTH * 0.52));
		Vec3 headBase = centre.add(direction.scale(LENGTH * 0.22));
		Vec3 trailEnd = centre.add(direction.scale(-LENGTH * 1.05));
		int coreColor = colorWithAlpha(color, ALPHA);
		// Glow alpha rounds to 61 and trail alpha (0.18) to 46.
		int glowColor = colorWithAlpha(lighten(color, 0.38f), 0.24f);
		int trailColor = colorWithAlpha(color, 0.18f);
		// Each band is two perpendicular quads, one along right and one along up, so it keeps
		// visible width from both axes.
		quad(pose, buffer, trailEnd, tail, right, glowRadius * 0.55f, trailColor);
		quad(pose, buffer, trailEnd, tail, up, glowRadius * 0.42f, trailColor);
		quad(pose, buffer, tail, tip, right, glowRadius, glowColor);
		quad(pose, buffer, tail, tip, up, glowRadius * 0.72f, glowColor);
		quad(pose, buffer, tail, headBase, right, shaftRadius, coreColor);
		quad(pose, buffer, tail, headBase, up, shaftRadius, coreColor);
		// Head half-widths are 0.16 sideways and 0.11 upward, since right and up are unit vectors.
		head(pose, buffer, headBase, tip, right.scale(0.16), up.scale(0.11), coreColor);
	}

	private static void head(Matrix4fc pose, VertexConsumer buffer, Vec3 base, Vec3 tip, Vec3 r,
			Vec3 u, int color) {
		// Diamond of four base points around the head base, in order right, up, left, down.
		Vec3[] ring = {base.add(r), base.add(u), base.subtract(r), base.subtract(u)};
		for (int i = 0; i < 4; i++) {
			vertex(buffer, pose, tip, color);
			vertex(buffer, pose, ring[i], color);
			vertex(buffer, pose, ring[(i + 1) % 4], color);
			// The tip is written twice, so each four-vertex quad collapses into a triangle from
			// the tip to two neighbouring ring points; (i + 1) % 4 closes the last side back to
			// the first point.
			vertex(buffer, pose, tip, color);
		}
	}

	private static void quad(Matrix4fc pose, VertexConsumer buffer, Vec3 start, Vec3 end, Vec3 side,
			float radius, int color) {
		// The strip runs from start to end and is 2 * radius wide along side.
		Vec3 offset = side.scale(radius);
		vertex(buffer, pose, start.subtract(offset), color);
		vertex(buffer, pose, end.subtract(offset), color);
		vertex(buffer, pose, end.add(offset), color);
		vertex(buffer, pose, start.add(offset), color);
	}

	private static void vertex(VertexConsumer buffer, Matrix4fc pose, Vec3 point, int color) {
		// Every vertex has the same upward normal and full light, so no face is shaded differently
		// from another.
		buffer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(color)
				.setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(ReiatsuPackedLight.withoutColor(FULL_BRIGHT)).setNormal(0, 1, 0);
	}

	private static Vec3 rightVector(Vec3 forward) {
		Vec3 flat = new Vec3(forward.x, 0, forward.z);
		// A straight up or down direction has no horizontal part, so +Z stands in.
		flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
		// Horizontal forward crossed with world up; e.g. forward (1,0,0) gives right (0,0,1).
		Vec3 right = flat.cross(new Vec3(0, 1, 0));
		return right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
	}

	private static int colorWithAlpha(int rgb, float alpha) {
		// Alpha is clamped to a byte and replaces any alpha already in rgb; e.g. 0.80 gives
		// 0xCC000000 | rgb.
		return (Mth.clamp(Math.round(alpha * 255.0f), 0, 255) << 24) | (rgb & 0x00FFFFFF);
	}

	private static int lighten(int rgb, float amount) {
		// Each channel moves toward 255 by the fraction amount; e.g. r = 100 at 0.38 gains
		// round(155 * 0.38) = 59, giving 159.
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		r += Math.round((255 - r) * amount);
		g += Math.round((255 - g) * amount);
		b += Math.round((255 - b) * amount);
		// The result has no alpha byte; colorWithAlpha supplies it.
		return (r << 16) | (g << 8) | b;
	}
}
