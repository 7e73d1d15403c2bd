/*
 * Resolves gear ids to inventory icon textures and reports the source size of those textures. All
 * textures are built once into an unmodifiable map when the class loads. resolve normalizes the
 * id, expands a few short aliases and picks the male or female file for the two trainee pieces.
 * sourceSize works from a texture's path alone and does not check that the texture is in the map.
 */
package net.mcreator.bleachcraft.client.inventory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Maps gear ids to same-named inventory icon textures. Trainee gear has separate male and
 * female textures.
 */
final class GearInventorySpriteCatalog {

	/** Gear ids that have an inventory icon texture. */
	private static final Set<String> GEAR_IDS = new HashSet<>(Arrays.asList(
			"clothing_urahara_master_shirt",
			"clothing_urahara_master_jacket",
			"clothing_urahara_master_pants",
			"cangdu_uniform_shirt",
			"cangdu_uniform_pants",
			"floral_shirt_blue",
			"floral_shirt_green",
			"floral_shirt_purple",
			"floral_shirt_grey",
			"black_trousers",
			"eleventh_div_captain",
			"askin_uniform_shirt",
			"askin_uniform_pants",
			"gremmy_uniform_shirt",
			"gremmy_uniform_pants",
			"bambietta_uniform_shirt",
			"bambietta_uniform_pants",
			"bazzb_uniform_shirt",
			"bazzb_uniform_pants",
			"lillebarro_uniform_shirt",
			"lillebarro_uniform_pants",
			"najahkoop_uniform_shirt",
			"najahkoop_uniform_pants",
			"uryu_uniform_shirt",
			"uryu_uniform_pants",
			"shihakusho_kimono",
			"shihakusho_hakama",
			"shihakusho_sleeveless",
			"shihakusho_open_chest",
			"shihakusho_soifon_kimono",
			"shihakusho_soifon_hakama",
			"shihakusho_yayahara_kimono",
			"shihakusho_yayahara_hakama",
			"shihakusho_oetsu_kimono",
			"shihakusho_oetsu_hakama",
			// Trainee's gender variant is selected while resolving.
			"trainee_kimono",
			"trainee_hakama",
			"quincy_trainee_kimono",
			"quincy_trainee_legs",
			"shihakusho_set",
			"royal_ichigo_outfit",
			"renji_halloween_outfit",
			"uryu_vampire_costume",
			"gin_halloween_outfit",
			"grimmjow_halloween_outfit",
			"res_grimmjow",
			"res_starrk",
			"res_harribel",
			"quincy_hat",
			"fifth_div_captain",
			"sixth_div_captain",
			"clothing_aizen_sealed_shirt",
			"clothing_aizen_sealed_pants",
			"clothing_aizen_eyepatch",
			"clothing_ryuken_master_shirt",
			"clothing_ryuken_master_jacket",
			"clothing_ryuken_master_pants",
			"oetsu_puffer_squad0",
			"clothing_white_puffer",
			"clothing_white_bandana",
			"clothing_oetsu_glasses",
			"clothing_goggles_najahkoop",
			"clothing_goggles_tosen",
			"hat_shunsui",
			"hat_rukia_headscarf",
			"hat_mask_masculine",
			"hat_kisuke",
			"senjumaru_arms",
			"arrancar_garb_starrk_torso",
			"arrancar_garb_starrk_pants",
			"arrancar_garb_harribel_torso",
			"arrancar_garb_harribel_pants",
			"arrancar_garb_grimmjow_torso",
			"arrancar_garb_grimmjow_pants",
			"clothing_shinji_shirt",
			"clothing_shinji_jacket",
			"clothing_shinji_pants"));

