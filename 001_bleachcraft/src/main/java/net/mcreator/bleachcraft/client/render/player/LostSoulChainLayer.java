/*
 * Draws a chain on the torso of a player rendered with the faded lost-soul look.
 * `addPerBoneRender` reads the look's alpha from the render state. Only when `LostSoulLook.faded`
 * accepts that alpha does it attach `submitChain` to the body bone. `submitChain` loads the fixed
 * chain model and passes `LostSoulLook.submit` a callback that draws the chain's body bone tree in
 * the player's body pose, using the same alpha. The alpha is read from the render state twice:
 * once to decide and once to draw.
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

import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/** Draws the chain on the body of a player shown with the faded lost-soul look. */
final class LostSoulChainLayer
        extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {

    static final Identifier MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "lostsoul_chain");
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "gear/lostsoul_chain.png");
    static final String ANCHOR = "bipedBody";
    private static final int CHAIN_ORDER = 30;

    LostSoulChainLayer(HumanoidPlayerGeoRenderer renderer) {
        super(renderer);
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
            BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
        // A player who is not faded gets no callback, so the chain model is never looked up.
        if (!LostSoulLook.faded(LostSoulLook.alpha(renderPassInfo.renderState())))
            return;
        // Anchors on the player's own body bone; if the player model lacks it, nothing is
        // attached.
        getDefaultBakedModel(renderPassInfo.renderState()).getBone(ANCHOR)
                .ifPresent(anchor -> consumer.accept(anchor, LostSoulChainLayer::submitChain));
    }

    private static void submitChain(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, GeoBone attachmentBone,
            SubmitNodeCollector renderTasks) {
        // Invisibility is checked at submit time, after the fade check has already passed.
        if (pass.renderState().isInvisible)
            return;
        BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(MODEL);
        // An unresolved chain model comes back as the placeholder, which is skipped.
        if (model.isMissingno())
            return;
        // Drawing goes through `LostSoulLook.submit` with order 30 and the current alpha, rather
        // than a fixed render type.
        model.getBone(ANCHOR).ifPresent(chainBody -> LostSoulLook.submit(renderTasks, CHAIN_ORDER, pass.poseStack(),
                TEXTURE, LostSoulLook.alpha(pass.renderState()), (pose, vertexConsumer) -> {
                    PoseStack poseStack = pass.poseStack();
                    poseStack.pushPose();
                    // The deferred pose is copied onto a pushed entry of the shared pass stack;
                    // the pop below restores the stack.
                    poseStack.last().set(pose);
                    attachmentBone.translateAwayFromPivotPoint(poseStack);
                    render(chainBody, pass, poseStack, vertexConsumer);
                    poseStack.popPose();
                }));
    }

    private static void render(GeoBone bone, RenderPassInfo<HumanoidPlayerGeoRenderState> pass, PoseStack poseStack,
            VertexConsumer vertexConsumer) {
        poseStack.pushPose();
        RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
        bone.render(pass, poseStack, vertexConsumer, pass.packedLight(), pass.packedOverlay(), -1);
        for (GeoBone child : bone.children())
            render(child, pass, poseStack, vertexConsumer);
        poseStack.popPose();
    }
}
