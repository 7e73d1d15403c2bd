/*
 * Points GeckoLib at the fishbone hollow's geometry, texture and animations through constant
 * identifiers, ignoring the render state and entity it is handed.
 */
package net.mcreator.bleachcraft.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.minecraft.resources.Identifier;

public final class FishboneDModel extends GeoModel<FishboneDEntity> {
	public static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "hollow_fishbone_remake");
	/**
	 * The texture's base name differs from the shared model and animation identifier, so renaming
	 * one asset never implies renaming the other.
	 */
	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/hollows/hollow_fishbone_d_remake.png");

	@Override public Identifier getModelResource(GeoRenderState state) { return RESOURCE; }
	public Identifier getTextureResource(GeoRenderState state) { return TEXTURE; }
	@Override public Identifier getAnimationResource(FishboneDEntity animatable) { return RESOURCE; }
}
