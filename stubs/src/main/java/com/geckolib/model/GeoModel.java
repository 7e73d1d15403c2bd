// Stand-in for the host (com.geckolib.model): the members the mods call; not the real library.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

/** Names the geometry, texture and animation file of an animatable, and hands out what was baked from them. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Identifier[] NO_FALLBACKS = new Identifier[0];

    public abstract Identifier getModelResource(GeoRenderState renderState);

    public abstract Identifier getTextureResource(GeoRenderState renderState);

    public abstract Identifier getAnimationResource(T animatable);

    /** Files searched, in order, for an animation the main file lacks. */
    public Identifier[] getAnimationResourceFallbacks(T animatable) {
        return NO_FALLBACKS;
    }

    public BakedGeoModel getBakedModel(Identifier location) {
        return GeckoLibResources.getBakedModels().getModel(location);
    }

    public Animation getBakedAnimation(T animatable, String name) {
        return GeckoLibResources.getBakedAnimations().getAnimation(getAnimationResource(animatable),
                getAnimationResourceFallbacks(animatable), name);
    }

    /** Copies what the model itself reads back into the render state; nothing by default. */
    public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState renderState) {
    }
}
