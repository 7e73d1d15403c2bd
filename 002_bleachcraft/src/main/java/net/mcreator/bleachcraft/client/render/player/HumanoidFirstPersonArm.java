package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The local player's first-person arm, rendered from the arm bone of the baked humanoid body model.
 *
 * <p>The view model is oriented through the vanilla arm's own {@code translateAndRotate}, so only the
 * geometry differs from stock rendering.
 *
 * <p>Anything unresolvable returns false and vanilla draws the arm.
 */
public final class HumanoidFirstPersonArm {

    /** Model units are 1/16 of a block. */
    private static final float MODEL_UNIT = 0.0625F;

    private HumanoidFirstPersonArm() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(HumanoidFirstPersonArm::onRenderArm);
    }

    /**
     * Only the local player's own eligible arm is replaced. Any other avatar returns without
     * cancelling, so vanilla draws it.
     */
    private static void onRenderArm(RenderArmEvent<?> event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(event.getAvatar() instanceof AbstractClientPlayer player)
                || player != minecraft.player
                || !HumanoidPlayerRenderSnapshot.isEligible(player)) {
            return;
        }
        try {
            if (submit(event, player)) {
                // The event is cancelled only when submit returned true. A false result leaves the
                // vanilla arm in place.
                event.setCanceled(true);
            }
        } catch (RuntimeException exception) {
            // A failure is logged once. Later failures still fall back to vanilla silently,
            // because the flag is never reset.
            if (!reported) {
                reported = true;
                BleachcraftMod.LOGGER.error("Falling back to the vanilla first-person arm", exception);
            }
        }
    }

    private static boolean submit(RenderArmEvent<?> event, AbstractClientPlayer player) {
        HumanoidPlayerRenderSnapshot snapshot = HumanoidPlayerRenderSnapshot.capture(player);
        BakedGeoModel body = GeckoLibResources.getBakedModels()
                .getModel(HumanoidPlayerAssetCatalog.bodyRuntimeModel(snapshot.female()));
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        // A missing model or arm bone leaves the vanilla first-person arm to draw.
        String anchor = right ? "bipedRightArm" : "bipedLeftArm";
        GeoBone armBone = body == null || body.isMissingno() ? null : body.getBone(anchor).orElse(null);
        if (armBone == null) {
            // This returns before the vanilla arm's pose is touched, so a fallback leaves it as
            // the frame set it.
            return false;
        }

        PlayerModel model = Minecraft.getInstance().getEntityRenderDispatcher().getPlayerRenderer(player).getModel();
        ModelPart arm = right ? model.rightArm : model.leftArm;

        // Evaluate the arm from its rest pose, not the frame's current pose, tilted slightly outward.
        arm.resetPose();
        arm.visible = true;
        // This is a tilt of 0.1 radian, about 5.7 degrees. The left arm mirrors it with the
        // opposite sign.
        arm.zRot = right ? 0.1F : -0.1F;

        int light = event.getLightCoords();
        // The alpha is forced opaque and only the RGB is kept from the skin colour. For example,
        // 0x123456 becomes 0xFF123456, and any alpha bits in skinColor are dropped.
        int tint = 0xFF000000 | (snapshot.skinColor() & 0xFFFFFF);
        var poseStack = event.getPoseStack();

        // The arm transform is popped before the wardrobe call, so the wear layer gets the
        // unmodified stack and applies the arm part itself.
        poseStack.pushPose();
        try {
            arm.translateAndRotate(poseStack);

            // Take the arm's own placement on the body back out, keeping only its rotation.
            poseStack.translate(
                    -arm.x * MODEL_UNIT,
                    -arm.y * MODEL_UNIT,
                    -arm.z * MODEL_UNIT
            );
            modelToGecko(poseStack);

            final GeoBone bone = armBone;
            event.getSubmitNodeCollector()
                    .order(0)
                    .submitCustomGeometry(
                            poseStack,
                            RenderTypes.entityTranslucent(HumanoidPlayerAssetCatalog.bodyTexture(
                                    snapshot.female(),
                                    snapshot.uncoveredBase()
                            )),
                            (pose, vertexConsumer) -> {
                                // The geometry callback runs later with the pose captured at
                                // submission. A fresh stack seeded with it gives render's push and
                                // pop a base to nest on.
                                PoseStack rendered = new PoseStack();
                                rendered.last().set(pose);
                                render(bone, rendered, vertexConsumer, light, tint);
                            }
                    );
        } finally {
            poseStack.popPose();
        }

        // The hand wears what the body wears.
        HumanoidPlayerWardrobeCompatibilityLayer.submitArmWear(
                poseStack,
                event.getSubmitNodeCollector(),
                light,
                arm,
                anchor,
                snapshot
        );
        return true;
    }

    /**
     * Model space to GeckoLib's baked space: lifted by the model height and flipped on X and Y.
     */
    static void modelToGecko(com.mojang.blaze3d.vertex.PoseStack poseStack) {
        // Two negative scale factors amount to a 180-degree turn about Z, so the face winding is
        // unchanged.
        poseStack.translate(0.0F, 1.501F, 0.0F);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
    }

    /**
     * Each bone's transform is pushed and popped, so siblings never inherit one another's offsets.
     * Only cuboid bones add geometry, but the children of every bone are still walked.
     */
    private static void render(GeoBone bone, PoseStack poseStack, VertexConsumer vertexConsumer, int light, int tint) {
        poseStack.pushPose();
        try {
            RenderUtil.prepMatrixForBone(poseStack, bone);
            if (bone instanceof CuboidGeoBone cuboid) {
                for (GeoCube cube : cuboid.cubes) {
                    cube.render(poseStack, vertexConsumer, light, OverlayTexture.NO_OVERLAY, tint);
                }
            }
            for (GeoBone child : bone.children()) {
                render(child, poseStack, vertexConsumer, light, tint);
            }
        } finally {
            poseStack.popPose();
        }
    }

    private static boolean reported;
}
