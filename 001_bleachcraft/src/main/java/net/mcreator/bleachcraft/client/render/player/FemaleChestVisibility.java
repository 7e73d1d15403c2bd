package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Detects the female model's front chest shells so they can be skipped without hiding the rest of their bone.
 *
 * A chest shell is a wide cube tilted forward about X, with its pivot near the chest's centre line.
 */
public final class FemaleChestVisibility {
    private static final double MIN_TILT = Math.toRadians(20.0);
    private static final double MAX_TILT = Math.toRadians(50.0);

    private FemaleChestVisibility() {
    }

    public static boolean isChestBone(String boneName) {
        return "breast".equals(boneName)
                || "shirt_breast".equals(boneName)
                || "jacket_breast".equals(boneName);
    }

    public static boolean isChestCube(GeoCube cube) {
        return isChestShape(cube.rotation().x, cube.rotation().y, cube.rotation().z,
                cube.pivot().x, cube.pivot().y, cube.pivot().z, cube.size().x);
    }

    static boolean isChestShape(
            double rotX,
            double rotY,
            double rotZ,
            double pivotX,
            double pivotY,
            double pivotZ,
            double width
    ) {
        // The sign of the tilt is ignored, so shells tilted either way about X count.
        double tilt = Math.abs(rotX);
        // The pivot ranges are in model units and must match the female model's chest position;
        // moving the chest in the model would stop shells from being detected.
        return tilt >= MIN_TILT
                && tilt <= MAX_TILT
                && Math.abs(rotY) < 0.02
                && Math.abs(rotZ) < 0.02
                && Math.abs(pivotX) <= 0.6
                && pivotY >= 19.5
                && pivotY <= 21.2
                && pivotZ >= -1.6
                && pivotZ <= -0.6
                && width >= 5.0;
    }

    /**
     * Emits only the cubes that are not one of the female chest shells.
     *
     * @return true when at least one cube was emitted
     */
    public static boolean renderCubes(
            GeoBone bone,
            PoseStack poseStack,
            VertexConsumer consumer,
            int light,
            int overlay,
            int colour
    ) {
        // Non-cuboid bones and hidden bones emit nothing.
        if (!(bone instanceof CuboidGeoBone cuboid) || (cuboid.frameSnapshot != null && cuboid.frameSnapshot.isHidden())) {
            return false;
        }

        boolean emitted = false;
        for (GeoCube cube : cuboid.cubes) {
            if (!isChestCube(cube)) {
                // Each cube gets its own push and pop so a cube's render cannot leave the pose
                // changed for the next one.
                poseStack.pushPose();
                cube.render(poseStack, consumer, light, overlay, colour);
                poseStack.popPose();
                emitted = true;
            }
        }
        return emitted;
    }

    /**
     * Renders an animated bone subtree, skipping chest bones and chest shell cubes, and leaving out children
     * whose parent hides them.
     */
    public static void renderWithoutChest(
            RenderPassInfo<?> pass,
            GeoBone bone,
            VertexConsumer consumer,
            int light,
            int overlay,
            int colour
    ) {
        // The whole chest subtree, children included, is skipped here.
        if (isChestBone(bone.name())) {
            return;
        }

        PoseStack poseStack = pass.poseStack();
        poseStack.pushPose();
        // Applies this bone's transform before its cubes and children; the matching pop at the end
        // keeps siblings from inheriting it.
        RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
        renderCubes(bone, poseStack, consumer, light, overlay, colour);

        // Children are drawn even when the bone itself is hidden, unless its snapshot hides them
        // too.
        if (bone.frameSnapshot == null || !bone.frameSnapshot.areChildrenHidden()) {
            for (GeoBone child : bone.children()) {
                renderWithoutChest(pass, child, consumer, light, overlay, colour);
            }
        }
        poseStack.popPose();
    }
}
