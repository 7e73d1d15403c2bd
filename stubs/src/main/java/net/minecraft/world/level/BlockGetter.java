// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Reads blocks, block entities and fluids by position. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /** Walks the blocks a segment crosses, in order, and returns the first face it hits as the context's shapes see them. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        Direction missFace = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? 1.0 - (from.x - x) : from.x - x);
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? 1.0 - (from.y - y) : from.y - y);
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? 1.0 - (from.z - z) : from.z - z);
        // Gives up after 65536 blocks and reports a miss, where Minecraft walks the whole segment.
        for (int guard = 0; guard < 1 << 16; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipAt(context, pos, from, to, missFace);
            if (hit != null) {
                return hit;
            }
            if (maxX > 1.0 && maxY > 1.0 && maxZ > 1.0) {
                break;
            }
            if (maxX < maxY && maxX < maxZ) {
                x += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                y += stepY;
                maxY += deltaY;
            } else {
                z += stepZ;
                maxZ += deltaZ;
            }
        }
        return BlockHitResult.miss(to, missFace, BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipAt(ClipContext context, BlockPos pos, Vec3 from, Vec3 to, Direction missFace) {
        BlockHitResult best = null;
        for (VoxelShape part : new VoxelShape[] {context.getBlockShape(getBlockState(pos), this, pos),
                context.getFluidShape(getFluidState(pos), this, pos)}) {
            for (AABB box : part.toAabbs()) {
                AABB world = box.move(pos);
                if (world.contains(from)) {
                    return new BlockHitResult(from, missFace, pos, true);
                }
                BlockHitResult hit = hit(world, from, to, pos);
                if (hit != null && (best == null || hit.getLocation().distanceToSqr(from) < best.getLocation().distanceToSqr(from))) {
                    best = hit;
                }
            }
        }
        return best;
    }

    private static BlockHitResult hit(AABB box, Vec3 from, Vec3 to, BlockPos pos) {
        java.util.Optional<Vec3> entry = box.clip(from, to);
        if (entry.isEmpty()) {
            return null;
        }
        Vec3 at = entry.get();
        Direction face;
        double eps = 1.0E-6;
        // Where the hit point lies on an edge or corner, the face is the first match in this order
        // rather than, as in Minecraft, the face the segment crossed.
        if (Math.abs(at.x - box.minX) < eps) face = Direction.WEST;
        else if (Math.abs(at.x - box.maxX) < eps) face = Direction.EAST;
        else if (Math.abs(at.y - box.minY) < eps) face = Direction.DOWN;
        else if (Math.abs(at.y - box.maxY) < eps) face = Direction.UP;
        else if (Math.abs(at.z - box.minZ) < eps) face = Direction.NORTH;
        else face = Direction.SOUTH;
        return new BlockHitResult(at, face, pos, false);
    }
}
