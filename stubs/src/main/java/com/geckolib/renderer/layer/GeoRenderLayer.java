// Stand-in for the host (com.geckolib.renderer.layer): the members the mods call; not the real library.
package com.geckolib.renderer.layer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/** An extra pass over a GeckoLib renderer's model: data it adds to the state, things drawn at bones, its own draw. */
public abstract class GeoRenderLayer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    protected final GeoRenderer<T, O, R> renderer;

    protected GeoRenderLayer(GeoRenderer<T, O, R> renderer) {
        this.renderer = renderer;
    }

    public GeoRenderer<T, O, R> getRenderer() {
        return this.renderer;
    }

    public GeoModel<T> getGeoModel() {
        return this.renderer.getGeoModel();
    }

    /** The renderer's model for the state. */
    protected BakedGeoModel getDefaultBakedModel(R renderState) {
        return getGeoModel().getBakedModel(getGeoModel().getModelResource(renderState));
    }

    /** The texture the renderer draws the state with. */
    protected Identifier getTextureResource(R renderState) {
        return this.renderer.getTextureLocation(renderState);
    }

    /** Copies what the layer needs into the render state; nothing by default. */
    public void addRenderData(T animatable, O relatedObject, R renderState, float partialTick) {
    }

    /** Names the bones the layer draws at; none by default. */
    public void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
    }

    /** The layer's own draw; nothing by default. */
    public void submitRenderTask(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    }
}
