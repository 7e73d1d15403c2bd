// Stand-in for the host (com.geckolib.renderer): the members the mods call; not the real library.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Renders a GeckoLib block entity: the host's block entity renderer, with the state filled and the pass run by GeckoLib. */
public abstract class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable, R extends BlockEntityRenderState & GeoRenderState>
        implements BlockEntityRenderer<T, R>, GeoRenderer<T, Void, R> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();

    protected GeoBlockRenderer(BlockEntityRendererProvider.Context context, GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    @Override
    public List<GeoRenderLayer<T, Void, R>> getRenderLayers() {
        return this.renderLayers;
    }

    public GeoBlockRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    /** The host's fresh state for the block entity. */
    public abstract R createRenderState();

    @Override
    public R createRenderState(T animatable, Void relatedObject) {
        return createRenderState();
    }

    @Override
    public void extractRenderState(T blockEntity, R renderState, float partialTick, Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderState.extractBase(blockEntity, renderState, breakProgress);
        fillRenderState(blockEntity, null, renderState, partialTick);
    }

    @Override
    public long getInstanceId(T animatable, Void relatedObject) {
        return animatable.getBlockPos().asLong();
    }

    @Override
    public double getAnimatableAge(T animatable, Void relatedObject, float partialTick) {
        return animatable.getLevel() == null ? 0 : animatable.getLevel().getGameTime() + partialTick;
    }

    @Override
    public void captureDefaultRenderState(T animatable, Void relatedObject, R renderState, float partialTick) {
        GeoRenderer.super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
        renderState.addGeckolibData(DataTickets.PACKED_LIGHT, renderState.lightCoords);
    }

    /**
     * This stub leaves the pose untouched before the pass, so the model is neither centred in the
     * block nor turned with it; the library's block renderer centres the model and turns it to the
     * block's facing.
     */
    @Override
    public void submit(R renderState, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        performRenderPass(renderState, poseStack, collector, cameraState);
    }
}
