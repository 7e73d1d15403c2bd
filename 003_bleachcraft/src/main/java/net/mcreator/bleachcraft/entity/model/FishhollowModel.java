/*
 * Points GeckoLib at the sakananojurei animation and geometry files for every FishhollowEntity,
 * with only the texture varying from one entity to the next.
 */
package net.mcreator.bleachcraft.entity.model;

import net.mcreator.bleachcraft.entity.FishhollowEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FishhollowModel extends GeoModel<FishhollowEntity> {

	@Override
	public ResourceLocation getAnimationResource(FishhollowEntity entity) {
		return new ResourceLocation("bleachcraft", "animations/sakananojurei.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(FishhollowEntity entity) {
		return new ResourceLocation("bleachcraft", "geo/sakananojurei.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(FishhollowEntity entity) {
		// Built from the entity's getTexture() value, so "x" gives textures/entities/x.png in the
		// bleachcraft namespace.
		return new ResourceLocation("bleachcraft", "textures/entities/" + entity.getTexture() + ".png");
	}

}
