/*
 * Tells GeckoLib which model, texture and animation files to use for a spirit bow, based on its
 * variant. Model and texture lookups only get the render state, so addAdditionalStateData first
 * stores the item's variant there under a data ticket. getVariant reads it back and falls back to
 * DEFAULT when it is absent. DEFAULT, EROMIEL and ZOMBIE share the default model and animation.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.resources.Identifier;

public final class SpiritBowModel extends GeoModel<SpiritBowItem> {
	/**
	 * Carries the variant from the item into the render state, where the model and texture lookups
	 * can read it.
	 */
	private static final DataTicket<SpiritBowItem.Variant> VARIANT = DataTickets.<SpiritBowItem.Variant>create("bleachcraft_spirit_bow_variant",
			SpiritBowItem.Variant.class);
	private static final Identifier DEFAULT_MODEL = id("spiritbow_default");
	private static final Identifier DEFAULT_ANIMATION = id("spiritbow_default");
	private static final Identifier ASKIN_ANIMATION = id("spiritbow_askin");
	static final Identifier DEFAULT_TEXTURE = id("textures/blocks/spiritbow_default.png");
static final Identifier DEFAULT_REIATSU_MASK = id("textures/items/spiritbow_default_reiatsu_mask.png");

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		return switch (getVariant(renderState)) {
			case DEFAULT, EROMIEL, ZOMBIE -> DEFAULT_MODEL;
			case LONGBOW -> id("spiritbow_longbow");
			case SPIDERWEB -> id("spiritbow_spiderweb");
			case X_BOW -> id("spiritbow_x_bow");
			case ASKIN -> id("spiritbow_askin");
		};
	}

	public Identifier getTextureResource(GeoRenderState renderState) {
		// Variants that use the reiatsu material share the default texture; all others get the
		// askin item texture.
		return getVariant(renderState).usesReiatsuMaterial() ? DEFAULT_TEXTURE : id("textures/items/spiritbow_askin.png");
	}

	@Override
	public Identifier getAnimationResource(SpiritBowItem animatable) {
		return switch (animatable.variant()) {
			case DEFAULT, EROMIEL, ZOMBIE -> DEFAULT_ANIMATION;
			case LONGBOW -> id("spiritbow_longbow");
			case SPIDERWEB -> id("spiritbow_spiderweb");
			case X_BOW -> id("spiritbow_x_bow");
			case ASKIN -> ASKIN_ANIMATION;
		};
	}

	@Override
	public void addAdditionalStateData(SpiritBowItem animatable, Object relatedObject, GeoRenderState renderState) {
		// Has to run before the resource getters, which see only the render state.
		renderState.addGeckolibData(VARIANT, animatable.variant());
	}

	private static SpiritBowItem.Variant getVariant(GeoRenderState renderState) {
		return renderState.getOrDefaultGeckolibData(VARIANT, SpiritBowItem.Variant.DEFAULT);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
