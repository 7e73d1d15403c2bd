/*
 * Supplies SadoyasutoraEntity's GeckoLib assets. It reuses the killer_kakutou animation and
 * geometry files that GrimmjowModel also points at, so both entities share the same bones and
 * animations.
 */
package net.mcreator.bleachcraft.entity.model;

import net.mcreator.bleachcraft.entity.SadoyasutoraEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SadoyasutoraModel extends GeoModel<SadoyasutoraEntity> {

	@Override
	public ResourceLocation getAnimationResource(SadoyasutoraEntity entity) {
		return new ResourceLocation("bleachcraft", "animations/killer_kakutou.animation.json");
	}

	@Override
	public ResourceLocation getModelResource(SadoyasutoraEntity entity) {
		return new ResourceLocation("bleachcraft", "geo/killer_kakutou.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(SadoyasutoraEntity entity) {
		// Only the texture sets the two entities apart: it comes from getTexture(), e.g. "x" gives
		// textures/entities/x.png.
		return new ResourceLocation("bleachcraft", "textures/entities/" + entity.getTexture() + ".png");
	}

}
