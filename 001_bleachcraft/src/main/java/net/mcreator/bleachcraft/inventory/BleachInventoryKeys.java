/*
 * Defines the fixed string keys for virtual items and progression entries. Each key is a prefix, a
 * colon and a snake_case name: "item:" for the twelve item constants and "progression:" for the
 * sixty-three progression constants. Besides the single constants, it groups keys three ways: a
 * set of seventeen progression strings kept apart as removed, an array of every progression
 * constant, and an array of every known key. The arrays are literal lists, not built from the
 * constants, so a new key must be added by hand to each group it belongs in. Nothing here holds
 * state; everything is static and final.
 */
package net.mcreator.bleachcraft.inventory;

import java.util.Set;

/**
 * Holds constants only; being final with a private constructor, it is never subclassed or
 * instantiated, and all access goes through its static fields.
 */
public final class BleachInventoryKeys {
    // System Virtual Items
    public static final String ITEM_DENREISHINKI = "item:denreishinki";
    public static final String ITEM_CLAN_REROLL = "item:clan_reroll";
    public static final String ITEM_CHARACTER_CUSTOMIZATION_REROLL = "item:character_customization_reroll";
    public static final String ITEM_ELEMENT_REROLL = "item:element_reroll";
    public static final String ITEM_COLOR_REROLL = "item:color_reroll";
    public static final String ITEM_ZANPAKUTO_CUSTOMIZATION_REROLL = "item:zanpakuto_customization_reroll";
    /**
     * Kept as its own constant but left out of ALL_KNOWN_VIRTUAL_KEYS, unlike every other item
     * key. Its string "item:zanpakuto_reroll" differs from the customization key on the line
     * above, so the two are separate keys.
     */
    public static final String LEGACY_ITEM_ZANPAKUTO_REROLL = "item:zanpakuto_reroll";
    public static final String ITEM_SPIRIT_WEAPON_REROLL = "item:spirit_weapon_reroll";
    public static final String ITEM_REISHI_SEWING_NEEDLE = "item:reishi_sewing_needle";
    public static final String ITEM_ELEMENT_BAG = "item:element_bag";
    /**
     * The bag and its storage are two distinct keys. Both are listed in ALL_KNOWN_VIRTUAL_KEYS,
     * but there the storage key comes after ITEM_CHARACTER_SLOT rather than in declaration order.
     */
    public static final String ITEM_ELEMENT_BAG_STORAGE = "item:element_bag_storage";
    public static final String ITEM_CHARACTER_SLOT = "item:character_slot";

