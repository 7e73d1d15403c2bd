package net.mcreator.bleachcraft.client.kido;

import com.geckolib.cache.model.GeoBone;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Kidō geometry kinds, the routes bones resolve to, their blend and culling modes, and the GeckoLib models that
 * draw them.
 */
public final class KidoModels {

    static final String[] KINDS = {
            "fire", "stream", "bolt", "glass", "void", "slash", "crystal", "fireball",
            "crackle", "rise", "pxfire", "pxfirehead", "pxfirebody", "fireflies", "getsuga", "vortex",
            "voidball", "rope", "mote", "comet", "starflash", "torrent", "gale", "bladefire",
            "fissure", "shockring", "flamering", "flamewall", "armcrack", "ribbon", "tendril", "lightbeam",
            "lightwedge", "spikeburst", "prism", "smoke", "smokeveil", "lensdisc", "lightslab", "kslab",
    };
    /**
     * Kinds 40 and 41 sit just past the end of KINDS, so isKind is false for them.
     */
    static final int KIND_CALLOUT = 40;
    static final int KIND_ZONE = 41;

    /** Route for px_ bones, and for bones with no other route. */
    static final int ROUTE_PX = -1;
    /** Routes for gt_dragon, gt_flame and gt_ember bones. */
    static final int ROUTE_GT_DRAGON = 100;
    static final int ROUTE_GT_FLAME = 101;
    static final int ROUTE_GT_EMBER = 102;
    /** Route for kmat_ground bones. */
    static final int ROUTE_KMAT = 110;

    static final int BLEND_OPAQUE = 0;
    static final int BLEND_ADD = 1;
    static final int BLEND_ALPHA = 2;
    static final int BLEND_VEIL = 3;

    static final int SIDE_DOUBLE = 0;
    static final int SIDE_FRONT = 1;
    static final int SIDE_BACK = 2;

    /**
     * PROXY, VOLUME and ALPHA are looked up by kind name, so renaming an entry in KINDS silently
     * drops it from these sets.
     */
    private static final Set<String> PROXY = Set.of("fireball", "voidball", "mote", "comet", "starflash", "tendril", "spikeburst");
    private static final Set<String> VOLUME = Set.of("torrent", "gale", "bladefire", "smoke", "smokeveil", "lensdisc");
    private static final Set<String> ALPHA = Set.of("void", "crystal", "voidball", "smoke", "smokeveil", "lensdisc");
    /** Kinds drawn opaque. */
    private static final Set<String> OPAQUE = Set.of("pxfire", "pxfirehead", "pxfirebody", "getsuga", "rope", "flamewall", "tendril", "kslab");

    /**
     * Maps each kind name to its position in KINDS; SH routes are these positions.
     */
    private static final Map<String, Integer> INDEX = new HashMap<>();
    private static final Pattern SH = Pattern.compile("^sh_([a-z]+)");
    private static final Pattern GT = Pattern.compile("^gt_(dragon|flame|ember)");
    private static final Pattern KMAT = Pattern.compile("^kmat_([a-z]+)");

    /** Route per bone name, from the bone itself or its nearest ancestor that has one. */
    private static final Map<String, Integer> ROUTES = new HashMap<>();

    private static final Map<String, GintoModel> PIXEL = new LinkedHashMap<>();
    private static final Map<String, GintoModel> BAKE = new LinkedHashMap<>();

    static {
        // Kind indices are positions in KINDS, so reordering or inserting entries changes every
        // route number already resolved.
        for (int i = 0; i < KINDS.length; i++) {
            INDEX.put(KINDS[i], i);
        }
    }

    private KidoModels() {
    }

    /** Blend mode of a kind; unknown kinds are additive. */
    static int blendOf(int kind) {
        // The callout kind is outside KINDS and is checked before the range test, which would
        // otherwise make it additive.
        if (kind == KIND_CALLOUT) {
            return BLEND_ALPHA; // callout card
        }
        if (kind < 0 || kind >= KINDS.length) {
            return BLEND_ADD;
        }
        String k = KINDS[kind];
        // smokeveil is also in ALPHA, but this earlier check gives it the veil mode instead.
        if ("smokeveil".equals(k)) {
            return BLEND_VEIL;
        }
        // OPAQUE is tested before ALPHA, so a kind in both sets would be opaque.
        return OPAQUE.contains(k) ? BLEND_OPAQUE : ALPHA.contains(k) ? BLEND_ALPHA : BLEND_ADD;
    }

    /** Face culling of a kind: crystal and lightslab front only, smokeveil back only, the rest double-sided. */
    static int sideOf(int kind) {
        if (kind < 0 || kind >= KINDS.length) {
            return SIDE_DOUBLE;
        }
        String k = KINDS[kind];
        return "crystal".equals(k) || "lightslab".equals(k) ? SIDE_FRONT
                : "smokeveil".equals(k) ? SIDE_BACK : SIDE_DOUBLE;
    }

