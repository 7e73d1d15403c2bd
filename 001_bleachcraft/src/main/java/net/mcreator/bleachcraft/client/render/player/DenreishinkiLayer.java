/*
 * Attaches the phone model's `phone_mount` bone tree to the player's right arm bone and submits it
 * as two custom-geometry passes. The first pass, at order 25, draws every bone except
 * `screen_surface` with the phone texture. The second, at order 26, draws only `screen_surface`
 * with an emissive material. Both passes walk the same tree through draw and take per-bone
 * transforms from state.phonePose, which DenreishinkiPose.apply fills. The screen shows the live
 * radar texture only on the local player's own phone; every other player's phone shows the off
 * texture.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.phone.DenreishinkiRadarClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/// GeckoLib-native Denreishinki pass. The phone is drawn as geometry attached
/// to the right arm bone, and its screen is drawn in a separate emissive pass
/// in the same local coordinate space.
final class DenreishinkiLayer
        extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
    DenreishinkiLayer(HumanoidPlayerGeoRenderer renderer) {
        super(renderer);
    }

    @Override
    public void addPerBoneRender(
            RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer
    ) {
        // With no action, DenreishinkiPose.apply leaves phonePose empty, and invisible players
        // must not show a floating phone, so no per-bone render is registered in either case.
        if (pass.renderState().phoneAction == null || pass.renderState().isInvisible) return;

        BakedGeoModel phone = GeckoLibResources.getBakedModels().getModel(DenreishinkiPose.MODEL);
        // A missing baked model would only yield the placeholder, so the phone is skipped
        // entirely.
        if (phone.isMissingno()) return;
        // The callback is keyed on the arm bone so the phone inherits the arm's final transform;
        // if either `bipedRightArm` or `phone_mount` is absent, nothing is registered.
        getDefaultBakedModel(pass.renderState()).getBone("bipedRightArm").ifPresent(anchor ->
                phone.getBone("phone_mount").ifPresent(root -> consumer.accept(anchor, (renderPass, anchorBone, tasks) -> {
                    var state = renderPass.renderState();
                    var phonePose = state.phonePose;
                    HumanoidPlayerRenderSnapshot appearance = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
                    // The client player can be null, for example outside a world, and then every
                    // phone falls back to the off texture.
                    LocalPlayer local = Minecraft.getInstance().player;
                    // Only the local player's own phone shows the live radar screen.
                    Identifier screenTexture = local != null
                            && appearance != null
                            && local.getUUID().equals(appearance.playerId())
                            ? DenreishinkiRadarClient.texture() : DenreishinkiRadarClient.OFF_TEXTURE;
                    // Body pass with the phone texture; draw skips `screen_surface` here because
                    // screenPass is false.
                    tasks.order(25).submitCustomGeometry(renderPass.poseStack(),
                            RenderTypes.entityTranslucent(DenreishinkiPose.TEXTURE),
                            (pose, vertices) -> {
                                // A fresh stack seeded with the submitted pose keeps each callback
                                // independent of renderPass.poseStack(), which may have changed by
                                // the time the geometry is replayed.
                                PoseStack stack = new PoseStack();
                                stack.last().set(pose);
                                // Moves from the arm's pivot back into the arm's local space, so
                                // phone bones authored relative to that space line up with the
                                // arm.
                                anchorBone.translateAwayFromPivotPoint(stack);
                                draw(root, stack, renderPass, vertices, phonePose, false);
                            });
                    // Screen pass, one order after the body, using the radar or off texture chosen
                    // above with an emissive material.
                    tasks.order(26).submitCustomGeometry(renderPass.poseStack(),
                            RenderTypes.entityTranslucentEmissive(screenTexture),
                            (pose, vertices) -> {
                                PoseStack stack = new PoseStack();
                                stack.last().set(pose);
                                anchorBone.translateAwayFromPivotPoint(stack);
                                draw(root, stack, renderPass, vertices, phonePose, true);
                            });
                })));
    }

    /**
     * Recursive depth-first walk over the phone bones. Each bone pushes its transform, draws only
     * if it belongs to this pass, and then recurses. Children are visited in both passes, so a
     * `screen_surface` nested under other bones still receives every parent transform even when
     * those parents are not drawn.
     */
    private static void draw(
            GeoBone bone,
            PoseStack stack,
            RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            VertexConsumer vertices,
            java.util.Map<String, WearableIdleAnimation.Transform> phonePose,
            boolean screenPass
    ) {
        WearableIdleAnimation.Transform timed = phonePose.get(bone.name());
        // A sampled scale of zero on all three axes hides the bone and its whole subtree, because
        // the method returns before recursing into children.
        if (timed != null && timed.scaleX() == 0f && timed.scaleY() == 0f && timed.scaleZ() == 0f) return;
        stack.pushPose();
        // Bones without a sampled transform fall back to their authored pose.
        if (timed == null) RenderUtil.prepMatrixForBone(stack, bone);
        else timed.apply(stack, bone);
        if (bone.name().equals("screen_surface")) {
            if (screenPass) DenreishinkiScreenGeometry.render(bone, stack, vertices);
        } else if (!screenPass) {
            // Colour -1 is ARGB 0xFFFFFFFF, so the phone texture is drawn untinted with the
            // player's light and overlay.
            bone.render(pass, stack, vertices, pass.packedLight(), pass.packedOverlay(), -1);
        }
        for (GeoBone child : bone.children()) draw(child, stack, pass, vertices, phonePose, screenPass);
        // Popping restores the parent's matrix, so sibling bones do not inherit each other's
        // transforms.
        stack.popPose();
    }
}
