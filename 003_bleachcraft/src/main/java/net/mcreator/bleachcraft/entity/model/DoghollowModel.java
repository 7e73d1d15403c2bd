/*
 * Gives GeckoLib the assets for DoghollowEntity: fixed ghokken animation and geometry files shared
 * by every instance, and a texture picked per entity.
 */
package net.mcreator.bleachcraft.entity.model;

import net.mcreator.bleachcraft.entity.DoghollowEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DoghollowModel extends GeoModel<DoghollowEntity> {

	@Override
	public ResourceLocation getAnimationResource(DoghollowEntity entity) {
		return new ResourceLocation("bleachcraft", "animations/ghokken.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(DoghollowEntity entity) {
		return new ResourceLocation("bleachcraft", "geo/ghokken.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(DoghollowEntity entity) {
		// The texture name is taken from each entity, so "x" becomes textures/entities/x.png under
		// the bleachcraft namespace.
		return new ResourceLocation("bleachcraft", "textures/entities/" + entity.getTexture() + ".png");
	}

}