	/** Gear with 64x64 source textures; all other gear textures are 512x512. */
	private static final Set<String> ACCESSORY_IDS = new HashSet<>(Arrays.asList(
			"quincy_hat",
			"clothing_aizen_eyepatch",
			"clothing_white_bandana",
			"clothing_oetsu_glasses",
			"clothing_goggles_najahkoop",
			"clothing_goggles_tosen",
			"hat_shunsui",
			"hat_rukia_headscarf",
			"hat_mask_masculine",
			"hat_kisuke"));

	static final float CARD_FILL = 0.84F;

	private static final String TEXTURE_DIRECTORY = "textures/gui/inventory/gear/";
	private static final int LARGE_SOURCE_SIZE = 512;
	private static final int ACCESSORY_SOURCE_SIZE = 64;
	/**
	 * Depends on GEAR_IDS and the other constants above being initialized first, which their
	 * declaration order ensures.
	 */
	private static final Map<String, Identifier> TEXTURES = createTextures();

	private GearInventorySpriteCatalog() {
	}

	static Identifier resolve(String gearId, boolean female) {
		String id = normalize(gearId);
		// A null or blank id resolves to null; an unknown id also yields null through the map
		// lookup.
		if (id.isEmpty()) return null;
		if ("trainee_kimono".equals(id) || "trainee_hakama".equals(id)) {
			// Only trainee_kimono and trainee_hakama are split by gender. For example,
			// "trainee_hakama" resolves to the trainee_hakama_female texture when female is true.
			return TEXTURES.get(id + (female ? "_female" : "_male"));
		}
		return TEXTURES.get(id);
	}

	/** Source frame for any gear texture in this catalog; -1 for textures outside it. */
	static int sourceSize(Identifier texture) {
		// Returns -1 unless the texture is a bleachcraft .png directly named under the gear
		// texture directory.
		if (texture == null || !"bleachcraft".equals(texture.getNamespace())
				|| !texture.getPath().startsWith(TEXTURE_DIRECTORY)
				|| !texture.getPath().endsWith(".png")) return -1;
		String file = texture.getPath().substring(TEXTURE_DIRECTORY.length());
		String id = file.substring(0, file.length() - ".png".length());
		// Any id in that directory that is not an accessory counts as 512, even one outside
		// GEAR_IDS. For example, hat_kisuke.png gives 64 and floral_shirt_blue.png gives 512.
		return ACCESSORY_IDS.contains(id) ? ACCESSORY_SOURCE_SIZE : LARGE_SOURCE_SIZE;
	}

	private static Identifier texture(String id) {
		return Identifier.fromNamespaceAndPath("bleachcraft", TEXTURE_DIRECTORY + id + ".png");
	}

	private static Map<String, Identifier> createTextures() {
		Map<String, Identifier> textures = new LinkedHashMap<>();
		for (String id : GEAR_IDS) {
			// The two plain trainee ids get no entry of their own; the four gendered entries below
			// replace them.
			if ("trainee_kimono".equals(id) || "trainee_hakama".equals(id)) continue;
			textures.put(id, texture(id));
		}
		textures.put("trainee_kimono_male", texture("trainee_kimono_male"));
		textures.put("trainee_kimono_female", texture("trainee_kimono_female"));
		textures.put("trainee_hakama_male", texture("trainee_hakama_male"));
		textures.put("trainee_hakama_female", texture("trainee_hakama_female"));
		return Collections.unmodifiableMap(textures);
	}

	private static String normalize(String gearId) {
		if (gearId == null) return "";
		// Matching ignores case and surrounding spaces, and a "gear:" prefix is stripped. For
		// example, " Gear:Askin " becomes askin_uniform_shirt.
		String id = gearId.trim().toLowerCase(Locale.ROOT);
		if (id.startsWith("gear:")) id = id.substring("gear:".length());
		return switch (id) {
			case "askin" -> "askin_uniform_shirt";
			case "gremmy" -> "gremmy_uniform_shirt";
			case "bambietta" -> "bambietta_uniform_shirt";
			case "shihakusho_yayahara" -> "shihakusho_yayahara_kimono";
			default -> id;
		};
	}
}
