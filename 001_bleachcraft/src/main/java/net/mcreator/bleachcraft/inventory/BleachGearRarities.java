/*
 * Resolves a wearable's rarity in up to three steps: the raw id or key is normalized through the
 * catalog's canonicalId, looked up in a fixed authored map, and only when absent there scored by
 * derive from the catalog entry's piece bonus and description. Ids that canonicalId cannot
 * resolve, and canonical ids with no catalog entry, come out COMMON without scoring. All state is
 * a single immutable map, so every method can be called from any thread and in any order.
 */
package net.mcreator.bleachcraft.inventory;

import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.gear.BleachWearableCatalog;

/**
 * The authored rarity table for wearables.
 *
 * <p>Keyed by canonical id so item ids, codec keys, and stored owned ids all
 * resolve. A catalog entry missing from the table falls back to the
 * stat-derived rarity rather than to {@code COMMON}.
 */
public final class BleachGearRarities {

    /**
     * Map.ofEntries builds an unmodifiable map and throws at class initialization on a duplicate
     * key or a null, so adding a second entry for an existing id breaks loading of the class. Keys
     * are compared against canonicalId's output, so an entry only matches when it is spelled
     * exactly as that output.
     */
    private static final Map<String, BleachRarity> TABLE = Map.ofEntries(
            Map.entry("cangdu_uniform_shirt", BleachRarity.COMMON),
            Map.entry("cangdu_uniform_pants", BleachRarity.COMMON),
            Map.entry("askin_uniform_shirt", BleachRarity.EPIC),
            Map.entry("askin_uniform_pants", BleachRarity.UNCOMMON),
            Map.entry("gremmy_uniform_shirt", BleachRarity.RARE),
            Map.entry("gremmy_uniform_pants", BleachRarity.UNCOMMON),
            Map.entry("bambietta_uniform_shirt", BleachRarity.RARE),
            Map.entry("bambietta_uniform_pants", BleachRarity.RARE),
            Map.entry("bazzb_uniform_shirt", BleachRarity.COMMON),
            Map.entry("bazzb_uniform_pants", BleachRarity.COMMON),
            Map.entry("lillebarro_uniform_shirt", BleachRarity.EPIC),
            Map.entry("lillebarro_uniform_pants", BleachRarity.RARE),
            Map.entry("najahkoop_uniform_shirt", BleachRarity.EPIC),
            Map.entry("najahkoop_uniform_pants", BleachRarity.RARE),
            Map.entry("uryu_uniform_shirt", BleachRarity.EPIC),
            Map.entry("uryu_uniform_pants", BleachRarity.UNCOMMON),
            Map.entry("shihakusho_kimono", BleachRarity.UNCOMMON),
            Map.entry("shihakusho_hakama", BleachRarity.UNCOMMON),
            Map.entry("shihakusho_sleeveless", BleachRarity.RARE),
            Map.entry("shihakusho_open_chest", BleachRarity.RARE),
            Map.entry("shihakusho_soifon_kimono", BleachRarity.RARE),
            Map.entry("shihakusho_soifon_hakama", BleachRarity.UNCOMMON),
            Map.entry("shihakusho_yayahara_kimono", BleachRarity.RARE),
            Map.entry("shihakusho_yayahara_hakama", BleachRarity.UNCOMMON),
            Map.entry("shihakusho_oetsu_kimono", BleachRarity.LEGENDARY),
            Map.entry("shihakusho_oetsu_hakama", BleachRarity.LEGENDARY),
            Map.entry("trainee_kimono", BleachRarity.UNCOMMON),
            Map.entry("trainee_hakama", BleachRarity.UNCOMMON),
            Map.entry("quincy_trainee_kimono", BleachRarity.UNCOMMON),
            Map.entry("quincy_trainee_legs", BleachRarity.UNCOMMON),
            Map.entry("shihakusho_set", BleachRarity.RARE),
            Map.entry("royal_ichigo_outfit", BleachRarity.COMMON),
            Map.entry("renji_halloween_outfit", BleachRarity.COMMON),
            Map.entry("uryu_vampire_costume", BleachRarity.COMMON),
            Map.entry("gin_halloween_outfit", BleachRarity.COMMON),
            Map.entry("grimmjow_halloween_outfit", BleachRarity.COMMON),
            Map.entry("res_grimmjow", BleachRarity.EPIC),
            Map.entry("res_starrk", BleachRarity.EPIC),
            Map.entry("res_harribel", BleachRarity.EPIC),
            Map.entry("quincy_hat", BleachRarity.UNCOMMON),
            Map.entry("fifth_div_captain", BleachRarity.EPIC),
            Map.entry("sixth_div_captain", BleachRarity.EPIC),
            Map.entry("eleventh_div_captain", BleachRarity.COMMON),
            Map.entry("clothing_urahara_master_shirt", BleachRarity.COMMON),
            Map.entry("clothing_urahara_master_jacket", BleachRarity.COMMON),
            Map.entry("clothing_urahara_master_pants", BleachRarity.COMMON),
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
            Map.entry("clothing_ryuken_master_pants", BleachRarity.UNCOMMON),
            Map.entry("oetsu_puffer_squad0", BleachRarity.LEGENDARY),
            Map.entry("clothing_white_puffer", BleachRarity.RARE),
            Map.entry("clothing_white_bandana", BleachRarity.UNCOMMON),
            Map.entry("clothing_oetsu_glasses", BleachRarity.UNCOMMON),
            Map.entry("clothing_goggles_najahkoop", BleachRarity.UNCOMMON),
            Map.entry("clothing_goggles_tosen", BleachRarity.UNCOMMON),
            Map.entry("hat_shunsui", BleachRarity.COMMON),
            Map.entry("hat_rukia_headscarf", BleachRarity.COMMON),
            Map.entry("hat_mask_masculine", BleachRarity.COMMON),
            Map.entry("hat_kisuke", BleachRarity.COMMON),
            Map.entry("senjumaru_arms", BleachRarity.COMMON),
            Map.entry("arrancar_garb_starrk_torso", BleachRarity.RARE),
            Map.entry("arrancar_garb_starrk_pants", BleachRarity.UNCOMMON),
            Map.entry("arrancar_garb_harribel_torso", BleachRarity.RARE),
            Map.entry("arrancar_garb_harribel_pants", BleachRarity.UNCOMMON),
            Map.entry("arrancar_garb_grimmjow_torso", BleachRarity.RARE),
            Map.entry("arrancar_garb_grimmjow_pants", BleachRarity.UNCOMMON),
            Map.entry("clothing_shinji_shirt", BleachRarity.UNCOMMON),
            Map.entry("clothing_shinji_jacket", BleachRarity.RARE),
            Map.entry("clothing_shinji_pants", BleachRarity.UNCOMMON));

