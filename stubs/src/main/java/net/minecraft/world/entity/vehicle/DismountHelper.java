// Stand-in for the host (net.minecraft.world.entity.vehicle): the members the mods call; not the real library.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.Vec3;

/** Where a rider can be let off: the position, if it and the block above are free to stand in. */
public final class DismountHelper {
    private DismountHelper() {}

    public static Vec3 findSafeDismountLocation(EntityType<?> type, CollisionGetter level, BlockPos pos, boolean checkAbove) {
        // The type is ignored; the game fits the type's box above the floor.
        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return null;
        if (checkAbove && !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) return null;
        return Vec3.atBottomCenterOf(pos);
    }
}
