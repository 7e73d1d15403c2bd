/*
 * GeckoLib renderer for procedural hollows that adds the death-dissolve effect. At capture it
 * stores the entity's dissolve look in the GeckoLib data and sets the shadow radius from the
 * entity. At submit, a present look wraps the node collector in a DissolveCollector at the camera
 * position. While a look is present the death rotation is zero. The model is scaled uniformly by
 * the render scale that ProceduralHollowModel stored.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient;
import net.mcreator.bleachcraft.client.deathdissolve.DissolveCollector;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public final class ProceduralHollowRenderer
    extends GeoEntityRenderer<ProceduralHollowEntity.CustomEntity, EntityRenderState> {

    public ProceduralHollowRenderer(final EntityRendererProvider.Context context) {
        super(context, new ProceduralHollowModel());
        // This starting value is replaced by each entity's own radius at capture time.
        this.shadowRadius = 2.4F;
    }

    @Override
    public void captureDefaultRenderState(final ProceduralHollowEntity.CustomEntity entity, final Void ignored, final EntityRenderState state, final float partialTick) {
        super.captureDefaultRenderState(entity, ignored, state, partialTick);
        this.shadowRadius = entity.getShadowRadius();
        // The look is stored only when the state is a GeoRenderState, because this renderer's
        // declared state type is the plain EntityRenderState.
        if (state instanceof GeoRenderState dissolving) dissolving.addGeckolibData(DeathDissolveClient.TICKET, DeathDissolveClient.look(entity, partialTick));
    }

    @Override
    public void submit(final EntityRenderState state, final PoseStack poseStack, final SubmitNodeCollector collector, final CameraRenderState camera) {
        // Without a look the original collector passes straight through. With one, the collector
        // is wrapped so submitted geometry goes through the dissolve effect.
        final var look = state instanceof GeoRenderState geo ? geo.getOrDefaultGeckolibData(DeathDissolveClient.TICKET, (DeathDissolveClient.Look) null) : null;
        super.submit(state, poseStack, look == null ? collector : new DissolveCollector(collector, look, camera.pos), camera);
    }
    /**
     * A dissolving hollow gets a maximum death rotation of 0, so the usual death roll is
     * suppressed. Other hollows keep the parent's value.
     */
    @Override protected float getDeathMaxRotation(final GeoRenderState state) { final var look = state.getOrDefaultGeckolibData(DeathDissolveClient.TICKET, (DeathDissolveClient.Look) null); return look != null ? 0.0F : super.getDeathMaxRotation(state); }

    @Override
    public void scaleModelForRender(
        final RenderPassInfo renderPassInfo,
        final float widthScale,
        final float heightScale
    ) {
        // The width and height arguments are ignored, and one scale from the ticket (default 1.0)
        // is applied on both axes. RenderPassInfo is used raw here, so the value is read through
        // Number.
        final float renderScale = ((Number) renderPassInfo.getOrDefaultGeckolibData(
            ProceduralHollowModel.HOLLOW_RENDER_SCALE,
            1.0F
        )).floatValue();
        super.scaleModelForRender(renderPassInfo, renderScale, renderScale);
    }
}
