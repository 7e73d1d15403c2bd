/*
 * Decides which stowed Quincy weapon models to draw, from the player's slots and the selected
 * sheathe type. resolve reads each slot's main item as a lowercase path, which is empty outside
 * the bleachcraft namespace. It maps that path to a Part naming a model, texture and root bone.
 * add drops any part whose kind and root bone were already seen, so a weapon held in two slots
 * draws once. Askin and Candice act as optional sheathes: deathdealing items choose one by
 * selected type, and if no slot produced anything, the selected type alone may add one. The result
 * is unmodifiable and kept in slot order.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.data.SheatheAppearancePolicy;
import net.minecraft.resources.Identifier;

public final class QuincyStowRenderPolicy {
    private static final String MOD_ID = "bleachcraft";

    private QuincyStowRenderPolicy() {
    }

    public static List<Part> resolve(List<Slot> slots, String selectedSheatheType) {
        String selectedType = SheatheAppearancePolicy.normalizeType(selectedSheatheType);
        // Starts true when the normalized type is "none". Some bows also set it later, and it
        // blocks the fallback after the loop.
        boolean hideOptionalActive = "none".equals(selectedType);
        List<Part> parts = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Set by either deathdealing item even when that item adds no part, so the fallback can
        // never add a second optional sheathe.
        boolean hasAskin = false;
        if (slots != null) {
            for (Slot slot : slots) {
                if (slot == null || slot.mainItem() == null) {
                    continue;
                }
                String path = path(slot.mainItem());
                switch (path) {
                    case "gun_quincy_ak47" -> add(parts, seen, Part.geometry(Kind.AK47,
                            SheatheAssetCatalog.AK47_ROOT, SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL,
                            SheatheAssetCatalog.AK47_TEXTURE));
                    case "gun_quincy_garand" -> add(parts, seen, Part.geometry(Kind.GARAND,
                            SheatheAssetCatalog.GARAND_ROOT, SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL,
                            SheatheAssetCatalog.GARAND_TEXTURE));
                    case "gun_quincy_vss" -> add(parts, seen, Part.geometry(Kind.VSS,
                            SheatheAssetCatalog.VSS_ROOT, SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL,
                            SheatheAssetCatalog.VSS_TEXTURE));
                    case "gun_quincy_glock" -> {
                        add(parts, seen, Part.geometry(Kind.GLOCK_RIGHT,
                                SheatheAssetCatalog.GLOCK_RIGHT_ROOT, SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL,
                                SheatheAssetCatalog.GLOCK_TEXTURE));
                        // The left Glock appears only alongside a main-hand Glock. A Glock held
                        // only in the offhand adds nothing, because the switch reads only
                        // mainItem.
                        if (samePath(slot.offhandItem(), "gun_quincy_glock")) {
                            add(parts, seen, Part.geometry(Kind.GLOCK_LEFT,
                                    SheatheAssetCatalog.GLOCK_LEFT_ROOT, SheatheAssetCatalog.QUINCY_GUN_MASTER_MODEL,
                                    SheatheAssetCatalog.GLOCK_TEXTURE));
                        }
                    }
                    case "bow_spirit_default" -> add(parts, seen, Part.geometry(Kind.DEFAULT_BOW,
                            SheatheAssetCatalog.DEFAULT_BOW_ROOT, SheatheAssetCatalog.QUINCY_MASTER_MODEL,
                            SheatheAssetCatalog.DEFAULT_BOW_TEXTURE));
                    case "bow_spirit_longbow", "bow_spirit_spiderweb", "bow_spirit_x_bow" ->
                    {
                        // These bows have no stowed model and suppress the optional fallback.
                        hideOptionalActive = true;
                    }
                    case "spiritsword_bambietta" -> add(parts, seen, Part.geometry(Kind.BAMBIETTA,
                            SheatheAssetCatalog.BAMBIETTA_ROOT, SheatheAssetCatalog.QUINCY_MASTER_MODEL,
                            SheatheAssetCatalog.BAMBIETTA_TEXTURE));
                    case "bow_spirit_askin", "deathdealing_staff" -> {
                        hasAskin = true;
                        // Only the staff is recorded as the anchored item. The Askin bow yields an
                        // Askin part with no anchor.
                        Identifier anchored = "deathdealing_staff".equals(path)
                                ? slot.mainItem() : null;
                        // none hides the optional sheathe, candice substitutes the Candice model,
                        // and every other type, askin included, gives Askin.
                        if ("none".equals(selectedType)) {
                            hideOptionalActive = true;
                        } else if ("candice".equals(selectedType)) {
                            add(parts, seen, Part.candice());
                        } else {
                            add(parts, seen, Part.askin(anchored));
                        }
                    }
                    default -> {
                        // Other items contribute no stowed model.
                    }
                }
            }
        }

        // Fallback: for example, slots holding only non-weapons with type "candice" yield one
        // Candice part. With type "askin" and a gun in a slot, only the gun is returned.
        if (!hideOptionalActive && parts.isEmpty() && !hasAskin) {
            if ("askin".equals(selectedType)) {
                add(parts, seen, Part.askin(null));
            } else if ("candice".equals(selectedType)) {
                add(parts, seen, Part.candice());
            }
        }
        return List.copyOf(parts);
    }

    static boolean isSpiritWeapon(Identifier item) {
        String path = path(item);
        return path.startsWith("gun_quincy_") || path.startsWith("bow_spirit_")
                || "spiritsword_bambietta".equals(path) || "deathdealing_staff".equals(path);
    }

    static boolean isFixedGun(Identifier item) {
        return path(item).startsWith("gun_quincy_");
    }

    static boolean isDeathdealing(Identifier item) {
        String path = path(item);
        return "bow_spirit_askin".equals(path) || "deathdealing_staff".equals(path);
    }

    private static void add(List<Part> parts, Set<String> seen, Part part) {
        // For example, the key is "GLOCK_RIGHT:stowed_glock_right". Two Askin parts share
        // "ASKIN:biped", so the first one added wins even if its anchoredItem differs.
        String key = part.kind() + ":" + part.rootBoneName();
        if (seen.add(key)) {
            parts.add(part);
        }
    }

    private static boolean samePath(Identifier item, String expected) {
        return expected.equals(path(item));
    }

    /**
     * Returning "" instead of null lets every caller compare strings directly. Such items then
     * fall to resolve's default branch.
     */
    private static String path(Identifier item) {
        if (item == null || !MOD_ID.equals(item.getNamespace())) {
            return "";
        }
        return item.getPath().toLowerCase(Locale.ROOT);
    }

    public record Slot(Identifier mainItem, Identifier offhandItem, boolean activeSlot, boolean actualAlternate) {
    }

    /**
     * anchoredItem is set only for an Askin part built from a deathdealing staff.
     */
    public record Part(Kind kind, String rootBoneName, Identifier model,
                       Identifier texture, Identifier anchoredItem) {
        public Part {
            // A null root bone becomes "", so the dedupe key in add never contains "null".
            rootBoneName = rootBoneName == null ? "" : rootBoneName;
        }

        static Part geometry(Kind kind, String root, Identifier model, Identifier texture) {
            return new Part(kind, root, model, texture, null);
        }

        static Part askin(Identifier anchoredItem) {
            return new Part(Kind.ASKIN, SheatheAssetCatalog.ROOT_BIPED,
                    SheatheAssetCatalog.ASKIN_MODEL, SheatheAssetCatalog.ASKIN_TEXTURE, anchoredItem);
        }

        static Part candice() {
            return new Part(Kind.CANDICE, SheatheAssetCatalog.ROOT_BIPED,
                    SheatheAssetCatalog.CANDICE_MODEL, SheatheAssetCatalog.CANDICE_TEXTURE, null);
        }
    }

    /**
     * The two Glock kinds let a main-hand and offhand pair draw one pistol on each side.
     */
    public enum Kind {
        AK47,
        GARAND,
        VSS,
        GLOCK_RIGHT,
        GLOCK_LEFT,
        DEFAULT_BOW,
        BAMBIETTA,
        ASKIN,
        CANDICE
    }
}
