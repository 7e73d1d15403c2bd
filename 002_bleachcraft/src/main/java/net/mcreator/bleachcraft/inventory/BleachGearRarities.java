/*
 * Assigns a rarity tier to a wearable id or registry key. Each lookup first normalises the input
 * through the wearable catalog, then checks the fixed hand-assigned map, and computes a tier from
 * the catalog entry only when the map has no entry. The map is an immutable static constant shared
 * by every call, and the class keeps no other state, so calls need no set-up and can come in any
 * order.
 */
package net.mcreator.bleachcraft.inventory;

import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.gear.BleachWearableCatalog;

/**
 * Rarity table for wearable gear.
 *
 * <p>Most rarities are hand-assigned in {@link #TABLE}. Anything not in
 * the table but present in the wearable catalog is derived:
 *
 * <ul>
 *   <li>description starting with "legendary" → {@link BleachRarity#LEGENDARY}</li>
 *   <li>otherwise the score {@code zanjutsu + speed + defense + rei/5 + kido}
 *       of the piece bonus is used, halved for outfits:</li>
 *   <li>score ≤ 0 → {@link BleachRarity#COMMON}</li>
 *   <li>score ≤ 1 → {@link BleachRarity#UNCOMMON}</li>
 *   <li>score {@literal <} 3 → {@link BleachRarity#RARE}</li>
 *   <li>score ≥ 3 → {@link BleachRarity#EPIC}</li>
 * </ul>
 *
 * <p>Unknown ids are {@link BleachRarity#COMMON}.
 */
public final class BleachGearRarities {
	/**
	 * The private constructor blocks instantiation, since every member is static.
	 */
	private BleachGearRarities() {
	}

