/*
 * Holds a fixed, in-memory catalog of wearable gear pieces, their stat bonuses, and the wardrobe
 * sets whose tiers grant extra bonuses when enough pieces are equipped. The static block first
 * fills the lookup maps piece by piece, then builds the sets, then stamps each piece with a set
 * hint. That order is required because sets resolve piece ids through the maps, and hints read the
 * finished sets. Lookups that take an id accept raw ids, aliases or "gear:"-prefixed keys and
 * resolve them to a canonical id through canonicalId. Set activation is computed from a collection
 * of canonical equipped ids, and the bonuses of active tiers stack.
 */
package net.mcreator.bleachcraft.gear;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class BleachWearableCatalog {
	/**
	 * Prefix of the key form of an id. canonicalId strips it after normalizing, so
	 * "GEAR:Uryu_Shirt" resolves like "uryu_shirt".
	 */
	public static final String KEY_PREFIX = "gear:";
	/**
	 * Size that cardSourceSize reports for non-accessory pieces; accessories report
	 * ACCESSORY_CARD_SOURCE_SIZE instead.
	 */
	public static final int LARGE_CARD_SOURCE_SIZE = 512;
	public static final int ACCESSORY_CARD_SOURCE_SIZE = 64;

	/**
	 * Per-stat caps applied by StatBonus.capped, which also floors each stat at zero; for example
	 * a rei total of 30.0 is cut to 25.0.
	 */
	public static final double MAX_REI_BONUS = 25.0;
	public static final double MAX_DEFENSE_BONUS = 6.0;
	public static final double MAX_ZANJUTSU_BONUS = 6.0;
	public static final double MAX_KIDO_BONUS = 6.0;
	public static final double MAX_SPEED_BONUS = 4.0;

	/**
	 * Shared all-zero bonus, used as the default for missing bonuses and as the starting total for
	 * sums. It must be declared above the static block, because static initializers run in textual
	 * order and wearable() reads it while registering pieces.
	 */
	public static final StatBonus ZERO_BONUS = new StatBonus(0.0, 0.0, 0.0, 0.0, 0.0);

	/**
	 * Pieces by canonical id in registration order, which is the order all() returns.
	 * deriveSetHints replaces each value in place once the sets exist.
	 */
	private static final Map<String, Wearable> BY_ID = new LinkedHashMap<>();
	/**
	 * Maps every accepted token, including each canonical id mapped to itself, to its canonical
	 * id. canonicalId still checks the result against BY_ID.
	 */
	private static final Map<String, String> ALIASES = new LinkedHashMap<>();
	/**
	 * Wardrobe sets in registration order. This order decides which set supplies a piece's hint in
	 * deriveSetHints.
	 */
	private static final List<WearableSet> SETS = new ArrayList<>();
	/**
	 * Canonical ids excluded from all(); they still resolve through get and canonicalId.
	 */
	private static final Set<String> NPC_ONLY = new LinkedHashSet<>();
	/**
	 * Body restrictions keyed by canonical id; ids absent here fit any body. Wearable.body reads
	 * entries at call time rather than storing them on the record.
	 */
	private static final Map<String, Body> BODY_LOCKS = new LinkedHashMap<>();

	static {
		// Registration order is the listing order of all(). Trailing arguments are aliases; each
		// is normalized and mapped to the first id, so "cang-du shirt" resolves to
		// cangdu_uniform_shirt.
		wearable("cangdu_uniform_shirt", "Cang Du Uniform: Shirt", "Torso gear.", Slot.TORSO, false, stats(0.0, 1.0, 0.0, 1.0, 0.0), "cangdu_shirt", "cang_du_shirt");
		wearable("cangdu_uniform_pants", "Cang Du Uniform: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 1.0, 0.0, 0.0, 0.0), "cangdu_pants", "cang_du_pants");
		wearable("askin_uniform_shirt", "Askin Uniform: Shirt", "Torso gear.", Slot.TORSO, false, stats(5.0, 1.0, 0.0, 1.0, 0.0), "askin_shirt", "askin_torso");
		wearable("askin_uniform_pants", "Askin Uniform: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 1.0, 0.0), "askin_pants", "askin_legs");
		wearable("gremmy_uniform_shirt", "Gremmy Uniform: Shirt", "Torso gear.", Slot.TORSO, false, stats(5.0, 0.0, 0.0, 1.0, 0.0), "gremmy_shirt", "gremmy_torso");
		wearable("gremmy_uniform_pants", "Gremmy Uniform: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "gremmy_pants", "gremmy_legs");
		wearable("bambietta_uniform_shirt", "Bambietta Uniform: Shirt", "Torso gear. Male players render the Quincy trainee gear.", Slot.TORSO, false, stats(3.0, 0.0, 1.0, 1.0, 0.0), "bambietta_shirt", "bambietta_torso");
		wearable("bambietta_uniform_pants", "Bambietta Uniform: Pants", "Leg gear. Male players render the Quincy trainee gear.", Slot.LEGS, false, stats(2.0, 0.0, 0.0, 1.0, 1.0), "bambietta_pants", "bambietta_legs");
		wearable("bazzb_uniform_shirt", "Bazz-B Uniform: Shirt", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 1.0, 1.0, 0.0));
		wearable("bazzb_uniform_pants", "Bazz-B Uniform: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0));
		wearable("lillebarro_uniform_shirt", "Lille Barro Uniform: Shirt", "Torso gear.", Slot.TORSO, false, stats(5.0, 0.0, 0.0, 2.0, 0.0), "lillebarro_shirt", "lillebarro_torso");
		wearable("lillebarro_uniform_pants", "Lille Barro Uniform: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 1.0, 1.0), "lillebarro_pants", "lillebarro_legs");
		wearable("najahkoop_uniform_shirt", "Najahkoop Uniform: Shirt", "Torso gear.", Slot.TORSO, false, stats(5.0, 0.0, 0.0, 1.0, 1.0), "najahkoop_shirt", "najahkoop_torso");
		wearable("najahkoop_uniform_pants", "Najahkoop Uniform: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 1.0, 1.0), "najahkoop_pants", "najahkoop_legs");
		wearable("uryu_uniform_shirt", "Uryu Uniform: Shirt", "Torso gear.", Slot.TORSO, false, stats(5.0, 0.0, 0.0, 2.0, 0.0), "uryu_shirt", "uryu_torso");
		wearable("uryu_uniform_pants", "Uryu Uniform: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "uryu_pants", "uryu_legs");
		wearable("giselle_uniform_shirt", "Giselle Uniform: Shirt", "Torso gear.", Slot.TORSO, false, stats(5.0, 0.0, 0.0, 1.0, 1.0), "giselle_shirt", "giselle_torso");
		wearable("giselle_uniform_pants", "Giselle Uniform: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 1.0, 0.0, 1.0, 0.0), "giselle_pants", "giselle_legs");
		wearable("shihakusho_kimono", "Shihakusho Kimono: Standard", "Torso gear.", Slot.TORSO, false, stats(0.0, 1.0, 0.0, 0.0, 0.0));
		wearable("shihakusho_hakama", "Shihakusho Hakama: Standard", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0));
		wearable("shihakusho_sleeveless", "Shihakusho Kimono: Sleeveless", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 2.0, 0.0, 0.0));
		wearable("shihakusho_open_chest", "Shihakusho Kimono: Open Chest", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 1.0, 0.0, 1.0));
		wearable("shihakusho_soifon_kimono", "Shihakusho Kimono: Soifon", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 1.0, 0.0, 1.0), "soifon_shihakusho_kimono");
		wearable("shihakusho_soifon_hakama", "Shihakusho Hakama: Soifon", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "soifon_shihakusho_hakama");
		wearable("shihakusho_yayahara_kimono", "Shihakusho Kimono: Yayahara", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 0.0, 2.0, 0.0), "yayahara_shihakusho_kimono");
		wearable("shihakusho_yayahara_hakama", "Shihakusho Hakama: Yayahara", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "yayahara_shihakusho_hakama");
		wearable("shihakusho_oetsu_kimono", "Shihakusho Kimono: Oetsu", "Legendary torso gear.", Slot.TORSO, false, stats(5.0, 1.0, 2.0, 0.0, 0.0), "oetsu_shihakusho_kimono");
		wearable("shihakusho_oetsu_hakama", "Shihakusho Hakama: Oetsu", "Legendary leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 1.0, 0.0, 1.0), "oetsu_shihakusho_hakama");
		wearable("trainee_kimono", "Academy Kimono: Trainee", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 1.0, 0.0, 0.0));
		wearable("trainee_hakama", "Academy Hakama: Trainee", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0));
		wearable("quincy_trainee_kimono", "Quincy Uniform: Trainee", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 0.0, 1.0, 0.0));
		wearable("quincy_trainee_legs", "Quincy Uniform Pants: Trainee", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0));

		// Full outfits occupy the single OUTFIT slot. shihakusho_set is also named by the captain
		// set's alternative requirement.
		wearable("shihakusho_set", "Shihakusho Set: Standard", "Full shihakusho outfit.", Slot.OUTFIT, false, stats(5.0, 1.0, 1.0, 0.0, 1.0));
		wearable("royal_ichigo_outfit", "Royal Ichigo Outfit", "Full shihakusho outfit.", Slot.OUTFIT, false, stats(10.0, 1.0, 2.0, 0.0, 1.0));
		wearable("renji_halloween_outfit", "Renji Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(10.0, 1.0, 2.0, 0.0, 1.0), "renji_halloween");
		wearable("uryu_vampire_costume", "Uryu Vampire Costume", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(10.0, 1.0, 0.0, 2.0, 1.0), "uryu_vampire", "uryu_halloween_outfit");
		wearable("gin_halloween_outfit", "Gin Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(10.0, 0.0, 2.0, 0.0, 2.0), "gin_halloween");
		wearable("grimmjow_halloween_outfit", "Grimmjow Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(5.0, 1.0, 3.0, 0.0, 1.0), "grimmjow_halloween");
		wearable("orihime_halloween_costume", "Orihime Halloween Costume", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(15.0, 2.0, 0.0, 1.0, 0.0));
		wearable("yoruichi_halloween_outfit", "Yoruichi Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(10.0, 0.0, 1.0, 0.0, 3.0));
		wearable("rangiku_halloween_outfit", "Rangiku Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(10.0, 0.0, 1.0, 2.0, 1.0));
		// The lock must name the canonical id, because Wearable.body looks it up by the record's
		// id and does not resolve aliases. Placing the call before or after the piece makes no
		// difference.
		bodyLock("rangiku_halloween_outfit", Body.FEMALE_ONLY);
		wearable("soi_fon_halloween_outfit", "Soi Fon Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(0.0, 1.0, 3.0, 0.0, 2.0));
		wearable("ichigo_halloween_outfit", "Ichigo Halloween Outfit", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(15.0, 1.0, 2.0, 0.0, 0.0));
		bodyLock("ichigo_halloween_outfit", Body.MALE_ONLY);
		wearable("orihime_halloween_costume_2", "Orihime Halloween Costume II", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(15.0, 1.0, 0.0, 2.0, 0.0));
		bodyLock("orihime_halloween_costume_2", Body.FEMALE_ONLY);
		wearable("rukia_halloween_costume", "Rukia Halloween Costume", "Full Halloween costume outfit.", Slot.OUTFIT, false, stats(10.0, 1.0, 0.0, 3.0, 0.0));
		wearable("res_grimmjow", "Resurreccion Outfit: Pantera", "Full released-form costume outfit.", Slot.OUTFIT, false, stats(10.0, 1.0, 3.0, 0.0, 2.0), "pantera_outfit");
		wearable("res_starrk", "Resurreccion Outfit: Los Lobos", "Full released-form costume outfit.", Slot.OUTFIT, false, stats(15.0, 1.0, 0.0, 3.0, 1.0), "los_lobos_outfit");
		wearable("res_harribel", "Resurreccion Outfit: Tiburon", "Full released-form costume outfit.", Slot.OUTFIT, false, stats(15.0, 2.0, 1.0, 2.0, 0.0), "tiburon_outfit");
		wearable("res_ggio", "Resurreccion Outfit: Tigre Estoque", "Full released-form costume outfit.", Slot.OUTFIT, false, stats(5.0, 1.0, 3.0, 0.0, 3.0), "tigre_outfit");
		wearable("res_dordoni", "Resurreccion Outfit: Giralda", "Full released-form costume outfit.", Slot.OUTFIT, false, stats(5.0, 1.0, 2.0, 1.0, 3.0), "giralda_outfit");

		// Pieces that pass true for accessory report the smaller card source size.
		wearable("quincy_hat", "Quincy Hat: Standard", "Head gear.", Slot.HEAD, true, stats(0.0, 0.0, 0.0, 1.0, 0.0));
		wearable("fifth_div_captain", "Captain Cloak: 5th Division", "Torso outer gear.", Slot.TORSO_OUTER, false, stats(0.0, 1.0, 0.0, 2.0, 0.0));
		wearable("sixth_div_captain", "Captain Cloak: 6th Division", "Torso outer gear.", Slot.TORSO_OUTER, false, stats(0.0, 1.0, 2.0, 0.0, 0.0));
		wearable("eleventh_div_captain", "Captain Cloak: 11th Division", "Torso outer gear.", Slot.TORSO_OUTER, false, stats(0.0, 0.0, 3.0, 0.0, 0.0));
		wearable("clothing_urahara_master_shirt", "Urahara Master Clothing: Shirt", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 0.0, 1.0, 0.0), "urahara_shirt", "urahara_master_shirt");
		wearable("clothing_urahara_master_jacket", "Urahara Master Clothing: Jacket", "Torso outer gear.", Slot.TORSO_OUTER, false, stats(5.0, 1.0, 0.0, 0.0, 0.0), "urahara_jacket", "urahara_master_jacket");
		wearable("clothing_urahara_master_pants", "Urahara Master Clothing: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "urahara_pants", "urahara_master_pants");
		wearable("floral_shirt_blue", "Floral Shirt: Blue", "Torso gear.", Slot.TORSO, false, stats(0.0, 1.0, 0.0, 0.0, 0.0));
		wearable("floral_shirt_green", "Floral Shirt: Green", "Torso gear.", Slot.TORSO, false, stats(0.0, 1.0, 0.0, 0.0, 0.0));
		wearable("floral_shirt_purple", "Floral Shirt: Purple", "Torso gear.", Slot.TORSO, false, stats(0.0, 1.0, 0.0, 0.0, 0.0));
		wearable("floral_shirt_grey", "Floral Shirt: Grey", "Torso gear.", Slot.TORSO, false, stats(0.0, 1.0, 0.0, 0.0, 0.0), "floral_shirt_gray");
		// Carries no stat bonus of its own; its bonus comes only from the chad_casual set.
		wearable("black_trousers", "Black Trousers", "Leg gear.", Slot.LEGS, false, ZERO_BONUS);
		wearable("clothing_aizen_sealed_shirt", "Aizen Sealed Clothing: Shirt", "Legendary torso gear.", Slot.TORSO, false, stats(5.0, 1.0, 0.0, 2.0, 0.0), "aizen_shirt", "aizen_torso", "aizen_sealed_shirt", "aizen_sealed_torso");
		wearable("clothing_aizen_sealed_pants", "Aizen Sealed Clothing: Pants", "Legendary leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 1.0, 1.0), "aizen_pants", "aizen_legs", "aizen_sealed_pants", "aizen_sealed_legs");
		wearable("clothing_aizen_eyepatch", "Aizen Eyepatch", "Legendary face gear.", Slot.FACE, true, stats(5.0, 1.0, 0.0, 2.0, 0.0), "aizen_eyepatch");
		wearable("clothing_ryuken_master_shirt", "Ryuken Master Clothing: Shirt", "Torso gear.", Slot.TORSO, false, stats(5.0, 0.0, 0.0, 2.0, 0.0), "ryuken_shirt", "ryuken_torso", "ryuken_master_shirt", "ryuken_master_torso");
		wearable("clothing_ryuken_master_jacket", "Ryuken Master Clothing: Jacket", "Torso outer gear.", Slot.TORSO_OUTER, false, stats(5.0, 1.0, 0.0, 1.0, 0.0), "ryuken_jacket", "ryuken_master_jacket");
		wearable("clothing_ryuken_master_pants", "Ryuken Master Clothing: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "ryuken_pants", "ryuken_legs", "ryuken_master_pants", "ryuken_master_legs");
		wearable("oetsu_puffer_squad0", "Oetsu Puffer: Squad 0", "Legendary torso outer gear.", Slot.TORSO_OUTER, false, stats(5.0, 1.0, 1.0, 0.0, 1.0), "oetsu_puffer", "oetsu_puffer_squad_zero");
		wearable("clothing_white_puffer", "White Puffer", "Torso outer gear.", Slot.TORSO_OUTER, false, stats(5.0, 0.0, 0.0, 0.0, 0.0), "white_puffer");
		wearable("clothing_white_bandana", "White Bandana", "Head gear.", Slot.HEAD, true, stats(0.0, 0.0, 0.0, 0.0, 1.0), "bandana", "white_bandana", "clothing_bandana");
		wearable("clothing_oetsu_glasses", "Oetsu Glasses", "Face gear.", Slot.FACE, true, stats(0.0, 0.0, 0.0, 1.0, 0.0), "oetsu_glasses", "glasses_oetsu", "clothing_glasses_oetsu");
		wearable("clothing_goggles_najahkoop", "Najahkoop Goggles", "Face gear.", Slot.FACE, true, stats(0.0, 0.0, 0.0, 1.0, 0.0), "najahkoop_goggles", "goggles_najahkoop");
		wearable("clothing_goggles_tosen", "Tosen Goggles", "Face gear.", Slot.FACE, true, stats(0.0, 0.0, 0.0, 1.0, 0.0), "tosen_goggles", "goggles_tosen");
		wearable("hat_shunsui", "Shunsui Hat", "Head gear.", Slot.HEAD, true, stats(5.0, 0.0, 0.0, 0.0, 0.0));
		wearable("hat_rukia_headscarf", "Rukia Headscarf", "Head gear.", Slot.HEAD, true, stats(0.0, 0.0, 0.0, 1.0, 0.0));
		wearable("hat_mask_masculine", "Mask de Masculine Mask", "Head gear.", Slot.HEAD, true, stats(0.0, 1.0, 0.0, 0.0, 0.0));
		wearable("hat_kisuke", "Kisuke Hat", "Head gear.", Slot.HEAD, true, stats(0.0, 0.0, 0.0, 1.0, 0.0), "clothing_hat_urahara", "urahara_hat", "hat_urahara");
		wearable("senjumaru_arms", "Senjumaru Arms", "Back gear.", Slot.BACK, false, stats(0.0, 2.0, 0.0, 1.0, 0.0));

		wearable("arrancar_garb_starrk_torso", "Arrancar Garb: Starrk Torso", "Torso gear.", Slot.TORSO, false, stats(5.0, 0.0, 0.0, 1.0, 0.0), "starrk_torso", "starrk_garb_torso");
		wearable("arrancar_garb_starrk_pants", "Arrancar Garb: Starrk Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "starrk_pants", "starrk_garb_pants");
		wearable("arrancar_garb_harribel_torso", "Arrancar Garb: Harribel Torso", "Torso gear.", Slot.TORSO, false, stats(0.0, 1.0, 0.0, 1.0, 0.0), "harribel_torso", "harribel_garb_torso");
		wearable("arrancar_garb_harribel_pants", "Arrancar Garb: Harribel Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "harribel_pants", "harribel_garb_pants");
		wearable("arrancar_garb_grimmjow_torso", "Arrancar Garb: Grimmjow Torso", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 2.0, 0.0, 0.0), "grimmjow_torso", "grimmjow_garb_torso");
		wearable("arrancar_garb_grimmjow_pants", "Arrancar Garb: Grimmjow Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "grimmjow_pants", "grimmjow_garb_pants");
		wearable("clothing_shinji_shirt", "Shinji Clothing: Shirt", "Torso gear.", Slot.TORSO, false, stats(0.0, 0.0, 0.0, 1.0, 0.0), "shinji_shirt");
		wearable("clothing_shinji_jacket", "Shinji Clothing: Jacket", "Torso outer gear.", Slot.TORSO_OUTER, false, stats(0.0, 0.0, 0.0, 1.0, 1.0), "shinji_jacket");
		wearable("clothing_shinji_pants", "Shinji Clothing: Pants", "Leg gear.", Slot.LEGS, false, stats(0.0, 0.0, 0.0, 0.0, 1.0), "shinji_pants");
		// NPC-only entries: hidden from all() and part of no wardrobe set.
		npcOutfit("yoruichi_npc_outfit", "Yoruichi Outfit");
		npcOutfit("candice_npc_outfit", "Candice Outfit");
		npcGear("quincy_hat_giselle", "Giselle's Quincy Hat", Slot.HEAD);
		// Sets must be built after every piece is registered, because pool resolves each named id
		// through canonicalId and throws on an unknown one.
		registerSets();
		// Hints run last because they read the finished SETS list. They rebuild every registered
		// piece, NPC entries included, and those entries receive a zero hint.
		deriveSetHints();
	}

	/**
	 * Not instantiable; all state and behavior are static.
	 */
	private BleachWearableCatalog() {
	}

	/**
	 * Equipment slots a piece can occupy. Each id is the normalized token that from() matches.
	 */
	public enum Slot {
		HEAD("head", "Head"),
		FACE("face", "Face"),
		TORSO("torso", "Torso"),
		TORSO_OUTER("torso_outer", "Torso Outer"),
		BACK("back", "Back"),
		LEGS("legs", "Legs"),
		OUTFIT("outfit", "Outfit");

		private final String id;
		private final String displayName;

		Slot(String id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}

		public String id() {
			return id;
		}

		public String displayName() {
			return displayName;
		}

		/**
		 * Normalizes the input the same way as piece ids, so "Torso Outer" and "torso-outer" both
		 * become torso_outer. Null, blank or unmatched input returns null rather than throwing.
		 */
		public static Slot from(String raw) {
			String normalized = normalizeToken(raw);
			for (Slot slot : values()) {
				if (slot.id.equals(normalized))
					return slot;
			}
			return null;
		}
	}

	/** Some equipment only fits one body type. */
	public enum Body {
		ANY,
		MALE_ONLY,
		FEMALE_ONLY;

		/**
		 * ANY fits everyone. Otherwise the lock fits when "is FEMALE_ONLY" agrees with the flag:
		 * MALE_ONLY with female false gives false == false, which is true, and with female true
		 * gives false.
		 */
		public boolean fits(boolean female) {
			return this == ANY || (this == FEMALE_ONLY) == female;
		}
	}

	/**
	 * Five additive stat bonuses in the order rei, defense, zanjutsu, kido, speed.
	 */
	public record StatBonus(double rei, double defense, double zanjutsu, double kido, double speed) {
		/**
		 * Replaces NaN or infinite components with 0.0, so every stored value is finite. A sum in
		 * plus that overflows to infinity also becomes 0.0 here.
		 */
		public StatBonus {
			rei = finite(rei);
			defense = finite(defense);
			zanjutsu = finite(zanjutsu);
			kido = finite(kido);
			speed = finite(speed);
		}

		/**
		 * Adds component-wise into a new record. A null or all-zero argument returns this same
		 * instance instead of allocating a new one.
		 */
		public StatBonus plus(StatBonus other) {
			if (other == null || other.isZero())
				return this;
			return new StatBonus(
					this.rei + other.rei,
					this.defense + other.defense,
					this.zanjutsu + other.zanjutsu,
					this.kido + other.kido,
					this.speed + other.speed
			);
		}

		/**
		 * Clamps each component to the range from zero to its MAX_ constant; for example (30, -1,
		 * 2, 7, 4) becomes (25, 0, 2, 6, 4).
		 */
		public StatBonus capped() {
			return new StatBonus(
					clamp(this.rei, 0.0, MAX_REI_BONUS),
					clamp(this.defense, 0.0, MAX_DEFENSE_BONUS),
					clamp(this.zanjutsu, 0.0, MAX_ZANJUTSU_BONUS),
					clamp(this.kido, 0.0, MAX_KIDO_BONUS),
					clamp(this.speed, 0.0, MAX_SPEED_BONUS)
			);
		}

		/**
		 * Uses exact comparison with 0.0, under which -0.0 also counts as zero.
		 */
		public boolean isZero() {
			return this.rei == 0.0 && this.defense == 0.0 && this.zanjutsu == 0.0 && this.kido == 0.0 && this.speed == 0.0;
		}
	}

	/**
	 * Immutable description of one piece. setHint is zero when the piece is first built and is
	 * filled in later by deriveSetHints.
	 */
	public record Wearable(
			String id,
			String displayName,
			String description,
			Slot slot,
			boolean accessory,
			StatBonus pieceBonus,
			StatBonus setHint,
			Set<String> aliases) {
		public Wearable {
			// The id is normalized here too, so a record built directly with "Uryu-Shirt" stores
			// uryu_shirt. Null strings become empty and null bonuses become ZERO_BONUS.
			id = normalizeToken(id);
			displayName = displayName == null ? "" : displayName;
			description = description == null ? "" : description;
			// A missing slot is the only rejected input. Thrown from within the static block, it
			// would fail initialization of the whole catalog class.
			if (slot == null)
				throw new IllegalArgumentException("Wearable slot is required for " + id);
			pieceBonus = pieceBonus == null ? ZERO_BONUS : pieceBonus;
			setHint = setHint == null ? ZERO_BONUS : setHint;
			// Aliases are copied into an unmodifiable set in their given order, so later changes
			// to the caller's set are not seen.
			aliases = aliases == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(aliases));
		}

		/**
		 * Key form, for example gear:quincy_hat, which canonicalId accepts back.
		 */
		public String key() {
			return KEY_PREFIX + this.id;
		}

		public boolean outfit() {
			return this.slot == Slot.OUTFIT;
		}

		/**
		 * Looked up on every call rather than stored, so a record rebuilt by deriveSetHints keeps
		 * its lock.
		 */
		public Body body() {
			return BODY_LOCKS.getOrDefault(this.id, Body.ANY);
		}

		public boolean fits(boolean female) {
			return body().fits(female);
		}

		/**
		 * Builds the inventory card texture location from the id. Only the two academy trainee
		 * pieces vary by body: trainee_kimono with female true gives
		 * bleachcraft:textures/gui/inventory/gear/trainee_kimono_female.png. Every other piece
		 * ignores the flag.
		 */
		public Identifier cardTexture(boolean female) {
			String stem = this.id;
			if ("trainee_kimono".equals(this.id) || "trainee_hakama".equals(this.id))
				stem += female ? "_female" : "_male";
			return Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/inventory/gear/" + stem + ".png");
		}

		public int cardSourceSize() {
			return this.accessory ? ACCESSORY_CARD_SOURCE_SIZE : LARGE_CARD_SOURCE_SIZE;
		}
	}

	/**
	 * One bonus tier of a set. The minimum count controls the "Set 2/3" style
	 * tiers; a zero minimum means every listed part. The tier is also active when
	 * every alternative part is filled.
	 */
	public record SetTier(String label, List<Set<String>> parts, int minParts, List<Set<String>> altParts, StatBonus bonus) {
		/**
		 * Normalizes the tier so that active can rely on its fields. Blank labels become "Set",
		 * null or empty pools are dropped, and minParts is fitted to the surviving part count. For
		 * example, a zero minimum over three parts becomes 3, 2 over three stays 2, 5 over three
		 * becomes 3, and no parts gives 0.
		 */
		public SetTier {
			label = label == null || label.isBlank() ? "Set" : label;
			parts = copyParts(parts);
			altParts = copyParts(altParts);
			minParts = parts.isEmpty() ? 0 : (minParts <= 0 ? parts.size() : Math.min(minParts, parts.size()));
			bonus = bonus == null ? ZERO_BONUS : bonus;
		}

		/**
		 * Active when enough primary parts are filled, or when every alternative part is filled.
		 * For captain_uniform with sixth_div_captain and shihakusho_set equipped, the three
		 * primary parts (cloak, top, hakama) count only 1 of 3. Both alternative parts count 2 of
		 * 2, so the tier is active.
		 */
		public boolean active(Collection<String> equippedIds) {
			// An empty or null equipped collection never activates a tier.
			if (equippedIds == null || equippedIds.isEmpty())
				return false;
			// The emptiness check stops a tier with no parts, whose minParts is 0, from passing
			// with a count of 0.
			if (!this.parts.isEmpty() && filled(this.parts, equippedIds) >= this.minParts)
				return true;
			return !this.altParts.isEmpty() && filled(this.altParts, equippedIds) == this.altParts.size();
		}

		/**
		 * Union of primary and alternative ids in definition order. Set membership and hint
		 * derivation both read it.
		 */
		public Set<String> members() {
			LinkedHashSet<String> ids = new LinkedHashSet<>();
			this.parts.forEach(ids::addAll);
			this.altParts.forEach(ids::addAll);
			return Collections.unmodifiableSet(ids);
		}

		/**
		 * Counts parts that have at least one equipped id. The break makes a pool count once even
		 * when several of its ids are equipped, so two floral shirts still fill only one part.
		 */
		private static int filled(List<Set<String>> parts, Collection<String> equippedIds) {
			int count = 0;
			for (Set<String> part : parts) {
				for (String id : part) {
					if (equippedIds.contains(id)) {
						count += 1;
						break;
					}
				}
			}
			return count;
		}

		/**
		 * Each pool is copied into an unmodifiable set and the list into an immutable one, so
		 * tiers cannot change after construction.
		 */
		private static List<Set<String>> copyParts(List<Set<String>> parts) {
			if (parts == null)
				return List.of();
			List<Set<String>> copy = new ArrayList<>();
			for (Set<String> part : parts) {
				if (part != null && !part.isEmpty())
					copy.add(Collections.unmodifiableSet(new LinkedHashSet<>(part)));
			}
			return List.copyOf(copy);
		}
	}

	/**
	 * Named group of tiers whose members field is the union of all tier members.
	 */
	public record WearableSet(String id, List<SetTier> tiers, Set<String> members) {
		/**
		 * Convenience form. The members argument does not matter, because the canonical
		 * constructor recomputes it.
		 */
		public WearableSet(String id, List<SetTier> tiers) {
			this(id, tiers, Set.of());
		}

		/**
		 * Normalizes the id, copies the tier list and rebuilds members from the tiers, discarding
		 * any members value passed in. List.copyOf rejects a null tier with an exception.
		 */
		public WearableSet {
			id = normalizeToken(id);
			tiers = tiers == null ? List.of() : List.copyOf(tiers);
			LinkedHashSet<String> ids = new LinkedHashSet<>();
			for (SetTier tier : tiers)
				ids.addAll(tier.members());
			members = Collections.unmodifiableSet(ids);
		}

		/**
		 * Sums all tiers whether active or not, giving the most the set can grant. For
		 * quincy_trainee this is (5,0,0,0,0) + (0,0,0,1,0) = (5,0,0,1,0).
		 */
		public StatBonus bonus() {
			StatBonus total = ZERO_BONUS;
			for (SetTier tier : this.tiers)
				total = total.plus(tier.bonus());
			return total;
		}

		/**
		 * True when at least one tier is active.
		 */
		public boolean active(Collection<String> equippedIds) {
			return this.tiers.stream().anyMatch(tier -> tier.active(equippedIds));
		}

		/**
		 * Sums only the active tiers, and tiers stack. With the shinji shirt and pants, "Set 2/3"
		 * is active (2 of 3, minimum 2) but "Set 3/3" is not, giving speed 1. Adding the jacket
		 * activates both, giving (5,0,0,1,1). The result is not capped.
		 */
		public StatBonus bonusFor(Collection<String> equippedIds) {
			StatBonus total = ZERO_BONUS;
			for (SetTier tier : this.tiers) {
				if (tier.active(equippedIds))
					total = total.plus(tier.bonus());
			}
			return total;
		}
	}

	/**
	 * Playable pieces in registration order, skipping NPC-only ids. Stream.toList returns an
	 * unmodifiable list.
	 */
	public static List<Wearable> all() {
		return BY_ID.values().stream().filter(w -> !NPC_ONLY.contains(w.id())).toList();
	}

	/** Ids of the NPC-only entries. */
	public static Set<String> npcOnlyIds() {
		// Returns a read-only view of the live set, not a copy.
		return Collections.unmodifiableSet(NPC_ONLY);
	}

	/**
	 * Accepts aliases and keys; unresolved input gives false.
	 */
	public static boolean isNpcOnly(String rawIdOrKey) {
		String id = canonicalId(rawIdOrKey);
		return id != null && NPC_ONLY.contains(id);
	}

	/**
	 * Returns the registered record, including its derived set hint, or null when the input does
	 * not resolve.
	 */
	public static Wearable get(String rawIdOrKey) {
		String id = canonicalId(rawIdOrKey);
		return id == null ? null : BY_ID.get(id);
	}

	/**
	 * Normalizes, strips one gear: prefix, maps through ALIASES, then requires the result to be in
	 * BY_ID. For example " \"GEAR:Aizen-Eyepatch\" " normalizes to gear:aizen_eyepatch, strips to
	 * aizen_eyepatch, and maps to clothing_aizen_eyepatch. Null, blank and unknown input all give
	 * null.
	 */
	public static String canonicalId(String rawIdOrKey) {
		String id = normalizeToken(rawIdOrKey);
		if (id.startsWith(KEY_PREFIX))
			id = id.substring(KEY_PREFIX.length());
		if (id.isEmpty())
			return null;
		String canonical = ALIASES.getOrDefault(id, id);
		return BY_ID.containsKey(canonical) ? canonical : null;
	}

	/**
	 * Same resolution as canonicalId, returned in gear: key form, or null.
	 */
	public static String canonicalKey(String rawIdOrKey) {
		String id = canonicalId(rawIdOrKey);
		return id == null ? null : KEY_PREFIX + id;
	}

	/**
	 * Returns a list rather than a single id. The expanded names are not registered aliases, so
	 * canonicalId("askin") alone gives null while this gives both askin pieces. Unresolved input
	 * yields an empty list, never null.
	 */
	public static List<String> canonicalEquippedIds(String rawIdOrKey) {
		String normalized = normalizeToken(rawIdOrKey);
		if (normalized.startsWith(KEY_PREFIX))
			normalized = normalized.substring(KEY_PREFIX.length());
		return switch (normalized) {
			// Shared names expand to their pieces; anything else resolves as a single id.
			case "askin" -> List.of("askin_uniform_shirt", "askin_uniform_pants");
			case "gremmy" -> List.of("gremmy_uniform_shirt", "gremmy_uniform_pants");
			case "bambietta" -> List.of("bambietta_uniform_shirt", "bambietta_uniform_pants");
			case "quincy_default" -> List.of("quincy_trainee_kimono", "quincy_trainee_legs");
			case "shihakusho_yayahara" -> List.of("shihakusho_yayahara_kimono", "shihakusho_yayahara_hakama");
			default -> {
				String canonical = canonicalId(normalized);
				yield canonical == null ? List.of() : List.of(canonical);
			}
		};
	}

	/**
	 * Slot of the resolved piece, or null when the input does not resolve.
	 */
	public static Slot requiredSlot(String rawIdOrKey) {
		Wearable wearable = get(rawIdOrKey);
		return wearable == null ? null : wearable.slot();
	}

	public static boolean isOutfit(String rawIdOrKey) {
		Wearable wearable = get(rawIdOrKey);
		return wearable != null && wearable.outfit();
	}

	/**
	 * Unresolved pieces count as ANY, so fitsBody returns true for them.
	 */
	public static Body body(String rawIdOrKey) {
		Wearable wearable = get(rawIdOrKey);
		return wearable == null ? Body.ANY : wearable.body();
	}

	public static boolean fitsBody(String rawIdOrKey, boolean female) {
		return body(rawIdOrKey).fits(female);
	}

	public static boolean isAccessory(String rawIdOrKey) {
		Wearable wearable = get(rawIdOrKey);
		return wearable != null && wearable.accessory();
	}

	/**
	 * Returns an immutable copy of the set list.
	 */
	public static List<WearableSet> sets() {
		return List.copyOf(SETS);
	}

	/**
	 * Every set that lists the resolved piece in any tier, in registration order. Unlike the hint,
	 * this includes all matching sets: shihakusho_hakama appears in standard_shihakusho,
	 * sleeveless_shihakusho, open_chest_shihakusho and captain_uniform.
	 */
	public static List<WearableSet> setsFor(String rawIdOrKey) {
		String id = canonicalId(rawIdOrKey);
		if (id == null)
			return List.of();
		return SETS.stream().filter(set -> set.members().contains(id)).toList();
	}

	/**
	 * Defines every wardrobe set. Set ids go through pool, so they may be aliases; an unknown one
	 * throws IllegalStateException during class initialization.
	 */
	private static void registerSets() {
		// Shared pools: a part built from one of these lists is filled by any one of its pieces.
		List<String> hakama = List.of(
				"shihakusho_hakama",
				"shihakusho_soifon_hakama",
				"shihakusho_yayahara_hakama",
				"shihakusho_oetsu_hakama");
		List<String> tops = List.of(
				"shihakusho_kimono",
				"shihakusho_sleeveless",
				"shihakusho_open_chest",
				"shihakusho_soifon_kimono",
				"shihakusho_yayahara_kimono",
				"shihakusho_oetsu_kimono");
		List<String> cloaks = List.of(
				"fifth_div_captain",
				"sixth_div_captain",
				"eleventh_div_captain");
		List<String> floral = List.of(
				"floral_shirt_blue",
				"floral_shirt_green",
				"floral_shirt_purple",
				"floral_shirt_grey");

		set("academy",
				tier("Set", stats(5.0, 0.0, 0.0, 0.0, 0.0),
						"trainee_kimono", "trainee_hakama"));
		set("quincy_trainee",
				tier("Set 2/3", stats(5.0, 0.0, 0.0, 0.0, 0.0),
						"quincy_trainee_kimono", "quincy_trainee_legs"),
				tier("Set 3/3", stats(0.0, 0.0, 0.0, 1.0, 0.0),
						"quincy_trainee_kimono", "quincy_trainee_legs", "quincy_hat"));
		set("standard_shihakusho",
				tier("Set", stats(5.0, 0.0, 1.0, 0.0, 0.0),
						"shihakusho_kimono", "shihakusho_hakama"));
		set("soifon_shihakusho",
				tier("Set", stats(0.0, 0.0, 1.0, 0.0, 1.0),
						"shihakusho_soifon_kimono", "shihakusho_soifon_hakama"));
		set("yayahara_shihakusho",
				tier("Set", stats(5.0, 0.0, 0.0, 1.0, 0.0),
						"shihakusho_yayahara_kimono", "shihakusho_yayahara_hakama"));
		set("oetsu_shihakusho",
				tier("Set 2/4", stats(5.0, 0.0, 0.0, 0.0, 1.0),
						"shihakusho_oetsu_kimono", "shihakusho_oetsu_hakama"),
				tier("Set 4/4", stats(5.0, 0.0, 1.0, 0.0, 0.0),
						"shihakusho_oetsu_kimono", "shihakusho_oetsu_hakama",
						"oetsu_puffer_squad0", "clothing_oetsu_glasses"));

		set("sleeveless_shihakusho",
				pooled("Set (any hakama)", stats(0.0, 0.0, 0.0, 0.0, 1.0),
						List.of(), List.of("shihakusho_sleeveless"), hakama));
		set("open_chest_shihakusho",
				pooled("Set (any hakama)", stats(5.0, 0.0, 0.0, 0.0, 0.0),
						List.of(), List.of("shihakusho_open_chest"), hakama));
		set("captain_uniform",
				// Alternative requirement: any captain cloak with the standard outfit.
				pooled("Captain set", stats(10.0, 1.0, 0.0, 0.0, 1.0),
						List.of(pool(cloaks), pool(List.of("shihakusho_set"))),
						cloaks, tops, hakama));
		set("shinji_clothing",
				tierMin("Set 2/3", 2, stats(0.0, 0.0, 0.0, 0.0, 1.0),
						"clothing_shinji_shirt", "clothing_shinji_jacket", "clothing_shinji_pants"),
				tier("Set 3/3", stats(5.0, 0.0, 0.0, 1.0, 0.0),
						"clothing_shinji_shirt", "clothing_shinji_jacket", "clothing_shinji_pants"));
		set("urahara_master",
				tierMin("Set 2/3", 2, stats(0.0, 0.0, 0.0, 1.0, 0.0),
						"clothing_urahara_master_shirt", "clothing_urahara_master_jacket", "clothing_urahara_master_pants"),
				tier("Set 3/3", stats(5.0, 1.0, 0.0, 0.0, 0.0),
						"clothing_urahara_master_shirt", "clothing_urahara_master_jacket", "clothing_urahara_master_pants"),
				tier("Set + hat", stats(0.0, 0.0, 0.0, 1.0, 0.0),
						"clothing_urahara_master_shirt", "clothing_urahara_master_jacket", "clothing_urahara_master_pants", "hat_kisuke"));
		set("chad_casual",
				pooled("Set", stats(0.0, 1.0, 0.0, 0.0, 0.0),
						List.of(), floral, List.of("black_trousers")));
		set("cangdu_uniform",
				tier("Set", stats(5.0, 2.0, 0.0, 0.0, 0.0),
						"cangdu_uniform_shirt", "cangdu_uniform_pants"));
		set("askin_uniform",
				tier("Set", stats(5.0, 1.0, 0.0, 1.0, 0.0),
						"askin_uniform_shirt", "askin_uniform_pants"));
		set("gremmy_uniform",
				tier("Set", stats(5.0, 0.0, 0.0, 2.0, 0.0),
						"gremmy_uniform_shirt", "gremmy_uniform_pants"));
		set("bambietta_uniform",
				tier("Set", stats(5.0, 0.0, 1.0, 1.0, 0.0),
						"bambietta_uniform_shirt", "bambietta_uniform_pants"));
		set("bazzb_uniform",
				tier("Set", stats(5.0, 0.0, 1.0, 1.0, 0.0),
						"bazzb_uniform_shirt", "bazzb_uniform_pants"));
		set("lillebarro_uniform",
				tier("Set", stats(5.0, 0.0, 0.0, 2.0, 0.0),
						"lillebarro_uniform_shirt", "lillebarro_uniform_pants"));
		set("najahkoop_uniform",
				tier("Set", stats(5.0, 0.0, 0.0, 1.0, 1.0),
						"najahkoop_uniform_shirt", "najahkoop_uniform_pants"),
				tier("Set + goggles", stats(0.0, 0.0, 0.0, 1.0, 0.0),
						"najahkoop_uniform_shirt", "najahkoop_uniform_pants", "clothing_goggles_najahkoop"));
		set("uryu_uniform",
				tier("Set", stats(5.0, 0.0, 0.0, 1.0, 1.0),
						"uryu_uniform_shirt", "uryu_uniform_pants"));
		set("giselle_uniform",
				tier("Set", stats(5.0, 0.0, 0.0, 2.0, 0.0),
						"giselle_uniform_shirt", "giselle_uniform_pants"));
		set("ryuken_master",
				tierMin("Set 2/3", 2, stats(5.0, 0.0, 0.0, 0.0, 0.0),
						"clothing_ryuken_master_shirt", "clothing_ryuken_master_jacket", "clothing_ryuken_master_pants"),
				tier("Set 3/3", stats(5.0, 1.0, 0.0, 1.0, 0.0),
						"clothing_ryuken_master_shirt", "clothing_ryuken_master_jacket", "clothing_ryuken_master_pants"));
		set("starrk_garb",
				tier("Set", stats(5.0, 1.0, 0.0, 1.0, 0.0),
						"arrancar_garb_starrk_torso", "arrancar_garb_starrk_pants"));
		set("harribel_garb",
				tier("Set", stats(5.0, 1.0, 0.0, 1.0, 0.0),
						"arrancar_garb_harribel_torso", "arrancar_garb_harribel_pants"));
		set("grimmjow_garb",
				tier("Set", stats(0.0, 0.0, 2.0, 0.0, 1.0),
						"arrancar_garb_grimmjow_torso", "arrancar_garb_grimmjow_pants"));
		set("aizen_sealed",
				tierMin("Set 2/3", 2, stats(5.0, 1.0, 0.0, 0.0, 0.0),
						"clothing_aizen_sealed_shirt", "clothing_aizen_sealed_pants", "clothing_aizen_eyepatch"),
				tier("Set 3/3", stats(5.0, 0.0, 0.0, 1.0, 0.0),
						"clothing_aizen_sealed_shirt", "clothing_aizen_sealed_pants", "clothing_aizen_eyepatch"));
	}

	/**
	 * Gives each piece a set hint: the summed bonuses of every tier that lists it, taken from the
	 * first set in SETS order containing it. The urahara shirt is in all three urahara_master
	 * tiers, so its hint is (0,0,0,1,0) + (5,1,0,0,0) + (0,0,0,1,0) = (5,1,0,2,0). hat_kisuke is
	 * only in "Set + hat" and gets (0,0,0,1,0).
	 */
	private static void deriveSetHints() {
		for (Map.Entry<String, Wearable> entry : BY_ID.entrySet()) {
			Wearable wearable = entry.getValue();
			StatBonus hint = ZERO_BONUS;
			// Only the first set containing the piece contributes to its hint.
			for (WearableSet set : SETS) {
				if (!set.members().contains(wearable.id()))
					continue;
				for (SetTier tier : set.tiers()) {
					if (tier.members().contains(wearable.id()))
						hint = hint.plus(tier.bonus());
				}
				// Stops after the first matching set. For example, shihakusho_hakama first matches
				// standard_shihakusho and gets (5,0,1,0,0); the later sleeveless, open-chest and
				// captain sets add nothing.
				break;
			}
			// Records are immutable, so the piece is rebuilt with its hint. Calling setValue on
			// the entry is allowed during iteration because it does not change the map's
			// structure.
			entry.setValue(new Wearable(
					wearable.id(), wearable.displayName(), wearable.description(), wearable.slot(),
					wearable.accessory(), wearable.pieceBonus(), hint, wearable.aliases()));
		}
	}

	/**
	 * Registers one piece and its aliases. Aliases that normalize to empty or to the id itself are
	 * dropped, and the set removes repeats.
	 */
	private static void wearable(String id, String displayName, String description, Slot slot,
			boolean accessory, StatBonus pieceBonus, String... aliases) {
		String canonical = normalizeToken(id);
		LinkedHashSet<String> normalizedAliases = new LinkedHashSet<>();
		if (aliases != null) {
			for (String alias : aliases) {
				String normalized = normalizeToken(alias);
				if (!normalized.isEmpty() && !normalized.equals(canonical))
					normalizedAliases.add(normalized);
			}
		}
		Wearable wearable = new Wearable(
				canonical, displayName, description, slot, accessory,
				pieceBonus, ZERO_BONUS, normalizedAliases);
		// A repeated id replaces the earlier record but keeps its position in BY_ID's order. An
		// alias already claimed by another piece is reassigned to this one.
		BY_ID.put(canonical, wearable);
		// The self-mapping lets canonicalId resolve canonical ids through the same ALIASES lookup
		// it uses for aliases.
		ALIASES.put(canonical, canonical);
		for (String alias : normalizedAliases)
			ALIASES.put(alias, canonical);
	}

	/**
	 * Stores the lock under the normalized id without checking that the piece exists.
	 */
	private static void bodyLock(String id, Body body) {
		BODY_LOCKS.put(normalizeToken(id), body);
	}

	/**
	 * NPC outfits carry no bonus. They are marked in NPC_ONLY after normal registration, so get
	 * resolves them but all() leaves them out.
	 */
	private static void npcOutfit(String id, String displayName) {
		wearable(id, displayName, "NPC outfit.", Slot.OUTFIT, false, ZERO_BONUS);
		NPC_ONLY.add(normalizeToken(id));
	}

	/**
	 * Same as npcOutfit, but for a single NPC piece registered as an accessory in the given slot.
	 */
	private static void npcGear(String id, String displayName, Slot slot) {
		wearable(id, displayName, "NPC gear.", slot, true, ZERO_BONUS);
		NPC_ONLY.add(normalizeToken(id));
	}

	/**
	 * Appends sets in call order. List.of rejects null tiers.
	 */
	private static void set(String id, SetTier... tiers) {
		SETS.add(new WearableSet(id, List.of(tiers)));
	}

	/**
	 * Uses a zero minimum, which SetTier turns into all listed pieces being required.
	 */
	private static SetTier tier(String label, StatBonus bonus, String... ids) {
		return tierMin(label, 0, bonus, ids);
	}

	/**
	 * Each id becomes its own one-piece part, so min counts distinct named pieces. For example,
	 * "Set 2/3" over shirt, jacket and pants needs any two of them.
	 */
	private static SetTier tierMin(String label, int min, StatBonus bonus, String... ids) {
		List<Set<String>> parts = new ArrayList<>();
		for (String id : ids)
			parts.add(pool(List.of(id)));
		return new SetTier(label, parts, min, List.of(), bonus);
	}

	/**
	 * Each pool list becomes one part that any of its pieces fills, and all parts are required;
	 * alt supplies the alternative requirement. chad_casual, for instance, needs any floral shirt
	 * plus black_trousers.
	 */
	@SafeVarargs
	private static SetTier pooled(String label, StatBonus bonus, List<Set<String>> alt, List<String>... pools) {
		List<Set<String>> parts = new ArrayList<>();
		for (List<String> ids : pools)
			parts.add(pool(ids));
		return new SetTier(label, parts, 0, alt, bonus);
	}

	/**
	 * Resolves each id through canonicalId into an insertion-ordered set, so duplicates collapse.
	 * Because it runs inside the static block, the pieces must already be registered.
	 */
	private static Set<String> pool(List<String> ids) {
		LinkedHashSet<String> canonical = new LinkedHashSet<>();
		for (String id : ids) {
			String resolved = canonicalId(id);
			if (resolved == null)
				throw new IllegalStateException("Wardrobe set names an unknown piece: " + id);
			canonical.add(resolved);
		}
		return canonical;
	}

	/**
	 * Argument order is rei, defense, zanjutsu, kido, speed, matching StatBonus.
	 */
	private static StatBonus stats(double rei, double defense, double zanjutsu, double kido, double speed) {
		return new StatBonus(rei, defense, zanjutsu, kido, speed);
	}

	/**
	 * Shared token normalizer: null gives empty. Otherwise it trims, lowercases in the root
	 * locale, strips any number of surrounding double-quote pairs, and turns hyphens and spaces
	 * into underscores. For example " \"Cang-Du Shirt\" " becomes cang_du_shirt.
	 */
	private static String normalizeToken(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim().toLowerCase(Locale.ROOT);
		// The length check stops a lone quote character, which both starts and ends with a quote,
		// from reaching substring(1, 0) and throwing.
		while (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1).trim();
		return value.replace('-', '_').replace(' ', '_');
	}

	/**
	 * Replaces NaN and infinities with 0.0.
	 */
	private static double finite(double value) {
		return Double.isFinite(value) ? value : 0.0;
	}

	/**
	 * A value below the minimum gives the minimum; otherwise the value is capped at the maximum.
	 */
	private static double clamp(double value, double minimum, double maximum) {
		return value < minimum ? minimum : Math.min(value, maximum);
	}
}
