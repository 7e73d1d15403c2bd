// Stand-in for the host (com.geckolib.cache): the members the mods call; not the real library.
package com.geckolib.cache;

import com.geckolib.cache.model.BakedGeoModel;

import java.util.Map;

import net.minecraft.resources.Identifier;

/** The baked models of one resource load, by model id; an unknown id gives the missing model. */
public record BakedModelCache(Map<Identifier, BakedGeoModel> cache) {
    public BakedGeoModel getModel(Identifier id) {
        BakedGeoModel model = this.cache.get(id);
        return model == null ? BakedGeoModel.MISSINGNO : model;
    }
}
