// Stand-in for the host (com.geckolib.util): the members the mods call; not the real library.
package com.geckolib.util;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RenderUtil {
    private RenderUtil() {
    }

    /** Moves the pose into the bone: its snapshot's translation, then rotation and scale about its pivot. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        BoneSnapshot snapshot = bone.frameSnapshot;
        if (snapshot != null) {
            snapshot.translate(poseStack);
        }
        bone.translateToPivotPoint(poseStack);
        float x = bone.baseRotX() + (snapshot == null ? 0 : snapshot.getRotX());
        float y = bone.baseRotY() + (snapshot == null ? 0 : snapshot.getRotY());
        float z = bone.baseRotZ() + (snapshot == null ? 0 : snapshot.getRotZ());
        if (x != 0 || y != 0 || z != 0) {
            poseStack.mulPose(new Quaternionf().rotationZYX(z, y, x));
        }
        if (snapshot != null) {
            snapshot.scale(poseStack);
        }
        bone.translateAwayFromPivotPoint(poseStack);
    }

    /** As {@link #prepMatrixForBone}, then tells the bone's position listeners where it is. */
    public static void prepMatrixForBoneAndUpdateListeners(PoseStack poseStack, GeoBone bone, RenderPassInfo<?> renderPassInfo) {
        prepMatrixForBone(poseStack, bone);
        RenderPassInfo.notifyBonePosition(renderPassInfo, bone, poseStack.last().pose());
    }

    /** Moves the pose through every bone from the root down to this one. */
    public static void transformToBone(PoseStack poseStack, GeoBone bone) {
        List<GeoBone> chain = new ArrayList<>();
        for (GeoBone at = bone; at != null; at = at.parent()) {
            chain.add(at);
        }
        for (GeoBone at : chain.reversed()) {
            prepMatrixForBone(poseStack, at);
        }
    }

    /** Turns a face normal that points into a flat (zero-thickness) cube back out along the flat axis. */
    public static void fixInvertedFlatCube(GeoCube cube, Vector3f normal) {
        // Flips a component only when the cube is flat on that same axis, whereas GeckoLib flips a
        // negative component when the cube is flat on either of the other two axes; size (0, 2, 2)
        // with normal (0, 0, -1) stays unchanged here but becomes (0, 0, 1) in GeckoLib.
        if (cube.size().x == 0 && normal.x < 0) {
            normal.x = -normal.x;
        }
        if (cube.size().y == 0 && normal.y < 0) {
            normal.y = -normal.y;
        }
        if (cube.size().z == 0 && normal.z < 0) {
            normal.z = -normal.z;
        }
    }

    /** The item's render state as the resolver builds it for the holder. */
    public static ItemStackRenderState createRenderStateForItem(ItemStack stack, ItemModelResolver resolver, ItemDisplayContext context,
            LivingEntity holder) {
        ItemStackRenderState state = new ItemStackRenderState();
        resolver.updateForLiving(state, stack, context, holder);
        return state;
    }
}