    /**
     * Static lookups only; the class is never instantiated.
     */
    private BleachGearRarities() {
    }

    /**
     * The authored rarity of a wearable, by catalog id, item id, or codec key.
     * Unknown ids are common.
     */
    public static BleachRarity of(String rawIdOrKey) {
        // Normalizing first lets item ids, codec keys and stored owned ids all hit the same table
        // entry; a null here means the input is not recognized, and it is answered COMMON before
        // either the table or derive is consulted.
        String id = BleachWearableCatalog.canonicalId(rawIdOrKey);
        if (id == null)
            return BleachRarity.COMMON;
        // An authored entry always wins, even when derive would score the same piece at a
        // different tier.
        BleachRarity listed = TABLE.get(id);
        if (listed != null)
            return listed;
        // A canonical id with no catalog entry has no stats to score, so it falls to COMMON rather
        // than reaching derive.
        BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(id);
        return wearable == null ? BleachRarity.COMMON : derive(wearable);
    }

    /**
     * Stat-derived fallback for an entry missing from the table. Outfit
     * scores are halved.
     */
    static BleachRarity derive(BleachWearableCatalog.Wearable wearable) {
        // A description starting with "legendary" marks a prestige piece.
        if (wearable.description().toLowerCase(java.util.Locale.ROOT).startsWith("legendary"))
            return BleachRarity.LEGENDARY;
        // Rei counts one fifth as much as each other stat. Example: rei 10 and defense 1 with
        // nothing else gives 10 / 5 + 1 = 3.0, which is EPIC; the same bonus on an outfit is
        // halved to 1.5, which is RARE.
        BleachWearableCatalog.StatBonus bonus = wearable.pieceBonus();
        double score = bonus.rei() / 5.0 + bonus.defense() + bonus.zanjutsu()
                + bonus.kido() + bonus.speed();
        // The halving applies to the summed score, after the rei weighting.
        if (wearable.outfit())
            score /= 2.0;
        // Zero or negative totals, such as a piece with no bonus or with net penalties, are
        // COMMON.
        if (score <= 0.0)
            return BleachRarity.COMMON;
        // The bound is inclusive: a score of exactly 1.0 is UNCOMMON, and anything just above it
        // moves to RARE.
        if (score <= 1.0)
            return BleachRarity.UNCOMMON;
        // The comparison is strict, so exactly 3.0 is EPIC. The score alone never yields
        // LEGENDARY; only the description prefix checked above does.
        return score < 3.0 ? BleachRarity.RARE : BleachRarity.EPIC;
    }

    /** Exposes the authored table. */
    static Map<String, BleachRarity> table() {
        // Returns the same unmodifiable instance held by the class, so callers cannot alter the
        // authored rarities through it.
        return TABLE;
    }
}
