// Stand-in for the host (com.geckolib.cache.model): the members the mods call; not the real library.
package com.geckolib.cache.model;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

/**
 * One bone of a baked model: its place in the tree, its pivot (model pixels) and base rotation (radians). The
 * renderer hangs the bone's current snapshot and position listeners on it for the frame.
 */
public abstract class GeoBone {
    private final GeoBone parent;
    private final String name;
    private GeoBone[] children = new GeoBone[0];
    private final float pivotX, pivotY, pivotZ;
    private final float baseRotX, baseRotY, baseRotZ;
    public BoneSnapshot frameSnapshot;
    public List<RenderPassInfo.BonePositionListener> positionListeners;

    protected GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ, float baseRotX, float baseRotY,
            float baseRotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.baseRotX = baseRotX;
        this.baseRotY = baseRotY;
        this.baseRotZ = baseRotZ;
    }

    public GeoBone parent() {
        return this.parent;
    }

    public String name() {
        return this.name;
    }

    public GeoBone[] children() {
        return this.children;
    }

    public void setChildren(GeoBone[] children) {
        this.children = children;
    }

    public float pivotX() {
        return this.pivotX;
    }

    public float pivotY() {
        return this.pivotY;
    }

    public float pivotZ() {
        return this.pivotZ;
    }

    public float baseRotX() {
        return this.baseRotX;
    }

    public float baseRotY() {
        return this.baseRotY;
    }

    public float baseRotZ() {
        return this.baseRotZ;
    }

    public void translateToPivotPoint(PoseStack poseStack) {
        poseStack.translate(this.pivotX / 16F, this.pivotY / 16F, this.pivotZ / 16F);
    }

    public void translateAwayFromPivotPoint(PoseStack poseStack) {
        poseStack.translate(-this.pivotX / 16F, -this.pivotY / 16F, -this.pivotZ / 16F);
    }

    /** Poses this bone and hands its own geometry, then its children's, to the consumer. */
    public <R extends GeoRenderState> void render(RenderPassInfo<R> renderPassInfo, PoseStack poseStack, VertexConsumer consumer,
            int packedLight, int packedOverlay, int color) {
        poseStack.pushPose();
        RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, this, renderPassInfo);
        if (this.frameSnapshot == null || !this.frameSnapshot.isHidden()) {
            renderGeometry(poseStack, consumer, packedLight, packedOverlay, color);
        }
        if (this.frameSnapshot == null || !this.frameSnapshot.areChildrenHidden()) {
            for (GeoBone child : this.children) {
                child.render(renderPassInfo, poseStack, consumer, packedLight, packedOverlay, color);
            }
        }
        poseStack.popPose();
    }

    /** The bone's own geometry, already posed. */
    protected abstract void renderGeometry(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color);

    @Override
    public String toString() {
        return "GeoBone[" + this.name + "]";
    }
}
