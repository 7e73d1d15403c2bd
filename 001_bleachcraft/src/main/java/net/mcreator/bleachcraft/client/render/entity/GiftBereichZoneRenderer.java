/*
 * Draws the gift bereich zone entity as a dome, through GiftBereichRendering. shouldRender first
 * rejects zones more than 1100 blocks from the camera, then tests the entity's own culling box
 * against the frustum. extractRenderState asks GiftBereichRendering for a dome object built from
 * the entity, partialTicks and the main camera position. submit passes that object back to
 * GiftBereichRendering only when the entity is visible and the dome is not null.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.deathdealing.GiftBereichRendering;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;

// Dome state is extracted per frame, then submitted for drawing.
public final class GiftBereichZoneRenderer extends EntityRenderer<GiftBereichZoneEntity, GiftBereichZoneRenderer.GiftBereichZoneRenderState> {
	public GiftBereichZoneRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0F;
	}

	@Override
	public boolean shouldRender(GiftBereichZoneEntity entity, Frustum culler, double camX, double camY, double camZ) {
		double dx = entity.getX() - camX;
		double dy = entity.getY() - camY;
		double dz = entity.getZ() - camZ;
		// Compares squared distances so no square root is needed: the limit is 1100² = 1,210,000.
		if (dx * dx + dy * dy + dz * dz > 1100D * 1100D)
			return false;
		// Uses the entity's own culling box, so a dome wider than the entity's hitbox is not
		// culled too early.
		return culler.isVisible(getBoundingBoxForCulling(entity));
	}

	@Override
	protected AABB getBoundingBoxForCulling(GiftBereichZoneEntity entity) {
		return entity.getBoundingBoxForCulling();
	}

	@Override
	public void submit(GiftBereichZoneRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
	                   CameraRenderState camera) {
		// A null dome means extraction produced nothing to draw this frame, so only the base
		// submit runs.
		if (!state.isInvisible && state.dome != null)
			GiftBereichRendering.submit(state.dome, submitNodeCollector, poseStack, state.material,
					state.x, state.y, state.z, camera.pos, state.distanceToCameraSq);
		super.submit(state, poseStack, submitNodeCollector, camera);
	}

	@Override
	public GiftBereichZoneRenderState createRenderState() {
		return new GiftBereichZoneRenderState();
	}

	@Override
	public void extractRenderState(GiftBereichZoneEntity entity, GiftBereichZoneRenderState state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
		// The main camera position is read at extraction time. The result is held only as an
		// Object, and its contents are read solely by GiftBereichRendering.
		state.dome = GiftBereichRendering.extract(entity, partialTicks, Minecraft.getInstance().gameRenderer.mainCamera().position());
		// The material is cleared on every extraction, so submit always passes null as the
		// material.
		state.material = null;
	}

	public static final class GiftBereichZoneRenderState extends EntityRenderState {
		private Object dome;
		private ReiatsuMaterialState material;
	}
}
