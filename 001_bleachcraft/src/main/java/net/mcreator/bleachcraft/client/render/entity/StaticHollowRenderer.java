/*
 * Renders static hollows with GeckoLib and adds a death-dissolve effect. captureDefaultRenderState
 * refreshes the shadow radius from the entity's own definition and stores a DeathDissolveClient
 * look in the render state. submit reads that look back and, when one is present, wraps the
 * collector in a DissolveCollector with the camera position, while getDeathMaxRotation turns off
 * the death rotation. Model scale always comes from the definition passed to the constructor.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient;
import net.mcreator.bleachcraft.client.deathdissolve.DissolveCollector;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public final class StaticHollowRenderer<T extends AbstractStaticHollowEntity>
        extends GeoEntityRenderer<T, EntityRenderState> {

    private final StaticHollowDefinition definition;

    public StaticHollowRenderer(
            EntityRendererProvider.Context context,
            StaticHollowDefinition definition
    ) {
        // The constructor's definition also serves as the model's fallback when a render state
        // carries none.
        super(context, new StaticHollowModel<>(definition));

        this.definition = definition;
        this.shadowRadius = definition.shadowRadius();
    }

    @Override
    public void captureDefaultRenderState(
            T animatable,
            Void relatedObject,
            EntityRenderState renderState,
            float partialTick
    ) {
        super.captureDefaultRenderState(
                animatable,
                relatedObject,
                renderState,
                partialTick
        );

        // shadowRadius is one field shared by every entity drawn with this renderer, so it holds
        // the value of the most recently captured entity.
        this.shadowRadius = animatable.getDefinition().shadowRadius();

        // The look is attached only when the state is a GeoRenderState; otherwise submit finds
        // none and renders normally.
        if (renderState instanceof GeoRenderState dissolving) {
            dissolving.addGeckolibData(
                    DeathDissolveClient.TICKET,
                    DeathDissolveClient.look(animatable, partialTick)
            );
        }
    }

    @Override
    public void submit(
            EntityRenderState renderState,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState cameraRenderState
    ) {
        // Null when the state is not a GeoRenderState or no look was stored.
        DeathDissolveClient.Look look = renderState instanceof GeoRenderState geo
                ? geo.getOrDefaultGeckolibData(
                DeathDissolveClient.TICKET,
                (DeathDissolveClient.Look) null
        )
                : null;

        // Only the collector changes: with a look, geometry goes through a DissolveCollector built
        // from the original collector, the look and the camera position.
        super.submit(
                renderState,
                poseStack,
                look == null
                        ? submitNodeCollector
                        : new DissolveCollector(
                        submitNodeCollector,
                        look,
                        cameraRenderState.pos
                ),
                cameraRenderState
        );
    }

    /**
     * Returns zero while a look is present, so a dissolving entity does not rotate over as it
     * dies; otherwise the base death rotation applies.
     */
    @Override
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return renderState.getOrDefaultGeckolibData(
                DeathDissolveClient.TICKET,
                (DeathDissolveClient.Look) null
        ) == null
                ? super.getDeathMaxRotation(renderState)
                : 0.0F;
    }

    @Override
    public void scaleModelForRender(
            RenderPassInfo<EntityRenderState> renderPassInfo,
            float widthScale,
            float heightScale
    ) {
        // Ignores the scales passed in and uses the constructor definition's renderScale on both
        // axes, unlike shadowRadius, which follows each entity.
        super.scaleModelForRender(
                renderPassInfo,
                definition.renderScale(),
                definition.renderScale()
        );
    }
}
