// Stand-in for the host (com.geckolib.renderer): the members the mods call; not the real library.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/** Renders an animatable that is no entity, block or item, with an object of type O carrying its frame. */
public class GeoObjectRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> implements GeoRenderer<T, O, R> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T, O, R>> renderLayers = new ArrayList<>();

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    @Override
    public List<GeoRenderLayer<T, O, R>> getRenderLayers() {
        return this.renderLayers;
    }

    public GeoObjectRenderer<T, O, R> withRenderLayer(GeoRenderLayer<T, O, R> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    /** A bare state; renderers with their own state type override this. */
    @Override
    @SuppressWarnings("unchecked")
    public R createRenderState(T animatable, O relatedObject) {
        return (R) new GeoRenderState.Impl(new HashMap<>());
    }

    @Override
    public long getInstanceId(T animatable, O relatedObject) {
        return System.identityHashCode(animatable);
    }

}
