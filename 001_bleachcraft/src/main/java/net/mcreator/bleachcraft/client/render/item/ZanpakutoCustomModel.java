package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoMaterialResolver;
import net.mcreator.bleachcraft.zanpakuto.AsauchiVisuals;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuBankaiVisuals;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuShikaiVisuals;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuSwordModels;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * GeckoLib model/animation routing for every data-described zanpakuto family.
 *
 * <p>The model is chosen from the visual state resolved for the item stack;
 * all models share one animation file.</p>
 */
public final class ZanpakutoCustomModel<T extends Item & GeoItem> extends GeoModel<T> {
	/** GeckoLib data ticket carrying the per-stack resolved visual state. */
	public static final DataTicket<ZanpakutoVisualState> VISUAL_STATE =
			DataTickets.create("bleachcraft_zanpakuto_visual_state", ZanpakutoVisualState.class);

	/**
	 * All ids sit in the bleachcraft namespace; each family is one model chosen per render state,
	 * and all share one animation file.
	 */
	private static final Identifier SEALED_MODEL = id("sealed_katana_master");
	private static final Identifier SHIKAI_MODEL = id("shikai_katana_master");
	private static final Identifier RES_MODEL = id("res_katana_master");
	private static final Identifier BANKAI_MODEL = id("bankai_katana_master");
	private static final Identifier GREATSWORD_MODEL = id("shikai_greatsword_master");
	/** The Zangetsu great blade, separate from the generic greatsword model. */
	public static final Identifier FALSE_ZANGETSU_MODEL = id("false_zangetsu");
	/** Tensa Zangetsu model. */
	public static final Identifier TENSA_ZANGETSU_MODEL = id("tensa_zangetsu");
	private static final Identifier ANIMATION = id("zanpakuto_katana_master");

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		ZanpakutoVisualState visual = renderState.getGeckolibData(VISUAL_STATE);
		// Without a captured visual state, such as when addAdditionalStateData saw no RenderData,
		// the sealed katana is used.
		if (visual == null) {
			return SEALED_MODEL;
		}
		// The Zangetsu sword models come from the asset ids stamped at visual resolution.
		if (ZangetsuSwordModels.FALSE_ZANGETSU_MODEL.equals(visual.model())) {
			return FALSE_ZANGETSU_MODEL;
		}
		if (ZangetsuSwordModels.TENSA_ZANGETSU_MODEL.equals(visual.model())) {
			return TENSA_ZANGETSU_MODEL;
		}
		if (visual.usesGreatswordModel()) {
			return GREATSWORD_MODEL;
		}

		// Tier strings must match exactly and in lower case; any other value, including an unknown
		// tier, draws the sealed model.
		return switch (visual.tier()) {
			case "shikai" -> SHIKAI_MODEL;
			case "bankai" -> BANKAI_MODEL;
			case "res" -> RES_MODEL;
			default -> SEALED_MODEL;
		};
	}

	public Identifier getTextureResource(GeoRenderState renderState) {
		// Every model shares one default texture here; the actual part textures come from
		// ZanpakutoMaterialResolver when parts are submitted.
		return ZanpakutoMaterialResolver.DEFAULT_KATANA_TEXTURE;
	}

	@Override
	public Identifier getAnimationResource(T animatable) {
		return ANIMATION;
	}

	@Override
	public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState renderState) {
		// The visual is attached only for item render data; other related objects leave the ticket
		// unset, and the sealed fallback then applies.
		if (relatedObject instanceof GeoItemRenderer.RenderData renderData) {
			renderState.addGeckolibData(VISUAL_STATE, visualFor(renderData.itemStack()));
		}
	}

	/**
	 * Single authority for an item's visual record. Asauchi and the Zangetsu
	 * Shikai and Bankai visuals take precedence over the generic resolution.
	 */
	public static ZanpakutoVisualState visualFor(ItemStack stack) {
		// Checks run in this order, so a stack that matches more than one special case takes the
		// first match.
		if (AsauchiVisuals.isAsauchi(stack)) {
			return AsauchiVisuals.VISUAL;
		}
		if (ZangetsuShikaiVisuals.isZangetsuShikai(stack)) {
			return ZangetsuShikaiVisuals.VISUAL;
		}
		if (ZangetsuBankaiVisuals.isZangetsuBankai(stack)) {
			return ZangetsuBankaiVisuals.VISUAL;
		}
		return ZanpakutoVisualState.resolve(stack);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
