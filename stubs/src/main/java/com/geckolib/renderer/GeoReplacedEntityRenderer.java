// Stand-in for the host (com.geckolib.renderer): the members the mods call; not the real library.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Renders an entity of type E through a separate GeckoLib animatable T that stands in for it. */
public class GeoReplacedEntityRenderer<T extends GeoAnimatable, E extends Entity, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<E, R> implements GeoRenderer<T, E, R> {
    protected final GeoModel<T> model;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected final T animatable;
    protected final List<GeoRenderLayer<T, E, R>> renderLayers = new ArrayList<>();

    public GeoReplacedEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model, T animatable) {
        super(context);
        this.model = model;
        this.animatable = animatable;
    }

    public T getAnimatable() {
        return this.animatable;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    @Override
    public List<GeoRenderLayer<T, E, R>> getRenderLayers() {
        return this.renderLayers;
    }

    /** Draws the model scaled by the same factor both ways. */
    public GeoReplacedEntityRenderer<T, E, R> withScale(float scale) {
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        return this;
    }

    @Override
    public float getScaleWidth() {
        return this.scaleWidth;
    }

    @Override
    public float getScaleHeight() {
        return this.scaleHeight;
    }

    public GeoReplacedEntityRenderer<T, E, R> withRenderLayer(GeoRenderLayer<T, E, R> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    @Override
    public R createRenderState() {
        return createRenderState(this.animatable, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public R createRenderState(T animatable, E entity) {
        return (R) new EntityRenderState();
    }

    @Override
    public void extractRenderState(E entity, R renderState, float partialTick) {
        super.extractRenderState(entity, renderState, partialTick);
        fillRenderState(this.animatable, entity, renderState, partialTick);
    }

    @Override
    public long getInstanceId(T animatable, E entity) {
        return entity == null ? 0 : entity.getId();
    }

    @Override
    public double getAnimatableAge(T animatable, E entity, float partialTick) {
        return entity == null ? 0 : entity.tickCount + partialTick;
    }

    @Override
    public void captureDefaultRenderState(T animatable, E entity, R renderState, float partialTick) {
        GeoRenderer.super.captureDefaultRenderState(animatable, entity, renderState, partialTick);
        if (entity != null) {
            renderState.addGeckolibData(DataTickets.ENTITY_YAW, entity.getYRot());
            renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot());
            renderState.addGeckolibData(DataTickets.ENTITY_PITCH, entity.getXRot());
        }
        renderState.addGeckolibData(DataTickets.PACKED_LIGHT, renderState.lightCoords);
        renderState.addGeckolibData(DataTickets.POSITION, new Vec3(renderState.x, renderState.y, renderState.z));
    }

    /** Turns the model to the body's yaw. */
    protected void applyRotations(RenderPassInfo<R> renderPassInfo, PoseStack poseStack, float nativeScale) {
        // Only the body yaw is applied here, with no death tilt; the library's replaced-entity
        // renderer tips a dying living entity over, as its entity renderer does.
        float yaw = renderPassInfo.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, 0F);
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - yaw)));
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
        applyRotations(renderPassInfo, renderPassInfo.poseStack(), 1);
    }

    @Override
    public void submit(R renderState, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        performRenderPass(renderState, poseStack, collector, cameraState);
        super.submit(renderState, poseStack, collector, cameraState);
    }
}
