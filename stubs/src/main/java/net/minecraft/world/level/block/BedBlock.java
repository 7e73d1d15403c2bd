// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.Vec3;

/** Beds: where a sleeper gets up. */
public final class BedBlock {
    private BedBlock() {
    }

    /**
     * The first free spot to stand on beside a bed, looking at the sides and then the ends of the bed: room for two
     * blocks above ground that stops movement.
     */
    public static Optional<Vec3> findStandUpPosition(EntityType<?> type, CollisionGetter level, BlockPos pos, Direction facing, float yRot) {
        // Entity type and yaw are ignored here. The game fits the type's own dimensions and picks
        // the side by where the sleeper looks.
        Direction side = facing.getClockWise();
        BlockPos[] candidates = {pos.relative(side), pos.relative(side.getOpposite()), pos.relative(facing.getOpposite()), pos.relative(facing),
                pos.above()};
        for (BlockPos candidate : candidates) {
            if (level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty()
                    && level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty()
                    && (candidate.equals(pos.above()) || level.getBlockState(candidate.below()).blocksMotion())) {
                return Optional.of(Vec3.atBottomCenterOf(candidate));
            }
        }
        return Optional.empty();
    }
}
