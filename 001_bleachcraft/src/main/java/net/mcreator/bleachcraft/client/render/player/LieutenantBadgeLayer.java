/*
 * Draws a lieutenant's squad badge on the left arm of a player whose rank and squad earn one.
 * `capture` stores the badge squad as GeckoLib data on the render state, and it must run before
 * `addPerBoneRender`, which reads that value. When the squad is present, `addPerBoneRender`
 * attaches `submitBadge` to the player's left-arm bone. `submitBadge` then queues a translucent
 * custom-geometry draw that loads the model for that squad and body variant. It renders that
 * model's left-arm bone tree inside the player's arm pose. The squad ticket is the only state
 * these steps share.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.data.LieutenantBadge;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Draws a lieutenant's squad badge on the left upper arm. Which badge is worn is read from the
 * player's rank and squad; the model comes in a male and a female variant.
 */
final class LieutenantBadgeLayer
        extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {

    /**
     * Texture shared by the badge models.
     */
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "gear/lieutenant_badges.png");

    /**
     * The bone the badge is attached to.
     */
    static final String ANCHOR = "bipedLeftArm";

    /**
     * Draw order for this layer's submits.
     */
    private static final int BADGE_ORDER = 32;

    /**
     * The squad whose badge is worn; absent when the player wears no badge.
     */
    private static final DataTicket<Integer> SQUAD = DataTicket.create("bleachcraft_lieutenant_badge", Integer.class);

    LieutenantBadgeLayer(HumanoidPlayerGeoRenderer renderer) {
        super(renderer);
    }

    /**
     * Renderer hook: stores the badge squad derived from the synced player variables, if any.
     */
    static void capture(HumanoidPlayerGeoRenderState renderState, AbstractClientPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // A missing variables object counts as squad 0. Only a positive result is stored, so a
        // player with no badge leaves the ticket absent rather than set to zero.
        int squad = variables == null ? 0 : LieutenantBadge.badgeSquad(variables.Rank, variables.Squad);
        if (squad > 0)
            renderState.addGeckolibData(SQUAD, squad);
    }

    /**
     * The badge model for this squad and body variant.
     */
    static Identifier model(int squad, boolean female) {
        // The path comes from `LieutenantBadge.modelName`, so a squad and variant it does not map
        // to a loaded model ends in the missingno check in `submitBadge`.
        return Identifier.fromNamespaceAndPath("bleachcraft", LieutenantBadge.modelName(squad, female));
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
            BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
        // Without the ticket from `capture`, no per-bone callback is registered at all.
        if (renderPassInfo.renderState().getGeckolibData(SQUAD) == null)
            return;

        // The anchor is looked up on the player's own baked model; if that model lacks the bone,
        // nothing is attached.
        getDefaultBakedModel(renderPassInfo.renderState()).getBone(ANCHOR)
                .ifPresent(anchor -> consumer.accept(anchor, LieutenantBadgeLayer::submitBadge));
    }

    private static void submitBadge(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, GeoBone attachmentBone,
            SubmitNodeCollector renderTasks) {
        Integer squad = pass.renderState().getGeckolibData(SQUAD);
        // When the appearance snapshot is absent, the male variant is used.
        HumanoidPlayerRenderSnapshot appearance = pass.renderState().getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        // Invisible players get no badge even though the callback was registered.
        if (squad == null || pass.renderState().isInvisible)
            return;

        BakedGeoModel model = GeckoLibResources.getBakedModels()
                .getModel(model(squad, appearance != null && appearance.female()));
        // A model id that did not resolve gives the placeholder model, which is skipped rather
        // than drawn.
        if (model.isMissingno())
            return;

        // The submit carries order 32; the chain layer in this package uses 30.
        model.getBone(ANCHOR).ifPresent(badgeArm -> renderTasks.order(BADGE_ORDER)
                .submitCustomGeometry(pass.poseStack(), RenderTypes.entityTranslucent(TEXTURE), (pose, vertexConsumer) -> {
                    PoseStack poseStack = pass.poseStack();
                    poseStack.pushPose();
                    // The callback runs later with its own pose, so it is copied onto a pushed
                    // entry of the shared pass stack and removed again by the matching pop.
                    poseStack.last().set(pose);

                    attachmentBone.translateAwayFromPivotPoint(poseStack);

                    // Starts at the badge model's own left-arm bone, so only that subtree is
                    // drawn.
                    render(badgeArm, pass, poseStack, vertexConsumer);

                    poseStack.popPose();
                }));
    }

    /**
     * Depth-first draw: each bone pushes its transform, renders, recurses into its children and
     * pops. A bone's transform therefore reaches its descendants but not its siblings.
     */
    private static void render(GeoBone bone, RenderPassInfo<HumanoidPlayerGeoRenderState> pass, PoseStack poseStack,
            VertexConsumer vertexConsumer) {
        poseStack.pushPose();

        RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
        bone.render(pass, poseStack, vertexConsumer, pass.packedLight(), pass.packedOverlay(), -1);

        for (GeoBone child : bone.children()) {
            render(child, pass, poseStack, vertexConsumer);
        }

        poseStack.popPose();
    }
}
