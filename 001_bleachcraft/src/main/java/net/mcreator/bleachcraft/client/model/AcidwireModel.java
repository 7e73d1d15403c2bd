/*
 * Supplies GeckoLib with fixed geometry, texture and animation locations for the acidwire hollow,
 * returning the same constants whatever render state or entity is passed in.
 */
package net.mcreator.bleachcraft.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.minecraft.resources.Identifier;

public final class AcidwireModel extends GeoModel<AcidwireEntity> {
	/**
	 * One identifier serves as both model and animation resource, so both assets share this name.
	 */
	public static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "hollow_acidwire");
	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/hollows/hollow_acidwire.png");

	@Override public Identifier getModelResource(GeoRenderState state) { return RESOURCE; }
	public Identifier getTextureResource(GeoRenderState state) { return TEXTURE; }
	@Override public Identifier getAnimationResource(AcidwireEntity animatable) { return RESOURCE; }
}
