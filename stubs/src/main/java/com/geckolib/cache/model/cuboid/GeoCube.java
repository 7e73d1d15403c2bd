// Stand-in for the host (com.geckolib.cache.model.cuboid): the members the mods call; not the real library.
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoQuad;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** One cube of a bone: its faces, its pivot (model pixels), its rotation (radians) and its size. */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
    public void translateToPivotPoint(PoseStack poseStack) {
        poseStack.translate(this.pivot.x / 16, this.pivot.y / 16, this.pivot.z / 16);
    }

    public void rotate(PoseStack poseStack) {
        if (this.rotation.x != 0 || this.rotation.y != 0 || this.rotation.z != 0) {
            poseStack.mulPose(new Quaternionf().rotationZYX((float) this.rotation.z, (float) this.rotation.y, (float) this.rotation.x));
        }
    }

    public void translateAwayFromPivotPoint(PoseStack poseStack) {
        poseStack.translate(-this.pivot.x / 16, -this.pivot.y / 16, -this.pivot.z / 16);
    }

    /** Hands every face to the consumer, rotated about the cube's pivot. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        poseStack.pushPose();
        translateToPivotPoint(poseStack);
        rotate(poseStack);
        translateAwayFromPivotPoint(poseStack);
        for (GeoQuad quad : this.quads) {
            if (quad != null) {
                quad.render(poseStack.last().pose(), poseStack.last().normal().transform(quad.normalVec()), consumer,
                        packedLight, packedOverlay, color);
            }
        }
        poseStack.popPose();
    }
}
