/*
 * Builds the complete look of a zanpakuto at one tier. resolve reads type, parts, colours,
 * greatsword base and blade visibility from the stack for the requested tier, or for the stack's
 * active visual tier. The compact constructor then normalises these values and fills in any
 * missing model or texture. A detected false or tensa Zangetsu overrides the usual model choice.
 * Otherwise modelFor and textureFor pick files from the tier and greatsword base.
 */
package net.mcreator.bleachcraft.zanpakuto;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Resolved parts, colours, model and texture of a zanpakuto at one tier. */
public record ZanpakutoVisualState(String tier, String type, boolean greatsword, String guardRoot, String handleRoot,
		String bladeRoot, int guardColor, int handleColor, int bladeColor, String greatswordBase, Identifier model,
		Identifier texture, boolean hiddenBlade) {
	private static final Identifier KATANA_TEXTURE = id("textures/items/customizable_zanpakutokatana_default.png");

	public ZanpakutoVisualState {
		tier = CustomZanpakutoData.normalizeTier(tier);
		type = CustomZanpakutoData.normalizeType(type);
		guardRoot = guardRoot == null ? "" : guardRoot;
		handleRoot = handleRoot == null ? "" : handleRoot;
		bladeRoot = bladeRoot == null ? "" : bladeRoot;
		// Masking keeps only the RGB bits, so 0xFF123456 becomes 0x123456.
		guardColor &= 0xFFFFFF;
		handleColor &= 0xFFFFFF;
		bladeColor &= 0xFFFFFF;
		greatswordBase = greatswordBase == null ? "" : greatswordBase;
		boolean falseZangetsu = ZangetsuSwordModels.isFalseZangetsu(greatsword, greatswordBase, guardRoot, handleRoot,
				bladeRoot);
		boolean tensaZangetsu = ZangetsuSwordModels.isTensaZangetsu(greatsword, tier, guardRoot, handleRoot, bladeRoot);
		// An explicit model wins. resolve always passes null, so the detected Zangetsu form or
		// modelFor decides.
		model = model != null ? model : falseZangetsu ? ZangetsuSwordModels.FALSE_ZANGETSU_MODEL
				: tensaZangetsu ? ZangetsuSwordModels.TENSA_ZANGETSU_MODEL : modelFor(tier, greatsword);
		// Tensa Zangetsu changes only the model; its texture still comes from textureFor.
		texture = texture != null ? texture
				: falseZangetsu ? ZangetsuSwordModels.FALSE_ZANGETSU_TEXTURE : textureFor(greatswordBase, greatsword);
	}

	public static ZanpakutoVisualState resolve(ItemStack stack) {
		return resolve(stack, CustomZanpakutoData.activeVisualTier(stack));
	}

	public static ZanpakutoVisualState resolve(ItemStack stack, String requestedTier) {
		String tier = CustomZanpakutoData.normalizeTier(requestedTier);
		String type = CustomZanpakutoData.getType(stack, tier);
		boolean greatsword = CustomZanpakutoData.usesGreatswordParts(stack, tier);
		// Katana states carry an empty base, which textureFor never reads because all katanas
		// share one texture.
		String base = greatsword ? CustomZanpakutoData.getGreatswordBase(stack, tier) : "";
		return new ZanpakutoVisualState(tier, type, greatsword, CustomZanpakutoData.getGuard(stack, tier),
				CustomZanpakutoData.getHandle(stack, tier), CustomZanpakutoData.getBlade(stack, tier),
				CustomZanpakutoData.getGuardColor(stack, tier), CustomZanpakutoData.getHandleColor(stack, tier),
				CustomZanpakutoData.getBladeColor(stack, tier), base, null, null,
				CustomZanpakutoData.isBladeHidden(stack));
	}

	public boolean usesGreatswordModel() {
		return greatsword;
	}

	private static Identifier modelFor(String tier, boolean greatsword) {
		if (greatsword) {
			return id("geo/shikai_greatsword_master.geo.json");
		}
		// Any tier other than shikai, res or bankai gets the sealed katana model.
		return switch (CustomZanpakutoData.normalizeTier(tier)) {
			case "shikai" -> id("geo/shikai_katana_master.geo.json");
			case "res" -> id("geo/res_katana_master.geo.json");
			case "bankai" -> id("geo/bankai_katana_master.geo.json");
			default -> id("geo/sealed_katana_master.geo.json");
		};
	}

	private static Identifier textureFor(String base, boolean greatsword) {
		if (!greatsword) {
			return KATANA_TEXTURE;
		}
		String normalized = CustomZanpakutoData.normalizeGreatswordBase(base);
		// A base outside GREATSWORD_ALL_BASES falls back to moonlight and yields
		// greatsword_moonlight.png.
		if (!CustomZanpakutoData.GREATSWORD_ALL_BASES.contains(normalized)) normalized = "moonlight";
		// The ichigo base breaks the greatsword_<base>.png pattern and uses its sealed texture
		// file instead.
		String file = "ichigo".equals(normalized) ? "greatsword_ichigo_sealed.png" : "greatsword_" + normalized + ".png";
		return id("textures/items/" + file);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
