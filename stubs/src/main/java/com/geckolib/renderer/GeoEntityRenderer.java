// Stand-in for the host (com.geckolib.renderer): the members the mods call; not the real library.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.event.entity.CompileEntityRenderStateEvent;
import com.geckolib.event.entity.GeoEntityPreRenderEvent;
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
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

/** Renders a GeckoLib entity: the host's entity renderer, with the state filled and the pass run by GeckoLib. */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState> extends EntityRenderer<T, R>
        implements GeoRenderer<T, Void, R> {
    protected final GeoModel<T> model;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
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

    /** Draws the model scaled by the same factor both ways. */
    public GeoEntityRenderer<T, R> withScale(float scale) {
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

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    @Override
    public R createRenderState() {
        return createRenderState(null, null);
    }

    /** A plain entity state; renderers with their own state type override this. */
    @Override
    @SuppressWarnings("unchecked")
    public R createRenderState(T animatable, Void relatedObject) {
        return (R) new EntityRenderState();
    }

    @Override
    public void extractRenderState(T entity, R renderState, float partialTick) {
        super.extractRenderState(entity, renderState, partialTick);
        fillRenderState(entity, null, renderState, partialTick);
    }

    /** Fills the state, then tells the game bus it was compiled. */
    @Override
    public R fillRenderState(T animatable, Void relatedObject, R renderState, float partialTick) {
        GeoRenderer.super.fillRenderState(animatable, relatedObject, renderState, partialTick);
        NeoForge.EVENT_BUS.post(new CompileEntityRenderStateEvent(animatable, renderState));
        return renderState;
    }

    /** Tells the game bus the pass is about to be submitted. */
    @Override
    public void preRenderPass(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
        NeoForge.EVENT_BUS.post(new GeoEntityPreRenderEvent(renderPassInfo, renderTasks));
    }

    @Override
    public long getInstanceId(T animatable, Void relatedObject) {
        return animatable.getId();
    }

    @Override
    public double getAnimatableAge(T animatable, Void relatedObject, float partialTick) {
        return animatable.tickCount + partialTick;
    }

    @Override
    public void captureDefaultRenderState(T animatable, Void relatedObject, R renderState, float partialTick) {
        // No getPackedOverlay override exists here, so every entity keeps the default no-overlay;
        // the library's entity renderer packs a red overlay for a living entity that is hurt or
        // dying.
        GeoRenderer.super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
        float yaw = calculateYRot(animatable, animatable.getYRot(), partialTick);
        renderState.addGeckolibData(DataTickets.ENTITY_YAW, yaw);
        renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, animatable instanceof LivingEntity living ? living.yBodyRot : yaw);
        renderState.addGeckolibData(DataTickets.ENTITY_PITCH, animatable.getXRot());
        renderState.addGeckolibData(DataTickets.PACKED_LIGHT, renderState.lightCoords);
        renderState.addGeckolibData(DataTickets.POSITION, new Vec3(renderState.x, renderState.y, renderState.z));
    }

    /** The yaw the model turns by. */
    protected float calculateYRot(T animatable, float entityYaw, float partialTick) {
        return entityYaw;
    }

    /** How far (degrees) a dying entity tips over. */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 90;
    }

    /** Turns the model to the body's yaw, and tips a dying entity over. */
    protected void applyRotations(RenderPassInfo<R> renderPassInfo, PoseStack poseStack, float nativeScale) {
        // This stub ignores nativeScale and applies only the body yaw and the death tilt; the
        // library's entity renderer also poses the model for other states, such as sleeping.
        float yaw = renderPassInfo.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, 0F);
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - yaw)));
        if (renderPassInfo.renderState() instanceof LivingEntityRenderState living && living.deathTime > 0) {
            float progress = Math.min(1, (float) Math.sqrt((living.deathTime - 1) / 20F * 1.6F));
            poseStack.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(progress * getDeathMaxRotation(renderPassInfo.renderState()))));
        }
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
