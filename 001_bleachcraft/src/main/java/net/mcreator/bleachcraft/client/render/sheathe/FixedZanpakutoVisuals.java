/*
 * Maps item ids of fixed zanpakuto to a prebuilt sealed visual state. resolve asks three visual
 * classes' own checks first, then builds a dedicated state for asauchi_zangetsu. After that, a
 * lowercase path switch picks a part-name prefix that is used with the shared sealed katana model
 * and its default texture. Anything else gives null. isFixedSealed is a looser path test than
 * resolve.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import java.util.Locale;

import net.mcreator.bleachcraft.zanpakuto.AsauchiVisuals;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuBankaiVisuals;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuShikaiVisuals;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.resources.Identifier;

final class FixedZanpakutoVisuals {
    private static final Identifier SEALED_MODEL = SheatheAssetCatalog.id("geo/sealed_katana_master.geo.json");
    private static final Identifier KATANA_TEXTURE = SheatheAssetCatalog.id("textures/items/customizable_zanpakutokatana_default.png");

    private FixedZanpakutoVisuals() {
    }

    static ZanpakutoVisualState resolve(Identifier itemId) {
        // A null id, or any id outside the bleachcraft namespace, never gets a fixed visual.
        if (itemId == null || !"bleachcraft".equals(itemId.getNamespace())) {
            return null;
        }
        if (AsauchiVisuals.isAsauchi(itemId)) return AsauchiVisuals.VISUAL;
        if (ZangetsuShikaiVisuals.isZangetsuShikai(itemId)) return ZangetsuShikaiVisuals.VISUAL;
        if (ZangetsuBankaiVisuals.isZangetsuBankai(itemId)) return ZangetsuBankaiVisuals.VISUAL;
        // This check is case-sensitive, unlike the switch below. This item also gets its own model
        // and texture instead of the shared sealed katana pair.
        if (itemId.getPath().equals("asauchi_zangetsu")) {
            return new ZanpakutoVisualState("sealed", "katana", false,
                    "fixed_guard", "fixed_handle", "fixed_blade",
                    0xFFFFFF, 0xFFFFFF, 0xFFFFFF, "",
                    SheatheAssetCatalog.id("geo/released_fixed/asauchi_zangetsu.geo.json"),
                    SheatheAssetCatalog.id("textures/block/zangetsuasauchi.png"), false);
        }

        // For example, zanpakuto_hyorinmaru yields hyorinmaru_guard, hyorinmaru_handle and
        // hyorinmaru_blade. Sakanade and arrogante share the sakanade parts.
        String prefix = switch (itemId.getPath().toLowerCase(Locale.ROOT)) {
            case "zanpakuto_hyorinmaru" -> "hyorinmaru";
            case "zanpakuto_senbonzakura" -> "senbonzakura";
            case "zanpakuto_sakanade", "zanpakuto_arrogante" -> "sakanade";
            case "zanpakuto_pantera" -> "pantera";
            case "zanpakuto_los_lobos" -> "loslobos";
            default -> "";
        };
        // The empty prefix marks a path with no fixed visual, and the caller gets null for it.
        if (prefix.isEmpty()) {
            return null;
        }
        return new ZanpakutoVisualState("sealed", "katana", false,
                prefix + "_guard", prefix + "_handle", prefix + "_blade",
                0xFFFFFF, 0xFFFFFF, 0xFFFFFF, "",
                SEALED_MODEL, KATANA_TEXTURE, false);
    }

    static boolean isFixedSealed(Identifier itemId) {
        if (itemId == null || !"bleachcraft".equals(itemId.getNamespace())) {
            return false;
        }
        String path = itemId.getPath().toLowerCase(Locale.ROOT);
        // Any zanpakuto_ path passes here. For example, bleachcraft:zanpakuto_other is true here
        // even though resolve returns null for it.
        return path.startsWith("zanpakuto_") || "asauchi".equals(path) || "asauchi_zangetsu".equals(path);
    }
}
