/*
 * Gives GeckoLib the orihime animation and geometry files for every InoueorihimeEntity, and
 * resolves the texture separately for each entity from its own texture name.
 */
package net.mcreator.bleachcraft.entity.model;

import net.mcreator.bleachcraft.entity.InoueorihimeEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class InoueorihimeModel extends GeoModel<InoueorihimeEntity> {

	@Override
	public ResourceLocation getAnimationResource(InoueorihimeEntity entity) {
		return new ResourceLocation("bleachcraft", "animations/orihime.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(InoueorihimeEntity entity) {
		return new ResourceLocation("bleachcraft", "geo/orihime.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(InoueorihimeEntity entity) {
		// Path is textures/entities/ plus getTexture() plus .png, so "x" becomes
		// bleachcraft:textures/entities/x.png.
		return new ResourceLocation("bleachcraft", "textures/entities/" + entity.getTexture() + ".png");
	}

}
