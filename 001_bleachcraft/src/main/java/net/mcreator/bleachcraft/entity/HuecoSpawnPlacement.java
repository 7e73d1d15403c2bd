package net.mcreator.bleachcraft.entity;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Floor-finding and body-fit checks for spawn placement.
 */
public final class HuecoSpawnPlacement {
    /** Vertical search distance, both down and up, for {@link #nearestFloor}. */
    public static final int SEARCH_RADIUS = 96;

    private HuecoSpawnPlacement() {}

    /**
     * Searches the column at {@code origin} for a floor position that
     * {@code accepts} passes, alternating one step down and one step up from
     * {@code origin.y} at each distance.
     *
     * @return the first passing feet position found, else {@code null}
     */
    public static BlockPos nearestFloor(BlockGetter level, BlockPos origin, Predicate<BlockPos> accepts) {
        // Clamped so both the feet and the block below stay inside the level's height range.
        int y = Mth.clamp(origin.getY(), level.getMinY() + 1, level.getMaxY() - 1);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(origin.getX(), y, origin.getZ());
        // d = 0 is tested once; each later distance tests below before above, so a lower floor
        // wins a tie.
        for (int d = 0; d <= SEARCH_RADIUS; d++) {
            cursor.setY(y - d);
            // The cursor is mutable, so the position passed to accepts must be copied before it is
            // kept.
            if (cursor.getY() > level.getMinY() && floor(level, cursor) && accepts.test(cursor))
                return cursor.immutable();
            if (d != 0) {
                cursor.setY(y + d);
                if (cursor.getY() < level.getMaxY() && floor(level, cursor) && accepts.test(cursor))
                    return cursor.immutable();
            }
        }
        return null;
    }

    /**
     * A mob can stand at {@code feet}: sturdy, safe ground below and a safe
     * block without collision at the feet.
     */
    public static boolean floor(BlockGetter level, BlockPos feet) {
        // The lowest y is refused because there would be no block beneath it to stand on.
        if (feet.getY() <= level.getMinY() || feet.getY() > level.getMaxY())
            return false;
        BlockPos ground = feet.below();
        BlockState below = level.getBlockState(ground);
        BlockState body = level.getBlockState(feet);
        return !unsafe(below) && !unsafe(body)
                && body.getCollisionShape(level, feet).isEmpty()
                && below.isFaceSturdy(level, ground, net.minecraft.core.Direction.UP);
    }

    /**
     * Every chunk under {@code body}, with a one-block margin, is currently loaded.
     */
    public static boolean footprintLoaded(ServerLevel level, AABB body) {
        // The shift happens after the subtraction, giving chunk coordinates; e.g. minX 31.5
        // becomes 30 and then chunk 1.
        int x0 = Mth.floor(body.minX) - 1 >> 4;
        int x1 = Mth.floor(body.maxX) + 1 >> 4;
        int z0 = Mth.floor(body.minZ) - 1 >> 4;
        int z1 = Mth.floor(body.maxZ) + 1 >> 4;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                // getChunkNow only checks; it never loads or generates a chunk.
                if (level.getChunkSource().getChunkNow(cx, cz) == null)
                    return false;
            }
        }
        return true;
    }

    /**
     * The body lies within the level's height range and no unsafe block or
     * collision box intersects it.
     */
    public static boolean dryBodyClear(BlockGetter level, AABB body) {
        int minY = Mth.floor(body.minY);
        int maxY = Mth.floor(body.maxY);
        // The body must start at least one block above the minimum y and may reach at most one
        // block above the maximum y.
        if (body.minY < level.getMinY() + 1 || body.maxY > level.getMaxY() + 1)
            return false;
        // One block of margin in x and z picks up collision shapes that stick out of their own
        // block.
        for (BlockPos p : BlockPos.betweenClosed(Mth.floor(body.minX) - 1, minY, Mth.floor(body.minZ) - 1,
                Mth.floor(body.maxX) + 1, maxY, Mth.floor(body.maxZ) + 1)) {
            BlockState state = level.getBlockState(p);
            // An unsafe block only counts if its full cube touches the body, even if it has no
            // collision.
            if (unsafe(state) && new AABB(p).intersects(body))
                return false;
            for (AABB box : state.getCollisionShape(level, p).toAabbs()) {
                if (box.move(p).intersects(body))
                    return false;
            }
        }
        return true;
    }

    private static boolean unsafe(BlockState state) {
        // Any fluid, including waterlogged blocks, makes a position unsafe.
        return !state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES)
                || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.POINTED_DRIPSTONE);
    }
}