    static boolean proxy(int kind) {
        return kind >= 0 && kind < KINDS.length && PROXY.contains(KINDS[kind]);
    }

    static boolean volume(int kind) {
        return kind >= 0 && kind < KINDS.length && VOLUME.contains(KINDS[kind]);
    }

    /** Whether a route is an index into KINDS. */
    static boolean isKind(int route) {
        return route >= 0 && route < KINDS.length;
    }

    static boolean isGoryu(int route) {
        return route >= ROUTE_GT_DRAGON && route <= ROUTE_GT_EMBER;
    }

    /** Goryū and ground-mat routes need the rest pose. */
    static boolean needsRest(int route) {
        return isGoryu(route) || route == ROUTE_KMAT;
    }

    private static Integer ownRoute(String name) {
        // An sh_ bone whose name is not a known kind gets no route here and goes on to the other
        // prefixes.
        Matcher m = SH.matcher(name);
        if (m.find()) {
            Integer kind = INDEX.get(m.group(1));
            if (kind != null) {
                return kind;
            }
        }
        m = GT.matcher(name);
        if (m.find()) {
            return switch (m.group(1)) {
                case "dragon" -> ROUTE_GT_DRAGON;
                case "flame" -> ROUTE_GT_FLAME;
                // The GT pattern only matches dragon, flame or ember, so default is ember.
                default -> ROUTE_GT_EMBER;
            };
        }
        m = KMAT.matcher(name);
        // Only kmat_ground has a route; any other kmat_ name goes on to the px_ check.
        if (m.find() && "ground".equals(m.group(1))) {
            return ROUTE_KMAT;
        }
        if (name.startsWith("px_")) {
            return ROUTE_PX;
        }
        return null;
    }

    /** Route of a bone, cached by name; ROUTE_PX when neither the bone nor any ancestor has one. */
    static int routeOf(GeoBone bone) {
        // The cache key is the bone name alone, so two bones with the same name but different
        // parents share the first route computed.
        return ROUTES.computeIfAbsent(bone.name(), key -> {
            for (GeoBone b = bone; b != null; b = b.parent()) {
                Integer route = ownRoute(b.name());
                if (route != null) {
                    return route;
                }
            }
            return ROUTE_PX;
        });
    }

    static String geo(String name) {
        return "kido/" + name;
    }

    static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/kido/" + name + ".png");
    }

    /** Lit model of a kido geometry, with material rules per bone prefix. */
    static GintoModel pixel(String name) {
        return PIXEL.computeIfAbsent(name, n -> {
            final Map<String, GeckoMaterialLayers.Mode> rules = new LinkedHashMap<>();
            // The ground geometry's debris bones are drawn solid.
            if ("kido_goryu_ground".equals(n)) {
                for (String bone : KidoGoryuDebris.BONES) {
                    rules.put(bone, GeckoMaterialLayers.Mode.SOLID);
                }
            }
            rules.put("px_", GeckoMaterialLayers.Mode.LIT);
            for (String kind : KINDS) {
                rules.put("sh_" + kind, GeckoMaterialLayers.Mode.SOLID);
            }
            rules.put("gt_dragon", GeckoMaterialLayers.Mode.SOLID);
            rules.put("gt_flame", GeckoMaterialLayers.Mode.SOLID);
            rules.put("gt_ember", GeckoMaterialLayers.Mode.SOLID);
            rules.put("kmat_ground", GeckoMaterialLayers.Mode.SOLID);
            // The cache key embeds the geometry name, so each geometry gets one model variant.
            return GintoModel.variant("kido_px~" + n, geo(n), geo(n), null, GeckoMaterialLayers.Mode.LIT, rules, Set.of(GeckoMaterialLayers.Mode.LIT));
        });
    }

    /** Lit model of a kido geometry with no per-bone rules. */
    static GintoModel bakeModel(String name) {
        return BAKE.computeIfAbsent(name, n -> GintoModel.variant("kido_bake~" + n, geo(n), geo(n), null,
                GeckoMaterialLayers.Mode.LIT, Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT)));
    }

    /** The caster's primary reiatsu colour, or the default when the caster is missing or has none. */
    public static int reiatsu(ClientLevel level, int casterId) {
        Entity caster = level == null ? null : level.getEntity(casterId);
        if (caster instanceof LivingEntity living) {
            try {
                // Alpha is masked off so the result matches the 24-bit default.
                return AppearanceVariables.get(living)
                        .getReiatsuVisualProfile().primaryColor().rgb() & 0x00FFFFFF;
            } catch (RuntimeException missing) {
                // no appearance data: use the default
            }
        }
        return DEFAULT_REIATSU;
    }

    /** Fallback reiatsu colour (#9A4CFF). */
    public static final int DEFAULT_REIATSU = 0x9A4CFF;
}