    /**
     * Progression keys run from here through PROGRESSION_SCHUTZSTAFFEL_WRIT. All sixty-three
     * appear in this same order in HOLLOW_QUEST_VIRTUAL_KEYS and as the tail of
     * ALL_KNOWN_VIRTUAL_KEYS.
     */
    public static final String PROGRESSION_DEVOURED_SOUL = "progression:devoured_soul";
    public static final String PROGRESSION_HOLLOW_ESSENCE = "progression:hollow_essence";
    public static final String PROGRESSION_DEMI_HOLLOW_ESSENCE = "progression:demi_hollow_essence";
    public static final String PROGRESSION_CHAIN_EROSION_DEVOURED_SOUL = "progression:chain_erosion_devoured_soul";
    public static final String PROGRESSION_FIRST_HUNT_DEVOURED_SOUL = "progression:first_hunt_devoured_soul";
    public static final String PROGRESSION_HOLLOW_BORN_ESSENCE = "progression:hollow_born_essence";
    public static final String PROGRESSION_GILLIAN_WILL = "progression:gillian_will";
    public static final String PROGRESSION_FOREST_MENOS_CORE = "progression:forest_menos_core";
    public static final String PROGRESSION_FOREST_GILLIAN_WILL = "progression:forest_gillian_will";
    public static final String PROGRESSION_GILLIAN_ASCENSION_WILL = "progression:gillian_ascension_will";
    public static final String PROGRESSION_ADJUCHAS_EVOLUTION_WILL = "progression:adjuchas_evolution_will";
    public static final String PROGRESSION_APEX_CORE = "progression:apex_core";
    public static final String PROGRESSION_APEX_PREDATOR_CATALYST = "progression:apex_predator_catalyst";
    public static final String PROGRESSION_VASTO_LORDE_APEX_CORE = "progression:vasto_lorde_apex_core";
    public static final String PROGRESSION_ARRANCAR_REBIRTH_APEX_CORE = "progression:arrancar_rebirth_apex_core";
    public static final String PROGRESSION_ARRANCAR_REBIRTH_HOGYOKU_FRAGMENT = "progression:arrancar_rebirth_hogyoku_fragment";
    /**
     * This and PROGRESSION_MASK_FRACTURE_PIECE on the next line are different strings
     * ("fractured_mask_piece" against "mask_fracture_piece"), so they are two distinct keys
     * despite the similar names.
     */
    public static final String PROGRESSION_FRACTURED_MASK_PIECE = "progression:fractured_mask_piece";
    public static final String PROGRESSION_MASK_FRACTURE_PIECE = "progression:mask_fracture_piece";
    public static final String PROGRESSION_INNER_CONFLICT_MASK_PIECE = "progression:inner_conflict_mask_piece";
    public static final String PROGRESSION_HOLLOW_MASK = "progression:hollow_mask";
    public static final String PROGRESSION_MENOS_CORE = "progression:menos_core";
    public static final String PROGRESSION_MASK_SHARD = "progression:mask_shard";
    public static final String PROGRESSION_WHITE_DESERT_HOLLOW_ESSENCE = "progression:white_desert_hollow_essence";
    public static final String PROGRESSION_HUNTING_GROUNDS_MASK_SHARD = "progression:hunting_grounds_mask_shard";
    public static final String PROGRESSION_HUNTING_GROUNDS_DEVOURED_SOUL = "progression:hunting_grounds_devoured_soul";
    public static final String PROGRESSION_TERRITORY_HOLLOW_ESSENCE = "progression:territory_hollow_essence";
    public static final String PROGRESSION_BEAST_HOLLOW_MENOS_CORE = "progression:beast_hollow_menos_core";
    public static final String PROGRESSION_MENOS_DOMINANT_WILL_SPLINTER = "progression:menos_dominant_will_splinter";
    public static final String PROGRESSION_MENOS_COMPRESSION_CORE = "progression:menos_compression_core";
    public static final String PROGRESSION_MENOS_ADJUCHAS_INSTINCT_SHARD = "progression:menos_adjuchas_instinct_shard";
    public static final String PROGRESSION_ADJUCHAS_APEX_INSTINCT_SHARD = "progression:adjuchas_apex_instinct_shard";
    public static final String PROGRESSION_ADJUCHAS_LINEAGE_ORGAN = "progression:adjuchas_lineage_organ";
    public static final String PROGRESSION_ADJUCHAS_TERRITORY_MARK = "progression:adjuchas_territory_mark";
    public static final String PROGRESSION_ADJUCHAS_VASTO_PRESSURE_CORE = "progression:adjuchas_vasto_pressure_core";
    public static final String PROGRESSION_VASTO_ABYSSAL_CORE = "progression:vasto_abyssal_core";
    public static final String PROGRESSION_VASTO_TERRITORY_TIDE = "progression:vasto_territory_tide";
    public static final String PROGRESSION_VASTO_WHITE_MOON_CORE = "progression:vasto_white_moon_core";
    public static final String PROGRESSION_VASTO_SONIDO_FANG = "progression:vasto_sonido_fang";
    public static final String PROGRESSION_VASTO_APEX_PRESSURE_CORE = "progression:vasto_apex_pressure_core";
    public static final String PROGRESSION_VASTO_RIVAL_CROWN = "progression:vasto_rival_crown";
    public static final String PROGRESSION_CLIMBING_ESPADA_CREST = "progression:climbing_espada_crest";
    public static final String PROGRESSION_BROKEN_ASAUCHI = "progression:broken_asauchi";
    public static final String PROGRESSION_DANGAI_REISHI_SAMPLE = "progression:dangai_reishi_sample";
    public static final String PROGRESSION_ARRANCAR_INSIGNIA = "progression:arrancar_insignia";
    public static final String PROGRESSION_ESPADA_CREST = "progression:espada_crest";
    /**
     * "progression:hogyoku_fragment" is a current key, while the shorter "progression:hogyoku" and
     * the longer "progression:throne_hogyoku_fragment" sit in REMOVED_VIRTUAL_KEYS. All three
     * strings are distinct, so equality never confuses them.
     */
    public static final String PROGRESSION_HOGYOKU_FRAGMENT = "progression:hogyoku_fragment";
    public static final String PROGRESSION_COMBAT_EVALUATION_SEAL = "progression:combat_evaluation_seal";
    public static final String PROGRESSION_KIDO_BINDING_SIGIL = "progression:kido_binding_sigil";
    public static final String PROGRESSION_WAR_SIMULATION_REPORT = "progression:war_simulation_report";
    public static final String PROGRESSION_CAPTAIN_WITNESS_SEAL = "progression:captain_witness_seal";
    public static final String PROGRESSION_REISHI_FRAGMENT = "progression:reishi_fragment";
    /**
     * Distinct from PROGRESSION_HOLLOW_TRACKING_MARKER further down: "hollow_trace_marker" and
     * "hollow_tracking_marker" are separate keys that both appear in each array.
     */
    public static final String PROGRESSION_HOLLOW_TRACE_MARKER = "progression:hollow_trace_marker";
    public static final String PROGRESSION_BLUT_RESONANCE_SAMPLE = "progression:blut_resonance_sample";
    public static final String PROGRESSION_SHADOW_REISHI_CRYSTAL = "progression:shadow_reishi_crystal";
    public static final String PROGRESSION_SEELE_SCHNEIDER_SHARD = "progression:seele_schneider_shard";
    public static final String PROGRESSION_HOLLOW_TRACKING_MARKER = "progression:hollow_tracking_marker";
    public static final String PROGRESSION_ADJUCHAS_REISHI_CORE = "progression:adjuchas_reishi_core";
    public static final String PROGRESSION_DENSE_REISHI_CONDENSATE = "progression:dense_reishi_condensate";
    public static final String PROGRESSION_VOLLSTANDIG_CORE = "progression:vollstandig_core";
    public static final String PROGRESSION_QUINCY_SELECTION_MARK = "progression:quincy_selection_mark";
    public static final String PROGRESSION_SILBERN_DEFENSE_ORDER = "progression:silbern_defense_order";
    public static final String PROGRESSION_QUINCY_ESCORT_REPORT = "progression:quincy_escort_report";
    /**
     * Last progression constant, and both arrays below end with it. A key declared after it must
     * also be appended to each array by hand.
     */
    public static final String PROGRESSION_SCHUTZSTAFFEL_WRIT = "progression:schutzstaffel_writ";

