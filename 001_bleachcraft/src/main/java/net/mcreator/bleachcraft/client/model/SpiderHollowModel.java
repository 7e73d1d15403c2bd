/*
 * Resolves the spider hollow's geometry, texture and animation to constant identifiers for
 * GeckoLib, giving the same answer for every render state and entity.
 */
package net.mcreator.bleachcraft.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.minecraft.resources.Identifier;

public final class SpiderHollowModel extends GeoModel<SpiderHollowEntity> {
	/**
	 * Geometry and animation both come from this single identifier, so their files must keep
	 * matching names for the spider to render animated.
	 */
	public static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "hollow_spider_authored");
	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/hollows/hollow_spider_authored.png");

	@Override public Identifier getModelResource(GeoRenderState state) { return RESOURCE; }
	public Identifier getTextureResource(GeoRenderState state) { return TEXTURE; }
	@Override public Identifier getAnimationResource(SpiderHollowEntity animatable) { return RESOURCE; }
}
