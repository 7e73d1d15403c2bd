// Stand-in for the host (com.geckolib.renderer.base): the members the mods call; not the real library.
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.loading.math.MolangQueries;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * The shared work of GeckoLib's renderers. Filling a render state runs the animatable's controllers and keeps their
 * states in it; a render pass samples them into bone snapshots, lets the renderer and its layers adjust them, and
 * submits the model. The stand-in draws nothing: the submitted geometry goes to the host's collector.
 */
public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    int NO_OVERLAY = OverlayTexture.NO_OVERLAY;
    DataTicket<Integer> RENDER_COLOR = DataTicket.create("render_color", Integer.class);

    GeoModel<T> getGeoModel();

    R createRenderState(T animatable, O relatedObject);

    List<GeoRenderLayer<T, O, R>> getRenderLayers();

    default long getInstanceId(T animatable, O relatedObject) {
        return animatable.hashCode();
    }

    default int getRenderColor(T animatable, O relatedObject, float partialTick) {
        return -1;
    }

    default int getPackedOverlay(T animatable, O relatedObject, float whiteOverlayProgress, float partialTick) {
        return NO_OVERLAY;
    }

    default RenderType getRenderType(R renderState, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    /** How much wider than authored the model is drawn. */
    default float getScaleWidth() {
        return 1;
    }

    /** How much taller than authored the model is drawn. */
    default float getScaleHeight() {
        return 1;
    }

    default Identifier getTextureLocation(R renderState) {
        return getGeoModel().getTextureResource(renderState);
    }

    default BakedGeoModel getBakedModel(R renderState) {
        return getGeoModel().getBakedModel(getGeoModel().getModelResource(renderState));
    }

    /** The age (ticks) the animatable's controllers run at; 0 unless the renderer says otherwise. */
    default double getAnimatableAge(T animatable, O relatedObject, float partialTick) {
        return 0;
    }

    /** Records the data every state carries: age, partial tick, instance, colour and overlay. */
    default void captureDefaultRenderState(T animatable, O relatedObject, R renderState, float partialTick) {
        if (!renderState.hasGeckolibData(DataTickets.TICK)) {
            renderState.addGeckolibData(DataTickets.TICK, getAnimatableAge(animatable, relatedObject, partialTick));
        }
        renderState.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
        renderState.addGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID, getInstanceId(animatable, relatedObject));
        renderState.addGeckolibData(RENDER_COLOR, getRenderColor(animatable, relatedObject, partialTick));
        if (!renderState.hasGeckolibData(DataTickets.PACKED_OVERLAY)) {
            renderState.addGeckolibData(DataTickets.PACKED_OVERLAY, getPackedOverlay(animatable, relatedObject, 0, partialTick));
        }
    }

    /** Copies what the renderer itself needs into the state; nothing by default. */
    default void addRenderData(T animatable, O relatedObject, R renderState, float partialTick) {
    }

    /** Fills the state: defaults, the renderer's, the layers' and the model's data, then the controllers' states. */
    default R fillRenderState(T animatable, O relatedObject, R renderState, float partialTick) {
        captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
        addRenderData(animatable, relatedObject, renderState, partialTick);
        for (GeoRenderLayer<T, O, R> layer : getRenderLayers()) {
            layer.addRenderData(animatable, relatedObject, renderState, partialTick);
        }
        getGeoModel().addAdditionalStateData(animatable, relatedObject, renderState);
        extractControllerStates(animatable, relatedObject, renderState);
        return renderState;
    }

    /** Runs every controller of the animatable's instance and keeps the states of those that animate. */
    default void extractControllerStates(T animatable, O relatedObject, R renderState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(getInstanceId(animatable, relatedObject));
        MolangQueries.Actor<T> actor = new MolangQueries.Actor<>(animatable, renderState);
        List<ControllerState> states = new ArrayList<>();
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            ControllerState state = controller.extractControllerState(animatable, renderState, manager, actor, getGeoModel());
            if (state != null) {
                states.add(state);
            }
        }
        renderState.addGeckolibData(DataTickets.ANIMATABLE_MANAGER, manager);
        renderState.addGeckolibData(DataTickets.ANIMATION_CONTROLLER_STATES, states.toArray(ControllerState[]::new));
    }

    /** One render pass of the state: pose, bone snapshots, the model's submission and the layers'. */
    default void performRenderPass(R renderState, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        poseStack.pushPose();
        try {
            RenderPassInfo<R> pass = RenderPassInfo.create(this, renderState, poseStack, cameraState, true);
            preRenderPass(pass, collector);
            adjustRenderPose(pass);
            scaleModelForRender(pass, getScaleWidth(), getScaleHeight());
            ControllerState[] states = renderState.getOrDefaultGeckolibData(DataTickets.ANIMATION_CONTROLLER_STATES, new ControllerState[0]);
            for (ControllerState state : states) {
                AnimationProcessor.createBoneSnapshots(state, pass.boneSnapshots());
            }
            adjustModelBonesForRender(pass, pass.boneSnapshots());
            for (GeoRenderLayer<T, O, R> layer : getRenderLayers()) {
                layer.addPerBoneRender(pass, (bone, task) -> pass.addBoneRenderTask(bone, task));
            }
            preApplyRenderLayers(pass, collector);
            pass.renderPosed(() -> {
                RenderType type = getRenderType(renderState, getTextureLocation(renderState));
                if (type != null) {
                    submitRenderTasks(pass, collector, type);
                }
                for (GeoRenderLayer<T, O, R> layer : getRenderLayers()) {
                    layer.submitRenderTask(pass, collector);
                }
            });
            postRenderPass(pass, collector);
        } finally {
            poseStack.popPose();
        }
    }

    default void preRenderPass(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    }

    /** Moves the pose for the whole model before its bones; nothing by default. */
    default void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
    }

    /** Adjusts the sampled bone snapshots before the model is drawn; nothing by default. */
    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
    }

    default void scaleModelForRender(RenderPassInfo<R> renderPassInfo, float widthScale, float heightScale) {
        if (widthScale != 1 || heightScale != 1) {
            renderPassInfo.poseStack().scale(widthScale, heightScale, widthScale);
        }
    }

    default void preApplyRenderLayers(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    }

    /** Submits the posed model as custom geometry of the given render type. */
    default void submitRenderTasks(RenderPassInfo<R> renderPassInfo, OrderedSubmitNodeCollector renderTasks, RenderType renderType) {
        if (!renderPassInfo.willRender() || renderType == null) {
            return;
        }
        renderTasks.submitCustomGeometry(renderPassInfo.poseStack(), renderType, (pose, vertices) -> renderPassInfo.renderPosed(() ->
                renderPassInfo.model().render(renderPassInfo, vertices, renderPassInfo.packedLight(), renderPassInfo.packedOverlay(),
                        renderPassInfo.renderColor())));
    }

    /** Stands in for a model that could not be found; the missing model has no geometry, so nothing is submitted. */
    default void submitMissingModelRender(RenderPassInfo<R> renderPassInfo, OrderedSubmitNodeCollector renderTasks) {
    }

    default void postRenderPass(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    }
}