	/** Hand-assigned rarities, keyed by canonical wearable id. */
	private static final Map<String, BleachRarity> TABLE = Map.ofEntries(
			Map.entry("cangdu_uniform_shirt", BleachRarity.EPIC),
			Map.entry("cangdu_uniform_pants", BleachRarity.EPIC),
			Map.entry("askin_uniform_shirt", BleachRarity.EPIC),
			Map.entry("askin_uniform_pants", BleachRarity.EPIC),
			Map.entry("gremmy_uniform_shirt", BleachRarity.EPIC),
			Map.entry("gremmy_uniform_pants", BleachRarity.EPIC),
			Map.entry("bambietta_uniform_shirt", BleachRarity.EPIC),
			Map.entry("bambietta_uniform_pants", BleachRarity.EPIC),
			Map.entry("bazzb_uniform_shirt", BleachRarity.EPIC),
			Map.entry("bazzb_uniform_pants", BleachRarity.EPIC),
			Map.entry("lillebarro_uniform_shirt", BleachRarity.EPIC),
			Map.entry("lillebarro_uniform_pants", BleachRarity.EPIC),
			Map.entry("najahkoop_uniform_shirt", BleachRarity.EPIC),
			Map.entry("najahkoop_uniform_pants", BleachRarity.EPIC),
			Map.entry("uryu_uniform_shirt", BleachRarity.EPIC),
			Map.entry("uryu_uniform_pants", BleachRarity.EPIC),
			Map.entry("giselle_uniform_shirt", BleachRarity.EPIC),
			Map.entry("giselle_uniform_pants", BleachRarity.EPIC),
			Map.entry("shihakusho_kimono", BleachRarity.UNCOMMON),
			Map.entry("shihakusho_hakama", BleachRarity.UNCOMMON),
			Map.entry("shihakusho_sleeveless", BleachRarity.UNCOMMON),
			Map.entry("shihakusho_open_chest", BleachRarity.UNCOMMON),
			Map.entry("shihakusho_soifon_kimono", BleachRarity.RARE),
			Map.entry("shihakusho_soifon_hakama", BleachRarity.RARE),
			Map.entry("shihakusho_yayahara_kimono", BleachRarity.RARE),
			Map.entry("shihakusho_yayahara_hakama", BleachRarity.RARE),
			Map.entry("shihakusho_oetsu_kimono", BleachRarity.LEGENDARY),
			Map.entry("shihakusho_oetsu_hakama", BleachRarity.LEGENDARY),
			Map.entry("trainee_kimono", BleachRarity.COMMON),
			Map.entry("trainee_hakama", BleachRarity.COMMON),
			Map.entry("quincy_trainee_kimono", BleachRarity.COMMON),
			Map.entry("quincy_trainee_legs", BleachRarity.COMMON),
			Map.entry("shihakusho_set", BleachRarity.UNCOMMON),
			Map.entry("royal_ichigo_outfit", BleachRarity.MYTHICAL),
			Map.entry("renji_halloween_outfit", BleachRarity.MYTHICAL),
			Map.entry("uryu_vampire_costume", BleachRarity.MYTHICAL),
			Map.entry("gin_halloween_outfit", BleachRarity.MYTHICAL),
			Map.entry("grimmjow_halloween_outfit", BleachRarity.MYTHICAL),
			Map.entry("orihime_halloween_costume", BleachRarity.MYTHICAL),
			Map.entry("yoruichi_halloween_outfit", BleachRarity.MYTHICAL),
			Map.entry("rangiku_halloween_outfit", BleachRarity.MYTHICAL),
			Map.entry("soi_fon_halloween_outfit", BleachRarity.MYTHICAL),
			Map.entry("ichigo_halloween_outfit", BleachRarity.MYTHICAL),
			Map.entry("orihime_halloween_costume_2", BleachRarity.MYTHICAL),
			Map.entry("rukia_halloween_costume", BleachRarity.MYTHICAL),
			Map.entry("res_grimmjow", BleachRarity.LEGENDARY),
			Map.entry("res_starrk", BleachRarity.LEGENDARY),
			Map.entry("res_harribel", BleachRarity.LEGENDARY),
			Map.entry("res_ggio", BleachRarity.LEGENDARY),
			Map.entry("res_dordoni", BleachRarity.LEGENDARY),
			Map.entry("quincy_hat", BleachRarity.COMMON),
			Map.entry("fifth_div_captain", BleachRarity.LEGENDARY),
			Map.entry("sixth_div_captain", BleachRarity.LEGENDARY),
			Map.entry("eleventh_div_captain", BleachRarity.LEGENDARY),
			Map.entry("clothing_urahara_master_shirt", BleachRarity.RARE),
			Map.entry("clothing_urahara_master_jacket", BleachRarity.RARE),
			Map.entry("clothing_urahara_master_pants", BleachRarity.RARE),
			Map.entry("floral_shirt_blue", BleachRarity.COMMON),
			Map.entry("floral_shirt_green", BleachRarity.COMMON),
			Map.entry("floral_shirt_purple", BleachRarity.COMMON),
			Map.entry("floral_shirt_grey", BleachRarity.COMMON),
			Map.entry("black_trousers", BleachRarity.COMMON),
			Map.entry("clothing_aizen_sealed_shirt", BleachRarity.LEGENDARY),
			Map.entry("clothing_aizen_sealed_pants", BleachRarity.LEGENDARY),
			Map.entry("clothing_aizen_eyepatch", BleachRarity.LEGENDARY),
			Map.entry("clothing_ryuken_master_shirt", BleachRarity.EPIC),
			Map.entry("clothing_ryuken_master_jacket", BleachRarity.EPIC),
			Map.entry("clothing_ryuken_master_pants", BleachRarity.EPIC),
			Map.entry("oetsu_puffer_squad0", BleachRarity.LEGENDARY),
			Map.entry("clothing_white_puffer", BleachRarity.UNCOMMON),
			Map.entry("clothing_white_bandana", BleachRarity.UNCOMMON),
			Map.entry("clothing_oetsu_glasses", BleachRarity.LEGENDARY),
			Map.entry("clothing_goggles_najahkoop", BleachRarity.UNCOMMON),
			Map.entry("clothing_goggles_tosen", BleachRarity.UNCOMMON),
			Map.entry("hat_shunsui", BleachRarity.COMMON),
			Map.entry("hat_rukia_headscarf", BleachRarity.COMMON),
			Map.entry("hat_mask_masculine", BleachRarity.COMMON),
			Map.entry("hat_kisuke", BleachRarity.COMMON),
			Map.entry("senjumaru_arms", BleachRarity.LEGENDARY),
			Map.entry("arrancar_garb_starrk_torso", BleachRarity.EPIC),
			Map.entry("arrancar_garb_starrk_pants", BleachRarity.EPIC),
			Map.entry("arrancar_garb_harribel_torso", BleachRarity.EPIC),
			Map.entry("arrancar_garb_harribel_pants", BleachRarity.EPIC),
			Map.entry("arrancar_garb_grimmjow_torso", BleachRarity.EPIC),
			Map.entry("arrancar_garb_grimmjow_pants", BleachRarity.EPIC),
			Map.entry("clothing_shinji_shirt", BleachRarity.RARE),
			Map.entry("clothing_shinji_jacket", BleachRarity.RARE),
			Map.entry("clothing_shinji_pants", BleachRarity.RARE)
	);

