/*
 * Builds, at class load, a fixed registry that maps wearable gear ids to male and female model and
 * texture identifiers in the bleachcraft namespace. Each entry is then expanded into sixteen
 * descriptors per body, one for each damage stage. The static block must run before DESCRIPTORS is
 * initialised, because buildDescriptors copies BY_ID as it stands at that moment. Callers resolve
 * a raw id, a body and a damage stage to a ResolvedAsset that carries the runtime model name and a
 * BoneMask, and effectiveMask may swap that mask based on the other equipped pieces. sourceModels
 * lists every geometry file that needs loading.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.minecraft.resources.Identifier;

public final class BleachWearableAssetCatalog {
  /**
   * Registration-ordered map from canonical id to its gendered asset, filled only by asset()
   * during static initialisation. A second put for the same id would replace the value but keep
   * the id's first position.
   */
  private static final Map<String, GenderedAsset> BY_ID = new LinkedHashMap<>();

  static {
    // The three Urahara pieces share one geometry and one texture; maskFor gives each piece an
    // exact mask so only its own bones are drawn.
    for (String piece : List.of("shirt", "jacket", "pants")) {
      String id = "clothing_urahara_master_" + piece;
      asset(id, "geo/clothing_urahara_master.geo.json", "geo/clothing_urahara_master_female.geo.json",
          "gear/clothing_urahara_master.png", "gear/clothing_urahara_master_female.png");
    }
    // Both Cangdu pieces reuse one texture for the male and female bodies; only the geometry
    // differs.
    for (String piece : List.of("cangdu_uniform_shirt", "cangdu_uniform_pants")) {
      asset(piece, "geo/armor_sternritter_cangdu.geo.json", "geo/armor_sternritter_cangdu_female.geo.json",
          "gear/armor_sternritter_cangdu.png", "gear/armor_sternritter_cangdu.png");
    }
    for (String color : List.of("blue", "green", "purple", "grey")) {
      // Maps the colour in the id to the colour in the texture file name: green uses the default
      // texture and grey uses the 'gray' spelling, while the others pass through unchanged. For
      // example, floral_shirt_grey reads gear/clothing_chad_floral_gray.png and floral_shirt_green
      // reads gear/clothing_chad_floral_default.png.
      String textureColor = color.equals("green") ? "default" : color.equals("grey") ? "gray" : color;
      String texture = "gear/clothing_chad_floral_" + textureColor + ".png";
      asset("floral_shirt_" + color, "geo/clothing_chad_floral.geo.json",
          "geo/clothing_chad_floral_female.geo.json", texture, texture);
    }
    // Black trousers reuse the floral geometry with the default floral texture. Their mask comes
    // from the catalog slot in maskFor, which decides which part of the shared geometry is drawn.
    asset("black_trousers", "geo/clothing_chad_floral.geo.json",
        "geo/clothing_chad_floral_female.geo.json", "gear/clothing_chad_floral_default.png",
        "gear/clothing_chad_floral_default.png");

    asset("askin_uniform_shirt", "geo/armor_sternritter_askin.geo.json",
        "geo/armor_sternritter_askin_female.geo.json", "gear/armor_askin_texture.png",
        "gear/armor_askin_texture_female.png");
    asset("askin_uniform_pants", "geo/armor_sternritter_askin.geo.json",
        "geo/armor_sternritter_askin_female.geo.json", "gear/armor_askin_texture.png",
        "gear/armor_askin_texture_female.png");
    asset("gremmy_uniform_shirt", "geo/armor_sternritter_gremmy.geo.json",
        "geo/armor_sternritter_gremmy_female.geo.json", "gear/armor_gremmy_texture.png",
        "gear/armor_gremmy_texture_female.png");
    asset("gremmy_uniform_pants", "geo/armor_sternritter_gremmy.geo.json",
        "geo/armor_sternritter_gremmy_female.geo.json", "gear/armor_gremmy_texture.png",
        "gear/armor_gremmy_texture_female.png");
    // The male Bambietta body falls back to the Quincy trainee geometry and texture, while the
    // female body has its own.
    asset("bambietta_uniform_shirt", "geo/armor_quincy_trainee.geo.json",
        "geo/armor_sternritter_bambietta_female.geo.json", "gear/armor_quincy_texture_trainee.png",
        "gear/armor_bambietta_texture_female.png");
    asset("bambietta_uniform_pants", "geo/armor_quincy_trainee.geo.json",
        "geo/armor_sternritter_bambietta_female.geo.json", "gear/armor_quincy_texture_trainee.png",
        "gear/armor_bambietta_texture_female.png");
    asset("bazzb_uniform_shirt", "geo/armor_sternritter_bazzb.geo.json",
        "geo/armor_sternritter_bazzb_female.geo.json", "gear/armor_bazzb_male_texture.png",
        "gear/armor_bazzb_female_texture.png");
    asset("bazzb_uniform_pants", "geo/armor_sternritter_bazzb.geo.json",
        "geo/armor_sternritter_bazzb_female.geo.json", "gear/armor_bazzb_male_texture.png",
        "gear/armor_bazzb_female_texture.png");
    asset("lillebarro_uniform_shirt", "geo/armor_sternritter_lillebarro.geo.json",
        "geo/armor_sternritter_lillebarro_female.geo.json", "gear/armor_sternritter_lillebarro_texture.png",
        "gear/armor_sternritter_lillebarro_texture.png");
    asset("lillebarro_uniform_pants", "geo/armor_sternritter_lillebarro.geo.json",
        "geo/armor_sternritter_lillebarro_female.geo.json", "gear/armor_sternritter_lillebarro_texture.png",
        "gear/armor_sternritter_lillebarro_texture.png");
    asset("najahkoop_uniform_shirt", "geo/armor_sternritter_najahkoop.geo.json",
        "geo/armor_sternritter_najahkoop_female.geo.json", "gear/armor_najahkoop_texture.png",
        "gear/armor_najahkoop_texture.png");
    asset("najahkoop_uniform_pants", "geo/armor_sternritter_najahkoop.geo.json",
        "geo/armor_sternritter_najahkoop_female.geo.json", "gear/armor_najahkoop_texture.png",
        "gear/armor_najahkoop_texture.png");
    asset("uryu_uniform_shirt", "geo/armor_sternritter_uryu.geo.json",
        "geo/armor_sternritter_uryu_female.geo.json", "gear/armor_uryu_texture.png",
        "gear/armor_uryu_texture.png");
    asset("uryu_uniform_pants", "geo/armor_sternritter_uryu.geo.json",
        "geo/armor_sternritter_uryu_female.geo.json", "gear/armor_uryu_texture.png",
        "gear/armor_uryu_texture.png");
    for (String piece : List.of("giselle_uniform_shirt", "giselle_uniform_pants")) {
      asset(piece, "geo/armor_sternritter_giselle.geo.json",
          "geo/armor_sternritter_giselle_female.geo.json",
          "gear/armor_sternritter_giselle.png", "gear/armor_sternritter_giselle.png");
    }

    // Most shihakusho variants below share the base male and female geometry and differ by
    // texture; Oetsu and the Yayahara female body are the exceptions. sourceModels also adds
    // damaged versions of the base pair.
    asset("shihakusho_kimono", "geo/armor_shihakusho_male.geo.json",
        "geo/armor_shihakusho_female.geo.json", "gear/armor_shihakusho_male.png",
        "gear/armor_shihakusho_female.png");
    asset("shihakusho_hakama", "geo/armor_shihakusho_male.geo.json",
        "geo/armor_shihakusho_female.geo.json", "gear/armor_shihakusho_male.png",
        "gear/armor_shihakusho_female.png");
    asset("shihakusho_sleeveless", "geo/armor_shihakusho_male.geo.json",
        "geo/armor_shihakusho_female.geo.json", "gear/shihakusho_sleeveless.png",
        "gear/shihakusho_sleeveless_female.png");
    asset("shihakusho_open_chest", "geo/armor_shihakusho_male.geo.json",
        "geo/armor_shihakusho_female.geo.json", "gear/shihakusho_open_chest.png",
        "gear/shihakusho_open_chest.png");
    asset("shihakusho_soifon_kimono", "geo/armor_shihakusho_male.geo.json",
        "geo/armor_shihakusho_female.geo.json", "gear/shihakusho_soifon.png",
        "gear/shihakusho_soifon.png");
    asset("shihakusho_soifon_hakama", "geo/armor_shihakusho_male.geo.json",
        "geo/armor_shihakusho_female.geo.json", "gear/shihakusho_soifon.png",
        "gear/shihakusho_soifon.png");
    // Yayahara pieces pair the standard male geometry and texture with a dedicated female geometry
    // and texture.
    asset("shihakusho_yayahara_kimono", "geo/armor_shihakusho_male.geo.json",
        "geo/armor_shihakusho_yayahara.geo.json", "gear/armor_shihakusho_male.png",
        "gear/shihakusho_yayahara.png");
    asset("shihakusho_yayahara_hakama", "geo/armor_shihakusho_male.geo.json",
        "geo/armor_shihakusho_yayahara.geo.json", "gear/armor_shihakusho_male.png",
        "gear/shihakusho_yayahara.png");
    asset("shihakusho_oetsu_kimono", "geo/armor_shihakusho_oetsu.geo.json",
        "geo/armor_shihakusho_oetsu_female.geo.json", "gear/shihakusho_oetsu.png",
        "gear/shihakusho_oetsu.png");
    asset("shihakusho_oetsu_hakama", "geo/armor_shihakusho_oetsu.geo.json",
        "geo/armor_shihakusho_oetsu_female.geo.json", "gear/shihakusho_oetsu.png",
        "gear/shihakusho_oetsu.png");
    asset("trainee_kimono", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json",
        "gear/armor_trainee_male.png", "gear/armor_trainee_female.png");
    asset("trainee_hakama", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json",
        "gear/armor_trainee_male.png", "gear/armor_trainee_female.png");
    asset("quincy_trainee_kimono", "geo/armor_quincy_trainee.geo.json",
        "geo/armor_quincy_trainee_female.geo.json", "gear/armor_quincy_texture_trainee.png",
        "gear/armor_quincy_texture_trainee.png");
    asset("quincy_trainee_legs", "geo/armor_quincy_trainee.geo.json",
        "geo/armor_quincy_trainee_female.geo.json", "gear/armor_quincy_texture_trainee.png",
        "gear/armor_quincy_texture_trainee.png");
    // The full set gets TORSO_AND_LEGS from maskFor, and effectiveMask narrows it when a fifth
    // division captain coat is also worn.
    asset("shihakusho_set", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json",
        "gear/armor_shihakusho_male.png", "gear/armor_shihakusho_female.png");
    asset("royal_ichigo_outfit", "geo/royal_ichigo_outfit.geo.json",
        "geo/royal_ichigo_outfit_female.geo.json", "gear/royal_ichigo_outfit.png",
        "gear/royal_ichigo_outfit_female.png");
    // Paths are derived from the id. For renji_halloween_outfit they are
    // geo/renji_halloween_outfit.geo.json for the male body,
    // geo/renji_halloween_outfit_female.geo.json for the female body, and the single texture
    // gear/renji_halloween_outfit.png for both.
    for (String outfit : List.of("renji_halloween_outfit", "uryu_vampire_costume",
        "gin_halloween_outfit", "grimmjow_halloween_outfit", "orihime_halloween_costume",
        "yoruichi_halloween_outfit", "soi_fon_halloween_outfit", "rukia_halloween_costume")) {
      asset(outfit, "geo/" + outfit + ".geo.json", "geo/" + outfit + "_female.geo.json",
          "gear/" + outfit + ".png", "gear/" + outfit + ".png");
    }
    // Single-body outfits: the flag says which body exists, and bodyLocked checks it against the
    // catalog before registering. The false call gives a male-only entry.
    bodyLocked("ichigo_halloween_outfit", false);
    bodyLocked("orihime_halloween_costume_2", true);
    bodyLocked("rangiku_halloween_outfit", true);
    for (String outfit : List.of("res_grimmjow", "res_starrk", "res_harribel", "res_ggio", "res_dordoni")) {
      asset(outfit, "geo/" + outfit + ".geo.json", "geo/" + outfit + "_female.geo.json",
          "gear/" + outfit + ".png", "gear/" + outfit + ".png");
    }

    // Headwear and accessories register the same geometry for both bodies, so no female geometry
    // file is needed.
    asset("quincy_hat", "geo/armor_quincy_hat.geo.json", "geo/armor_quincy_hat.geo.json",
        "gear/quincy_hat.png", "gear/quincy_hat.png");
    asset("quincy_hat_giselle", "geo/armor_quincy_hat_giselle.geo.json",
        "geo/armor_quincy_hat_giselle.geo.json", "gear/quincy_hat.png", "gear/quincy_hat.png");
    asset("fifth_div_captain", "geo/armor_5th_div_captain.geo.json",
        "geo/armor_5th_div_captain_female.geo.json", "gear/armor_5th_div_captain.png",
        "gear/armor_5th_div_captain_female.png");
    asset("sixth_div_captain", "geo/armor_6th_div_captain.geo.json",
        "geo/armor_6th_div_captain_female.geo.json", "gear/armor_6th_div_captain.png",
        "gear/armor_6th_div_captain_female.png");
    asset("eleventh_div_captain", "geo/armor_11th_div_captain.geo.json",
        "geo/armor_11th_div_captain_female.geo.json", "gear/armor_11th_div_captain.png",
        "gear/armor_11th_div_captain_female.png");
    asset("arrancar_garb_starrk_torso", "geo/arrancar_garb_starrk.geo.json",
        "geo/arrancar_garb_starrk_female.geo.json", "gear/arrancar_garb_starrk.png",
        "gear/arrancar_garb_starrk.png");
    asset("arrancar_garb_starrk_pants", "geo/arrancar_garb_starrk.geo.json",
        "geo/arrancar_garb_starrk_female.geo.json", "gear/arrancar_garb_starrk.png",
        "gear/arrancar_garb_starrk.png");
    // Harribel garb reuses the Starrk male geometry and texture; only the female body has Harribel
    // files.
    asset("arrancar_garb_harribel_torso", "geo/arrancar_garb_starrk.geo.json",
        "geo/arrancar_garb_harribel.geo.json", "gear/arrancar_garb_starrk.png",
        "gear/arrancar_garb_harribel.png");
    asset("arrancar_garb_harribel_pants", "geo/arrancar_garb_starrk.geo.json",
        "geo/arrancar_garb_harribel.geo.json", "gear/arrancar_garb_starrk.png",
        "gear/arrancar_garb_harribel.png");
    asset("arrancar_garb_grimmjow_torso", "geo/arrancar_garb_grimmjow.geo.json",
        "geo/arrancar_garb_grimmjow_female.geo.json", "gear/arrancar_garb_grimmjow.png",
        "gear/arrancar_garb_grimmjow.png");
    asset("arrancar_garb_grimmjow_pants", "geo/arrancar_garb_grimmjow.geo.json",
        "geo/arrancar_garb_grimmjow_female.geo.json", "gear/arrancar_garb_grimmjow.png",
        "gear/arrancar_garb_grimmjow.png");
    asset("clothing_shinji_shirt", "geo/clothing_shinji_1_master.geo.json",
        "geo/clothing_shinji_1_female_master.geo.json", "gear/clothing_shinji_1_master.png",
        "gear/clothing_shinji_1_master.png");
    asset("clothing_shinji_jacket", "geo/clothing_shinji_1_master.geo.json",
        "geo/clothing_shinji_1_female_master.geo.json", "gear/clothing_shinji_1_master.png",
        "gear/clothing_shinji_1_master.png");
    asset("clothing_shinji_pants", "geo/clothing_shinji_1_master.geo.json",
        "geo/clothing_shinji_1_female_master.geo.json", "gear/clothing_shinji_1_master.png",
        "gear/clothing_shinji_1_master.png");
    asset("clothing_aizen_sealed_shirt", "geo/clothing_aizen_sealed.geo.json",
        "geo/clothing_aizen_sealed_female.geo.json", "gear/clothing_aizen_sealed.png",
        "gear/clothing_aizen_sealed_female.png");
    asset("clothing_aizen_sealed_pants", "geo/clothing_aizen_sealed.geo.json",
        "geo/clothing_aizen_sealed_female.geo.json", "gear/clothing_aizen_sealed.png",
        "gear/clothing_aizen_sealed_female.png");
    asset("clothing_aizen_eyepatch", "geo/clothing_aizen_eyepatch.geo.json",
        "geo/clothing_aizen_eyepatch.geo.json", "gear/clothing_aizen_eyepatch.png",
        "gear/clothing_aizen_eyepatch.png");
    asset("clothing_ryuken_master_shirt", "geo/clothing_ryuken_master.geo.json",
        "geo/clothing_ryuken_master_female.geo.json", "gear/clothing_ryuken_master.png",
        "gear/clothing_ryuken_master.png");
    asset("clothing_ryuken_master_jacket", "geo/clothing_ryuken_master.geo.json",
        "geo/clothing_ryuken_master_female.geo.json", "gear/clothing_ryuken_master.png",
        "gear/clothing_ryuken_master.png");
    asset("clothing_ryuken_master_pants", "geo/clothing_ryuken_master.geo.json",
        "geo/clothing_ryuken_master_female.geo.json", "gear/clothing_ryuken_master.png",
        "gear/clothing_ryuken_master.png");
    asset("oetsu_puffer_squad0", "geo/armor_oetsu_puffer_squad0.geo.json",
        "geo/armor_oetsu_puffer_squad0_female.geo.json", "gear/armor_oetsu_captain.png",
        "gear/armor_oetsu_captain.png");
    asset("clothing_white_puffer", "geo/clothing_white_puffer.geo.json",
        "geo/clothing_white_puffer.geo.json", "gear/clothing_white_puffer.png",
        "gear/clothing_white_puffer.png");
    asset("clothing_white_bandana", "geo/clothing_bandana.geo.json", "geo/clothing_bandana.geo.json",
        "gear/clothing_bandana.png", "gear/clothing_bandana.png");
    asset("clothing_oetsu_glasses", "geo/clothing_glasses_oetsu.geo.json",
        "geo/clothing_glasses_oetsu.geo.json", "gear/clothing_glasses_oetsu.png",
        "gear/clothing_glasses_oetsu.png");
    asset("clothing_goggles_najahkoop", "geo/clothing_goggles_najahkoop.geo.json",
        "geo/clothing_goggles_najahkoop.geo.json", "gear/clothing_goggles_najahkoop.png",
        "gear/clothing_goggles_najahkoop.png");
    asset("clothing_goggles_tosen", "geo/clothing_goggles_tosen.geo.json",
        "geo/clothing_goggles_tosen.geo.json", "gear/clothing_goggles_tosen.png",
        "gear/clothing_goggles_tosen.png");
    asset("hat_shunsui", "geo/hat_shunsui.geo.json", "geo/hat_shunsui.geo.json",
        "gear/hat_shunsui.png", "gear/hat_shunsui.png");
    asset("hat_rukia_headscarf", "geo/hat_rukia_headscarf.geo.json",
        "geo/hat_rukia_headscarf.geo.json", "gear/hat_rukia_headscarf.png",
        "gear/hat_rukia_headscarf.png");
    asset("hat_mask_masculine", "geo/hat_mask_masculine.geo.json",
        "geo/hat_mask_masculine.geo.json", "gear/hat_mask_masculine.png",
        "gear/hat_mask_masculine.png");
    asset("hat_kisuke", "geo/hat_kisuke.geo.json", "geo/hat_kisuke.geo.json",
        "gear/hat_kisuke.png", "gear/hat_kisuke.png");
    asset("senjumaru_arms", "geo/senjumaru_arms.geo.json", "geo/senjumaru_arms.geo.json",
        "gear/senjumaru_arms.png", "gear/senjumaru_arms.png");

    // NPC outfits use one geometry file for both bodies, unlike the halloween loop, which appends
    // _female for the female body.
    for (String outfit : List.of("yoruichi_npc_outfit", "candice_npc_outfit")) {
      asset(outfit, "geo/" + outfit + ".geo.json", "geo/" + outfit + ".geo.json",
          "gear/" + outfit + ".png", "gear/" + outfit + ".png");
    }
  }

  /**
   * Selects which bones of a wearable geometry are drawn. An empty root set means every bone is
   * drawn. A non-exact mask draws each named root bone and its whole subtree. An exact mask draws
   * only bones whose own names are listed, with nothing inherited from parents.
   */
  public enum BoneMask {
    /**
     * With empty roots, allows and includesAnchor accept every bone and every anchor.
     */
    ALL(false, Set.of()),
    TORSO(false, Set.of("bipedBody", "bipedRightArm", "rightNormal", "rightSmall", "bipedLeftArm", "leftNormal", "leftSmall")),
    UNIFORM_TORSO(false, Set.of("bipedHead", "bipedBody", "bipedRightArm", "rightNormal",
        "rightSmall", "bipedLeftArm", "leftNormal", "leftSmall")),
    TORSO_NO_ARMS(false, Set.of("bipedBody")),
    LEGS(false, Set.of("bipedLeftLeg", "bipedRightLeg", "armorLeftLeg", "armorRightLeg")),
    HEAD(false, Set.of("bipedHead")),
    EXACT_MASCULINE_MASK(true, Set.of("hat")),
    EXACT_SHIRT(true, Set.of("shirt_torso", "shirt_tie", "shirt_torso_right_sleeve", "shirt_torso_left_sleeve")),
    EXACT_JACKET(true, Set.of("jacket_torso_outer", "jacket_torso_outer_right_sleeve",
        "jacket_torso_outer_left_sleeve")),
    /**
     * This mask includes a belt bone whose name contains 'torso', so includesAnchor also accepts
     * bipedBody for pants.
     */
    EXACT_PANTS(true, Set.of("jacket_belt_torso_outer", "bipedLeftLeg", "bipedRightLeg")),
    EXACT_URAHARA_SHIRT(
        true, Set.of("shirt_torso", "shirt_torso_right_sleeve", "shirt_torso_left_sleeve", "shirt_breast")),
    EXACT_URAHARA_JACKET(true, Set.of(
        "jacket_torso_outer", "jacket_torso_outer_right_sleeve", "jacket_torso_outer_left_sleeve", "jacket_breast")),
    EXACT_RYUKEN_SHIRT(
        true, Set.of("shirt_torso", "shirt_torso_right_sleeve", "shirt_torso_left_sleeve", "shirt_breast")),
    EXACT_RYUKEN_JACKET(true, Set.of(
        "jacket_torso_outer", "jacket_torso_outer_right_sleeve", "jacket_torso_outer_left_sleeve", "jacket_breast")),
    TORSO_AND_LEGS(false, Set.of(
        "bipedBody", "bipedRightArm", "rightNormal", "rightSmall", "bipedLeftArm", "leftNormal", "leftSmall",
        "bipedLeftLeg", "bipedRightLeg", "armorLeftLeg", "armorRightLeg")),
    TORSO_NO_ARMS_AND_LEGS(false, Set.of(
        "bipedBody", "bipedLeftLeg", "bipedRightLeg", "armorLeftLeg", "armorRightLeg"));

    private final boolean exact;
    /**
     * Bone names this mask is rooted at; an empty set means no restriction.
     */
    private final Set<String> roots;

    BoneMask(boolean exact, Set<String> roots) {
        this.exact = exact;
        this.roots = roots;
    }

    /**
     * Decides one bone during a tree walk, given whether its parent was allowed for inheritance.
     * Example: TORSO on bipedBody with parentAllowed false returns true because the name is a
     * root. A child of bipedBody then arrives with parentAllowed true and passes through the
     * !exact branch. With EXACT_SHIRT, an unlisted child of shirt_torso returns false.
     */
    boolean allows(String boneName, boolean parentAllowed) {
        return roots.isEmpty() || !exact && parentAllowed || roots.contains(boneName);
    }

    /**
     * Computes the parentAllowed flag to hand to this bone's children. Exact masks always return
     * false, so every descendant must be listed by name. Non-exact masks pass true once an
     * ancestor or the bone itself was a root, or when the roots are empty.
     */
    boolean childParentAllowed(String boneName, boolean parentAllowed) {
        return !exact && (parentAllowed || roots.isEmpty() || roots.contains(boneName));
    }

    /**
     * Tells whether the named anchor counts as covered by this mask. Anchors listed as roots are
     * accepted, plus anchors implied by part names. E.g. EXACT_JACKET has no bipedBody root, but
     * jacket_torso_outer contains 'torso', so bipedBody qualifies. Its right_sleeve root likewise
     * admits the three right-arm anchors.
     */
    boolean includesAnchor(String anchorName) {
        if (roots.isEmpty()) return true;
        if (roots.contains(anchorName)) return true;
        return switch (anchorName) {
            // Only the masculine mask's 'hat' root is tied to the head anchor; HEAD already
            // matches bipedHead by name above.
            case "bipedHead" -> this == EXACT_MASCULINE_MASK;
            case "bipedBody" -> roots.stream().anyMatch(root -> root.contains("torso"));
            case "bipedRightArm", "rightNormal", "rightSmall" -> roots.stream().anyMatch(root ->
                root.contains("right_sleeve") || "bipedRightArm".equals(root)
                    || "rightNormal".equals(root) || "rightSmall".equals(root));
            case "bipedLeftArm", "leftNormal", "leftSmall" -> roots.stream().anyMatch(root ->
                root.contains("left_sleeve") || "bipedLeftArm".equals(root)
                    || "leftNormal".equals(root) || "leftSmall".equals(root));
            // Any other anchor that is not a root is excluded; LEGS passes its leg anchors
            // earlier, by name.
            default -> false;
        };
    }
  }

  /**
   * One drawable variant: the source geometry, its extension-less runtime model name, the body's
   * texture, the default mask for the id and the damage stage index it was built for.
   */
  public record ResolvedAsset(String id, Identifier sourceModel, Identifier runtimeModel, Identifier texture,
      BoneMask mask, int damageStage) {
  }

  /**
   * Holds sixteen precomputed descriptors per body, indexed by damage stage, so resolving
   * allocates nothing.
   */
  private record DescriptorSet(ResolvedAsset[] male, ResolvedAsset[] female) {
    private DescriptorSet(String id, GenderedAsset asset) {
        this(forBody(id, asset, false), forBody(id, asset, true));
    }

    /**
     * Indexes the array directly, so code must lie in 0 to 15 or an ArrayIndexOutOfBoundsException
     * is thrown. A body the asset lacks yields null.
     */
    private ResolvedAsset get(boolean femaleBody, int code) {
        return (femaleBody ? female : male)[code];
    }

    private static ResolvedAsset[] forBody(String id, GenderedAsset asset, boolean female) {
        // Left all null when the asset has no model or texture for this body.
        ResolvedAsset[] descriptors = new ResolvedAsset[16];
        if (asset.has(female)) {
            Identifier model = female ? asset.femaleModel() : asset.maleModel();
            Identifier texture = female ? asset.femaleTexture() : asset.maleTexture();
            // The model, runtime name and mask are computed once and shared by all sixteen stages;
            // the entries differ only in damageStage.
            Identifier runtime = runtimeModel(model);
            BoneMask mask = maskFor(id);
            for (int code = 0; code < descriptors.length; code++) {
                descriptors[code] = new ResolvedAsset(id, model, runtime, texture, mask, code);
            }
        }
        return descriptors;
    }
  }

  public record GenderedAsset(Identifier maleModel, Identifier femaleModel, Identifier maleTexture,
      Identifier femaleTexture) {
    /**
     * True only when both the model and the texture for that body are set; bodyLocked entries
     * leave one side's pair null.
     */
    public boolean has(boolean female) {
        return (female ? femaleModel : maleModel) != null && (female ? femaleTexture : maleTexture) != null;
    }
  }

  /**
   * Must stay declared after the static block: Java runs static initialisers in textual order, and
   * buildDescriptors only sees ids already in BY_ID.
   */
  private static final Map<String, DescriptorSet> DESCRIPTORS = buildDescriptors();

  private BleachWearableAssetCatalog() {}

  /**
   * Resolves through the canonical id. Returns null for an unknown id, or when the body has no
   * asset, which is detected from the stage 0 slot. Otherwise GearDamageState decodes the stage
   * code for this id from the encoded string.
   */
  public static ResolvedAsset resolve(String rawId, boolean female, String encodedDamageStages) {
    String id = BleachWearableCatalog.canonicalId(rawId);
    DescriptorSet descriptors = id == null ? null : DESCRIPTORS.get(id);
    if (descriptors == null || descriptors.get(female, 0) == null) {
        return null;
    }
    return descriptors.get(female, GearDamageState.getCode(encodedDamageStages, id));
  }

    /**
     * Integer variant: the stage goes through GearDamageState.clampCode before indexing. A missing
     * body still returns null, because that body's array holds only nulls.
     */
    public static ResolvedAsset resolve(String rawId, boolean female, int damageStage) {
        String id = BleachWearableCatalog.canonicalId(rawId);
        DescriptorSet descriptors = id == null ? null : DESCRIPTORS.get(id);
        return descriptors == null ? null
            : descriptors.get(female, GearDamageState.clampCode(damageStage));
    }

  /**
   * Expands each registered asset into its DescriptorSet, in registration order, behind an
   * unmodifiable wrapper.
   */
  private static Map<String, DescriptorSet> buildDescriptors() {
    Map<String, DescriptorSet> descriptors = new LinkedHashMap<>();
    BY_ID.forEach((id, asset) -> descriptors.put(id, new DescriptorSet(id, asset)));
    return Collections.unmodifiableMap(descriptors);
  }

  /**
   * Read-only view over BY_ID in registration order; writes through it throw
   * UnsupportedOperationException.
   */
  public static Map<String, GenderedAsset> all() {
    return Collections.unmodifiableMap(BY_ID);
  }

  /**
   * Collects each distinct geometry. The LinkedHashSet drops repeats, so
   * armor_shihakusho_male.geo.json, used by many ids, appears once; the null sides of body-locked
   * entries are skipped.
   */
  public static Set<Identifier> sourceModels() {
    LinkedHashSet<Identifier> models = new LinkedHashSet<>();
    for (GenderedAsset asset : BY_ID.values()) {
      if (asset.maleModel() != null) models.add(asset.maleModel());
      if (asset.femaleModel() != null) models.add(asset.femaleModel());
    }
    // Damaged shihakusho models are not registered as assets but still need loading.
    models.add(id("geo/armor_shihakusho_male_damaged.geo.json"));
    models.add(id("geo/armor_shihakusho_female_damaged.geo.json"));
    return Collections.unmodifiableSet(models);
  }

  /**
   * Returns the bone mask to use for a resolved wearable asset given the other equipped pieces.
   * A fifth division captain coat, or separate legwear under the Soi Fon kimono, narrows
   * shihakusho masks; otherwise the asset's own mask applies. A null asset yields ALL.
   */
  public static BoneMask effectiveMask(ResolvedAsset asset, List<HumanoidPlayerRenderSnapshot.WearableState> equipped) {
    // A null asset returns before equipped is read.
    if (asset == null) return BoneMask.ALL;
    // Both flags scan the whole equipped list, which may include the asset itself.
    boolean fifthCaptain = equipped.stream().anyMatch(piece -> "fifth_div_captain".equals(piece.id()));
    boolean hasLegs = equipped.stream().anyMatch(piece -> piece.slot() == BleachWearableCatalog.Slot.LEGS);
    // Checked first because the set covers arms as well as legs. With the coat, arms are removed
    // but legs kept: shihakusho_set plus fifth_div_captain yields TORSO_NO_ARMS_AND_LEGS.
    if ("shihakusho_set".equals(asset.id()) && fifthCaptain) {
      return BoneMask.TORSO_NO_ARMS_AND_LEGS;
    }
    boolean shihakushoTorso = isShihakushoTorso(asset.id());
    // && binds tighter than ||, so the legwear requirement applies only to the Soi Fon kimono. A
    // shihakusho_kimono under the captain coat yields TORSO_NO_ARMS, while
    // shihakusho_soifon_kimono with no LEGS piece keeps its default mask.
    if (shihakushoTorso
        && (fifthCaptain || "shihakusho_soifon_kimono".equals(asset.id()) && hasLegs)) {
      return BoneMask.TORSO_NO_ARMS;
    }
    return asset.mask();
  }

  /**
   * Explicit ids are checked before the suffix rule and the slot rule, so they win wherever an id
   * could match more than one test.
   */
  private static BoneMask maskFor(String id) {
    if ("hat_mask_masculine".equals(id)) return BoneMask.EXACT_MASCULINE_MASK;
    if ("clothing_urahara_master_shirt".equals(id)) return BoneMask.EXACT_URAHARA_SHIRT;
    if ("clothing_urahara_master_jacket".equals(id)) return BoneMask.EXACT_URAHARA_JACKET;
    if ("clothing_urahara_master_pants".equals(id)) return BoneMask.EXACT_PANTS;
    if ("sixth_div_captain".equals(id)) return BoneMask.UNIFORM_TORSO;
    if ("shihakusho_set".equals(id)) return BoneMask.TORSO_AND_LEGS;
    if ("clothing_ryuken_master_shirt".equals(id)) return BoneMask.EXACT_RYUKEN_SHIRT;
    if ("clothing_ryuken_master_jacket".equals(id)) return BoneMask.EXACT_RYUKEN_JACKET;
    if ("clothing_shinji_shirt".equals(id)) return BoneMask.EXACT_SHIRT;
    if ("clothing_shinji_jacket".equals(id)) return BoneMask.EXACT_JACKET;
    // Shinji and Ryuken pants share the Urahara exact pants mask, which also keeps the belt bone.
    if ("clothing_shinji_pants".equals(id) || "clothing_ryuken_master_pants".equals(id)) {
      return BoneMask.EXACT_PANTS;
    }
    // Any other id ending in _uniform_shirt, e.g. askin_uniform_shirt, also draws the head bone;
    // the matching pants fall through to the slot rule.
    if (id.endsWith("_uniform_shirt")) return BoneMask.UNIFORM_TORSO;
    BleachWearableCatalog.Slot slot = BleachWearableCatalog.requiredSlot(id);
    // Ids with no required slot in the catalog draw every bone.
    if (slot == null) return BoneMask.ALL;
    // The switch expression has no default, so the compiler requires a case for every Slot
    // constant; adding a slot means adding a case here.
    return switch (slot) {
      case HEAD, FACE -> BoneMask.HEAD;
      case TORSO, TORSO_OUTER -> BoneMask.TORSO;
      case LEGS -> BoneMask.LEGS;
      case BACK, OUTFIT -> BoneMask.ALL;
    };
  }

  /**
   * The six top pieces that effectiveMask may strip arms from; hakama and the full set are
   * excluded.
   */
  private static boolean isShihakushoTorso(String id) {
    return "shihakusho_kimono".equals(id) || "shihakusho_sleeveless".equals(id)
        || "shihakusho_open_chest".equals(id) || "shihakusho_soifon_kimono".equals(id)
        || "shihakusho_yayahara_kimono".equals(id) || "shihakusho_oetsu_kimono".equals(id);
  }

  private static void asset(String id, String maleModel, String femaleModel, String maleTexture,
      String femaleTexture) {
    // Registration rejects any id the catalog would rewrite or does not recognise. The
    // IllegalArgumentException fails class initialisation, so mismatches surface at load.
    String canonical = BleachWearableCatalog.canonicalId(id);
    if (canonical == null || !canonical.equals(id)) {
      throw new IllegalArgumentException("Wearable asset is not canonical: " + id);
    }
    // Null paths stay null through id(), leaving that body absent.
    BY_ID.put(id, new GenderedAsset(id(maleModel), id(femaleModel), id(maleTexture), id(femaleTexture)));
  }

  private static void bodyLocked(String id, boolean female) {
    // The catalog body must be MALE_ONLY when the flag is false and FEMALE_ONLY when it is true;
    // any other value aborts initialisation.
    BleachWearableCatalog.Body body = BleachWearableCatalog.body(id);
    BleachWearableCatalog.Body expected = female
        ? BleachWearableCatalog.Body.FEMALE_ONLY : BleachWearableCatalog.Body.MALE_ONLY;
    if (body != expected) {
      throw new IllegalArgumentException("Wearable asset body lock disagrees with the catalog: " + id);
    }
    // Only the female geometry gets the _female suffix. E.g. rangiku_halloween_outfit with true
    // gives geo/rangiku_halloween_outfit_female.geo.json and gear/rangiku_halloween_outfit.png,
    // with the male side null.
    String model = "geo/" + id + (female ? "_female" : "") + ".geo.json";
    String texture = "gear/" + id + ".png";
    asset(id, female ? null : model, female ? model : null, female ? null : texture, female ? texture : null);
  }

  /**
   * Maps a source model such as "geo/name.geo.json" to the runtime model id "name",
   * using only the file name without its ".geo.json" suffix.
   */
  private static Identifier runtimeModel(Identifier sourceModel) {
    String sourcePath = sourceModel.getPath();
    // Directory parts are dropped, so the runtime id depends only on the file name.
    int slash = sourcePath.lastIndexOf('/');
    String filename = slash < 0 ? sourcePath : sourcePath.substring(slash + 1);
    String suffix = ".geo.json";
    // A path without the .geo.json suffix aborts descriptor building, which happens at class load.
    if (!filename.endsWith(suffix)) {
      throw new IllegalArgumentException("Wearable model is not GeoJSON: " + sourceModel);
    }
    return id(filename.substring(0, filename.length() - suffix.length()));
  }

  private static Identifier id(String path) {
    if (path == null) return null;
    // Every path lives in the bleachcraft namespace.
    return Identifier.fromNamespaceAndPath("bleachcraft", path);
  }
}
