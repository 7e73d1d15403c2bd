/*
 * Maps canonical wearable ids to gendered GeoJSON models and textures, registered once in the
 * static block, and turns a lookup into a render-ready asset. A resolve call canonicalizes the id,
 * picks the male or female model and texture, lets the gear damage registry swap them for a
 * damaged variant, then derives a runtime model id from the file name and attaches a bone mask
 * chosen by id or slot. The bone mask limits which model bones are drawn and which body anchors
 * the piece follows, and effectiveMask narrows it further when certain pieces are worn together.
 * The shared map is filled during class initialization and afterwards is only read, through
 * resolve, all and sourceModels.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.gear.GearDamageRegistry;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.minecraft.resources.Identifier;

public final class BleachWearableAssetCatalog {
    /**
     * Keyed by canonical id. Insertion order is kept, so all() and sourceModels() iterate in
     * registration order. This field is declared above the static block, and Java runs static
     * initializers in textual order, so the map already exists when the block calls asset().
     */
    private static final Map<String, GenderedAsset> BY_ID = new LinkedHashMap<>();

    private BleachWearableAssetCatalog() {
    }

    /**
     * Returns null when the id does not canonicalize or has no registered entry. Otherwise the
     * gendered pair is handed to the damage registry, whose variant supplies the final model,
     * texture and stage. The runtime model is derived from the variant's model, not the base one,
     * so a damaged model gets its own runtime id. The mask comes from the id alone and does not
     * depend on damage.
     */
    public static ResolvedAsset resolve(String rawId, boolean female, String encodedDamageStages) {
        String id = BleachWearableCatalog.canonicalId(rawId);
        GenderedAsset gendered = id == null ? null : BY_ID.get(id);
        if (gendered == null) {
            return null;
        } else {
            // Model and texture are picked with the same flag, so a resolved asset never mixes a
            // male model with a female texture.
            Identifier model = female ? gendered.femaleModel() : gendered.maleModel();
            Identifier texture = female ? gendered.femaleTexture() : gendered.maleTexture();
            GearDamageRegistry.DamageRenderVariant damage = GearDamageRegistry.resolve(id, female, encodedDamageStages, model, texture);
            Identifier worn = damage.texture;
            // runtimeModel throws IllegalArgumentException if the variant's model path does not
            // end in ".geo.json", so a bad damaged model fails here rather than returning an
            // asset.
            return new ResolvedAsset(id, damage.model, runtimeModel(damage.model), worn, maskFor(id), damage.stage);
        }
    }

    /**
     * Convenience overload for a single numeric stage. A stage of zero or below, or an id that
     * does not canonicalize, becomes an empty encoded string. Any other stage is encoded for this
     * id alone, starting from an empty code string, and the call then goes through the string
     * overload.
     */
    public static ResolvedAsset resolve(String rawId, boolean female, int damageStage) {
        String id = BleachWearableCatalog.canonicalId(rawId);
        String encoded = id != null && damageStage > 0 ? GearDamageState.setCode("", id, damageStage) : "";
        // The already canonicalized id is passed on, and the string overload canonicalizes it
        // again before the lookup.
        return resolve(id, female, encoded);
    }

    /**
     * Read-only view over the live map, not a copy; attempts to modify it throw
     * UnsupportedOperationException.
     */
    public static Map<String, GenderedAsset> all() {
        return Collections.unmodifiableMap(BY_ID);
    }

    /**
     * Collects every distinct model file any entry can use, for both genders. The set removes
     * duplicates, so the shihakusho male model shared by a dozen entries appears once. Order
     * follows registration, with the two extra models last.
     */
    public static Set<Identifier> sourceModels() {
        LinkedHashSet<Identifier> models = new LinkedHashSet<>();

        for(GenderedAsset asset : BY_ID.values()) {
            models.add(asset.maleModel());
            models.add(asset.femaleModel());
        }

        // These two damaged shihakusho models are not the base model of any registered entry, so
        // without these lines the returned set would not contain them.
        models.add(id("geo/armor_shihakusho_male_damaged.geo.json"));
        models.add(id("geo/armor_shihakusho_female_damaged.geo.json"));
        return Collections.unmodifiableSet(models);
    }

    /**
     * Adjusts a resolved asset's own mask for the other pieces worn at the same time. A null asset
     * yields ALL. Otherwise equipped must be non-null, because both stream checks run before any
     * id test. Example: "shihakusho_set" worn with "fifth_div_captain" drops the arms and keeps
     * body and legs.
     */
    public static BoneMask effectiveMask(ResolvedAsset asset, List<HumanoidPlayerRenderSnapshot.WearableState> equipped) {
        if (asset == null) {
            return BleachWearableAssetCatalog.BoneMask.ALL;
        } else {
            // Matches the raw id of each worn piece, with no canonicalization, so only an exact
            // "fifth_div_captain" id triggers the narrower masks.
            boolean fifthCaptain = equipped.stream().anyMatch((piece) -> "fifth_div_captain".equals(piece.id()));
            boolean hasLegs = equipped.stream().anyMatch((piece) -> piece.slot() == BleachWearableCatalog.Slot.LEGS);
            // Tested before the torso rule, because "shihakusho_set" is not in isShihakushoTorso
            // and would otherwise fall through to its own TORSO_AND_LEGS mask.
            if ("shihakusho_set".equals(asset.id()) && fifthCaptain) {
                return BleachWearableAssetCatalog.BoneMask.TORSO_NO_ARMS_AND_LEGS;
            } else {
                // A shihakusho torso worn under the fifth division captain piece keeps only the
                // body bone. The soifon kimono also drops its arms whenever any LEGS-slot piece is
                // worn, even without the captain piece. Every other case keeps the mask chosen at
                // resolve time.
                return isShihakushoTorso(asset.id()) && (fifthCaptain || "shihakusho_soifon_kimono".equals(asset.id()) && hasLegs) ? BleachWearableAssetCatalog.BoneMask.TORSO_NO_ARMS : asset.mask();
            }
        }
    }

    /**
     * Named ids are checked first and win over the generic rules. Then any id ending in
     * "_uniform_shirt" gets UNIFORM_TORSO, and the rest fall back to the catalog's required slot.
     * Example: "askin_uniform_shirt" yields UNIFORM_TORSO by suffix, while "askin_uniform_pants"
     * reaches the slot switch. An id with no required slot yields ALL.
     */
    private static BoneMask maskFor(String id) {
        if ("hat_mask_masculine".equals(id)) {
            return BleachWearableAssetCatalog.BoneMask.EXACT_MASCULINE_MASK;
        } else if ("clothing_urahara_master_shirt".equals(id)) {
            return BleachWearableAssetCatalog.BoneMask.EXACT_URAHARA_SHIRT;
        } else if ("clothing_urahara_master_jacket".equals(id)) {
            return BleachWearableAssetCatalog.BoneMask.EXACT_URAHARA_JACKET;
        } else if ("clothing_urahara_master_pants".equals(id)) {
            return BleachWearableAssetCatalog.BoneMask.EXACT_PANTS;
        } else if ("sixth_div_captain".equals(id)) {
            // This id has no "_uniform_shirt" suffix, so it is named here to get the same mask as
            // the uniform shirts.
            return BleachWearableAssetCatalog.BoneMask.UNIFORM_TORSO;
        } else if ("shihakusho_set".equals(id)) {
            return BleachWearableAssetCatalog.BoneMask.TORSO_AND_LEGS;
        } else if ("clothing_ryuken_master_shirt".equals(id)) {
            return BleachWearableAssetCatalog.BoneMask.EXACT_RYUKEN_SHIRT;
        } else if ("clothing_ryuken_master_jacket".equals(id)) {
            return BleachWearableAssetCatalog.BoneMask.EXACT_RYUKEN_JACKET;
        } else if ("clothing_shinji_shirt".equals(id)) {
            return BleachWearableAssetCatalog.BoneMask.EXACT_SHIRT;
        } else if ("clothing_shinji_jacket".equals(id)) {
            return BleachWearableAssetCatalog.BoneMask.EXACT_JACKET;
        } else if (!"clothing_shinji_pants".equals(id) && !"clothing_ryuken_master_pants".equals(id)) {
            // id is non-null here, since every caller passes an id already found by
            // canonicalization.
            if (id.endsWith("_uniform_shirt")) {
                return BleachWearableAssetCatalog.BoneMask.UNIFORM_TORSO;
            } else {
                BleachWearableCatalog.Slot slot = BleachWearableCatalog.requiredSlot(id);
                if (slot == null) {
                    return BleachWearableAssetCatalog.BoneMask.ALL;
                } else {
                    BoneMask mask;
                    // Head and face pieces share the head mask, and both torso layers share TORSO.
                    // Back and full-outfit pieces are not clipped. A slot value outside these
                    // cases reaches the default and throws.
                    switch (slot) {
                        case HEAD:
                        case FACE:
                            mask = BleachWearableAssetCatalog.BoneMask.HEAD;
                            break;
                        case TORSO:
                        case TORSO_OUTER:
                            mask = BleachWearableAssetCatalog.BoneMask.TORSO;
                            break;
                        case LEGS:
                            mask = BleachWearableAssetCatalog.BoneMask.LEGS;
                            break;
                        case BACK:
                        case OUTFIT:
                            mask = BleachWearableAssetCatalog.BoneMask.ALL;
                            break;
                        default:
                            throw new MatchException((String)null, (Throwable)null);
                    }

                    return mask;
                }
            }
        } else {
            return BleachWearableAssetCatalog.BoneMask.EXACT_PANTS;
        }
    }

    /**
     * Lists the kimono-style shihakusho tops that effectiveMask may cut down to the body bone.
     * Hakama pieces and "shihakusho_set" are not included.
     */
    private static boolean isShihakushoTorso(String id) {
        return "shihakusho_kimono".equals(id) || "shihakusho_sleeveless".equals(id) || "shihakusho_open_chest".equals(id) || "shihakusho_soifon_kimono".equals(id) || "shihakusho_yayahara_kimono".equals(id) || "shihakusho_oetsu_kimono".equals(id);
    }

    /**
     * Registers one entry, turning each path into a "bleachcraft" identifier. The id must already
     * be its own canonical form; otherwise it throws IllegalArgumentException, which inside the
     * static block makes class initialization fail. A repeated id silently replaces the earlier
     * entry.
     */
    private static void asset(String id, String maleModel, String femaleModel, String maleTexture, String femaleTexture) {
        String canonical = BleachWearableCatalog.canonicalId(id);
        if (canonical != null && canonical.equals(id)) {
            BY_ID.put(id, new GenderedAsset(id(maleModel), id(femaleModel), id(maleTexture), id(femaleTexture)));
        } else {
            throw new IllegalArgumentException("Wearable asset is not canonical: " + id);
        }
    }

    /**
     * Derives the runtime model id from the file name alone, with the directory and the
     * ".geo.json" suffix removed. Example: "geo/armor_shihakusho_male.geo.json" becomes
     * "bleachcraft:armor_shihakusho_male". A path without a slash is used whole, and one without
     * the suffix throws.
     */
    private static Identifier runtimeModel(Identifier sourceModel) {
        String sourcePath = sourceModel.getPath();
        // 47 is '/': keep only the file name of the source model path
        int slash = sourcePath.lastIndexOf(47);
        String filename = slash < 0 ? sourcePath : sourcePath.substring(slash + 1);
        String suffix = ".geo.json";
        if (!filename.endsWith(suffix)) {
            throw new IllegalArgumentException("Wearable model is not GeoJSON: " + String.valueOf(sourceModel));
        } else {
            // Directories are dropped, so two source models with the same file name in different
            // folders would map to the same runtime id.
            return id(filename.substring(0, filename.length() - suffix.length()));
        }
    }

    /**
     * Every path in this class resolves in the "bleachcraft" namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    static {
        // The three Urahara pieces share one model and texture. Only their exact masks from
        // maskFor separate which bones each piece draws.
        for(String piece : List.of("shirt", "jacket", "pants")) {
            asset("clothing_urahara_master_" + piece, "geo/clothing_urahara_master.geo.json", "geo/clothing_urahara_master_female.geo.json", "gear/clothing_urahara_master.png", "gear/clothing_urahara_master_female.png");
        }

        for(String piece : List.of("cangdu_uniform_shirt", "cangdu_uniform_pants")) {
            // Cangdu pieces get a gendered model but the same texture for both genders.
            asset(piece, "geo/armor_sternritter_cangdu.geo.json", "geo/armor_sternritter_cangdu_female.geo.json", "gear/armor_sternritter_cangdu.png", "gear/armor_sternritter_cangdu.png");
        }

        // The shirt colour in the id is mapped to the texture file name: green uses "default",
        // grey uses "gray", and blue and purple are used as given. Example: "floral_shirt_grey"
        // uses "gear/clothing_chad_floral_gray.png".
        for(String color : List.of("blue", "green", "purple", "grey")) {
            String textureColor = color.equals("green") ? "default" : (color.equals("grey") ? "gray" : color);
            String texture = "gear/clothing_chad_floral_" + textureColor + ".png";
            asset("floral_shirt_" + color, "geo/clothing_chad_floral.geo.json", "geo/clothing_chad_floral_female.geo.json", texture, texture);
        }

        // The trousers reuse the floral shirt model and the default floral texture. Their
        // slot-based mask keeps them to their own bones.
        asset("black_trousers", "geo/clothing_chad_floral.geo.json", "geo/clothing_chad_floral_female.geo.json", "gear/clothing_chad_floral_default.png", "gear/clothing_chad_floral_default.png");
        asset("askin_uniform_shirt", "geo/armor_sternritter_askin.geo.json", "geo/armor_sternritter_askin_female.geo.json", "gear/armor_askin_texture.png", "gear/armor_askin_texture_female.png");
        asset("askin_uniform_pants", "geo/armor_sternritter_askin.geo.json", "geo/armor_sternritter_askin_female.geo.json", "gear/armor_askin_texture.png", "gear/armor_askin_texture_female.png");
        asset("gremmy_uniform_shirt", "geo/armor_sternritter_gremmy.geo.json", "geo/armor_sternritter_gremmy_female.geo.json", "gear/armor_gremmy_texture.png", "gear/armor_gremmy_texture_female.png");
        asset("gremmy_uniform_pants", "geo/armor_sternritter_gremmy.geo.json", "geo/armor_sternritter_gremmy_female.geo.json", "gear/armor_gremmy_texture.png", "gear/armor_gremmy_texture_female.png");
        // Bambietta's male side reuses the quincy trainee model and texture, while the female side
        // has its own model and texture.
        asset("bambietta_uniform_shirt", "geo/armor_quincy_trainee.geo.json", "geo/armor_sternritter_bambietta_female.geo.json", "gear/armor_quincy_texture_trainee.png", "gear/armor_bambietta_texture_female.png");
        asset("bambietta_uniform_pants", "geo/armor_quincy_trainee.geo.json", "geo/armor_sternritter_bambietta_female.geo.json", "gear/armor_quincy_texture_trainee.png", "gear/armor_bambietta_texture_female.png");
        asset("bazzb_uniform_shirt", "geo/armor_sternritter_bazzb.geo.json", "geo/armor_sternritter_bazzb_female.geo.json", "gear/armor_bazzb_male_texture.png", "gear/armor_bazzb_female_texture.png");
        asset("bazzb_uniform_pants", "geo/armor_sternritter_bazzb.geo.json", "geo/armor_sternritter_bazzb_female.geo.json", "gear/armor_bazzb_male_texture.png", "gear/armor_bazzb_female_texture.png");
        asset("lillebarro_uniform_shirt", "geo/armor_sternritter_lillebarro.geo.json", "geo/armor_sternritter_lillebarro_female.geo.json", "gear/armor_sternritter_lillebarro_texture.png", "gear/armor_sternritter_lillebarro_texture.png");
        asset("lillebarro_uniform_pants", "geo/armor_sternritter_lillebarro.geo.json", "geo/armor_sternritter_lillebarro_female.geo.json", "gear/armor_sternritter_lillebarro_texture.png", "gear/armor_sternritter_lillebarro_texture.png");
        asset("najahkoop_uniform_shirt", "geo/armor_sternritter_najahkoop.geo.json", "geo/armor_sternritter_najahkoop_female.geo.json", "gear/armor_najahkoop_texture.png", "gear/armor_najahkoop_texture.png");
        asset("najahkoop_uniform_pants", "geo/armor_sternritter_najahkoop.geo.json", "geo/armor_sternritter_najahkoop_female.geo.json", "gear/armor_najahkoop_texture.png", "gear/armor_najahkoop_texture.png");
        asset("uryu_uniform_shirt", "geo/armor_sternritter_uryu.geo.json", "geo/armor_sternritter_uryu_female.geo.json", "gear/armor_uryu_texture.png", "gear/armor_uryu_texture.png");
        asset("uryu_uniform_pants", "geo/armor_sternritter_uryu.geo.json", "geo/armor_sternritter_uryu_female.geo.json", "gear/armor_uryu_texture.png", "gear/armor_uryu_texture.png");
        // Most shihakusho pieces share one male and one female model and differ only in texture.
        // The kimono/hakama pairs are told apart by mask, and the shared model appears once in
        // sourceModels().
        asset("shihakusho_kimono", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json", "gear/armor_shihakusho_male.png", "gear/armor_shihakusho_female.png");
        asset("shihakusho_hakama", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json", "gear/armor_shihakusho_male.png", "gear/armor_shihakusho_female.png");
        asset("shihakusho_sleeveless", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json", "gear/shihakusho_sleeveless.png", "gear/shihakusho_sleeveless_female.png");
        asset("shihakusho_open_chest", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json", "gear/shihakusho_open_chest.png", "gear/shihakusho_open_chest.png");
        asset("shihakusho_soifon_kimono", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json", "gear/shihakusho_soifon.png", "gear/shihakusho_soifon.png");
        asset("shihakusho_soifon_hakama", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json", "gear/shihakusho_soifon.png", "gear/shihakusho_soifon.png");
        // Yayahara pieces swap in their own model and texture only for the female side and keep
        // the standard shihakusho male assets.
        asset("shihakusho_yayahara_kimono", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_yayahara.geo.json", "gear/armor_shihakusho_male.png", "gear/shihakusho_yayahara.png");
        asset("shihakusho_yayahara_hakama", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_yayahara.geo.json", "gear/armor_shihakusho_male.png", "gear/shihakusho_yayahara.png");
        asset("shihakusho_oetsu_kimono", "geo/armor_shihakusho_oetsu.geo.json", "geo/armor_shihakusho_oetsu_female.geo.json", "gear/shihakusho_oetsu.png", "gear/shihakusho_oetsu.png");
        asset("shihakusho_oetsu_hakama", "geo/armor_shihakusho_oetsu.geo.json", "geo/armor_shihakusho_oetsu_female.geo.json", "gear/shihakusho_oetsu.png", "gear/shihakusho_oetsu.png");
        asset("trainee_kimono", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json", "gear/armor_trainee_male.png", "gear/armor_trainee_female.png");
        asset("trainee_hakama", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json", "gear/armor_trainee_male.png", "gear/armor_trainee_female.png");
        asset("quincy_trainee_kimono", "geo/armor_quincy_trainee.geo.json", "geo/armor_quincy_trainee_female.geo.json", "gear/armor_quincy_texture_trainee.png", "gear/armor_quincy_texture_trainee.png");
        asset("quincy_trainee_legs", "geo/armor_quincy_trainee.geo.json", "geo/armor_quincy_trainee_female.geo.json", "gear/armor_quincy_texture_trainee.png", "gear/armor_quincy_texture_trainee.png");
        // The set entry uses the same model and texture as the plain kimono and hakama. It differs
        // through its TORSO_AND_LEGS mask and the effectiveMask rule for the fifth division
        // captain piece.
        asset("shihakusho_set", "geo/armor_shihakusho_male.geo.json", "geo/armor_shihakusho_female.geo.json", "gear/armor_shihakusho_male.png", "gear/armor_shihakusho_female.png");
        asset("royal_ichigo_outfit", "geo/royal_ichigo_outfit.geo.json", "geo/royal_ichigo_outfit_female.geo.json", "gear/royal_ichigo_outfit.png", "gear/royal_ichigo_outfit_female.png");

        // Each outfit's paths are built from its id: a "_female" model file for the female side
        // and one shared texture for both genders.
        for(String outfit : List.of("renji_halloween_outfit", "uryu_vampire_costume", "gin_halloween_outfit", "grimmjow_halloween_outfit")) {
            asset(outfit, "geo/" + outfit + ".geo.json", "geo/" + outfit + "_female.geo.json", "gear/" + outfit + ".png", "gear/" + outfit + ".png");
        }

        for(String outfit : List.of("res_grimmjow", "res_starrk", "res_harribel")) {
            asset(outfit, "geo/" + outfit + ".geo.json", "geo/" + outfit + "_female.geo.json", "gear/" + outfit + ".png", "gear/" + outfit + ".png");
        }

        // Head and accessory pieces like this one use the same model file for both genders.
        // sourceModels() therefore adds only one identifier for each of them.
        asset("quincy_hat", "geo/armor_quincy_hat.geo.json", "geo/armor_quincy_hat.geo.json", "gear/quincy_hat.png", "gear/quincy_hat.png");
        asset("fifth_div_captain", "geo/armor_5th_div_captain.geo.json", "geo/armor_5th_div_captain_female.geo.json", "gear/armor_5th_div_captain.png", "gear/armor_5th_div_captain_female.png");
        asset("sixth_div_captain", "geo/armor_6th_div_captain.geo.json", "geo/armor_6th_div_captain_female.geo.json", "gear/armor_6th_div_captain.png", "gear/armor_6th_div_captain_female.png");
        asset("eleventh_div_captain", "geo/armor_11th_div_captain.geo.json", "geo/armor_11th_div_captain_female.geo.json", "gear/armor_11th_div_captain.png", "gear/armor_11th_div_captain_female.png");
        asset("arrancar_garb_starrk_torso", "geo/arrancar_garb_starrk.geo.json", "geo/arrancar_garb_starrk_female.geo.json", "gear/arrancar_garb_starrk.png", "gear/arrancar_garb_starrk.png");
        asset("arrancar_garb_starrk_pants", "geo/arrancar_garb_starrk.geo.json", "geo/arrancar_garb_starrk_female.geo.json", "gear/arrancar_garb_starrk.png", "gear/arrancar_garb_starrk.png");
        // Harribel's male side reuses Starrk's model and texture, and only the female side has its
        // own assets.
        asset("arrancar_garb_harribel_torso", "geo/arrancar_garb_starrk.geo.json", "geo/arrancar_garb_harribel.geo.json", "gear/arrancar_garb_starrk.png", "gear/arrancar_garb_harribel.png");
        asset("arrancar_garb_harribel_pants", "geo/arrancar_garb_starrk.geo.json", "geo/arrancar_garb_harribel.geo.json", "gear/arrancar_garb_starrk.png", "gear/arrancar_garb_harribel.png");
        asset("arrancar_garb_grimmjow_torso", "geo/arrancar_garb_grimmjow.geo.json", "geo/arrancar_garb_grimmjow_female.geo.json", "gear/arrancar_garb_grimmjow.png", "gear/arrancar_garb_grimmjow.png");
        asset("arrancar_garb_grimmjow_pants", "geo/arrancar_garb_grimmjow.geo.json", "geo/arrancar_garb_grimmjow_female.geo.json", "gear/arrancar_garb_grimmjow.png", "gear/arrancar_garb_grimmjow.png");
        asset("clothing_shinji_shirt", "geo/clothing_shinji_1_master.geo.json", "geo/clothing_shinji_1_female_master.geo.json", "gear/clothing_shinji_1_master.png", "gear/clothing_shinji_1_master.png");
        asset("clothing_shinji_jacket", "geo/clothing_shinji_1_master.geo.json", "geo/clothing_shinji_1_female_master.geo.json", "gear/clothing_shinji_1_master.png", "gear/clothing_shinji_1_master.png");
        asset("clothing_shinji_pants", "geo/clothing_shinji_1_master.geo.json", "geo/clothing_shinji_1_female_master.geo.json", "gear/clothing_shinji_1_master.png", "gear/clothing_shinji_1_master.png");
        asset("clothing_aizen_sealed_shirt", "geo/clothing_aizen_sealed.geo.json", "geo/clothing_aizen_sealed_female.geo.json", "gear/clothing_aizen_sealed.png", "gear/clothing_aizen_sealed_female.png");
        asset("clothing_aizen_sealed_pants", "geo/clothing_aizen_sealed.geo.json", "geo/clothing_aizen_sealed_female.geo.json", "gear/clothing_aizen_sealed.png", "gear/clothing_aizen_sealed_female.png");
        asset("clothing_aizen_eyepatch", "geo/clothing_aizen_eyepatch.geo.json", "geo/clothing_aizen_eyepatch.geo.json", "gear/clothing_aizen_eyepatch.png", "gear/clothing_aizen_eyepatch.png");
        asset("clothing_ryuken_master_shirt", "geo/clothing_ryuken_master.geo.json", "geo/clothing_ryuken_master_female.geo.json", "gear/clothing_ryuken_master.png", "gear/clothing_ryuken_master.png");
        asset("clothing_ryuken_master_jacket", "geo/clothing_ryuken_master.geo.json", "geo/clothing_ryuken_master_female.geo.json", "gear/clothing_ryuken_master.png", "gear/clothing_ryuken_master.png");
        asset("clothing_ryuken_master_pants", "geo/clothing_ryuken_master.geo.json", "geo/clothing_ryuken_master_female.geo.json", "gear/clothing_ryuken_master.png", "gear/clothing_ryuken_master.png");
        asset("oetsu_puffer_squad0", "geo/armor_oetsu_puffer_squad0.geo.json", "geo/armor_oetsu_puffer_squad0_female.geo.json", "gear/armor_oetsu_captain.png", "gear/armor_oetsu_captain.png");
        asset("clothing_white_puffer", "geo/clothing_white_puffer.geo.json", "geo/clothing_white_puffer.geo.json", "gear/clothing_white_puffer.png", "gear/clothing_white_puffer.png");
        asset("clothing_white_bandana", "geo/clothing_bandana.geo.json", "geo/clothing_bandana.geo.json", "gear/clothing_bandana.png", "gear/clothing_bandana.png");
        asset("clothing_oetsu_glasses", "geo/clothing_glasses_oetsu.geo.json", "geo/clothing_glasses_oetsu.geo.json", "gear/clothing_glasses_oetsu.png", "gear/clothing_glasses_oetsu.png");
        asset("clothing_goggles_najahkoop", "geo/clothing_goggles_najahkoop.geo.json", "geo/clothing_goggles_najahkoop.geo.json", "gear/clothing_goggles_najahkoop.png", "gear/clothing_goggles_najahkoop.png");
        asset("clothing_goggles_tosen", "geo/clothing_goggles_tosen.geo.json", "geo/clothing_goggles_tosen.geo.json", "gear/clothing_goggles_tosen.png", "gear/clothing_goggles_tosen.png");
        asset("hat_shunsui", "geo/hat_shunsui.geo.json", "geo/hat_shunsui.geo.json", "gear/hat_shunsui.png", "gear/hat_shunsui.png");
        asset("hat_rukia_headscarf", "geo/hat_rukia_headscarf.geo.json", "geo/hat_rukia_headscarf.geo.json", "gear/hat_rukia_headscarf.png", "gear/hat_rukia_headscarf.png");
        asset("hat_mask_masculine", "geo/hat_mask_masculine.geo.json", "geo/hat_mask_masculine.geo.json", "gear/hat_mask_masculine.png", "gear/hat_mask_masculine.png");
        asset("hat_kisuke", "geo/hat_kisuke.geo.json", "geo/hat_kisuke.geo.json", "gear/hat_kisuke.png", "gear/hat_kisuke.png");
        asset("senjumaru_arms", "geo/senjumaru_arms.geo.json", "geo/senjumaru_arms.geo.json", "gear/senjumaru_arms.png", "gear/senjumaru_arms.png");
    }

    /**
     * Holds the four paths registered for one id. The resolver picks one model/texture pair by
     * gender before damage is applied.
     */
    public static record GenderedAsset(Identifier maleModel, Identifier femaleModel, Identifier maleTexture, Identifier femaleTexture) {
    }

    /**
     * sourceModel and texture are the post-damage choices. runtimeModel is derived from
     * sourceModel. mask is the id's own mask, before effectiveMask adjusts it for other worn
     * pieces.
     */
    public static record ResolvedAsset(String id, Identifier sourceModel, Identifier runtimeModel, Identifier texture, BoneMask mask, int damageStage) {
    }

    /**
     * Each mask names root bones and says whether they are exact. In a non-exact mask a listed
     * bone opens its whole subtree. In an exact mask only the bones listed by name are drawn. ALL
     * has no roots and lets every bone through.
     */
    public static enum BoneMask {
        ALL(false, Set.of()),
        TORSO(false, Set.of("bipedBody", "bipedRightArm", "rightNormal", "rightSmall", "bipedLeftArm", "leftNormal", "leftSmall")),
        UNIFORM_TORSO(false, Set.of("bipedHead", "bipedBody", "bipedRightArm", "rightNormal", "rightSmall", "bipedLeftArm", "leftNormal", "leftSmall")),
        TORSO_NO_ARMS(false, Set.of("bipedBody")),
        LEGS(false, Set.of("bipedLeftLeg", "bipedRightLeg", "armorLeftLeg", "armorRightLeg")),
        HEAD(false, Set.of("bipedHead")),
        EXACT_MASCULINE_MASK(true, Set.of("hat")),
        EXACT_SHIRT(true, Set.of("shirt_torso", "shirt_tie", "shirt_torso_right_sleeve", "shirt_torso_left_sleeve")),
        EXACT_JACKET(true, Set.of("jacket_torso_outer", "jacket_torso_outer_right_sleeve", "jacket_torso_outer_left_sleeve")),
        EXACT_PANTS(true, Set.of("jacket_belt_torso_outer", "bipedLeftLeg", "bipedRightLeg")),
        EXACT_URAHARA_SHIRT(true, Set.of("shirt_torso", "shirt_torso_right_sleeve", "shirt_torso_left_sleeve", "shirt_breast")),
        EXACT_URAHARA_JACKET(true, Set.of("jacket_torso_outer", "jacket_torso_outer_right_sleeve", "jacket_torso_outer_left_sleeve", "jacket_breast")),
        EXACT_RYUKEN_SHIRT(true, Set.of("shirt_torso", "shirt_torso_right_sleeve", "shirt_torso_left_sleeve", "shirt_breast")),
        EXACT_RYUKEN_JACKET(true, Set.of("jacket_torso_outer", "jacket_torso_outer_right_sleeve", "jacket_torso_outer_left_sleeve", "jacket_breast")),
        TORSO_AND_LEGS(false, Set.of("bipedBody", "bipedRightArm", "rightNormal", "rightSmall", "bipedLeftArm", "leftNormal", "leftSmall", "bipedLeftLeg", "bipedRightLeg", "armorLeftLeg", "armorRightLeg")),
        TORSO_NO_ARMS_AND_LEGS(false, Set.of("bipedBody", "bipedLeftLeg", "bipedRightLeg", "armorLeftLeg", "armorRightLeg"));

        private final boolean exact;
        private final Set<String> roots;

        private BoneMask(boolean exact, Set<String> roots) {
            this.exact = exact;
            this.roots = roots;
        }

        boolean allows(String boneName, boolean parentAllowed) {
            // Decides whether one bone draws, given whether its parent was allowed. Example with
            // TORSO: "bipedBody" is a root, so it passes, and its children pass through
            // parentAllowed. With EXACT_SHIRT, a child of "shirt_torso" passes only if its own
            // name is listed.
            return this.roots.isEmpty() || !this.exact && parentAllowed || this.roots.contains(boneName);
        }

        boolean childParentAllowed(String boneName, boolean parentAllowed) {
            // Computes the parentAllowed flag handed to a bone's children. Exact masks always pass
            // false, so nothing is inherited. Other masks pass true once this bone or any ancestor
            // is a root, and ALL always passes true.
            return !this.exact && (parentAllowed || this.roots.isEmpty() || this.roots.contains(boneName));
        }

        /**
         * Tells whether a piece with this mask follows a given body anchor. Named anchors are
         * matched directly. Custom bone names are matched by substring, so EXACT_PANTS follows
         * "bipedBody" through "jacket_belt_torso_outer", and EXACT_SHIRT follows the right arm
         * through "shirt_torso_right_sleeve".
         */
        boolean includesAnchor(String anchorName) {
            if (this.roots.isEmpty()) {
                return true;
            } else if (this.roots.contains(anchorName)) {
                return true;
            } else {
                switch (anchorName) {
                    case "bipedHead" -> {
                        // The head anchor is kept only for the masculine mask, whose single root
                        // "hat" would match no other rule. HEAD and UNIFORM_TORSO already list
                        // "bipedHead" and return earlier.
                        return this == EXACT_MASCULINE_MASK;
                    }
                    case "bipedBody" -> {
                        // The substring test is case-sensitive, so "bipedBody" itself does not
                        // match here. Masks that keep the body through a named bone, such as
                        // TORSO, are caught by the contains check above instead.
                        return this.roots.stream().anyMatch((root) -> root.contains("torso"));
                    }
                    case "bipedRightArm", "rightNormal", "rightSmall" -> {
                        return this.roots.stream().anyMatch((root) -> root.contains("right_sleeve") || "bipedRightArm".equals(root) || "rightNormal".equals(root) || "rightSmall".equals(root));
                    }
                    case "bipedLeftArm", "leftNormal", "leftSmall" -> {
                        return this.roots.stream().anyMatch((root) -> root.contains("left_sleeve") || "bipedLeftArm".equals(root) || "leftNormal".equals(root) || "leftSmall".equals(root));
                    }
                    default -> {
                        // Any other anchor, such as a leg bone that is not one of the mask's
                        // roots, is excluded. HEAD, for instance, follows no leg or arm anchor.
                        return false;
                    }
                }
            }
        }
    }
}
