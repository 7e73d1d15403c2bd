/*
 * Base for Geckolib entity renderers whose dying is shown by an authored animation rather than the
 * built-in tilt. captureDefaultRenderState stores the dissolve look under
 * DeathDissolveClient.TICKET, and submit later reads it back from the same state. Because of this,
 * the ticket is only available for Geckolib render states, and super.captureDefaultRenderState
 * must run before a subclass adds its own fields.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient;
import net.mcreator.bleachcraft.client.deathdissolve.DissolveCollector;
import net.mcreator.bleachcraft.client.render.animation.AuthoredDeathRenderPolicy;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared client renderer for authored death animations: disables Geckolib's death rotation, routes
 * the death overlay and render state through the authored death policy and submits through a
 * dissolve collector when a dissolve look is present.
 */
public abstract class AuthoredDeathGeoRenderer<T extends LivingEntity & GeoAnimatable, R extends EntityRenderState>
        extends GeoEntityRenderer<T, R> {
    protected AuthoredDeathGeoRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager, model);
    }

    @Override
    protected final float getDeathMaxRotation(GeoRenderState renderState) {
        // Zero means no tilt toward the ground as death progresses. It is final, so subclasses
        // cannot bring the tilt back.
        return 0.0F;
    }

    @Override
    public final int getPackedOverlay(T entity, Void related, float whiteOverlayProgress, float partialTick) {
        // Starts from Geckolib's overlay value; AuthoredDeathRenderPolicy decides the result from
        // it, the literal true passed at both policy call sites, and the entity's dying flag.
        return AuthoredDeathRenderPolicy.packedOverlay(
                super.getPackedOverlay(entity, related, whiteOverlayProgress, partialTick),
                true, entity.isDeadOrDying());
    }

    @Override
    public void captureDefaultRenderState(T entity, Void related, R state, float partialTick) {
        super.captureDefaultRenderState(entity, related, state, partialTick);
        // Both AcidwireRenderState and BawaBawaRenderState implement GeoRenderState, so they take
        // this branch.
        if (state instanceof GeoRenderState dissolving) {
            dissolving.addGeckolibData(DeathDissolveClient.TICKET,
                    DeathDissolveClient.look(entity, partialTick));
        }
        // AcidwireRenderState extends EntityRenderState rather than LivingEntityRenderState, so it
        // skips this step.
        if (state instanceof LivingEntityRenderState livingState) {
            AuthoredDeathRenderPolicy.apply(livingState, true, entity.isDeadOrDying());
        }
    }

    @Override
    public void submit(R state, PoseStack poseStack,
            SubmitNodeCollector collector, CameraRenderState camera) {
        // The explicit null default means a state without the ticket, or a non-Geckolib state,
        // falls through to the unwrapped collector.
        DeathDissolveClient.Look look = state instanceof GeoRenderState geckoState
                ? geckoState.getOrDefaultGeckolibData(
                        DeathDissolveClient.TICKET, (DeathDissolveClient.Look) null)
                : null;
        super.submit(state, poseStack,
                look == null ? collector : new DissolveCollector(collector, look, camera.pos), camera);
    }
}
