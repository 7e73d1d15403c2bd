/*
 * Draws the wire-frame edges of each BawaBox as gizmo lines.
 */
package net.mcreator.bleachcraft.client.render.entity;

import java.util.List;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.Vec3;

public final class SubmarineHitboxDebug {
    private SubmarineHitboxDebug() {
    }

    /**
     * Corner indices act as three bits, and each edge joins two corners that differ in exactly one
     * bit. Drawing only from the corner where that bit is clear yields each of the 12 edges once;
     * for example, corner 0 links to 1, 2 and 4. This relies on corners() returning eight points
     * in that bit order.
     */
    public static void draw(final List<BawaBox> regions, final int color) {
        for (final BawaBox region : regions) {
            final List<Vec3> corners = region.corners();
            for (int index = 0; index < 8; index++) {
                for (final int bit : new int[]{1, 2, 4}) {
                    if ((index & bit) == 0) {
                        Gizmos.line(corners.get(index), corners.get(index | bit), color);
                    }
                }
            }
        }
    }
}
