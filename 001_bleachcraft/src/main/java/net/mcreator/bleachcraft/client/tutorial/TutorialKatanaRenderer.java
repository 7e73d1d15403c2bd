/*
 * Renders the floating tutorial Asauchi through GeckoLib: the nested model supplies a fixed
 * geometry, texture and animation, adjustRenderPose lifts, tilts, flips and shrinks the pose
 * before drawing, and submitRenderTasks hands the actual part submission to the shared zanpakuto
 * item renderer. No per-entity state is kept; every katana looks the same.
 */
package net.mcreator.bleachcraft.client.tutorial;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.client.render.item.ZanpakutoCustomRenderer;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoMaterialResolver;
import net.mcreator.bleachcraft.world.tutorial.TutorialKatanaEntity;
import net.mcreator.bleachcraft.zanpakuto.AsauchiVisuals;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class TutorialKatanaRenderer
        extends GeoEntityRenderer<TutorialKatanaEntity, EntityRenderState> {

    /**
     * Uniform scale, applied last in the pose, so it shrinks the model but not the raise or the
     * rotation pivots.
     */
    static final float SCALE = 0.85f;
    /** Height the blade floats at above the entity's position. */
    static final float RAISE = 1.15f;
    /** Sideways tilt in degrees. */
    static final float LEAN = 8f;
    /**
     * Yaw in degrees about the vertical axis, applied before the lean.
     */
    static final float TURN = 30f;

    public TutorialKatanaRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        // A zero radius means no shadow is drawn under the floating blade.
        this.shadowRadius = 0f;
    }

    @Override
    public void adjustRenderPose(RenderPassInfo pass) {
        PoseStack pose = pass.poseStack();
        // Translating first keeps the 1.15 block lift in world units; done after the scale, it
        // would shrink to about 0.98 blocks.
        pose.translate(0, RAISE, 0);
        // Turn, lean, flip the model upright and scale it down.
        pose.mulPose(Axis.YP.rotationDegrees(TURN));
        pose.mulPose(Axis.ZP.rotationDegrees(LEAN));
        // The half turn about X flips the model upright; coming after TURN and LEAN, it is applied
        // to the model before they are.
        pose.mulPose(Axis.XP.rotationDegrees(180));
        pose.scale(SCALE, SCALE, SCALE);
    }

    public void submitRenderTasks(RenderPassInfo pass, OrderedSubmitNodeCollector collector,
            @Nullable RenderType renderType) {
        if (renderType == null) {
            // Nothing to submit without a render type.
            return;
        }
        // The Asauchi's parts are drawn the same way the zanpakuto item renderer draws them.
        ZanpakutoCustomRenderer.submitSelectedParts(pass, collector, AsauchiVisuals.VISUAL);
    }

    /**
     * Returns the same resources whatever the render state, so every katana shares one look.
     */
    private static final class Model extends GeoModel<TutorialKatanaEntity> {
        private static final Identifier MODEL =
                Identifier.fromNamespaceAndPath("bleachcraft", "sealed_katana_master");
        private static final Identifier ANIMATION =
                Identifier.fromNamespaceAndPath("bleachcraft", "zanpakuto_katana_master");

        @Override
        public Identifier getModelResource(GeoRenderState renderState) {
            return MODEL;
        }

        public Identifier getTextureResource(GeoRenderState renderState) {
            // The default katana texture.
            return ZanpakutoMaterialResolver.DEFAULT_KATANA_TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(TutorialKatanaEntity animatable) {
            return ANIMATION;
        }
    }
}
