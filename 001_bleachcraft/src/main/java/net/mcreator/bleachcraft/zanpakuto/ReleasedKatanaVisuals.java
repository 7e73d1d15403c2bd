/*
 * Resolves the visual state of a released katana, returning null when none applies, which is what
 * supports tests. Custom zanpakuto stacks defer to ZanpakutoVisualState.resolve unless the tier is
 * sealed, the type for that tier isn't katana, or they use greatsword parts. Bleachcraft items map
 * to the Zangetsu bankai visual or, for ids in the table, to a fixed model and texture.
 */
package net.mcreator.bleachcraft.zanpakuto;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Geometry and textures for pre-recolored released katana whose model shape can
 * be derived from the Bleachcraft item id.
 */
public final class ReleasedKatanaVisuals {
	/**
	 * Keys are item paths, values are texture names under textures/block; several items share one
	 * texture.
	 */
	private static final Map<String, String> FIXED_TEXTURES = Map.ofEntries(
			Map.entry("shikai_sakanade", "shikaisakanade"),
			Map.entry("shikai_senbonzakura_bladed", "zanpakutosenbonzakura"),
			Map.entry("shikai_senbonzakura_unbladed", "zanpakutosenbonzakura"),
			Map.entry("shikai_hyorinmaru", "zanpakutohyorinmaru"),
			Map.entry("bankai_sakanade", "bankaisakanade"),
			Map.entry("bankai_senbonzakura", "zanpakutosenbonzakura"),
			Map.entry("bankai_senbonzakura_invis", "invistexture"),
			Map.entry("bankai_hyorinmaru", "zanpakutohyorinmaru")
	);

	private ReleasedKatanaVisuals() {
	}

	public static boolean supports(ItemStack stack) {
		return resolve(stack) != null;
	}

	public static ZanpakutoVisualState resolve(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		// Custom stacks are settled here and never reach the registry-id lookups below.
		if (CustomZanpakutoData.isCustomItem(stack) || CustomZanpakutoData.isCustomEncoded(stack)) {
			String tier = CustomZanpakutoData.getTier(stack);
			if ("sealed".equals(tier)
					|| !"katana".equals(CustomZanpakutoData.getType(stack, tier))
					|| CustomZanpakutoData.usesGreatswordParts(stack, tier)) {
				return null;
			}
			return ZanpakutoVisualState.resolve(stack, tier);
		}

		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (id == null || !id.getNamespace().equals("bleachcraft")) {
			return null;
		}
		// Zangetsu bankai is matched before the table, since its id is not a key in it.
		if (ZangetsuBankaiVisuals.isZangetsuBankai(id)) {
			return ZangetsuBankaiVisuals.VISUAL;
		}
		String texture = FIXED_TEXTURES.get(id.getPath());
		if (texture == null) {
			return null;
		}

		// For bankai_senbonzakura_invis this gives folder bankai, model
		// geo/released_fixed/bankai_senbonzakura_invis.geo.json, texture
		// textures/block/invistexture.png and a true last flag from the _invis suffix.
		String folder = id.getPath().startsWith("bankai_") ? "bankai" : "shikai";
		return new ZanpakutoVisualState(
				folder,
				"katana",
				false,
				"fixed_guard", "fixed_handle", "fixed_blade",
				0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
				"",
				Identifier.fromNamespaceAndPath("bleachcraft",
						"geo/released_fixed/" + id.getPath() + ".geo.json"),
				Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/" + texture + ".png"),
				id.getPath().endsWith("_unbladed") || id.getPath().endsWith("_invis")
		);
	}
}
