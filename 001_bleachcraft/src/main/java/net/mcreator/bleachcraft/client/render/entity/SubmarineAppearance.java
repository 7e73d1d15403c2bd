/*
 * Maps armor and speed upgrade tiers to one of nine prebuilt model and texture pairs, built once
 * at class load into a 3×3 table indexed by hull tier and rotor tier.
 */
package net.mcreator.bleachcraft.client.render.entity;

import net.mcreator.bleachcraft.entity.submarine.SubmarineUpgrades;
import net.minecraft.resources.Identifier;

final class SubmarineAppearance {
    record Variant(int hullTier, int rotorTier, Identifier model, Identifier texture) {
    }

    private static final Variant[][] VARIANTS = variants();
    /**
     * Hull 1, rotor 1, which SubmarineModel uses when no submarine render state is available.
     */
    static final Variant BASE = VARIANTS[0][0];

    private SubmarineAppearance() {
    }

    /**
     * Hull tier is the clamped armor tier but at least 1; rotor tier is the clamped speed tier
     * plus 1. For example, armor 0 and speed 0 give hull_1_rotor_1, and armor 2 and speed 1 give
     * hull_2_rotor_2. Indexing stays in range only while clampTier keeps armor at most 3 and speed
     * from 0 to 2.
     */
    static Variant forUpgrades(int armor, int speed) {
        int hull = Math.max(1, SubmarineUpgrades.clampTier(SubmarineUpgrades.Type.ARMOR, armor));
        int rotor = SubmarineUpgrades.clampTier(SubmarineUpgrades.Type.SPEED, speed) + 1;
        return VARIANTS[hull - 1][rotor - 1];
    }

    private static Variant[][] variants() {
        Variant[][] result = new Variant[3][3];
        for (int hull = 1; hull <= 3; hull++) {
            for (int rotor = 1; rotor <= 3; rotor++) {
                // The model id has no folder prefix or extension, while the texture id points at a
                // .png under textures/entity.
                String name = "hull_" + hull + "_rotor_" + rotor;
                result[hull - 1][rotor - 1] = new Variant(hull, rotor,
                        Identifier.fromNamespaceAndPath("bleachcraft", "submarine_upgrades/" + name),
                        Identifier.fromNamespaceAndPath("bleachcraft",
                                "textures/entity/submarine_upgrades/" + name + ".png"));
            }
        }
        return result;
    }
}
