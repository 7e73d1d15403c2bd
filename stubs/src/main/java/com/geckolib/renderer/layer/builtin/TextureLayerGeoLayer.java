// Stand-in for the host (com.geckolib.renderer.layer.builtin): the members the mods call; not the real library.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.function.Function;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** Draws the renderer's model again with another texture and render type. */
public class TextureLayerGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
    private final Identifier texture;
    private final Function<Identifier, RenderType> renderType;

    public TextureLayerGeoLayer(GeoRenderer<T, O, R> renderer, Identifier texture, Function<Identifier, RenderType> renderType) {
        super(renderer);
        this.texture = texture;
        this.renderType = renderType;
    }

    @Override
    protected Identifier getTextureResource(R renderState) {
        return this.texture;
    }

    /** The render type of the draw; null skips it. */
    protected RenderType getRenderType(R renderState) {
        return this.renderType.apply(getTextureResource(renderState));
    }

    @Override
    public void submitRenderTask(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
        RenderType type = getRenderType(renderPassInfo.renderState());
        if (renderPassInfo.willRender() && type != null) {
            this.renderer.submitRenderTasks(renderPassInfo, renderTasks, type);
        }
    }
}