    /**
     * Seventeen progression strings written as literals rather than constants; none equals any
     * current key above. Set.of makes the set unmodifiable and throws IllegalArgumentException on
     * a duplicate or NullPointerException on null, either of which fails class initialization, so
     * each added string must be new and non-null. Set.contains matches by String.equals, so only
     * an exact spelling is a member.
     */
    public static final Set<String> REMOVED_VIRTUAL_KEYS = Set.of(
            "progression:battle_of_wills_fragment",
            "progression:chain_erosion_link",
            "progression:condensed_reiatsu_core",
            "progression:corroded_chain_link",
            "progression:dominant_will",
            "progression:evolution_catalyst",
            "progression:first_hunt_soul_fragment",
            "progression:hogyoku",
            "progression:humanoid_shift_catalyst",
            "progression:humanoid_shift_dominant_will",
            "progression:las_noches_insignia",
            "progression:shrinking_form_condensed_core",
            "progression:shrinking_form_dominant_will",
            "progression:soul",
            "progression:soul_fragment",
            "progression:territory_soul_fragment",
            "progression:throne_hogyoku_fragment"
    );

    /**
     * Exactly the sixty-three progression constants in declaration order, with no item keys and
     * none of the removed strings. The trailing comma after the last entry is legal Java and adds
     * no element.
     */
    public static final String[] HOLLOW_QUEST_VIRTUAL_KEYS = {
            PROGRESSION_DEVOURED_SOUL,
            PROGRESSION_HOLLOW_ESSENCE,
            PROGRESSION_DEMI_HOLLOW_ESSENCE,
            PROGRESSION_CHAIN_EROSION_DEVOURED_SOUL,
            PROGRESSION_FIRST_HUNT_DEVOURED_SOUL,
            PROGRESSION_HOLLOW_BORN_ESSENCE,
            PROGRESSION_GILLIAN_WILL,
            PROGRESSION_FOREST_MENOS_CORE,
            PROGRESSION_FOREST_GILLIAN_WILL,
            PROGRESSION_GILLIAN_ASCENSION_WILL,
            PROGRESSION_ADJUCHAS_EVOLUTION_WILL,
            PROGRESSION_APEX_CORE,
            PROGRESSION_APEX_PREDATOR_CATALYST,
            PROGRESSION_VASTO_LORDE_APEX_CORE,
            PROGRESSION_ARRANCAR_REBIRTH_APEX_CORE,
            PROGRESSION_ARRANCAR_REBIRTH_HOGYOKU_FRAGMENT,
            PROGRESSION_FRACTURED_MASK_PIECE,
            PROGRESSION_MASK_FRACTURE_PIECE,
            PROGRESSION_INNER_CONFLICT_MASK_PIECE,
            PROGRESSION_HOLLOW_MASK,
            PROGRESSION_MENOS_CORE,
            PROGRESSION_MASK_SHARD,
            PROGRESSION_WHITE_DESERT_HOLLOW_ESSENCE,
            PROGRESSION_HUNTING_GROUNDS_MASK_SHARD,
            PROGRESSION_HUNTING_GROUNDS_DEVOURED_SOUL,
            PROGRESSION_TERRITORY_HOLLOW_ESSENCE,
            PROGRESSION_BEAST_HOLLOW_MENOS_CORE,
            PROGRESSION_MENOS_DOMINANT_WILL_SPLINTER,
            PROGRESSION_MENOS_COMPRESSION_CORE,
            PROGRESSION_MENOS_ADJUCHAS_INSTINCT_SHARD,
            PROGRESSION_ADJUCHAS_APEX_INSTINCT_SHARD,
            PROGRESSION_ADJUCHAS_LINEAGE_ORGAN,
            PROGRESSION_ADJUCHAS_TERRITORY_MARK,
            PROGRESSION_ADJUCHAS_VASTO_PRESSURE_CORE,
            PROGRESSION_VASTO_ABYSSAL_CORE,
            PROGRESSION_VASTO_TERRITORY_TIDE,
            PROGRESSION_VASTO_WHITE_MOON_CORE,
            PROGRESSION_VASTO_SONIDO_FANG,
            PROGRESSION_VASTO_APEX_PRESSURE_CORE,
            PROGRESSION_VASTO_RIVAL_CROWN,
            PROGRESSION_CLIMBING_ESPADA_CREST,
            PROGRESSION_BROKEN_ASAUCHI,
            PROGRESSION_DANGAI_REISHI_SAMPLE,
            PROGRESSION_ARRANCAR_INSIGNIA,
            PROGRESSION_ESPADA_CREST,
            PROGRESSION_HOGYOKU_FRAGMENT,
            PROGRESSION_COMBAT_EVALUATION_SEAL,
            PROGRESSION_KIDO_BINDING_SIGIL,
            PROGRESSION_WAR_SIMULATION_REPORT,
            PROGRESSION_CAPTAIN_WITNESS_SEAL,
            PROGRESSION_REISHI_FRAGMENT,
            PROGRESSION_HOLLOW_TRACE_MARKER,
            PROGRESSION_BLUT_RESONANCE_SAMPLE,
            PROGRESSION_SHADOW_REISHI_CRYSTAL,
            PROGRESSION_SEELE_SCHNEIDER_SHARD,
            PROGRESSION_HOLLOW_TRACKING_MARKER,
            PROGRESSION_ADJUCHAS_REISHI_CORE,
            PROGRESSION_DENSE_REISHI_CONDENSATE,
            PROGRESSION_VOLLSTANDIG_CORE,
            PROGRESSION_QUINCY_SELECTION_MARK,
            PROGRESSION_SILBERN_DEFENSE_ORDER,
            PROGRESSION_QUINCY_ESCORT_REPORT,
            PROGRESSION_SCHUTZSTAFFEL_WRIT,
    };

