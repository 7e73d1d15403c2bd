/*
 * Holds an arrival position for a player's feet, and rejects null or non-finite coordinates when
 * it is built.
 */
package net.mcreator.bleachcraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record SafeArrival(Vec3 feet) {
    public SafeArrival {
        if (feet == null || !Double.isFinite(feet.x) || !Double.isFinite(feet.y)
                || !Double.isFinite(feet.z)) {
            throw new IllegalArgumentException("Arrival coordinates must be finite");
        }
    }

    public BlockPos column() {
        // Flooring maps (-0.5, 70, 3.9) to column (-1, 0, 3), the same form HuecoMundoArrivalData
        // stores.
        return new BlockPos((int) Math.floor(feet.x), 0, (int) Math.floor(feet.z));
    }
}
