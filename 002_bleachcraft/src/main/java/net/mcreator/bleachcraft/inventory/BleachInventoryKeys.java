/*
 * Defines the string keys for virtual inventory entries, each a prefix ("item:" or
 * "progression:"), a colon and a name. It also holds a set of keys marked as removed and an array
 * of the current keys. Every member is a static constant, so the class only groups values.
 */
package net.mcreator.bleachcraft.inventory;

import java.util.Set;

/**
 * 库存虚拟物品键。
 */
public final class BleachInventoryKeys {
    /**
     * The item constants share the "item:" prefix. PROGRESSION_HOGYOKU_FRAGMENT below uses
     * "progression:", the same prefix as every entry in REMOVED_VIRTUAL_KEYS.
     */
    public static final String ITEM_DENREISHINKI = "item:denreishinki";

    public static final String ITEM_CLAN_REROLL = "item:clan_reroll";
    public static final String ITEM_CHARACTER_CUSTOMIZATION_REROLL = "item:character_customization_reroll";
    public static final String ITEM_ELEMENT_REROLL = "item:element_reroll";
    public static final String ITEM_INNER_WORLD_REROLL = "item:inner_world_reroll";
    public static final String ITEM_COLOR_REROLL = "item:color_reroll";
    public static final String ITEM_ZANPAKUTO_CUSTOMIZATION_REROLL = "item:zanpakuto_customization_reroll";
    /**
     * This legacy key is a separate value from ITEM_ZANPAKUTO_CUSTOMIZATION_REROLL, and it is not
     * in ALL_KNOWN_VIRTUAL_KEYS, so a loop over that array never visits it.
     */
    public static final String LEGACY_ITEM_ZANPAKUTO_REROLL = "item:zanpakuto_reroll";
    public static final String ITEM_SPIRIT_WEAPON_REROLL = "item:spirit_weapon_reroll";
    public static final String ITEM_REISHI_SEWING_NEEDLE = "item:reishi_sewing_needle";
    public static final String ITEM_ELEMENT_BAG = "item:element_bag";
    public static final String ITEM_ELEMENT_BAG_STORAGE = "item:element_bag_storage";
    public static final String ITEM_CHARACTER_SLOT = "item:character_slot";

    public static final String PROGRESSION_HOGYOKU_FRAGMENT = "progression:hogyoku_fragment";

    private BleachInventoryKeys() {
    }

    /**
     * 已移除的虚拟物品键。
     */
    public static final Set<String> REMOVED_VIRTUAL_KEYS = Set.of(
            "progression:adjuchas_apex_instinct_shard",
            "progression:adjuchas_evolution_will",
            "progression:adjuchas_lineage_organ",
            "progression:adjuchas_reishi_core",
            "progression:adjuchas_territory_mark",
            "progression:adjuchas_vasto_pressure_core",
            "progression:apex_core",
            "progression:apex_predator_catalyst",
            "progression:arrancar_insignia",
            "progression:arrancar_rebirth_apex_core",
            "progression:arrancar_rebirth_hogyoku_fragment",
            "progression:battle_of_wills_fragment",
            "progression:beast_hollow_menos_core",
            "progression:blut_resonance_sample",
            "progression:broken_asauchi",
            "progression:captain_witness_seal",
            "progression:chain_erosion_devoured_soul",
            "progression:chain_erosion_link",
            "progression:climbing_espada_crest",
            "progression:combat_evaluation_seal",
            "progression:condensed_reiatsu_core",
            "progression:corroded_chain_link",
            "progression:dangai_reishi_sample",
            "progression:demi_hollow_essence",
            "progression:dense_reishi_condensate",
            "progression:devoured_soul",
            "progression:dominant_will",
            "progression:espada_crest",
            "progression:evolution_catalyst",
            "progression:first_hunt_devoured_soul",
            "progression:first_hunt_soul_fragment",
            "progression:forest_gillian_will",
            "progression:forest_menos_core",
            "progression:fractured_mask_piece",
            "progression:gillian_ascension_will",
            "progression:gillian_will",
            "progression:hogyoku",
            "progression:hollow_born_essence",
            "progression:hollow_essence",
            "progression:hollow_mask",
            "progression:hollow_trace_marker",
            "progression:hollow_tracking_marker",
            "progression:humanoid_shift_catalyst",
            "progression:humanoid_shift_dominant_will",
            "progression:hunting_grounds_devoured_soul",
            "progression:hunting_grounds_mask_shard",
            "progression:inner_conflict_mask_piece",
            "progression:kido_binding_sigil",
            "progression:las_noches_insignia",
            "progression:mask_fracture_piece",
            "progression:mask_shard",
            "progression:menos_adjuchas_instinct_shard",
            "progression:menos_compression_core",
            "progression:menos_core",
            "progression:menos_dominant_will_splinter",
            "progression:quincy_escort_report",
            "progression:quincy_selection_mark",
            "progression:reishi_fragment",
            "progression:schutzstaffel_writ",
            "progression:seele_schneider_shard",
            "progression:shadow_reishi_crystal",
            "progression:shrinking_form_condensed_core",
            "progression:shrinking_form_dominant_will",
            "progression:silbern_defense_order",
            "progression:soul",
            "progression:soul_fragment",
            "progression:territory_hollow_essence",
            "progression:territory_soul_fragment",
            "progression:throne_hogyoku_fragment",
            "progression:vasto_abyssal_core",
            "progression:vasto_apex_pressure_core",
            "progression:vasto_lorde_apex_core",
            "progression:vasto_rival_crown",
            "progression:vasto_sonido_fang",
            "progression:vasto_territory_tide",
            "progression:vasto_white_moon_core",
            "progression:vollstandig_core",
            "progression:war_simulation_report",
            "progression:white_desert_hollow_essence");

    /**
     * Holds thirteen keys: every item constant except LEGACY_ITEM_ZANPAKUTO_REROLL, plus the
     * hogyoku fragment progression key. The order differs from the declarations, with
     * ITEM_CHARACTER_SLOT placed before ITEM_ELEMENT_BAG_STORAGE. This matters to any caller that
     * relies on position in the array.
     */
    public static final String[] ALL_KNOWN_VIRTUAL_KEYS = {
            ITEM_DENREISHINKI,
            ITEM_CLAN_REROLL,
            ITEM_CHARACTER_CUSTOMIZATION_REROLL,
            ITEM_ELEMENT_REROLL,
            ITEM_INNER_WORLD_REROLL,
            ITEM_COLOR_REROLL,
            ITEM_ZANPAKUTO_CUSTOMIZATION_REROLL,
            ITEM_SPIRIT_WEAPON_REROLL,
            ITEM_REISHI_SEWING_NEEDLE,
            ITEM_ELEMENT_BAG,
            ITEM_CHARACTER_SLOT,
            ITEM_ELEMENT_BAG_STORAGE,
            PROGRESSION_HOGYOKU_FRAGMENT,
    };

}
