/*
 * Supplies GrimmjowEntity's GeckoLib assets. The animation and geometry are the killer_kakutou
 * files, the same ones SadoyasutoraModel uses, so editing those files changes both entities.
 */
package net.mcreator.bleachcraft.entity.model;

import net.mcreator.bleachcraft.entity.GrimmjowEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class GrimmjowModel extends GeoModel<GrimmjowEntity> {

	@Override
	public ResourceLocation getAnimationResource(GrimmjowEntity entity) {
		return new ResourceLocation("bleachcraft", "animations/killer_kakutou.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(GrimmjowEntity entity) {
		return new ResourceLocation("bleachcraft", "geo/killer_kakutou.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(GrimmjowEntity entity) {
		// The texture is chosen per entity; a getTexture() value of "x" maps to
		// textures/entities/x.png.
		return new ResourceLocation("bleachcraft", "textures/entities/" + entity.getTexture() + ".png");
	}

}
