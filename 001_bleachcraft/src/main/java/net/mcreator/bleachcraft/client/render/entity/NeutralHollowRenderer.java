/*
 * At capture, the renderer samples the entity's animation pose and yaw into the render state and
 * sizes the shadow from the entity's width. During bone adjustment, the sampled translation,
 * rotation and scale replace each matching GeckoLib bone snapshot. The pass is then reported to
 * the client audit. The render pose is turned about Y by 180 minus the captured yaw.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.client.qa.NeutralHollowsClientAudit;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Neutral monster renderer that applies the entity's sampled pose to the
 * GeckoLib bone snapshots and rotates the model by the pose yaw.
 */
public final class NeutralHollowRenderer<T extends NeutralHollowEntity>
    extends AuthoredDeathGeoRenderer<T, NeutralHollowRenderState> {

    public NeutralHollowRenderer(final EntityRendererProvider.Context context) {
        super(context, new NeutralHollowModel<>());
    }

    @Override
    public long getInstanceId(final T entity, final Void ignored) {
        // The entity id serves as the GeckoLib instance key, so each entity keeps its own instance
        // data.
        return entity.getId();
    }

    @Override
    public NeutralHollowRenderState createRenderState(final T entity, final Void ignored) {
        return new NeutralHollowRenderState();
    }

    @Override
    public void adjustModelBonesForRender(
        final RenderPassInfo<NeutralHollowRenderState> pass,
        final BoneSnapshots snapshots
    ) {
        // The parent runs first so that the sampled pose values overwrite whatever it set.
        super.adjustModelBonesForRender(pass, snapshots);
        // With no sampled pose the snapshots stay as the parent left them, but the audit call
        // below still runs.
        if (pass.renderState().pose != null) {
            // Bones that have no matching snapshot are skipped by ifPresent. The pose's double
            // values are narrowed to float.
            pass.renderState().pose.bones().forEach((name, bone) -> snapshots.ifPresent(
                name,
                snapshot -> snapshot
                    .setTranslation(
                        (float) bone.translation().x,
                        (float) bone.translation().y,
                        (float) bone.translation().z
                    )
                    .setRotation(
                        (float) bone.rotation().x,
                        (float) bone.rotation().y,
                        (float) bone.rotation().z
                    )
                    .setScale((float) bone.scale().x, (float) bone.scale().y, (float) bone.scale().z)
            ));
        }
        NeutralHollowsClientAudit.observe(pass.model(), pass.renderState());
    }

    @Override
    public void adjustRenderPose(final RenderPassInfo<NeutralHollowRenderState> pass) {
        // For example, a yaw of 0 turns the model 180 degrees, and a yaw of 90 turns it 90
        // degrees.
        pass.poseStack().mulPose(Axis.YP.rotationDegrees(180.0F - pass.renderState().poseYaw));
    }

    @Override
    public void captureDefaultRenderState(
        final T entity,
        final Void ignored,
        final NeutralHollowRenderState state,
        final float partialTick
    ) {
        super.captureDefaultRenderState(entity, ignored, state, partialTick);
        state.pose = entity.animationPose(partialTick);
        state.poseYaw = entity.poseYaw(partialTick);
        // The renderer-wide shadowRadius field is overwritten at every capture. For example, a
        // bounding width of 2.0 gives 0.9.
        this.shadowRadius = entity.getBbWidth() * 0.45F;
    }
}
