/*
 * Gives GeckoLib fixed model, texture and animation locations for the Bambietta spirit sword, all
 * in the bleachcraft namespace. The render-state and animatable arguments are ignored, so every
 * render uses the same three resources.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.item.SpiritSwordBambiettaItem;
import net.minecraft.resources.Identifier;

public final class SpiritSwordBambiettaModel extends GeoModel<SpiritSwordBambiettaItem> {
	private static final Identifier MODEL = id("spiritsword_bambietta");
	private static final Identifier TEXTURE = id("textures/items/spiritsword_bambietta.png");
	private static final Identifier ANIMATION = id("spiritsword_bambietta");

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		return MODEL;
	}

	public Identifier getTextureResource(GeoRenderState renderState) {
		return TEXTURE;
	}

	@Override
	public Identifier getAnimationResource(SpiritSwordBambiettaItem animatable) {
		return ANIMATION;
	}

	/**
	 * The model and the animation use the same path string.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
