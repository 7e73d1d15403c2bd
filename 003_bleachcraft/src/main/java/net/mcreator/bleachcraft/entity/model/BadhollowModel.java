/*
 * Supplies the GeckoLib model for BadhollowEntity: the bad_devil animation and geometry files are
 * the same for every instance, while the texture is looked up per entity.
 */
package net.mcreator.bleachcraft.entity.model;

import net.mcreator.bleachcraft.entity.BadhollowEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class BadhollowModel extends GeoModel<BadhollowEntity> {

	@Override
	public ResourceLocation getAnimationResource(BadhollowEntity entity) {
		return new ResourceLocation("bleachcraft", "animations/bad_devil.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(BadhollowEntity entity) {
		return new ResourceLocation("bleachcraft", "geo/bad_devil.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(BadhollowEntity entity) {
		// The path comes from getTexture(), so a value of "x" resolves to
		// bleachcraft:textures/entities/x.png.
		return new ResourceLocation("bleachcraft", "textures/entities/" + entity.getTexture() + ".png");
	}

}