	/** Rarity for a wearable, by catalog name or prefixed registry key. */
	public static BleachRarity of(String rawIdOrKey) {
		// Normalising first means a bare catalog name and a prefixed registry key for the same
		// piece reach the same map entry, because the map is keyed by canonical id.
		String id = BleachWearableCatalog.canonicalId(rawIdOrKey);
		// This check has to come before the map lookup: a map built with Map.ofEntries throws
		// NullPointerException from get(null). So an id that cannot be normalised returns COMMON
		// instead of failing.
		if (id == null)
			return BleachRarity.COMMON;
		// A map entry always wins over derivation. A listed piece keeps its assigned tier even
		// when its catalog description or bonus would derive a different one. MYTHICAL can only
		// come from here, because derive never returns it.
		BleachRarity listed = TABLE.get(id);
		if (listed != null)
			return listed;
		// An id that normalises but has no catalog entry has nothing to derive from, so it falls
		// back to COMMON.
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(id);
		return wearable == null ? BleachRarity.COMMON : derive(wearable);
	}

	/**
	 * Rarity derived from the description and the single-piece bonus.
	 * Outfits count at half their score.
	 */
	static BleachRarity derive(BleachWearableCatalog.Wearable wearable) {
		// Locale.ROOT keeps the lower-casing independent of the default locale. The test is a
		// prefix match on the whole description, so "Legendary blade" and "LEGENDARY" match, but
		// "A legendary blade" or a leading space does not.
		if (wearable.description().toLowerCase(Locale.ROOT).startsWith("legendary"))
			return BleachRarity.LEGENDARY;
		// Only the single-piece bonus is scored; no other bonus of the wearable affects the tier.
		BleachWearableCatalog.StatBonus bonus = wearable.pieceBonus();
		// Dividing by 5.0 keeps the division in floating point, so small rei values still count.
		// For example, rei 4 alone gives 0.8, which is UNCOMMON. Rei 10 plus defense 1 gives 2 + 1
		// = 3, which is EPIC.
		double score = bonus.rei() / 5.0 + bonus.defense() + bonus.zanjutsu()
				+ bonus.kido() + bonus.speed();
		// Halving happens before the thresholds are checked. An outfit scoring 5 becomes 2.5 and
		// lands in RARE rather than EPIC, and one scoring 2 becomes 1 and lands in UNCOMMON.
		if (wearable.outfit())
			score /= 2.0;
		// A zero or negative total lands here, including a bonus whose components cancel out.
		if (score <= 0)
			return BleachRarity.COMMON;
		// The boundaries are inclusive here: a score of exactly 1 is UNCOMMON, while 1.2 moves up
		// to RARE.
		if (score <= 1)
			return BleachRarity.UNCOMMON;
		// A score of exactly 3 is EPIC. Anything above 1 and below 3 is RARE.
		return score < 3 ? BleachRarity.RARE : BleachRarity.EPIC;
	}

	/** The hand-assigned entries (derivation covers the rest). */
	static Map<String, BleachRarity> table() {
		// Callers get the shared map itself, and since Map.ofEntries builds an unmodifiable map,
		// any attempt to change it throws instead of altering lookups.
		return TABLE;
	}
}
