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

/**
 * Authored death-sequence renderer for Fishbone D.
 *
 * <p>Bones are driven directly by the entity's sampled pose. The culling
 * box is the entity hitbox extended by every bawa box the current pose
 * produces (read from {@link FishboneDPose#allGeometry}), so geometry that
 * moves outside the hitbox is not culled while it is still visible.
 */
public final class FishboneDRenderer extends AuthoredDeathGeoRenderer<FishboneDEntity, FishboneDRenderState> {
    public FishboneDRenderer(EntityRendererProvider.Context context) {
        super(context, new FishboneDModel());
        shadowRadius = 1.4F;
    }

    @Override
    public long getInstanceId(FishboneDEntity animatable, Void relatedObject) {
        return animatable.getId();
    }

    @Override
    public FishboneDRenderState createRenderState(FishboneDEntity animatable, Void relatedObject) {
        return new FishboneDRenderState();
    }

    @Override
    public void captureDefaultRenderState(FishboneDEntity animatable, Void relatedObject, FishboneDRenderState renderState, float partialTick) {
        super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
        renderState.entityId = animatable.getId();
        renderState.animationClip = animatable.animationClip();
        renderState.animationSeconds = animatable.animationSeconds(partialTick);
        renderState.pose = animatable.animationPose(partialTick);
        renderState.poseYaw = animatable.poseYaw(partialTick);
    }

    /**
     * Turns the model by {@code 180 - poseYaw} so the authored pose faces
     * the entity's pose heading.
     */
    @Override
    public void adjustRenderPose(RenderPassInfo<FishboneDRenderState> renderPassInfo) {
        // With poseYaw 0 the model turns 180 degrees; with poseYaw 90 it turns 90 degrees.
        renderPassInfo.poseStack().mulPose(Axis.YP.rotationDegrees(
                180.0F - renderPassInfo.renderState().poseYaw));
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<FishboneDRenderState> renderPassInfo, BoneSnapshots snapshots) {
        NumericPoseSampler.Pose pose = renderPassInfo.renderState().pose;
        // A null pose leaves the model's own bone snapshots as they are and also skips the guard
        // audit.
        if (pose == null) {
            return;
        }
        // Only bones named in the pose and present in the model are touched; pose bones missing
        // from the model are skipped silently.
        pose.bones().forEach((boneName, transform) -> snapshots.ifPresent(boneName, boneSnapshot -> boneSnapshot
                .setTranslation((float) transform.translation().x, (float) transform.translation().y, (float) transform.translation().z)
                .setRotation((float) transform.rotation().x, (float) transform.rotation().y, (float) transform.rotation().z)
                .setScale((float) transform.scale().x, (float) transform.scale().y, (float) transform.scale().z)));
        // Runs after the pose is applied, so the audit sees the final snapshot values for this
        // frame.
        FishboneGuardClientAudit.observeFishbone(renderPassInfo.model(), snapshots, renderPassInfo.renderState());
    }

    /** Memoised culling bounds, so the geometry sweep is not repeated every frame. */
    private final CullBoundsMemo cullMemo = new CullBoundsMemo();

    @Override
    protected AABB getBoundingBoxForCulling(FishboneDEntity entity) {
        // The memo decides when to recompute; bounds returned between recomputes may lag the
        // current pose.
        return cullMemo.get(entity, () -> computeCullingBounds(entity));
    }

    private AABB computeCullingBounds(FishboneDEntity entity) {
        // Union of the hitbox and every bawa box the pose produces at the
        // end of the current tick.
        AABB bounds = entity.getBoundingBox();
        // Samples at partial tick 1.0, so the bounds cover the pose at the end of the tick rather
        // than the interpolated frame pose.
        for (BawaBox region : FishboneDPose.INSTANCE.allGeometry(
                entity.animationPose(1.0F), entity.poseOrigin(1.0F), entity.poseYaw(1.0F))) {
            // minmax only grows the box, so the result always contains the hitbox even when the
            // pose yields no geometry.
            bounds = bounds.minmax(region.bounds());
        }
        return bounds;
    }
}
