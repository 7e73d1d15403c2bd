/*
 * Maps FishboneDEntity to its GeckoLib assets: the boonfish animation and geometry files never
 * change, while the texture depends on the entity being drawn.
 */
package net.mcreator.bleachcraft.entity.model;

import net.mcreator.bleachcraft.entity.FishboneDEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FishboneDModel extends GeoModel<FishboneDEntity> {

	@Override
	public ResourceLocation getAnimationResource(FishboneDEntity entity) {
		return new ResourceLocation("bleachcraft", "animations/boonfish.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(FishboneDEntity entity) {
		return new ResourceLocation("bleachcraft", "geo/boonfish.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(FishboneDEntity entity) {
		// The file name comes from getTexture(); for example, "x" yields
		// bleachcraft:textures/entities/x.png.
		return new ResourceLocation("bleachcraft", "textures/entities/" + entity.getTexture() + ".png");
	}

}