    /**
     * Seventy-four entries: the eleven item keys other than LEGACY_ITEM_ZANPAKUTO_REROLL, then the
     * same sixty-three progression keys as HOLLOW_QUEST_VIRTUAL_KEYS in the same order. For
     * example, index 0 is ITEM_DENREISHINKI, index 10 is ITEM_ELEMENT_BAG_STORAGE and index 11 is
     * PROGRESSION_DEVOURED_SOUL. No string from REMOVED_VIRTUAL_KEYS appears here.
     */
    public static final String[] ALL_KNOWN_VIRTUAL_KEYS = {
            ITEM_DENREISHINKI,
            ITEM_CLAN_REROLL,
            ITEM_CHARACTER_CUSTOMIZATION_REROLL,
            ITEM_ELEMENT_REROLL,
            ITEM_COLOR_REROLL,
            ITEM_ZANPAKUTO_CUSTOMIZATION_REROLL,
            ITEM_SPIRIT_WEAPON_REROLL,
            ITEM_REISHI_SEWING_NEEDLE,
            ITEM_ELEMENT_BAG,
            ITEM_CHARACTER_SLOT,
            ITEM_ELEMENT_BAG_STORAGE,
            PROGRESSION_DEVOURED_SOUL,
            PROGRESSION_HOLLOW_ESSENCE,
            PROGRESSION_DEMI_HOLLOW_ESSENCE,
            PROGRESSION_CHAIN_EROSION_DEVOURED_SOUL,
            PROGRESSION_FIRST_HUNT_DEVOURED_SOUL,
            PROGRESSION_HOLLOW_BORN_ESSENCE,
            PROGRESSION_GILLIAN_WILL,
            PROGRESSION_FOREST_MENOS_CORE,
            PROGRESSION_FOREST_GILLIAN_WILL,
            PROGRESSION_GILLIAN_ASCENSION_WILL,
            PROGRESSION_ADJUCHAS_EVOLUTION_WILL,
            PROGRESSION_APEX_CORE,
            PROGRESSION_APEX_PREDATOR_CATALYST,
            PROGRESSION_VASTO_LORDE_APEX_CORE,
            PROGRESSION_ARRANCAR_REBIRTH_APEX_CORE,
            PROGRESSION_ARRANCAR_REBIRTH_HOGYOKU_FRAGMENT,
            PROGRESSION_FRACTURED_MASK_PIECE,
            PROGRESSION_MASK_FRACTURE_PIECE,
            PROGRESSION_INNER_CONFLICT_MASK_PIECE,
            PROGRESSION_HOLLOW_MASK,
            PROGRESSION_MENOS_CORE,
            PROGRESSION_MASK_SHARD,
            PROGRESSION_WHITE_DESERT_HOLLOW_ESSENCE,
            PROGRESSION_HUNTING_GROUNDS_MASK_SHARD,
            PROGRESSION_HUNTING_GROUNDS_DEVOURED_SOUL,
            PROGRESSION_TERRITORY_HOLLOW_ESSENCE,
            PROGRESSION_BEAST_HOLLOW_MENOS_CORE,
            PROGRESSION_MENOS_DOMINANT_WILL_SPLINTER,
            PROGRESSION_MENOS_COMPRESSION_CORE,
            PROGRESSION_MENOS_ADJUCHAS_INSTINCT_SHARD,
            PROGRESSION_ADJUCHAS_APEX_INSTINCT_SHARD,
            PROGRESSION_ADJUCHAS_LINEAGE_ORGAN,
            PROGRESSION_ADJUCHAS_TERRITORY_MARK,
            PROGRESSION_ADJUCHAS_VASTO_PRESSURE_CORE,
            PROGRESSION_VASTO_ABYSSAL_CORE,
            PROGRESSION_VASTO_TERRITORY_TIDE,
            PROGRESSION_VASTO_WHITE_MOON_CORE,
            PROGRESSION_VASTO_SONIDO_FANG,
            PROGRESSION_VASTO_APEX_PRESSURE_CORE,
            PROGRESSION_VASTO_RIVAL_CROWN,
            PROGRESSION_CLIMBING_ESPADA_CREST,
            PROGRESSION_BROKEN_ASAUCHI,
            PROGRESSION_DANGAI_REISHI_SAMPLE,
            PROGRESSION_ARRANCAR_INSIGNIA,
            PROGRESSION_ESPADA_CREST,
            PROGRESSION_HOGYOKU_FRAGMENT,
            PROGRESSION_COMBAT_EVALUATION_SEAL,
            PROGRESSION_KIDO_BINDING_SIGIL,
            PROGRESSION_WAR_SIMULATION_REPORT,
            PROGRESSION_CAPTAIN_WITNESS_SEAL,
            PROGRESSION_REISHI_FRAGMENT,
            PROGRESSION_HOLLOW_TRACE_MARKER,
            PROGRESSION_BLUT_RESONANCE_SAMPLE,
            PROGRESSION_SHADOW_REISHI_CRYSTAL,
            PROGRESSION_SEELE_SCHNEIDER_SHARD,
            PROGRESSION_HOLLOW_TRACKING_MARKER,
            PROGRESSION_ADJUCHAS_REISHI_CORE,
            PROGRESSION_DENSE_REISHI_CONDENSATE,
            PROGRESSION_VOLLSTANDIG_CORE,
            PROGRESSION_QUINCY_SELECTION_MARK,
            PROGRESSION_SILBERN_DEFENSE_ORDER,
            PROGRESSION_QUINCY_ESCORT_REPORT,
            PROGRESSION_SCHUTZSTAFFEL_WRIT,
    };

    /**
     * Private and empty so no instance can be created from outside the class.
     */
    private BleachInventoryKeys() {
    }
}
