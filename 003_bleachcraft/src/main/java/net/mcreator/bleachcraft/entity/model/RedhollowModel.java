/*
 * Maps RedhollowEntity to the kogatajurei animation and geometry files, which every instance
 * shares, and to a texture chosen per entity.
 */
package net.mcreator.bleachcraft.entity.model;

import net.mcreator.bleachcraft.entity.RedhollowEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class RedhollowModel extends GeoModel<RedhollowEntity> {

	@Override
	public ResourceLocation getAnimationResource(RedhollowEntity entity) {
		return new ResourceLocation("bleachcraft", "animations/kogatajurei.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(RedhollowEntity entity) {
		return new ResourceLocation("bleachcraft", "geo/kogatajurei.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(RedhollowEntity entity) {
		// The entity supplies the file name, so a getTexture() value of "x" gives
		// textures/entities/x.png.
		return new ResourceLocation("bleachcraft", "textures/entities/" + entity.getTexture() + ".png");
	}

}
