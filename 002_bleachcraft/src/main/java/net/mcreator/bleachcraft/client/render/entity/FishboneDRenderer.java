/*
 * Renders the fishbone D hollow with a GeckoLib model whose bones are set from a pose sampled on
 * the entity. Capture copies the clip, time, sampled pose and yaw into the render state. The bone
 * pass writes that pose into the bone snapshots and reports them to a client audit, and the pose
 * pass turns the model by the captured yaw.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.client.model.FishboneDModel;
import net.mcreator.bleachcraft.client.qa.FishboneGuardClientAudit;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.FishboneDPose;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.AABB;

public final class FishboneDRenderer extends AuthoredDeathGeoRenderer<FishboneDEntity, FishboneDRenderState> {
	public FishboneDRenderer(EntityRendererProvider.Context context) {
		super(context, new FishboneDModel());
		this.shadowRadius = 0.532f;
	}

	@Override
	public long getInstanceId(FishboneDEntity e, Void r) {
		return e.getId();
	}

	@Override
	public FishboneDRenderState createRenderState(FishboneDEntity e, Void r) {
		return new FishboneDRenderState();
	}

	@Override
	public void captureDefaultRenderState(FishboneDEntity e, Void r, FishboneDRenderState s, float dt) {
		super.captureDefaultRenderState(e, r, s, dt);
		s.entityId = e.getId();
		s.animationClip = e.animationClip();
		s.animationSeconds = e.animationSeconds(dt);
		s.pose = e.animationPose(dt);
		s.poseYaw = e.poseYaw(dt);
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<FishboneDRenderState> pass, float w, float h) {
		// Draws the model at 0.38 of the size passed in, on both axes.
		float scale = 0.38f;
		super.scaleModelForRender(pass, w * scale, h * scale);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<FishboneDRenderState> pass) {
		// Replaces the default pose adjustment with a single yaw turn of 180 minus the captured
		// yaw, so a yaw of 90 gives a 90 degree turn.
		pass.poseStack().mulPose(Axis.YP.rotationDegrees(180 - pass.renderState().poseYaw));
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<FishboneDRenderState> pass, BoneSnapshots snapshots) {
		NumericPoseSampler.Pose pose = pass.renderState().pose;
		// Without a sampled pose the snapshots stay as they are and the audit is skipped. Bones
		// named in the pose but absent from the model are ignored.
		if (pose == null) return;
		pose.bones().forEach((bone, value) -> snapshots.ifPresent(bone, snapshot -> snapshot
			.setTranslation((float) value.translation().x, (float) value.translation().y,
				(float) value.translation().z)
			.setRotation((float) value.rotation().x, (float) value.rotation().y, (float) value.rotation().z)
			.setScale((float) value.scale().x, (float) value.scale().y, (float) value.scale().z)));
		FishboneGuardClientAudit.observeFishbone(
			pass.model(), snapshots, pass.renderState());
	}

	private final CullBoundsMemo cullMemo = new CullBoundsMemo();

	@Override
	protected AABB getBoundingBoxForCulling(FishboneDEntity entity) {
		// Hands the bounds computation to the memo rather than running it directly.
		return cullMemo.get(entity, () -> computeCullingBounds(entity));
	}

	/**
	 * Samples pose, origin and yaw at partial tick 1, and each minmax keeps the smaller minimum
	 * and larger maximum of the two boxes on every axis.
	 */
	private AABB computeCullingBounds(FishboneDEntity entity) {
		// Grow the entity box to cover all posed geometry.
		AABB box = entity.getBoundingBox();
		for (BawaBox geometry : FishboneDPose.INSTANCE.allGeometry(
			entity.animationPose(1), entity.poseOrigin(1), entity.poseYaw(1)))
			box = box.minmax(geometry.bounds());
		return box;
	}
}
