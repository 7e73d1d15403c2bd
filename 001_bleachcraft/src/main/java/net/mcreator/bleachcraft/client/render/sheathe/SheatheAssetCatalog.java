/*
 * Central ids and bone names for client-side sheathe rendering, all in the bleachcraft namespace
 * through id. Model ids use the geo/ form, which GeckoBakedModelIds.cacheKey shortens before a
 * baked-model lookup. The root bone strings name the bone subtree a part draws from its model. The
 * Quincy guns share one master model and differ only by root name and texture.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import net.minecraft.resources.Identifier;

/** Client-side sheathe geometry and texture ids. */
public final class SheatheAssetCatalog {
    /**
     * SheatheControlHandoff reads its control bones and their parent chain from this model.
     */
    public static final Identifier ZANPAKUTO_MASTER_MODEL =
            id("geo/zanpakuto_sheathes_master.geo.json");
    public static final Identifier ZANPAKUTO_MASTER_TEXTURE =
            id("gear/zanpakuto_sheathe_default.png");

    public static final Identifier ASKIN_MODEL = id("geo/sheathe_askin.geo.json");
    public static final Identifier ASKIN_TEXTURE = id("gear/sheathe_askin.png");
    public static final Identifier CANDICE_MODEL = id("geo/sheathe_candice.geo.json");
    public static final Identifier CANDICE_TEXTURE = id("gear/sheathe_candice.png");

    /**
     * Bows and the Bambietta sword use this master, while the four guns use the gun master below.
     */
    public static final Identifier QUINCY_MASTER_MODEL =
            id("geo/quincy_sheathes_master.geo.json");
    public static final Identifier QUINCY_GUN_MASTER_MODEL =
            id("geo/quincy_gun_sheathes_master.geo.json");
    public static final Identifier AK47_TEXTURE = id("textures/items/gun_quincy_ak47.png");
    public static final Identifier GARAND_TEXTURE = id("textures/items/gun_quincy_garand.png");
    public static final Identifier VSS_TEXTURE = id("textures/items/gun_quincy_vss.png");
    public static final Identifier GLOCK_TEXTURE = id("textures/items/gun_quincy_glock.png");
    public static final Identifier DEFAULT_BOW_TEXTURE = id("textures/blocks/spiritbow_default.png");
    public static final Identifier BAMBIETTA_TEXTURE =
            id("textures/items/spiritsword_bambietta_stowed.png");

    // Root bone names of the stowed quincy weapon models.
    public static final String AK47_ROOT = "stowed_ak47";
    public static final String GARAND_ROOT = "stowed_m1garand";
    public static final String VSS_ROOT = "stowed_vss";
    public static final String GLOCK_RIGHT_ROOT = "stowed_glock_right";
    public static final String GLOCK_LEFT_ROOT = "stowed_glock_left";
    public static final String DEFAULT_BOW_ROOT = "stowed_defaultbow";
    /**
     * Besides naming the subtree, each root string is half of the dedupe key in
     * QuincyStowRenderPolicy.add.
     */
    public static final String BAMBIETTA_ROOT = "sheathed_spiritsword_bambietta";

    // Shared root bone of the Askin and Candice models.
    public static final String ROOT_BIPED = "biped";

    // Bone names for the right-hand item anchor.
    public static final String[] RIGHT_ITEM_ANCHORS = {
            "rightItem", "right_item", "weaponAnchor", "weapon_anchor"
    };

    private SheatheAssetCatalog() {
    }

    /**
     * For example, id("geo/sheathe_askin.geo.json") gives bleachcraft:geo/sheathe_askin.geo.json.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
